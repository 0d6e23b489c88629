// Example: makes the artwork and files of one signature with the library's objects.
// Arguments: verification URL, input PDF, output folder, signer name, [drawing PNG/JPEG].
import be.telrara.core.ReservationType
import be.telrara.core.SignatureIntent
import be.telrara.core.i18n.Tr
import be.telrara.stamp.ArmorialQrImage
import be.telrara.stamp.PdfFiles
import be.telrara.stamp.StampImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Four or five arguments are accepted, the fifth being the optional drawing; exit code 2 marks
    // bad usage, apart from 1 for a URL too long.
    if (args.size !in 4..5) {
        System.err.println("usage: <url> <input.pdf> <output folder> <signer name> [drawing.png]")
        exitProcess(2)
    }
    // Destructuring takes only the first four arguments; the fifth is read separately through
    // getOrNull.
    val (url, input, outName, signer) = args
    val out = File(outName).apply { mkdirs() }
    // With no fifth argument, drawing stays null and is passed to render as null.
    val drawing = args.getOrNull(4)?.let { ImageIO.read(File(it)) }
    val pdf = File(input).readBytes()

    val qr =
        try {
            ArmorialQrImage.render(url, drawing)
        } catch (e: ArmorialQrImage.UrlTooLongException) {
            System.err.println("URL too long for the QR code (version ${e.version})")
            exitProcess(1)
        }
    ImageIO.write(qr, "png", File(out, "qr.png"))
    val tr = Tr()
    // The stamp gets four lines in order: a fixed French phrase, the signer, the translated
    // approval mention, then the URL.
    val stamp = StampImage.render(qr, listOf("Signé électroniquement par", signer, tr("mention.approved"), url))
    File(out, "stamp.png").writeBytes(StampImage.png(stamp))
    // Only the first page, at index 0, is rendered.
    ImageIO.write(PdfFiles.renderPage(pdf, 0), "png", File(out, "page-1.png"))

    val intent = SignatureIntent(ReservationType.ALL_RIGHTS_RESERVED)
    File(out, "annexed.pdf").writeBytes(PdfFiles.withAnnex(pdf, tr, signer, intent))
    // annex.pdf is written only when annexPdf returns non-null.
    PdfFiles.annexPdf(tr, signer, intent)?.let { File(out, "annex.pdf").writeBytes(it) }

    println("pages: " + PdfFiles.pageSizes(pdf).joinToString { "${it.width} x ${it.height} pt" })
    println("signed: ${PdfFiles.isSigned(pdf)}")
    // Each hash byte becomes two lowercase hex digits, giving one unbroken string.
    println("sha-256: " + PdfFiles.sha256(pdf).joinToString("") { "%02x".format(it) })
    println("written to ${out.path}: qr.png stamp.png page-1.png annexed.pdf annex.pdf")
}
