package be.telrara.core

/**
 * Code Armorial : un QR dessiné par-dessus une image (blason, dessin). Chaque module garde sa
 * couleur au centre de son bloc ; l'anneau autour montre le dessin. Les motifs de fonction
 * (repères, séparateurs, format, rythme, alignement) restent des modules pleins pour la lecture.
 */
object ArmorialQr {
    private const val PX = 5 // pixels par module, comme ArmorialQrImage
    private const val QUIET = 4 // modules de zone calme de chaque côté
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Pixels ARGB, ligne par ligne, d'un carré de côté `(n + 8) * 5` : [modules] (`modules[y][x]`,
     * vrai = sombre) sur le dessin échantillonné par [pixel] (x, y en pixels de ce carré).
     */
    fun compose(
        modules: List<BooleanArray>,
        pixel: (Int, Int) -> Int,
    ): IntArray {
        val n = modules.size
        val side = (n + 2 * QUIET) * PX
        return IntArray(side * side) { i ->
            val px = i % side
            val py = i / side
            val x = px / PX - QUIET
            val y = py / PX - QUIET
            val centre = px % PX in 1..PX - 2 && py % PX in 1..PX - 2
            when {
                x !in 0 until n || y !in 0 until n -> WHITE
                centre || isFunction(x, y, n) -> if (modules[y][x]) BLACK else WHITE
                else -> overWhite(pixel(px, py))
            }
        }
    }

    /** Module d'un motif de fonction, dessiné plein. */
    private fun isFunction(
        x: Int,
        y: Int,
        n: Int,
    ): Boolean {
        // Repères avec séparateurs et information de format : 9x9, 8x9 et 9x8 aux trois coins.
        val finder = (x < 9 && y < 9) || (x >= n - 8 && y < 9) || (x < 9 && y >= n - 8)
        val timing = x == 6 || y == 6
        // Au-delà de la version 1, le motif d'alignement 5x5 centré en (n-7, n-7).
        val alignment = n > 21 && x in n - 9..n - 5 && y in n - 9..n - 5
        return finder || timing || alignment
    }

    /** Pixel du dessin rendu opaque, composé sur blanc. */
    private fun overWhite(argb: Int): Int {
        val a = argb ushr 24
        fun channel(shift: Int) = ((argb shr shift and 0xFF) * a + 255 * (255 - a)) / 255
        return BLACK or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
