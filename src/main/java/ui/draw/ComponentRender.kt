/*
 * Draws ComponentDefinition entries for both a JList and a JTree in a dark theme. For list rows,
 * one panel of three labels is refilled by updatePanel on every call and returned each time, since
 * Swing paints a renderer's component and then reuses it. Tree rows go through a
 * DefaultTreeCellRenderer first, then get their icon, text and colours from the same helpers.
 * Icons and colours are looked up by the numeric component type.
 */
package ui.draw

import fs.com.alex.utils.Utils

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeCellRenderer

import rs.cache.ComponentDefinition

import ui.Consts

class ComponentRender(
    private val onHideToggle: (ComponentDefinition) -> Unit
) : ListCellRenderer<ComponentDefinition>, TreeCellRenderer {

    private val uiFont = Font("Dialog", Font.PLAIN, 12)
    /**
     * Fixed height in pixels for list rows; the width is left to the layout.
     */
    private val cellHeight = 18

    // ListCellRenderer Components
    private val hideLabel = JLabel().apply {
        border = EmptyBorder(0, 0, 0, 2)
        font = uiFont
    }

    private val typeLabel = JLabel().apply {
        font = uiFont
    }

    private val textLabel = JLabel().apply {
        border = EmptyBorder(0, 2, 0, 0)
        font = uiFont
    }

    /**
     * Every list row uses this one panel. It must be opaque for its background colour to be
     * painted.
     */
    private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        font = uiFont
        border = EmptyBorder(0, 0, 0, 0)
        add(hideLabel)
        add(typeLabel)
        add(textLabel)
        isOpaque = true
    }

    // Icons
    private val closeTree = ImageIcon(javaClass.getResource("/icons/tree_close.png"))
    private val openTree = ImageIcon(javaClass.getResource("/icons/tree_open.png"))
    private val hideIcon = ImageIcon(javaClass.getResource("/icons/hide_true.png"))
    private val showIcon = ImageIcon(javaClass.getResource("/icons/hide.png"))
    private val defaultIcon = ImageIcon(javaClass.getResource("/icons/default.png"))

    /**
     * Type codes missing from this map fall back to defaultIcon in updatePanel.
     */
    private val componentIcons = mapOf(
        0 to ImageIcon(javaClass.getResource("/icons/layer.png")),      //  Layer
        4 to ImageIcon(javaClass.getResource("/icons/text.png")),       //  Text
        5 to ImageIcon(javaClass.getResource("/icons/sprite.png")),     //  Sprite
        3 to ImageIcon(javaClass.getResource("/icons/figure.png")),     //  Figure
        6 to ImageIcon(javaClass.getResource("/icons/model.png")),      //  Model
        9 to ImageIcon(javaClass.getResource("/icons/line.png")),       //  Line
        1 to ImageIcon(javaClass.getResource("/icons/model_list.png")), //  Model List
        2 to ImageIcon(javaClass.getResource("/icons/inventory.png"))   //  Inventory Components
    )

    /**
     * Types 1 and 2 have no entry, so getColorForComponent shows them in green.
     */
    private val typeColors = mapOf(
        5 to Consts.SPRITE_COLOR,   //  Sprite
        3 to Consts.FIGURE_COLOR,   //  Figure
        4 to Consts.TEXT_COLOR,     //  Text
        6 to Consts.MODEL_COLOR,    //  Model
        0 to Consts.LAYER_COLOR,    //  Layer
        9 to Consts.LINE_COLOR      //  Line
    )

    private var currentComp: ComponentDefinition? = null
    /**
     * Base tree renderer that supplies selection painting and the closed, open and leaf icons for
     * nodes that are neither a ComponentDefinition nor the root.
     */
    private val treeRenderer = DefaultTreeCellRenderer().apply {
        backgroundNonSelectionColor = Color(30, 30, 30)
        backgroundSelectionColor = Color.DARK_GRAY
        font = uiFont

        closedIcon = closeTree
        openIcon = openTree
        leafIcon = defaultIcon
    }

    /**
     * A null definition, or a type missing from typeColors, gives green.
     */
    private fun getColorForComponent(comp: ComponentDefinition?): Color =
        comp?.let { typeColors[it.type] } ?: Color.GREEN

    /**
     * Only the first character is upper-cased, so a name like "model list" becomes "Model list".
     */
    private fun typeNameOf(comp: ComponentDefinition): String =
        Utils.getTypeName(comp.type).replaceFirstChar { it.uppercaseChar() }

    /**
     * Each label field is reset on every call because the labels are shared across all rows.
     * Clearing the text of the first two labels leaves them as icons only.
     */
    private fun updatePanel(comp: ComponentDefinition) {
        currentComp = comp
        val typeName = typeNameOf(comp)

        hideLabel.icon = if (comp.hidden) hideIcon else showIcon
        hideLabel.text = ""

        typeLabel.icon = componentIcons[comp.type] ?: defaultIcon
        typeLabel.text = ""

        val dynamicColor = getColorForComponent(comp)
        textLabel.foreground = dynamicColor
        typeLabel.foreground = dynamicColor
        // For example, componentId 12 of type 5 reads "12: Sprite" if the type name is "sprite".
        textLabel.text = "${comp.componentId}: $typeName"
    }

    override fun getListCellRendererComponent(
        list: JList<out ComponentDefinition>,
        value: ComponentDefinition,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        updatePanel(value)
        panel.background = if (isSelected) Color.DARK_GRAY else Color(30, 30, 30)
        // This overrides the colour set in updatePanel so that selected rows read white, while
        // typeLabel keeps its type colour.
        textLabel.foreground = if (isSelected) Color.WHITE else getColorForComponent(value)
        // The width is recomputed from the labels' current text each time because it varies per
        // row, and the height is fixed to cellHeight.
        panel.preferredSize = Dimension(panel.layout.preferredLayoutSize(panel).width, cellHeight)
        return panel
    }

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?,
        selected: Boolean, expanded: Boolean,
        leaf: Boolean, row: Int, hasFocus: Boolean
    ): Component {
        // Delegating first lets the default renderer set selection and focus state, which the
        // branches below then partly overwrite.
        val renderer = treeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus) as JLabel
        if (value is DefaultMutableTreeNode) {
            // Nodes whose userObject is not a ComponentDefinition give null here and are handled
            // by the root check or left with default styling.
            val ref = value.userObject as? ComponentDefinition
            val typeName = ref?.let { typeNameOf(it) }
            if (ref != null) {
                // Called here to choose the type icon, which is then copied from typeLabel. It
                // also refills the shared list labels.
                updatePanel(ref)
                renderer.icon = typeLabel.icon
                renderer.text = "${ref.componentId}: $typeName"
                renderer.foreground = if (selected) Color.WHITE else getColorForComponent(ref)
                renderer.background = if (selected) Color.DARK_GRAY else Color(30, 30, 30)
                renderer.font = uiFont
                renderer.isOpaque = true
            } else if (value === tree.model.root) {
                renderer.text = value.userObject.toString()
                renderer.foreground = Color.GREEN
                renderer.background = if (selected) Color.DARK_GRAY else Color(30, 30, 30)
                renderer.font = uiFont.deriveFont(Font.BOLD)
                renderer.icon = openTree
                renderer.isOpaque = true
            }
        }
        return renderer
    }
}
