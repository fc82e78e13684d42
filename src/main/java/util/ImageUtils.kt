/*
 * Flips and resizes images by drawing them onto a new ARGB image with bilinear interpolation. A
 * flip draws from the far edge with a negative width or height, which mirrors the image along that
 * axis; resize draws it scaled to the new size.
 */
package util

import java.awt.RenderingHints
import java.awt.image.BufferedImage

object ImageUtils {
    fun horizontalFlip(image: BufferedImage): BufferedImage =
        redraw(image, image.width, image.height, image.width, 0, -image.width, image.height)

    fun verticalFlip(image: BufferedImage): BufferedImage =
        redraw(image, image.width, image.height, 0, image.height, image.width, -image.height)

    fun resize(image: BufferedImage, width: Int, height: Int): BufferedImage =
        redraw(image, width, height, 0, 0, width, height)

    private fun redraw(image: BufferedImage, width: Int, height: Int, x: Int, y: Int, w: Int, h: Int): BufferedImage {
        val result = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = result.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(image, x, y, w, h, null)
        g.dispose()
        return result
    }
}
