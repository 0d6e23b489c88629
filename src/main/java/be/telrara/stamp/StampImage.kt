/*
 * Draws a fixed-proportion label image and encodes it as PNG. render fills white, scales the QR
 * into a square at the left edge, outlines the label with a rounded border, then places the text
 * lines in the space to the right. The font shrinks one pixel at a time until every line fits or
 * the minimum is reached. Any line still too wide is cut with an ellipsis. ellipsize reads the
 * Graphics2D's current font, so it must run after g.font is set.
 */
package be.telrara.stamp

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Composes the print-ready stamp artwork entirely in-process: a QR block plus text lines,
 * centered vertically. The text shrinks (down to a minimum) to fit the label.
 */
object StampImage {
    const val DPI = 300

    /** Pixels per typographic point at [DPI]. */
    private const val PX_PER_PT = 4.1666665f

    private const val PADDING = 12
    private const val MAX_TEXT_PX = 30f
    private const val MIN_TEXT_PX = 18f
    private const val LINE_SPACING = 1.25f

    private val INK = Color(28, 35, 48)
    private val MUTED = Color(91, 100, 117)
    private val ALERT = Color(180, 35, 24)

    fun render(qr: BufferedImage, lines: List<String>, scale: Float = 1f, alertLastLine: Boolean = false): BufferedImage {
        // 200 x 80 pt label
        val w = (200f * scale * PX_PER_PT).toInt()
        val h = (80f * scale * PX_PER_PT).toInt()
        val pad = (PADDING * scale).toInt()
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()

        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)

        // QR (max-size fit to height)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        // The QR is square with the label's inner height: 309 px at scale 1.
        val qrSide = h - 2 * pad
        g.drawImage(qr, pad, pad, qrSide, qrSide, null)

        // Text
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g.color = MUTED
        g.stroke = BasicStroke(2f * scale)
        val arc = (16 * scale).toInt()
        g.drawRoundRect(1, 1, w - 3, h - 3, arc, arc)

        val textLeft = pad * 2 + qrSide
        // At scale 1 the text column starts at x 333 and is 488 px wide.
        val textWidth = w - textLeft - pad

        var size = MAX_TEXT_PX * scale
        val minSize = MIN_TEXT_PX * scale
        // The loop stops at the minimum size even if lines still overflow. Lines that remain too
        // wide are truncated later by ellipsize.
        while (size > minSize && !fits(g, lines, size, textWidth, h - 2 * pad)) {
            size -= 1f
        }

        val lineHeight = size * LINE_SPACING
        // This is the first baseline, centering the block vertically. For example, three lines at
        // 30 px are 112.5 px tall, so y = 110.25 + 30 = 140.25.
        var y = (h - lineHeight * lines.size) / 2 + size

        lines.forEachIndexed { i, line ->
            val alert = alertLastLine && i == lines.lastIndex
            val bold = i == 1 || i == 2 || alert
            g.font = Font("SansSerif", if (bold) Font.BOLD else Font.PLAIN, size.toInt())
            g.color = if (alert) ALERT else if (bold) INK else MUTED
            g.drawString(ellipsize(g, line, textWidth), textLeft.toFloat(), y)
            y += lineHeight
        }

        g.dispose()
        return image
    }

    fun png(image: BufferedImage): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    private fun fits(g: Graphics2D, lines: List<String>, size: Float, width: Int, height: Int): Boolean {
        // Width is measured in bold, the widest style used, so any line drawn plain also fits.
        val metrics: FontMetrics = g.getFontMetrics(Font("SansSerif", Font.BOLD, size.toInt()))
        val allFit = lines.all { metrics.stringWidth(it) <= width }
        return allFit && size * LINE_SPACING * lines.size <= height
    }

    private fun ellipsize(g: Graphics2D, text: String, width: Int): String {
        val fm = g.fontMetrics
        if (fm.stringWidth(text) <= width) return text
        var t = text
        // If even a single character plus the ellipsis overflows, this returns only the ellipsis.
        while (t.isNotEmpty() && fm.stringWidth("$t…") > width) t = t.dropLast(1)
        return "$t…"
    }
}
