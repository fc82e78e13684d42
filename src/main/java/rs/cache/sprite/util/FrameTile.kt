/*
 * Builds a fixed-size Swing tile for one sprite frame, showing the image centered with the frame
 * id and its pixel size stacked beneath it. Width and height are read from the image once, at
 * construction. The selected property only swaps the border colour, and addOverlay adds a yellow
 * caption strip at the top the first time it is called.
 */
package rs.cache.sprite.util

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GridLayout
import java.awt.Image
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.LineBorder

class FrameTile(
    val frameId: Int,
    image: Image,
) : JPanel(BorderLayout()) {
    val frameWidth: Int
    val frameHeight: Int

    private val imgLabel: JLabel = JLabel(ImageIcon(image)).apply {
        horizontalAlignment = SwingConstants.CENTER
    }

    private val idLabel: JLabel = JLabel(frameId.toString(), SwingConstants.CENTER).apply {
        foreground = Color.LIGHT_GRAY
        font = font.deriveFont(Font.BOLD, 12f)
    }

    private val sizeLabel: JLabel

    private var overlayLabel: JLabel? = null

    /**
     * The default false matches the dark gray border set in init, so the tile looks unselected
     * before this setter ever runs.
     */
    var selected: Boolean = false
        set(value) {
            field = value
            border = if (value) {
                LineBorder(Color.WHITE, 1)
            } else {
                LineBorder(Color.DARK_GRAY, 1)
            }
        }

    init {
        frameWidth = image.getWidth(null)
        frameHeight = image.getHeight(null)
        sizeLabel = JLabel("$frameWidth × $frameHeight", SwingConstants.CENTER).apply {
            foreground = Color.GRAY
            font = font.deriveFont(10f)
        }

        // Setting minimum and maximum to the preferred size pins the tile at 80×80 under layouts
        // that honour them, whatever the image size.
        preferredSize = Dimension(80, 80)
        minimumSize = preferredSize
        maximumSize = preferredSize

        border = LineBorder(Color.DARK_GRAY, 1)
        isOpaque = true
        background = Color(55, 55, 55)

        // The two grid rows give the id and size labels equal height, and the panel is non-opaque
        // so the tile's background shows through.
        val infoPanel = JPanel(GridLayout(2, 1)).apply {
            isOpaque = false
            add(idLabel)
            add(sizeLabel)
        }

        add(imgLabel, BorderLayout.CENTER)
        add(infoPanel, BorderLayout.SOUTH)
    }

    // Creates the overlay label on first use; later calls only replace its text.
    fun addOverlay(text: String) {
        if (overlayLabel == null) {
            overlayLabel = JLabel(text, SwingConstants.CENTER).apply {
                foreground = Color.YELLOW
                font = font.deriveFont(Font.BOLD, 10f)
            }
            val top = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(overlayLabel!!, BorderLayout.NORTH)
            }
            // The tile may already be on screen, so it must be revalidated to lay out the new
            // north strip.
            add(top, BorderLayout.NORTH)
            revalidate()
            repaint()
        } else {
            overlayLabel?.text = text
        }
    }
}
