package rs.cache.sprite.util

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GridLayout
import java.awt.Image
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.LineBorder

/**
 * Represents a single sprite tile in the [SpriteManager] grid.
 *
 * Displays:
 * - The sprite image itself.
 * - The sprite’s ID.
 * - The sprite’s width × height.
 * - Optional "Frames: N" indicator if multiple frames are present.
 *
 * Provides visual feedback:
 * - Border ([LineBorder]) ; white if selected, dark gray otherwise.
 */
class SpriteTile(
    /** The unique sprite ID in the cache. */
    val spriteId: Int,
    image: Image
) : JPanel(BorderLayout()) {

    /** The sprite’s width in pixels. */
    val spriteWidth: Int = image.getWidth(null)

    /** The sprite’s height in pixels. */
    val spriteHeight: Int = image.getHeight(null)

    private val imgLabel = JLabel(ImageIcon(image)).apply {
        horizontalAlignment = SwingConstants.CENTER
    }
    private val idLabel = JLabel(spriteId.toString(), SwingConstants.CENTER).apply {
        foreground = Color.LIGHT_GRAY
        font = font.deriveFont(Font.BOLD, 12f)
    }
    private val sizeLabel = JLabel("W:$spriteWidth H:$spriteHeight", SwingConstants.CENTER).apply {
        foreground = Color.GRAY
        font = font.deriveFont(10f)
    }
    private var frameLabel: JLabel? = null

    /**
     * Whether this tile is currently selected.
     * Updates border color when changed.
     */
    var selected: Boolean = false
        set(value) {
            field = value
            border = if (value) {
                LineBorder(Color.WHITE, 1)  // selected border
            } else {
                LineBorder(Color.DARK_GRAY, 1)  // default border
            }
        }

    init {
        preferredSize = Dimension(80, 80) // fixed tile size
        minimumSize = preferredSize
        maximumSize = preferredSize
        border = BorderFactory.createLoweredBevelBorder()

        isOpaque = true
        background = Color.DARK_GRAY

        // Info panel below the sprite
        val infoPanel = JPanel(GridLayout(2, 1)).apply {
            isOpaque = false
            add(idLabel)
            add(sizeLabel)
        }

        add(imgLabel, BorderLayout.CENTER)
        add(infoPanel, BorderLayout.SOUTH)
    }

    /**
     * Adds or updates a "Frames: N" indicator label to the tile.
     *
     * @param frameCount number of frames for this sprite
     */
    fun addFrameIndicator(frameCount: Int) {
        if (frameLabel == null) {
            val indicator = JLabel("Frames: $frameCount", SwingConstants.CENTER).apply {
                foreground = Color.YELLOW
                font = font.deriveFont(Font.BOLD, 10f)
            }
            frameLabel = indicator

            val topPanel = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(indicator, BorderLayout.NORTH)
            }
            add(topPanel, BorderLayout.NORTH)
            revalidate()
            repaint()
        } else {
            frameLabel?.text = "Frames: $frameCount"
        }
    }
}
