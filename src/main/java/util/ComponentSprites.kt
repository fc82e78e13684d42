/*
 * Picks a sprite for a component definition from ContainerHelper's scroll-bar and button checks,
 * returning null when neither matches; each image is read from the classpath on first use, then
 * reused.
 */
package util

import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.jvm.JvmStatic
import rs.cache.ComponentDefinition

object ComponentSprites {
    val scrollBar: BufferedImage by lazy {
        ImageIO.read(ComponentSprites::class.java.getResource("/sprites/scrollbar.jpg"))
    }

    val button: BufferedImage by lazy {
        ImageIO.read(ComponentSprites::class.java.getResource("/sprites/button.png"))
    }

    @JvmStatic
    fun getSpriteForComponent(comp: ComponentDefinition): BufferedImage? {
        // Scroll-bar is tested first, so a component passing both checks gets the scroll-bar
        // sprite.
        return when {
            ContainerHelper.isScrollBar(comp) -> scrollBar
            ContainerHelper.isButton(comp) -> button
            else -> null
        }
    }
}
