/*
 * Drives the editor's sprite library through the Editor helpers on interface 834, with component 1
 * selected in most tests. Each test opens the library, clicks tiles and buttons, and answers the
 * file choosers and prompts that follow. It then checks the result both in the Swing components
 * and in the sprite index (index 8) on disk. Any action that opens a dialog is issued with
 * clickLater or invokeLater, and the test then deals with that dialog. PNG inputs, export targets
 * and dumps all go under one temporary folder.
 */
package ui

import fs.com.alex.store.Store
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import properties.PropertyValues
import rs.cache.sprite.SpriteArchive
import rs.cache.sprite.SpriteDumper
import rs.cache.sprite.util.FrameTile
import rs.cache.sprite.util.SpriteManager
import rs.cache.sprite.util.SpriteTile
import sample.SampleCache
import ui.Editor.all
import ui.Editor.answer
import ui.Editor.button
import ui.Editor.choose
import ui.Editor.click
import ui.Editor.clickLater
import ui.Editor.dialog
import ui.Editor.find
import ui.Editor.mouse
import ui.Editor.onEdt
import ui.Editor.select
import ui.Editor.waitFor

class SpriteJobsTest {
    private val folder: File = Files.createTempDirectory("sprites").toFile()

    /**
     * Waits until the library shows exactly `tiles` tiles. The default of 5 matches sprites 0, 1,
     * 2, 3 and 18 of the sample cache. `takeIf` yields null until the count matches.
     */
    private fun openLibrary(ui: InterfaceUI, tiles: Int = 5): JDialog {
        clickLater(button(ui, "Allows you to select any sprite loaded from the cache"))
        val library = dialog { it.title == "Sprite Library" }
        waitFor { all<SpriteTile>(library).takeIf { it.size == tiles } }
        return library
    }

    private fun tile(library: JDialog, spriteId: Int) = find<SpriteTile>(library) { it.spriteId == spriteId }

    /**
     * Returns all ARGB values as a List, so assertEquals compares pixel contents rather than array
     * identity.
     */
    private fun pixels(image: BufferedImage) = image.getRGB(0, 0, image.width, image.height, null, 0, image.width).toList()

    /**
     * Builds an 8×8 frame that is transparent below the diagonal (x < y). Elsewhere x shl 4 is
     * ORed in, so columns differ: for rgb 0xFF102030 at x=5, 0x30 | 0x50 gives 0xFF102070.
     */
    private fun frame(rgb: Int) = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).apply {
        for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, if (x < y) 0 else rgb or (x shl 4))
    }

    private fun png(name: String, image: BufferedImage) = File(folder, name).also { ImageIO.write(image, "png", it) }

    /**
     * Opens a new Store on each call, so it reads what the editor wrote to disk under archive id,
     * file 0. It gives null when that file is absent.
     */
    private fun storedSprite(id: Int) = Store(Editor.cachePath).indexes[8].getFile(id, 0)?.let { SpriteArchive.decode(ByteBuffer.wrap(it)) }

    @Test
    fun `the library lists every sprite and select gives the component its id and size`() {
        val ui = Editor.open834()
        val sprite = select(ui, 1)
        val library = openLibrary(ui)
        assertEquals(listOf(0, 1, 2, 3, 18), onEdt { all<SpriteTile>(library).map { it.spriteId } })
        val grid = (library as SpriteManager).grid
        // Checks 151 widths from 150 to 600, so every wrap point of the tile grid is exercised.
        for (width in 150..600 step 3) {
            val fits = onEdt {
                library.setSize(width, 400)
                grid.revalidate() // as when the tiles arrive
                library.validate()
                // True only if the grid is no wider than its parent and every tile lies inside the
                // grid's bounds.
                grid.width <= grid.parent.width && all<SpriteTile>(grid).all { it.x + it.width <= grid.width && it.y + it.height <= grid.height }
            }
            assertTrue(fits, "the tiles wrap within the library's width and no row is cut off at width $width")
        }
        onEdt { mouse(tile(library, 3), MouseEvent.MOUSE_CLICKED, 5, 5) }
        click(find<JButton>(library) { it.text == "Select" })
        // Sprite 3 is 24×24, so selecting it also sets the component's base size.
        assertEquals(Triple(3, 24, 24), Triple(sprite.spriteId, sprite.baseWidth, sprite.baseHeight))
        assertEquals(3, onEdt { (ui.fieldMap["SpriteID"] as javax.swing.JSpinner).value })
    }

    @Test
    fun `import writes PNG frames as a new sprite, export writes id_frame PNG files`() {
        val ui = Editor.open834()
        select(ui, 1)
        val frames = listOf(frame(0xFF102030.toInt()), frame(0xFF405060.toInt()))
        var library = openLibrary(ui)
        clickLater(find<JButton>(library) { it.text == "Import" })
        // Both PNGs are chosen at once; they become frames 0 and 1 in that order, and the prompt's
        // "40" is the new sprite's id.
        choose(png("a.png", frames[0]), png("b.png", frames[1]))
        answer(input = "40")
        // The library is looked up again and accepted only once it holds the sixth tile, for
        // sprite 40.
        library = waitFor { dialog { it.title == "Sprite Library" }.takeIf { all<SpriteTile>(it).size == 6 } }
        val imported = storedSprite(40)!!
        assertEquals(frames.map { pixels(it) }, (0 until imported.size()).map { pixels(imported.getSprite(it)!!) })

        onEdt { mouse(tile(library, 2), MouseEvent.MOUSE_CLICKED, 5, 5) }
        clickLater(find<JButton>(library) { it.text == "Export selected" })
        val selected = File(folder, "selected").apply { mkdirs() }
        choose(selected)
        // Sprite 2 has three frames, so export writes `<id>_<frame>.png` for frames 0 to 2.
        assertEquals(listOf("2_0.png", "2_1.png", "2_2.png"), selected.list()!!.sorted())

        clickLater(find<JButton>(library) { it.text == "Export all" })
        val everything = File(folder, "all").apply { mkdirs() }
        choose(everything)
        assertEquals("All sprites exported.", answer())
        // "Export all" puts each sprite in its own `sprite_<id>` folder, so the six sprites give
        // six entries.
        assertEquals(pixels(frames[1]), pixels(ImageIO.read(File(everything, "sprite_40/40_1.png"))))
        assertEquals(6, everything.list()!!.size)
        onEdt { library.dispose() }
    }

    @Test
    fun `the frames dialogue shows a sprite's frames and selects, exports, imports and removes them`() {
        val ui = Editor.open834()
        val sprite = select(ui, 1)
        val library = openLibrary(ui)
        // A double click, not a single one, opens the frames dialog.
        SwingUtilities.invokeLater { mouse(tile(library, 2), MouseEvent.MOUSE_CLICKED, 5, 5, clicks = 2) }
        val frames = dialog { it.title == "Frames of sprite 2" }
        waitFor { all<FrameTile>(frames).takeIf { it.size == 3 } }
        fun pick(frameId: Int) = onEdt { mouse(find<FrameTile>(frames) { it.frameId == frameId }, MouseEvent.MOUSE_CLICKED, 5, 5) }

        pick(1)
        clickLater(find<JButton>(frames) { it.text == "Export" })
        val exported = File(folder, "frame.png")
        choose(exported)
        assertEquals(pixels(storedSprite(2)!!.getSprite(1)!!), pixels(ImageIO.read(exported)))

        val imported = frame(0xFF708090.toInt())
        clickLater(find<JButton>(frames) { it.text == "Import" })
        choose(png("c.png", imported))
        // An imported frame is appended after the last one, as frame 3.
        assertEquals(listOf(0, 1, 2, 3), onEdt { all<FrameTile>(frames).map { it.frameId } })
        val four = storedSprite(2)!!
        assertEquals(4, four.size())
        // Only the top-left 8×8 of the stored frame is compared with the imported image.
        assertEquals(pixels(imported), pixels(four.getSprite(3)!!.getSubimage(0, 0, 8, 8)))
        clickLater(find<JButton>(frames) { it.text == "Import" })
        // A file that is not an image gives an error message and leaves the stored frame count at
        // 4.
        choose(File(folder, "notes.txt").apply { writeText("not an image") })
        assertEquals("Failed to read image: notes.txt", answer())
        assertEquals(4, storedSprite(2)!!.size())

        pick(1)
        click(find<JButton>(frames) { it.text == "Remove" })
        val three = storedSprite(2)!!
        // Removing frame 1 shifts the later frames down, so the old frames 0, 2 and 3 become 0, 1
        // and 2.
        assertEquals(listOf(0, 2, 3).map { pixels(four.getSprite(it)!!) }, (0 until three.size()).map { pixels(three.getSprite(it)!!) })
        assertEquals(listOf(0, 1, 2), onEdt { all<FrameTile>(frames).map { it.frameId } })

        pick(1)
        click(find<JButton>(frames) { it.text == "Select" })
        assertEquals(2, sprite.spriteId)
        // Selecting from the frames dialog applies sprite 2 and closes both dialogs.
        assertTrue(onEdt { !library.isShowing && !frames.isShowing })
    }

    @Test
    fun `the dumper writes a sprite's frames under the dump path`() {
        // Writes a fresh sample cache, which also points Cache at it before the dump.
        SampleCache.write(Files.createTempDirectory("cache").toString())
        PropertyValues.dump_path = File(folder, "dumps").path
        SpriteDumper.dump(2)
        assertEquals(listOf("2_0.png", "2_1.png", "2_2.png"), File(folder, "dumps").list()!!.sorted())
        // Pixel (5, 5) lies inside the 2-pixel border of sprite 2's first 16×16 square, so it has
        // the inner colour (40, 40, 200).
        assertEquals(0xFF2828C8.toInt(), ImageIO.read(File(folder, "dumps/2_0.png")).getRGB(5, 5))
    }
}
