package rs.cache.sprite.util

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder
import javax.swing.filechooser.FileNameExtensionFilter
import rs.cache.sprite.SpriteArchive
import rs.cache.sprite.SpriteLoader

/**
 * Main dialogue for browsing and managing sprites.
 *
 * Displays all sprites from the cache in a grid layout.
 * Provides controls to:
 * - Select a sprite (for use in widgets)
 * - Export a sprite’s frames to PNG
 * - Import PNG frames and create a new sprite
 * - Export all valid sprites at once
 */
class SpriteManager(
    parent: JFrame?,
    /**
     * Callback invoked when a sprite is selected.
     * Parameters: spriteId, spriteWidth, spriteHeight, frameId (nullable).
     */
    private val onSelect: (Int, Int, Int, Int?) -> Unit
) : JDialog(parent, "Sprite Library", true) {

    private var selectedTile: SpriteTile? = null
    private var selectedFrameId: Int? = null

    private val bottom = JPanel(FlowLayout(FlowLayout.RIGHT))
    val selectBtn = JButton("Select")
    val exportBtn = JButton("Export selected")
    private val importBtn = JButton("Import")
    private val exportAllBtn = JButton("Export all")

    val grid = JPanel(WrapLayout(FlowLayout.LEFT, 8, 8))
    private val scroll = JScrollPane(grid)

    init {
        size = Dimension(1024, 512)
        setLocationRelativeTo(parent)
        layout = BorderLayout()

        grid.border = EmptyBorder(5, 5, 5, 5)

        // Scroll 16 pixels per wheel notch or arrow click instead of the default, which is very
        // slow.
        scroll.verticalScrollBar.unitIncrement = 16
        add(scroll, BorderLayout.CENTER)

        // Both buttons stay disabled until a tile is clicked, because they read selectedTile.
        selectBtn.isEnabled = false
        exportBtn.isEnabled = false

        selectBtn.addActionListener {
            selectedTile?.let {
                onSelect(it.spriteId, it.spriteWidth, it.spriteHeight, selectedFrameId)
                dispose()
            }
        }

        importBtn.addActionListener { importSprites() }
        exportBtn.addActionListener { exportSelected() }
        exportAllBtn.addActionListener { exportAll() }

        bottom.add(importBtn)
        bottom.add(exportBtn)
        bottom.add(exportAllBtn)
        bottom.add(selectBtn)
        add(bottom, BorderLayout.SOUTH)

        // Load sprites asynchronously into grid
        object : SwingWorker<Unit, SpriteTile>() {
            override fun doInBackground() {
                // Ids whose sprite is null publish nothing, so the grid skips them and tile order
                // follows id order.
                for (id in 0 until SpriteLoader.numSprites) {
                    SpriteLoader.getSprite(id)?.let { publish(SpriteTile(id, it)) }
                }
            }

            // process runs on the event dispatch thread, so adding to grid is allowed here. The
            // archive is decoded once per tile and captured by that tile's listener.
            override fun process(chunks: MutableList<SpriteTile>) {
                for (tile in chunks) {
                    val raw = SpriteLoader.getRaw(tile.spriteId)
                    val archive = raw?.let { SpriteArchive.decode(it) }

                    if (archive != null && archive.size() > 1) {
                        tile.addFrameIndicator(archive.size())
                    }

                    tile.addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            selectedTile?.selected = false
                            selectedTile = tile
                            tile.selected = true

                            // Reset frame selection
                            selectedFrameId = null

                            selectBtn.isEnabled = true
                            exportBtn.isEnabled = true

                            // Open frame chooser on double-click for multi-frame sprites
                            if (e.clickCount == 2 && archive != null && archive.size() > 1) {
                                SpriteFramesDialogue(
                                    parent = this@SpriteManager,
                                    spriteId = tile.spriteId,
                                    archive = archive
                                ) { frameId ->
                                    selectedFrameId = frameId
                                    // Frame choices report the archive's width and height, not the
                                    // tile's.
                                    onSelect(tile.spriteId, archive.width, archive.height, frameId)
                                    dispose()
                                }
                            }
                        }
                    })

                    grid.add(tile)
                }
                grid.revalidate()
                grid.repaint()
            }
        }.execute()

        // The dialog is modal, so this call blocks until it is disposed. The worker is started
        // first, so tiles keep arriving while the dialog is open.
        isVisible = true
    }

    /** Import PNG frames into a new sprite. */
    private fun importSprites() {
        val chooser = JFileChooser().apply {
            isMultiSelectionEnabled = true
            fileFilter = FileNameExtensionFilter("PNG Images", "png")
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return

        // The default id is numSprites, one past the last existing id, which appends a new sprite.
        val spriteIdStr =
            JOptionPane.showInputDialog(this, "SpriteId:", SpriteLoader.numSprites.toString())
                ?: return

        // Non-numeric input cancels the import without a message.
        val spriteId = spriteIdStr.toIntOrNull() ?: return

        try {
            val files = chooser.selectedFiles
            val archive = import(files.toList())
            write(spriteId, archive)
            // Dispose only after the write succeeded. Any exception leaves this dialog open and
            // shows its message.
            dispose()
            // Reopen manager so new sprite shows
            SpriteManager(parent = owner as? JFrame, onSelect = onSelect)
        } catch (ex: Exception) {
            JOptionPane.showMessageDialog(
                this,
                ex.message,
                "Import Error",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /** Export the currently selected sprite to PNG frames. */
    private fun exportSelected() {
        val tile = selectedTile ?: return
        val data = SpriteLoader.getRaw(tile.spriteId) ?: return
        // Missing or undecodable data makes Export do nothing, with no message.
        val archive = SpriteArchive.decode(data) ?: return

        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return

        exportSprite(archive, tile.spriteId, chooser.selectedFile)
    }

    /** Export all valid sprites to PNG frames in a chosen folder. */
    private fun exportAll() {
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return

        val baseDir = chooser.selectedFile
        for (i in 0 until SpriteLoader.numSprites) {
            val data = SpriteLoader.getRaw(i) ?: continue
            val archive = SpriteArchive.decode(data) ?: continue
            // Each sprite gets its own sprite_<id> folder. Ids without data, or with undecodable
            // data, are skipped.
            exportSprite(archive, i, File(baseDir, "sprite_$i"))
        }
        JOptionPane.showMessageDialog(this, "All sprites exported.")
    }

    /**
     * Export a SpriteArchive into PNG frames.
     *
     * - Each frame is written as `{spriteId}_{frameIndex}.png`.
     * - Output folder is created if it does not exist.
     */
    private fun exportSprite(archive: SpriteArchive, spriteId: Int, directory: File) {
        directory.mkdirs()
        for (frameId in 0 until archive.size()) {
            // Null frames are skipped, but file names keep their frame index. If frame 1 is null,
            // sprite 5 writes 5_0.png and 5_2.png.
            val frame = archive.getSprite(frameId) ?: continue
            val file = File(directory, "${spriteId}_$frameId.png")
            ImageIO.write(frame, "png", file)
        }
        println("[SpriteExport] Exported sprite $spriteId to ${directory.absolutePath}")
    }

    /**
     * Import PNG frames into a SpriteArchive.
     *
     * All frames must have the same width and height.
     *
     * @throws IllegalArgumentException if no frames, or sizes mismatch.
     */
    @Throws(IOException::class)
    fun import(files: List<File>): SpriteArchive {
        if (files.isEmpty()) {
            throw IllegalArgumentException("No PNG files selected.")
        }

        // ImageIO.read returns null when no reader accepts the file. One unreadable file aborts
        // the whole import.
        val images = files.map { file ->
            ImageIO.read(file) ?: throw IllegalStateException("Failed to read PNG: ${file.name}")
        }

        val w = images.first().width
        val h = images.first().height
        // The first file sets the size. A 32x32 first image rejects any later 32x33 file.
        require(images.all { it.width == w && it.height == h }) {
            "All PNG files must have the same dimensions."
        }

        val archive = SpriteArchive(w, h, images.size)
        // Frame indexes follow the order the chooser returned the files in.
        images.forEachIndexed { idx, img -> archive.setFrame(idx, img) }

        println("[SpriteImport] Imported ${images.size} frame(s) (${w}x${h})")
        return archive
    }

    /**
     * Write a new sprite into the cache.
     *
     * @param spriteId the ID to store the sprite under
     * @param archive the sprite archive to encode and write
     */
    @Throws(IOException::class)
    private fun write(spriteId: Int, archive: SpriteArchive) {
        val data = archive.encode().array()
        // A false result from put becomes an IllegalStateException, which importSprites shows as
        // an error.
        check(SpriteLoader.put(spriteId, data)) { "Failed to write sprite $spriteId to the cache." }
        println("[SpriteCache] Sprite $spriteId written to cache (${data.size} bytes)")
    }
}
