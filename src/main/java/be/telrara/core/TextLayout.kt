package be.telrara.core

/** Mise en lignes et en pages d'un texte, mesuré par l'appelant. */
object TextLayout {
    /**
     * Lignes de [text] d'une largeur [measure] d'au plus [maxWidth] : un paragraphe par saut de
     * ligne, rempli mot à mot ; un mot trop large à lui seul est coupé par caractères.
     */
    fun wrap(
        text: String,
        maxWidth: Float,
        measure: (String) -> Float,
    ): List<String> =
        text.split("\r\n", "\r", "\n").flatMap { paragraph ->
            val lines = mutableListOf<String>()
            var line = ""
            // Découpe sur chaque espace, sans les fusionner : les tabulations devenues espaces restent.
            paragraph.split(' ').forEachIndexed { i, word ->
                line =
                    when {
                        i == 0 -> word
                        measure("$line $word") <= maxWidth -> "$line $word"
                        else -> word.also { lines += line }
                    }
                while (measure(line) > maxWidth && line.length > 1) {
                    // Le plus long début qui tient, d'au moins un caractère.
                    val cut = (line.length - 1 downTo 1).firstOrNull { measure(line.take(it)) <= maxWidth } ?: 1
                    lines += line.take(cut)
                    line = line.drop(cut)
                }
            }
            lines + line
        }

    /** [lines] en pages successives de [perPage] lignes. */
    fun paginate(
        lines: List<String>,
        perPage: Int,
    ): List<List<String>> = lines.chunked(perPage)
}
