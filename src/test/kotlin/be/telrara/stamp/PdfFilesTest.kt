/*
 * Tests PdfFiles and TextLayout on PDFs built in memory with PDFBox: page sizes, signature
 * detection, page rendering, SHA-256, the reservation annex and its text handling, and line
 * wrapping. The pdf helper adds one blank page per size, lets build change the document, then
 * saves it to bytes. pages and text reload those bytes with Loader to count pages or extract their
 * text, so each check sees the saved file rather than live objects.
 */
package be.telrara.stamp

import be.telrara.core.PageSize
import be.telrara.core.ReservationType
import be.telrara.core.SignatureIntent
import be.telrara.core.TextLayout
import be.telrara.core.i18n.Tr
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PdfFilesTest {
    private val tr = Tr()
    private val a4 = PDRectangle.A4
    /**
     * Landscape A4 swaps the width and height of portrait A4.
     */
    private val landscape = PDRectangle(a4.height, a4.width)

    private fun pdf(
        vararg sizes: PDRectangle,
        build: (PDDocument) -> Unit = {},
    ): ByteArray =
        PDDocument().use { doc ->
            sizes.forEach { doc.addPage(PDPage(it)) }
            // build runs after the pages are added and before save, so its changes are part of the
            // returned bytes.
            build(doc)
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }

    private fun pages(pdf: ByteArray) = Loader.loadPDF(pdf).use { it.numberOfPages }

    private fun text(pdf: ByteArray) = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }

    @Test
    fun `page sizes, signature, preview and digest`() {
        val doc = pdf(a4, landscape)
        // Sizes are in points and in page order, so the landscape page reports A4's height as its
        // width.
        assertEquals(listOf(PageSize(a4.width, a4.height), PageSize(a4.height, a4.width)), PdfFiles.pageSizes(doc))
        assertFalse(PdfFiles.isSigned(doc))
        val signed =
            pdf(a4) { d ->
                val form = PDAcroForm(d).also { d.documentCatalog.acroForm = it }
                // An AcroForm with one signature field that holds an empty PDSignature is enough
                // for isSigned to return true.
                form.fields.add(PDSignatureField(form).apply { setValue(PDSignature()) })
            }
        assertTrue(PdfFiles.isSigned(signed))
        // Page index 1 is the landscape page; at 144 dpi against 72 points per inch each side
        // doubles, so about 842 pt becomes about 1683 px after toInt truncation.
        val preview = PdfFiles.renderPage(doc, 1, 144f)
        assertEquals((a4.height * 2).toInt() to (a4.width * 2).toInt(), preview.width to preview.height)
        val abc = PdfFiles.sha256("abc".toByteArray()).joinToString("") { "%02x".format(it) }
        // This is the standard SHA-256 test digest of "abc"; %02x writes each byte, negative ones
        // included, as two lowercase hex digits.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", abc)
    }

    @Test
    fun `annex is added only with a reservation`() {
        val doc = pdf(a4)
        // Without a reservation withAnnex returns the same array, not a copy, and annexPdf returns
        // null.
        assertSame(doc, PdfFiles.withAnnex(doc, tr, "Marie Dupont", SignatureIntent()))
        assertNull(PdfFiles.annexPdf(tr, "Marie Dupont", SignatureIntent()))

        val intent = SignatureIntent(ReservationType.NO_PREJUDICIAL_ADMISSION, "Droit de recours réservé.")
        val annexed = PdfFiles.withAnnex(doc, tr, "Marie Dupont", intent)
        // One original page plus one annex page, since the short free text fits on a single annex
        // page.
        assertEquals(2, pages(annexed))
        // Runs of whitespace are collapsed to single spaces so phrases split across lines by
        // wrapping still match.
        val words = text(annexed).replace(Regex("\\s+"), " ")
        val expected =
            listOf(
                tr("annex.title"),
                "Marie Dupont",
                intent.mentionText(tr),
                tr(ReservationType.NO_PREJUDICIAL_ADMISSION.labelKey),
                tr(ReservationType.NO_PREJUDICIAL_ADMISSION.effectKey),
                "Droit de recours réservé.",
            )
        for (part in expected) assertTrue(part in words, "'$part' missing from: $words")

        val alone = PdfFiles.annexPdf(tr, "Marie Dupont", intent)!!
        assertEquals(1, pages(alone))
    }

    @Test
    fun `annex text is sanitized, defaults and overflows`() {
        // Reservations holding only spaces count as empty, so the standard rights formula is
        // printed instead.
        val blank = PdfFiles.annexPdf(tr, "A", SignatureIntent(ReservationType.ALL_RIGHTS_RESERVED, "  "))!!
        assertTrue(tr("reservation.rights_formula") in text(blank).replace(Regex("\\s+"), " "))

        val odd = SignatureIntent(ReservationType.ALL_RIGHTS_RESERVED, "a\tb\r\nc 漢 d")
        // The CJK character is printed as "?" between the words around it, while the text around
        // it still appears.
        assertTrue("c ? d" in text(PdfFiles.annexPdf(tr, "A", odd)!!))

        val long = SignatureIntent(ReservationType.ALL_RIGHTS_RESERVED, (1..200).joinToString("\n") { "Réserve $it" })
        val annex = PdfFiles.annexPdf(tr, "A", long)!!
        // Two hundred one-line reservations overflow onto 5 annex pages; the continued marker
        // appears and the last line is still present.
        assertEquals(5, pages(annex))
        val all = text(annex)
        assertTrue(tr("annex.continued") in all && "Réserve 200" in all)

        // Bytes that are not a PDF make withAnnex throw an IOException instead of returning
        // anything.
        assertFailsWith<IOException> { PdfFiles.withAnnex("not a pdf".toByteArray(), tr, "A", long) }
    }

    @Test
    fun `wrap keeps lines within the width and cuts long words`() {
        // With length as width and a limit of 8: "un deux" (7) fits but adding "trois" makes 13,
        // so it wraps; "\r\n" then "\r" leaves an empty paragraph, giving ""; "abcdefghijkl" (12)
        // is cut into "abcdefgh" and "ijkl"; "ijkl quatre" (11) is too wide, so "quatre" starts a
        // new line.
        val lines = TextLayout.wrap("un deux trois\r\n\rabcdefghijkl quatre", 8f) { it.length.toFloat() }
        assertEquals(listOf("un deux", "trois", "", "abcdefgh", "ijkl", "quatre"), lines)
        // The last page keeps the leftover lines, so it can be shorter than perPage.
        assertEquals(listOf(listOf("a", "b"), listOf("c")), TextLayout.paginate(listOf("a", "b", "c"), 2))
    }
}
