/*
 * Unit tests for the pure helpers in Utils, ImageUtils and ContainerHelper, run on small in-memory
 * values without starting the editor.
 */
package fs.com.alex.utils

import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import rs.cache.ComponentDefinition
import util.ContainerHelper
import util.ImageUtils

class UtilsTest {
    @Test
    fun `scripts and trigger lists read back what the property panel writes`() {
        // The array is joined with ";" the way the panel writes its text, so a String containing a
        // space and a negative number must both survive the round trip.
        assertEquals(listOf<Any?>(31, "scroll bar", -2), Utils.getScriptArray(arrayOf<Any?>(31, "scroll bar", -2).joinToString(";"))!!.toList())
        assertNull(Utils.getScriptArray(""))
        assertEquals(listOf(281, -1), Utils.getConfigArray("281;-1")!!.toList())
        assertNull(Utils.getConfigArray(""))
    }

    @Test
    fun `type names map both ways`() {
        for (type in listOf(0, 1, 2, 3, 4, 5, 6, 9)) {
            // Going from id to name and back for all eight table entries proves that no two types
            // share a name, since getTypeId returns the first match.
            assertEquals(type, Utils.getTypeId(Utils.getTypeName(type)))
        }
        assertEquals("sprite", Utils.getTypeName(5))
        assertEquals(9, Utils.getTypeId("Line"))
    }

    @Test
    fun `flips mirror an image and resize scales it`() {
        val image = BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 0xFF112233.toInt()) }
        // In the 3 by 2 image, the pixel set at 0,0 must move to column 2 under a horizontal flip
        // and to row 1 under a vertical flip.
        assertEquals(0xFF112233.toInt(), ImageUtils.horizontalFlip(image).getRGB(2, 0))
        assertEquals(0xFF112233.toInt(), ImageUtils.verticalFlip(image).getRGB(0, 1))
        assertEquals(6 to 4, ImageUtils.resize(image, 6, 4).let { it.width to it.height })
    }

    @Test
    fun `only narrow upright layers are scroll bars and layers with an option buttons`() {
        fun layer(width: Int, height: Int, options: Array<String?>? = null) = ComponentDefinition().apply {
            baseWidth = width; baseHeight = height; rightClickOptions = options
        }
        assertTrue(ContainerHelper.isScrollBar(layer(16, 200)))
        assertFalse(ContainerHelper.isScrollBar(layer(16, 10)))
        assertFalse(ContainerHelper.isScrollBar(layer(16, 200).apply { type = 5 }))
        assertTrue(ContainerHelper.isButton(layer(100, 30, arrayOf("Select"))))
        assertFalse(ContainerHelper.isButton(layer(100, 30, arrayOf("", null))))
    }
}
