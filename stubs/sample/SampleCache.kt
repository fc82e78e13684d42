// Stand-in for the game's cache: writes a small sample cache for the editor to open, through the
// editor's own ComponentDefinition.encodeIf3() and SpriteArchive.encode().
package sample

import fs.com.alex.Cache
import java.awt.Color
import java.awt.image.BufferedImage
import properties.PropertyValues
import rs.cache.ComponentDefinition
import rs.cache.sprite.SpriteArchive

object SampleCache {
    const val INTERFACE_ID = 834

    // Writes the sample cache into the folder given, by default the settings' cache path
    @JvmStatic
    fun main(args: Array<String>) {
        val path = args.firstOrNull() ?: PropertyValues.run { loadValues(); cache_path }
        write(path)
        println("Sample cache written to $path")
    }

    fun write(path: String) {
        Cache.init(path)
        writeInterface()
        writeTemplates()
        writeSprites()
    }

    private fun component(type: Int, x: Int, y: Int, width: Int, height: Int, setup: ComponentDefinition.() -> Unit = {}) =
        ComponentDefinition().apply {
            this.type = type
            baseX = x
            baseY = y
            baseWidth = width
            baseHeight = height
            parentId = INTERFACE_ID shl 16
            setup()
        }

    private fun writeInterface() {
        val components = listOf(
            component(0, 0, 0, 512, 334) { parentId = -1; name = "root" },
            component(5, 20, 20, 32, 32) {
                spriteId = 0
                rightClickOptions = arrayOf("Use", "Examine")
                optionBase = "Sprite"
                optionMask = 0x1 or (1 shl 1) or (1 shl 2) or (1 shl 11) or (1 shl 18)
                useOnMask = 7
                onOptionClick = arrayOf(100, "use", 1)
            },
            component(4, 70, 20, 200, 40) {
                text = "<col=ff0000>Red</col> text<br>and <u>underlined</u>"
                color = 0xFFFF00
                fontId = 495
                shadow = true
                onLoadScript = arrayOf(200, 1)
                varpTriggers = intArrayOf(281, 1000)
            },
            component(3, 20, 80, 100, 60) { color = 0x3366CC; filled = true; transparency = 64 },
            component(9, 140, 80, 120, 60) { color = 0xFFFFFF; lineWidth = 2 },
            component(6, 280, 80, 80, 80) { modelId = 100; modelZoom = 500; modelAnimId = 808 },
            component(5, 380, 80, 32, 32) { spriteId = 1; hidden = true },
            component(0, 480, 20, 16, 200) { onLoadScript = arrayOf(31, "scrollbar") },
            component(0, 20, 180, 120, 30) {
                rightClickOptions = arrayOf("Select")
                optionMask = 0x1 or (1 shl 1)
                keyBindings = arrayOf(intArrayOf(0, 13, 0, 0))
            },
            component(4, 0, 0, 120, 30) {
                parentId = (INTERFACE_ID shl 16) or 8
                text = "Button"
                color = 0xFFFFFF
                textHorizontalAli = 1
                textVerticalAli = 1
            },
            component(5, 200, 180, 64, 64) { spriteId = 2; spriteTiling = true }
        )
        val index = Cache.store!!.indexes[3]
        components.forEachIndexed { id, component -> index.putFile(INTERFACE_ID, id, component.encodeIf3()) }
    }

    // The components that the editor's Add buttons copy
    private fun writeTemplates() {
        val templates = listOf(
            Triple(778, 0, component(0, 0, 0, 100, 100) { parentId = -1 }),
            Triple(625, 0, component(3, 0, 0, 50, 50) { parentId = -1; color = 0xFF9900; filled = true }),
            Triple(801, 4, component(5, 0, 0, 32, 32) { parentId = -1; spriteId = 3 }),
            Triple(205, 90, component(6, 0, 0, 60, 60) { parentId = -1; modelId = 50; modelZoom = 800 }),
            Triple(752, 5, component(4, 0, 0, 100, 20) { parentId = -1; text = "Text"; color = 0xFF981F }),
            Triple(658, 39, component(9, 0, 0, 100, 1) { parentId = -1; color = 0xFFFFFF; lineWidth = 1 })
        )
        val index = Cache.store!!.indexes[3]
        templates.forEach { (interfaceId, componentId, component) ->
            index.putFile(interfaceId, componentId, component.encodeIf3())
        }
    }

    private fun writeSprites() {
        val sprites = mapOf(
            0 to listOf(square(32, Color(200, 40, 40))),
            1 to listOf(square(32, Color(40, 160, 40))),
            2 to listOf(square(16, Color(40, 40, 200)), square(16, Color(200, 200, 40)), square(16, Color(40, 200, 200))),
            3 to listOf(square(24, Color(160, 80, 200))),
            18 to listOf(square(18, Color(230, 230, 230)))
        )
        val index = Cache.store!!.indexes[8]
        sprites.forEach { (id, frames) ->
            val archive = SpriteArchive(frames[0].width, frames[0].height, frames.size)
            frames.forEachIndexed { frame, image -> archive.setFrame(frame, image) }
            index.putFile(id, 0, archive.encode().array())
        }
    }

    // A framed square with a transparent corner
    private fun square(size: Int, colour: Color): BufferedImage {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = colour.darker()
        g.fillRect(0, 0, size, size)
        g.color = colour
        g.fillRect(2, 2, size - 4, size - 4)
        g.dispose()
        image.setRGB(0, 0, 0)
        return image
    }
}
