package be.telrara.stamp

import be.telrara.core.PageSize
import be.telrara.core.SignatureIntent
import be.telrara.core.TextLayout
import be.telrara.core.i18n.Tr
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Fichiers PDF : lecture (dimensions, SHA-256, signatures embarquées), annexe
 * "droits réservés" ajoutée quand l'intention de signature réserve d'autres
 * droits, et rendu PDFBox → images.
 */
object PdfFiles {
    // --- dimensions, signatures, rendu ------------------------------------

    const val PREVIEW_DPI = 110f

    /**
     * The crop box is used, not the media box, so the sizes match the visible page that
     * PDFRenderer draws.
     */
    fun pageSizes(pdf: ByteArray): List<PageSize> =
        Loader.loadPDF(pdf).use { doc ->
            doc.pages.map { PageSize(it.cropBox.width, it.cropBox.height) }
        }

    /** Vrai si le PDF porte déjà au moins une signature numérique. */
    fun isSigned(pdf: ByteArray): Boolean = Loader.loadPDF(pdf).use { it.signatureDictionaries.isNotEmpty() }

    fun renderPage(
        pdf: ByteArray,
        pageIndex: Int,
        dpi: Float = PREVIEW_DPI,
    ): BufferedImage =
        Loader.loadPDF(pdf).use { doc ->
            PDFRenderer(doc).renderImageWithDPI(pageIndex, dpi)
        }

    /** Empreinte SHA-256 de [bytes]. */
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    // --- annexe "droits réservés" ------------------------------------------

    /**
     * [pdf] avec une annexe ajoutée en fin de document si [intent] réserve
     * d'autres droits ; sinon [pdf] inchangé. Lève une exception si PDFBox ne
     * sait pas lire [pdf].
     */
    fun withAnnex(
        pdf: ByteArray,
        tr: Tr,
        signerName: String,
        intent: SignatureIntent,
    ): ByteArray {
        // Without a reservation the input is returned unchanged, without going through PDFBox, so
        // the bytes are identical.
        if (intent.reservationType == null) return pdf
        return Loader.loadPDF(pdf).use { doc ->
            addAnnexPages(doc, tr, signerName, intent)
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    /** L'annexe seule, en PDF autonome. */
    fun annexPdf(
        tr: Tr,
        signerName: String,
        intent: SignatureIntent,
    ): ByteArray? {
        // null means there is no annex to produce. It is not an error.
        if (intent.reservationType == null) return null
        return PDDocument().use { doc ->
            addAnnexPages(doc, tr, signerName, intent)
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    private fun addAnnexPages(
        doc: PDDocument,
        tr: Tr,
        signerName: String,
        intent: SignatureIntent,
    ) {
        // This repeats the callers' check, so a direct call without a reservation adds no pages.
        val type = intent.reservationType ?: return
        // Sans texte de réserves, la formule standard des droits est reprise.
        val rights =
            intent.reservations.trim().ifEmpty { tr("reservation.rights_formula") }.let(::sanitize)
        // Lines are measured with the same font and size used at drawing time, so wrapping fits
        // TEXT_WIDTH.
        val bodyLines = TextLayout.wrap(rights, TEXT_WIDTH) { width(it, REGULAR, BODY_SIZE) }
        val intro =
            buildList {
                add(tr("annex.intro", signerName, intent.mentionText(tr)))
                add(tr("annex.type", tr(type.labelKey)))
                add(tr("annex.effect", tr(type.effectKey)))
            }.joinToString("\n").let { TextLayout.wrap(sanitize(it), TEXT_WIDTH) { t -> width(t, REGULAR, INTRO_SIZE) } }
        // Two body lines are held back on the first page, beyond the intro, for the title and the
        // space around it.
        val firstPageBodyLines = LINES_PER_PAGE - intro.size - 2
        val overflow = bodyLines.drop(firstPageBodyLines)
        val first = bodyLines.take(firstPageBodyLines)
        // Empty chunks are dropped so that no continuation page is left blank.
        val nextPages = TextLayout.paginate(overflow, LINES_PER_PAGE - 1).filter { it.isNotEmpty() }

        addPage(doc, sanitize(tr("annex.title")), intro, first)
        for (page in nextPages) {
            addPage(doc, sanitize(tr("annex.continued")), emptyList(), page)
        }
    }

    // --- mise en page de la page d'annexe ----------------------------------

    private val PAGE: PDRectangle = PDRectangle.A4
    private const val MARGIN = 56f
    private val TEXT_WIDTH = PAGE.width - 2 * MARGIN
    private const val TITLE_SIZE = 14f
    private const val INTRO_SIZE = 10f
    private const val BODY_SIZE = 11f
    private const val LEADING = 15f
    /**
     * With PDFBox's A4 at 841.89 pt, (841.89 - 112 - 30) / 15 = 46.66 is truncated to 46 lines.
     */
    private val LINES_PER_PAGE = ((PAGE.height - 2 * MARGIN - 30f) / LEADING).toInt()

    private val REGULAR: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val BOLD: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

    private fun addPage(
        doc: PDDocument,
        title: String,
        intro: List<String>,
        body: List<String>,
    ) {
        val page = PDPage(PAGE)
        doc.addPage(page)
        PDPageContentStream(doc, page).use { cs ->
            var y = PAGE.height - MARGIN
            fun line(
                text: String,
                font: PDFont,
                size: Float,
            ) {
                cs.beginText()
                cs.setFont(font, size)
                cs.newLineAtOffset(MARGIN, y)
                cs.showText(text)
                cs.endText()
                y -= LEADING
            }
            line(title, BOLD, TITLE_SIZE)
            // This skips one leading after the title, and the intro check below does the same after the intro.
            y -= LEADING // une ligne de respiration après le titre
            for (text in intro) line(text, REGULAR, INTRO_SIZE)
            if (intro.isNotEmpty()) y -= LEADING
            for (text in body) line(text, REGULAR, BODY_SIZE)
        }
    }

    /**
     * PDFBox returns widths in thousandths of an em, which is why the value is multiplied by the
     * point size.
     */
    private fun width(
        text: String,
        font: PDFont,
        size: Float,
    ): Float = font.getStringWidth(text) / 1000f * size

    /**
     * Remplace par "?" les caractères que la police Helvetica standard
     * n'encode pas, et chaque tabulation par quatre espaces.
     */
    internal fun sanitize(text: String): String =
        buildString(text.length) {
            for (ch in text) {
                append(
                    when {
                        // Line breaks are kept so that TextLayout.wrap can split on them. They are
                        // never passed to showText as text.
                        ch == '\n' || ch == '\r' -> ch.toString()
                        ch == '\t' -> "    "
                        else ->
                            runCatching { REGULAR.encode(ch.toString()); ch.toString() }
                                .getOrDefault("?")
                    },
                )
            }
        }
}
