/*
 * Builds the Swing menu items for the editor's menus; each factory returns a new JMenuItem with
 * its label and a click listener already attached. Most listeners delegate to InterfaceUIButton,
 * while Undo and Redo reach the render panel through InterfaceUI.instance. Because every factory
 * constructs a fresh item, calling one twice yields two independent items, each with its own
 * listener, so callers should build each menu once.
 */
package ui.menu

import javax.swing.JMenuItem

import ui.InterfaceUI

/**
 * Holds no fields, so the factories share no state and can be called in any order.
 */
object InterfaceUIMenuItems {

    // File
    fun newArchiveItem() = JMenuItem("New").apply {
        // Swing runs action listeners on the event dispatch thread, so the delegated action runs
        // there when the item is clicked.
        addActionListener { InterfaceUIButton.addNewInterface() }
    }

    fun cleanArchiveItem() = JMenuItem("Clean").apply {
        addActionListener { InterfaceUIButton.cleanInterface() }
    }

    fun openArchiveItem() = JMenuItem("Open").apply {
        addActionListener { /* not implemented */ }
    }

    fun saveArchiveItem() = JMenuItem("Save").apply {
        addActionListener { /* not implemented */ }
    }

    // Edit
    fun undoItem() = JMenuItem("Undo").apply {
        // The safe calls make this a silent no-op when InterfaceUI.instance or its renderPanel is
        // null, so clicking before the window exists throws nothing. Repaint follows undo so the
        // panel redraws the restored state at once; without it the screen would show the old state
        // until something else triggered a repaint.
        addActionListener {
            InterfaceUI.instance?.renderPanel?.undo()
            InterfaceUI.instance?.renderPanel?.repaint()
        }
    }

    fun redoItem() = JMenuItem("Redo").apply {
        // Mirrors undo: redo first, then repaint, with the same null-safe chain that skips both
        // steps when no panel is available.
        addActionListener {
            InterfaceUI.instance?.renderPanel?.redo()
            InterfaceUI.instance?.renderPanel?.repaint()
        }
    }

    fun copyItem() = JMenuItem("Copy").apply {
        // The menu item only forwards the click; what gets copied is decided entirely inside
        // InterfaceUIButton.copyComponent.
        addActionListener { InterfaceUIButton.copyComponent() }
    }

    // View
    fun zoomInItem() = JMenuItem("Zoom In").apply {
        addActionListener { /* not implemented */ }
    }

    fun zoomOutItem() = JMenuItem("Zoom Out").apply {
        addActionListener { /* not implemented */ }
    }

    fun resetViewItem() = JMenuItem("Reset View").apply {
        addActionListener { /* not implemented */ }
    }

    // Create
    fun addLayerItem() = JMenuItem("Add Layer").apply {
        // Each Create item maps one-to-one onto an InterfaceUIButton action, so changing that
        // action changes the menu's behavior too.
        addActionListener { InterfaceUIButton.addLayer() }
    }

    fun addFigureItem() = JMenuItem("Add Figure").apply {
        addActionListener { InterfaceUIButton.addFigure() }
    }

    fun addSpriteItem() = JMenuItem("Add Sprite").apply {
        addActionListener { InterfaceUIButton.addSprite() }
    }

    fun addModelItem() = JMenuItem("Add Model").apply {
        addActionListener { InterfaceUIButton.addModel() }
    }

    fun addTextItem() = JMenuItem("Add Text").apply {
        addActionListener { InterfaceUIButton.addText() }
    }

    fun addLineItem() = JMenuItem("Add Line").apply {
        addActionListener { InterfaceUIButton.addLine() }
    }

    fun template1Item() = JMenuItem("Template 1").apply {
        addActionListener { println("Template 1 clicked") }
    }

    fun template2Item() = JMenuItem("Template 2").apply {
        addActionListener { println("Template 2 clicked") }
    }

    fun control1Item() = JMenuItem("Control 1").apply {
        addActionListener { println("Control 1 clicked") }
    }

    fun control2Item() = JMenuItem("Control 2").apply {
        addActionListener { println("Control 2 clicked") }
    }

    // Animate
    fun playAnimationItem() = JMenuItem("Play Animation").apply {
        addActionListener { println("Play Animation clicked") }
    }

    fun stopAnimationItem() = JMenuItem("Stop Animation").apply {
        addActionListener { println("Stop Animation clicked") }
    }

    // Import / Export
    fun importMediaItem() = JMenuItem("Import Media").apply {
        addActionListener { println("Import Media clicked") }
    }

    fun exportMediaItem() = JMenuItem("Export Media").apply {
        addActionListener { println("Export Media clicked") }
    }

    // Version Control
    fun commitItem() = JMenuItem("Commit").apply {
        addActionListener { println("Commit clicked") }
    }

    fun pushItem() = JMenuItem("Push").apply {
        addActionListener { println("Push clicked") }
    }

    fun pullItem() = JMenuItem("Pull").apply {
        addActionListener { println("Pull clicked") }
    }

    // Tools
    fun tool1Item() = JMenuItem("Tool 1").apply {
        addActionListener { println("Tool 1 clicked") }
    }

    fun tool2Item() = JMenuItem("Tool 2").apply {
        addActionListener { println("Tool 2 clicked") }
    }

    // Window
    fun minimizeItem() = JMenuItem("Minimize").apply {
        addActionListener { println("Minimize clicked") }
    }

    fun maximizeItem() = JMenuItem("Maximize").apply {
        addActionListener { println("Maximize clicked") }
    }

    // Help
    fun documentationItem() = JMenuItem("Documentation").apply {
        addActionListener { println("Documentation clicked") }
    }

    fun aboutItem() = JMenuItem("About").apply {
        // Forwards to InterfaceUIButton.aboutDialogue, like the other delegating items.
        addActionListener { InterfaceUIButton.aboutDialogue() }
    }
}
