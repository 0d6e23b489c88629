/*
 * Checks that ArmorialQrImage output reads back as the encoded URL, with and without a drawing,
 * and that StampImage builds labels of fixed size that survive a PNG round trip. decode passes the
 * image's ARGB pixels through ZXing's HybridBinarizer and QRCodeReader with TRY_HARDER, so a code
 * that can't be read throws and fails the test. drawing builds 300x200 ARGB pictures from a pixel
 * function and is used as the background behind the modules.
 */
package be.telrara.stamp

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ArmorialQrImageTest {
    /**
     * The two URLs are named for the QR versions they need; with 5 pixels per module and a
     * 4-module quiet zone a version-v code (17 + 4v modules) is (25 + 4v) * 5 pixels wide, so
     * version 1 gives 145 and version 6 gives 245.
     */
    private val v2Url = "https://t.be/a"
    private val v6Url = "https://verify.telrara.be/v/" + "x".repeat(28)

    private fun decode(image: BufferedImage): String {
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
        // QRCodeReader.decode throws when no code is found or the checksum fails, so any
        // unreadable image fails the calling test.
        return QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    private fun drawing(pixel: (Int, Int) -> Int) =
        BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB).apply {
            // Each pixel is set from the function in row order, so a stateful function such as a
            // seeded Random gives the same picture on every run.
            for (y in 0 until height) for (x in 0 until width) setRGB(x, y, pixel(x, y))
        }

    @Test
    fun `plain code has the quiet zone size and decodes back`() {
        val short = ArmorialQrImage.render("t.be/x1", null)
        assertEquals(145 to 145, short.width to short.height)
        val v6 = ArmorialQrImage.render(v6Url, null)
        assertEquals(245 to 245, v6.width to v6.height)
        assertEquals(v6Url, decode(v6))
    }

    @Test
    fun `armorial code shows the drawing and decodes back`() {
        val random = Random(7)
        // The alpha byte is forced to 0xFF so the noise is fully opaque, and the seed 7 keeps the
        // picture repeatable.
        val noise = drawing { _, _ -> random.nextInt() or 0xFF000000.toInt() }
        val image = ArmorialQrImage.render(v2Url, noise)
        assertEquals(v2Url, decode(image))
        // Ring pixel of a data module (module 10, 10) shows the drawing, not black or white.
        val ring = (0 until 5).map { image.getRGB((4 + 10) * 5, (4 + 10) * 5 + it) and 0xFFFFFF }
        // The 0xFFFFFF mask drops alpha; any ring pixel that is neither pure black nor pure white
        // proves the drawing shows through.
        assertTrue(ring.any { it != 0 && it != 0xFFFFFF }, "ring $ring")
    }

    @Test
    fun `composition decodes over hard drawings at versions 2 and 6`() {
        // These pictures are hard to read through: 7-pixel black and white squares, solid black,
        // and fully transparent.
        val drawings =
            mapOf(
                "checkerboard" to drawing { x, y -> if ((x / 7 + y / 7) % 2 == 0) Color.BLACK.rgb else Color.WHITE.rgb },
                "black" to drawing { _, _ -> Color.BLACK.rgb },
                "transparent" to drawing { _, _ -> 0x00000000 },
            )
        for (url in listOf(v2Url, v6Url)) {
            for ((name, picture) in drawings) assertEquals(url, decode(ArmorialQrImage.render(url, picture)), "$name $url")
        }
        // A fully transparent drawing is composited over white.
        assertEquals(0xFFFFFF, ArmorialQrImage.render(v2Url, drawings.getValue("transparent")).getRGB(70, 70) and 0xFFFFFF)
    }

    @Test
    fun `url past version 6 throws with the version`() {
        // modules rejects the URL before any image is made, and the exception carries the version
        // that would have been needed.
        val e = assertFailsWith<ArmorialQrImage.UrlTooLongException> { ArmorialQrImage.modules(v6Url + "x".repeat(8)) }
        assertEquals(7, e.version)
    }

    @Test
    fun `stamp label has its size, reads back as PNG and alerts in red`() {
        val qr = ArmorialQrImage.render(v2Url, null)
        val lines = listOf("Signé par", "Marie Dupont", "Lu et approuvé", "Certificat révoqué")
        val label = StampImage.render(qr, lines)
        // Scale 2 doubles both sides of the 833 x 333 label to 1666 x 666.
        assertEquals(833 to 333, label.width to label.height)
        val big = StampImage.render(qr, lines, scale = 2f)
        assertEquals(1666 to 666, big.width to big.height)
        // The PNG bytes are read back with ImageIO to check they decode to an image of the same
        // size.
        val read = ImageIO.read(ByteArrayInputStream(StampImage.png(label)))
        assertEquals(833 to 333, read.width to read.height)

        // A pixel counts as red when its red channel is above 150 and green and blue are both
        // below 80; Color(int) ignores alpha.
        fun hasRed(image: BufferedImage) =
            (0 until image.height).any { y ->
                (0 until image.width).any { x -> Color(image.getRGB(x, y)).let { it.red > 150 && it.green < 80 && it.blue < 80 } }
            }
        // The same lines contain a red pixel only when alertLastLine is set.
        assertTrue(hasRed(StampImage.render(qr, lines, alertLastLine = true)))
        assertFalse(hasRed(label))
    }
}
