package be.telrara.stamp

import be.telrara.core.ArmorialQr
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Rastérisation du code Armorial : matrice QR passée à [ArmorialQr.compose],
 * marge de zone calme, et dessin Java2D recadré au carré.
 */
object ArmorialQrImage {
    /** Dépassement de la version QR maximale : URL de vérification trop longue. */
    class UrlTooLongException(
        val version: Int,
    ) : IllegalArgumentException("QR version $version exceeds 6: verification URL too long")

    /** Matrice QR niveau H de [url], lignes de modules. */
    fun modules(url: String): List<BooleanArray> {
        /**
         * Level H is the highest error-correction level, which makes the code denser, so the
         * version grows faster as the URL gets longer.
         */
        val qr = Encoder.encode(url, ErrorCorrectionLevel.H)
        /**
         * The lambda throws UrlTooLongException itself, so callers get that type with the version
         * rather than require's generic exception.
         */
        require(qr.version.versionNumber <= 6) { throw UrlTooLongException(qr.version.versionNumber) }
        val m = qr.matrix
        /**
         * ZXing's ByteMatrix stores 1 for a dark module. Rows are indexed by y, so the result
         * reads as mat[y][x].
         */
        return (0 until m.height).map { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } }
    }

    private const val PX = 5 // pixels par module

    /**
     * Image Armorial de [url] : QR simple sans [drawing], sinon composé par
     * [ArmorialQr.compose] avec le dessin recadré au carré.
     */
    fun render(
        url: String,
        drawing: BufferedImage?,
    ): BufferedImage {
        val mat = modules(url)
        // Four light modules on each side form the QR quiet zone. A version 1 code (21 modules)
        // gives (21 + 8) * 5 = 145 px, and version 6 (41 modules) gives 245 px.
        val quiet = 4
        val side = (mat.size + 2 * quiet) * PX
        val pixels =
            if (drawing == null) {
                plain(mat, side)
            } else {
                // The picture is exactly side × side, so ArmorialQr.compose can sample any pixel
                // of the final image.
                val picture = coverSquare(drawing, side)
                ArmorialQr.compose(mat) { x, y -> picture.getRGB(x, y) }
            }
        // The buffer is read row-major with scan width side, which matches how plain builds its
        // indices.
        return BufferedImage(side, side, BufferedImage.TYPE_INT_RGB).also { it.setRGB(0, 0, side, side, pixels, 0, side) }
    }

    /** QR classique (repli sans dessin) : module ou marge claire. */
    private fun plain(
        mat: List<BooleanArray>,
        side: Int,
    ): IntArray {
        val quiet = 4
        return IntArray(side * side) { i ->
            val x = (i % side) / PX - quiet
            val y = (i / side) / PX - quiet
            // Indices outside the matrix, the quiet zone included, are never dark.
            val dark = y in mat.indices && x in mat[y].indices && mat[y][x]
            if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }

    /** Dessin recadré au carré (recouvrement). */
    internal fun coverSquare(
        src: BufferedImage,
        side: Int,
    ): BufferedImage {
        // The larger ratio makes the image cover the square in both dimensions. Its overflow is
        // cropped, never letterboxed.
        val scale = maxOf(side.toDouble() / src.width, side.toDouble() / src.height)
        // Truncation can drop a pixel, for example 244.99 becoming 244, so each side is clamped
        // back to at least side.
        val w = (src.width * scale).toInt().coerceAtLeast(side)
        val h = (src.height * scale).toInt().coerceAtLeast(side)
        val out = BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // Centring with negative offsets crops equally on both sides. A 400×200 image at side 245
        // scales to 490×245 and is drawn at x = -122.
        g.drawImage(src, (side - w) / 2, (side - h) / 2, w, h, null)
        g.dispose()
        return out
    }
}
