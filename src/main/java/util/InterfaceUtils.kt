/*
 * Swing helpers for an editor that works with ComponentDefinition objects: they paint a highlight
 * over a selected component, edit its right-click option slots, and build small widgets such as
 * formatted integer spinners, classpath icons and compact icon buttons. The object holds no state,
 * and each function acts only on its arguments.
 */
package util

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Insets
import java.text.DecimalFormatSymbols
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import rs.cache.ComponentDefinition
import ui.Consts

object InterfaceUtils {

    /**
     * Draws fill color and outlines for a component.
     */
    @JvmStatic
    fun drawOutlines(
        g2: Graphics2D,
        comp: ComponentDefinition,
        x: Int, y: Int, w: Int, h: Int,
        selected: Boolean
    ) {
        // Unselected components get nothing drawn, neither fill nor outline.
        if (!selected) return

        // Fill
        g2.color = Consts.fillColors[comp.type] ?: java.awt.Color.GRAY
        g2.fillRect(x, y, w, h)

        // Outline
        g2.color = Consts.outlineColors[comp.type] ?: java.awt.Color.DARK_GRAY
        g2.stroke = java.awt.BasicStroke(1f)
        // drawRect covers w+1 by h+1 pixels, so the outline reaches one pixel past the fill on the
        // right and bottom edges.
        g2.drawRect(x, y, w, h)
    }

    /**
     * Updates a right-click option in the component.
     */
    @JvmStatic
    fun updateRightClickOption(c: ComponentDefinition, index: Int, value: String) {
        // A null options array is replaced by ten empty slots and stored on the component first,
        // so the write below persists.
        val options = c.rightClickOptions ?: arrayOfNulls<String>(10).also { c.rightClickOptions = it }
        // Out-of-range indexes are silently ignored, for example index 10 on a fresh ten-slot
        // array.
        if (index in options.indices) options[index] = value
    }

    /**
     * Returns a JSpinner with a NumberEditor and optional font.
     */
    @JvmStatic
    fun createSpinner(
        max: Int? = Int.MAX_VALUE,
        step: Int = 1,
        font: Font? = null
    ): JSpinner {
        // The value starts at 0 with no lower bound, and a null max leaves the upper end
        // unbounded.
        val spinner = JSpinner(SpinnerNumberModel(0, Int.MIN_VALUE, max, step))
        val editor = JSpinner.NumberEditor(spinner, "#,##0")

        // Set grouping and separator symbols
        val dfs: DecimalFormatSymbols = editor.format.decimalFormatSymbols
        dfs.groupingSeparator = ','
        dfs.decimalSeparator = '.'
        editor.format.decimalFormatSymbols = dfs
        editor.format.isGroupingUsed = true

        spinner.editor = editor
        font?.let {
            spinner.font = it
            editor.textField.font = it
        }

        return spinner
    }

    /**
     * Loads an icon from the classpath.
     */
    @JvmStatic
    fun loadIcon(path: String): ImageIcon {
        val url = this::class.java.getResource(path)
        // A missing resource gives an empty icon rather than null or an exception.
        return if (url != null) ImageIcon(url) else ImageIcon()
    }

    fun iconButton(icon: Icon, tooltip: String, onClick: () -> Unit): JButton {
        val button = JButton(icon)
        button.toolTipText = tooltip
        button.isFocusPainted = false
        button.isContentAreaFilled = false
        button.isBorderPainted = true
        button.margin = Insets(0, 0, 0, 0) // no padding
        button.preferredSize = Dimension(18, 18) // fixed small button
        button.addActionListener { onClick() }
        return button
    }
}
