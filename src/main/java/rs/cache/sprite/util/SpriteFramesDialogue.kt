/*
 * Shows the frames of one sprite archive as a grid of clickable tiles in a modal dialog, where the
 * user can select, export, import or remove a frame. The chosen frame index is passed back through
 * onSelect. Clicking a tile stores it in selectedFrame and enables the action buttons. Import and
 * remove change the archive, then store its encoded bytes under spriteId through SpriteLoader.put.
 * The constructor builds the UI, fills the grid and only then shows the dialog.
 */
package rs.cache.sprite.util

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.border.EmptyBorder
import rs.cache.sprite.SpriteArchive
import rs.cache.sprite.SpriteLoader

class SpriteFramesDialogue(
    parent: Window?,
    private val spriteId: Int,
    private val archive: SpriteArchive,
    private val onSelect: (Int) -> Unit,
) : JDialog(parent, "Frames of sprite $spriteId", Dialog.ModalityType.APPLICATION_MODAL) {

    /**
     * Zero rows lets the grid add rows as needed at six columns with 8-pixel gaps, so 13 frames
     * take three rows.
     */
    private val grid = JPanel(GridLayout(0, 6, 8, 8))
    private val chooseBtn = JButton("Select")
    private val exportBtn = JButton("Export")
    private val addBtn = JButton("Import")
    private val deleteBtn = JButton("Remove")

    /**
     * Tile last clicked; while null, the select, export and remove buttons stay disabled.
     */
    private var selectedFrame: FrameTile? = null

    init {
        size = Dimension(750, 500)
        setLocationRelativeTo(parent)

        layout = BorderLayout()

        grid.border = EmptyBorder(3, 3, 3, 3)
        val scroll = JScrollPane(grid)
        scroll.verticalScrollBar.unitIncrement = 16
        // With the horizontal bar off, the grid is only ever scrolled vertically.
        scroll.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        add(scroll, BorderLayout.CENTER)

        chooseBtn.isEnabled = false
        exportBtn.isEnabled = false
        deleteBtn.isEnabled = false

        chooseBtn.addActionListener {
            selectedFrame?.let { onSelect(it.frameId) }
            dispose()
        }

        exportBtn.addActionListener {
            selectedFrame?.let { frame ->
                archive.getSprite(frame.frameId)?.let { img ->
                    val fc = JFileChooser()
                    // Suggests a name built from the frame index, for example frame_3.png.
                    fc.selectedFile = File("frame_${frame.frameId}.png")
                    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        ImageIO.write(img, "png", fc.selectedFile)
                    }
                }
            }
        }

        addBtn.addActionListener {
            val fc = JFileChooser()
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                val img = ImageIO.read(fc.selectedFile)
                if (img == null) {
                    JOptionPane.showMessageDialog(this, "Failed to read image: ${fc.selectedFile.name}", "Import Error", JOptionPane.ERROR_MESSAGE)
                    return@addActionListener
                }
                // The new frame is appended at index size(), so an archive of 4 frames gets index
                // 4.
                val newIndex = archive.size()
                archive.setFrame(newIndex, img)
                // If storing the re-encoded archive fails, the appended frame is removed again and
                // no tile is added.
                if (!SpriteLoader.put(spriteId, archive.encode().array())) {
                    archive.removeFrame(newIndex)
                    return@addActionListener
                }
                // Existing indices are unchanged by an append, so only the new tile is added
                // instead of reloading the grid.
                val tile = FrameTile(newIndex, img)
                addFrameMouseListener(tile)
                grid.add(tile)
                grid.revalidate(); grid.repaint()
            }
        }

        deleteBtn.addActionListener {
            selectedFrame?.let { tile ->
                archive.removeFrame(tile.frameId)
                SpriteLoader.put(spriteId, archive.encode().array())
                // Tiles hold frame indices, so the grid is rebuilt from the archive after a
                // removal instead of dropping one tile.
                grid.removeAll()
                loadFrames()
                // The removed tile is no longer in the grid, so the selection is cleared and the
                // buttons go back to disabled.
                selectedFrame = null
                chooseBtn.isEnabled = false
                exportBtn.isEnabled = false
                deleteBtn.isEnabled = false
            }
        }

        val bottom = JPanel(FlowLayout(FlowLayout.RIGHT))
        bottom.add(addBtn)
        bottom.add(exportBtn)
        bottom.add(deleteBtn)
        bottom.add(chooseBtn)
        add(bottom, BorderLayout.SOUTH)

        loadFrames()
        isVisible = true
    }

    /**
     * Adds a tile for each index whose getSprite result is non-null. This means the grid can hold
     * fewer tiles than size(). It does not clear the grid first, so callers must call removeAll
     * before reloading.
     */
    private fun loadFrames() {
        for (i in 0 until archive.size()) {
            archive.getSprite(i)?.let { img ->
                val tile = FrameTile(i, img)
                addFrameMouseListener(tile)
                grid.add(tile)
            }
        }
        grid.revalidate()
        grid.repaint()
    }

    /**
     * A click unmarks the previous tile, marks this one and enables the action buttons.
     */
    private fun addFrameMouseListener(tile: FrameTile) {
        tile.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                selectedFrame?.selected = false
                selectedFrame = tile
                tile.selected = true

                chooseBtn.isEnabled = true
                exportBtn.isEnabled = true
                deleteBtn.isEnabled = true

                // A double click selects the frame and closes the dialogue.
                if (e.clickCount == 2) {
                    onSelect(tile.frameId)
                    dispose()
                }
            }
        })
    }
}
