/*
 * Gathers the editor's toolbar actions in one singleton object: each *Button factory returns an
 * icon or text button whose listener calls one action method, and the action methods work on the
 * component or interface selected in InterfaceUI. Edits are written straight into index 3 of
 * Cache.store as encoded component files. Afterwards the methods re-fetch the interface's
 * definitions, reload its components into the shared InterfaceUI instance and repaint the render
 * panel. Copy and paste share copiedComponent, so pasteComponent only has something to paste after
 * copyComponent has stored a definition. Most calls on instance are safe calls, so with no
 * InterfaceUI they leave the view untouched.
 */
package ui.menu

import fs.com.alex.Cache
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import properties.PropertyValues
import rs.cache.ComponentDefinition
import rs.cache.sprite.util.SpriteManager
import ui.InterfaceUI
import ui.InterfaceUI.Companion.instance
import util.ColorPicker
import util.GenericPrinter
import util.InterfaceUtils.loadIcon

object InterfaceUIButton {
    /**
     * Set only by copyComponent and read by pasteComponent; pasteComponent sets parentId to -1 on
     * this same object before encoding it, so the change stays on the copy for later pastes.
     */
    private var copiedComponent: ComponentDefinition? = null

    /**
     * The add* helpers pass fixed numeric arguments, plus an optional setup object, to
     * InterfaceUI.addComponent, which decides what they mean; with no InterfaceUI instance each
     * call returns null and does nothing.
     */
    fun addSprite() = instance?.addComponent(801,4)

    fun addModel() = instance?.addComponent(205,90, PlaceAtOrigin)

    fun addLayer() = instance?.addComponent(778,0, LayerSetup)

    fun addFigure() = instance?.addComponent(625,0, PlaceAtOrigin)

    fun addText() = instance?.addComponent(752,5, PlaceAtOrigin)

    fun addLine() = instance?.addComponent(658,39, PlaceAtOrigin)

    /**
     * The new interface takes the current interfaceDefinitionsSize as its id; if that size is 500,
     * the interface is archive 500 and its root component's componentId is also 500.
     */
    fun addNewInterface() {
        val id = ComponentDefinition.interfaceDefinitionsSize

        val component = ComponentDefinition()
        component.componentId = id
        component.type = 5
        component.optionBase = ""
        component.baseX = 0
        component.baseY = 0
        component.baseWidth = 18
        component.baseHeight = 18
        component.spriteId = 18
        component.parentId = -1
        // The root is stored as file 0 of that archive in index 3, encoded with encodeIf3, with
        // parentId -1 as the other top-level writes in this object use.
        Cache.store!!.indexes[3].putFile(
            component.componentId,
            0,
            component.encodeIf3()
        )

        // Replaces the definition array with an empty one sized from interfaceDefinitionsSize,
        // discarding every definition loaded before the new interface existed.
        ComponentDefinition.componentDefinition = arrayOfNulls(ComponentDefinition.interfaceDefinitionsSize)
        instance?.interfacesListModel?.addElement(id)

        // The new id was just appended to the list model, so scrolling to the last index brings it
        // into view before the panel switches to it and its components are loaded.
        instance?.interfacesList?.setSelectedValue(id,true)
        instance?.interfacesList?.ensureIndexIsVisible(instance?.interfacesListModel!!.size - 1)

        instance?.renderPanel?.interfaceId = id
        instance?.loadComponents(id)
    }

    fun deleteComponent() {
        val component = InterfaceUI.selectedComponent
        if (component == null) {
            JOptionPane.showMessageDialog(null, "Please select a component first.")
            return
        }

        // Ids of 0 or less are rejected, so neither component 0 of an interface nor anything in
        // interface 0 can be removed here.
        if (component.interfaceId <= 0 || component.componentId <= 0) {
            JOptionPane.showMessageDialog(null, "Please select a valid component first.")
            return
        }

        var msg = "Are you sure that you want to remove component ${component.componentId} from interface ${component.interfaceId}?"
        if (component.type == 0) msg += " NOTE: this component is a layer, childs will be removed aswell."

        val selectedOption = JOptionPane.showConfirmDialog(null, msg, "Warning", JOptionPane.YES_NO_OPTION)
        if (selectedOption != JOptionPane.YES_OPTION) return

        // Removes depth-first: children found through the parent's componentHash are removed
        // before the parent itself, so nested layers are emptied from the bottom up.
        fun removeWithChilds(c: ComponentDefinition) {
            ComponentDefinition.getChildsByParent(c.interfaceId, c.componentHash).forEach { removeWithChilds(it) }
            Cache.store!!.indexes[3].removeFile(c.interfaceId, c.componentId)
        }

        try {
            removeWithChilds(component)
            // After removal the index's cached files are reset and its table is rewritten, then
            // Cache is initialised again from cache_path; a failure there is only printed, so the
            // view is still refreshed.
            Cache.store!!.indexes[3].resetCachedFiles()
            Cache.store!!.indexes[3].rewriteTable()
            try {
                Cache.init(PropertyValues.cache_path)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // Runs even if removal throws, so the panel is reloaded from whatever the store now
            // holds before the exception leaves the method.
            ComponentDefinition.getInterface(component.interfaceId, true)
            instance?.renderPanel?.interfaceId = component.interfaceId
            instance?.loadComponents(component.interfaceId)
            instance?.renderPanel?.repaint()
        }
    }

    fun cleanInterface() {
        // Nothing happens unless an interface is selected in the list.
        val interfaceId = instance?.interfacesList?.selectedValue ?: return

        val selectedOption = JOptionPane.showConfirmDialog(null, "Are you sure you want to clean interface $interfaceId?", "Warning", JOptionPane.YES_NO_OPTION)
        if (selectedOption != JOptionPane.YES_OPTION) return

        // component 0 is kept as the root, all others are removed
        val componentsSize = ComponentDefinition.getInterfaceDefinitionsComponentsSize(interfaceId)
        // With a component count of 5, the loop rewrites file 0 with parentId -1 and removes files
        // 1 to 4.
        for (i in 0 until componentsSize) {
            if (i == 0) {
                val baseComponent = ComponentDefinition.getInterfaceComponent(interfaceId, 0)
                baseComponent?.parentId = -1
                Cache.store!!.indexes[3].putFile(interfaceId, 0, baseComponent!!.encodeIf3())
            }  else {
                Cache.store!!.indexes[3].removeFile(interfaceId, i)
            }
        }

        // Cache is re-initialised from cache_path with failures only printed, then the definition
        // array is cleared before the interface is reloaded and repainted.
        try {
            Cache.init(PropertyValues.cache_path)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ComponentDefinition.componentDefinition = arrayOfNulls(ComponentDefinition.interfaceDefinitionsSize)
        instance?.loadComponents(interfaceId)
        instance?.renderPanel?.interfaceId = interfaceId
        instance?.renderPanel?.repaint()
    }

    fun saveComponent() {
        val component = InterfaceUI.selectedComponent

        if (component == null) {
            JOptionPane.showMessageDialog(null, "Please select a component before saving it.")
            return
        }

        // Only -1 ids are rejected here, so unlike deleteComponent, component 0 can be saved.
        if (component.interfaceId == -1 || component.componentId == -1) {
            JOptionPane.showMessageDialog(null, "Please select a valid component & interface before saving it.")
            return
        }
        // instance.save gets the component before encoding, so any change it makes to the object
        // is part of what gets written.
        instance?.save(component)

        // Uses safe calls, so with no store loaded nothing is written but the view is still
        // refreshed; afterwards the component is looked up again by its ids and reselected.
        Cache.store?.indexes?.get(3)?.putFile(component.interfaceId, component.componentId, component.encode(true))
        ComponentDefinition.getInterface(component.interfaceId, true)
        instance?.loadComponents(component.interfaceId)
        ComponentDefinition.getInterfaceComponent(component.interfaceId, component.componentId)?.let {
            instance?.selectComponent(it)
        }
        instance?.renderPanel?.interfaceId = component.interfaceId
        instance?.renderPanel?.repaint()
    }

    fun copyComponent() {
        // Stores the definition looked up again by interface and component id rather than the
        // selected object; if that lookup gives null, copiedComponent becomes null and a later
        // paste reports nothing to paste.
        val component = InterfaceUI.selectedComponent ?: return
        copiedComponent = ComponentDefinition.getInterfaceComponent(component.interfaceId, component.componentId)
    }

    fun pasteComponent() {
        // The elvis branch returns the dialog's Unit result, ending the method when nothing was
        // copied.
        val component = copiedComponent ?: return JOptionPane.showMessageDialog(null, "No component was selected to paste.")

        // Pastes go into the copied component's own interface, not the list selection; type 0 is
        // pasted as a layer with its non-layer children, any other type as one component.
        if (component.type == 0) {
            // New files are appended at the current component count; with 10 components the pasted
            // layer becomes file 10.
            val newLayerId = ComponentDefinition.getInterfaceDefinitionsComponentsSize(component.interfaceId)
            component.parentId = -1
            Cache.store!!.indexes[3].putFile(component.interfaceId, newLayerId, component.encode(true))
            // Children are found by the copied layer's componentHash, so they are the original
            // layer's children; child layers among them are skipped.
            val childs = ComponentDefinition.getChildsByParent(component.interfaceId, component.componentHash)

            for (child in childs) {
                if (child.type != 0) {
                    // The count is read again on every iteration to pick the target file; if it
                    // grows with each write, two children after a layer at 10 land at 11 and 12.
                    Cache.store!!.indexes[3].putFile(
                        component.interfaceId,
                        ComponentDefinition.getInterfaceDefinitionsComponentsSize(component.interfaceId),
                        child.encode(true)
                    )
                }
            }

            ComponentDefinition.getInterface(component.interfaceId, true)
            val size = ComponentDefinition.getInterfaceDefinitionsComponentsSize(component.interfaceId)
            // lastAdded is the count minus the pasted children; with a count of 13 and two
            // children it is 11, so the loop covers 10 to 12, and the layer at 10 is skipped below
            // as type 0.
            val lastAdded = size - childs.count { it.type != 0 }

            // re-parent the pasted children to the new layer
            val layer = ComponentDefinition.getInterfaceComponent(component.interfaceId, newLayerId)
            for (c in lastAdded - 1 until size) {
                val comp = ComponentDefinition.getInterfaceComponent(component.interfaceId, c)
                if (comp == null || comp.type == 0) continue
                // Each pasted child gets the new layer's componentHash as parentId and is
                // rewritten; if the layer lookup gave null, the child is rewritten with its
                // parentId unchanged.
                if (layer != null) comp.parentId = layer.componentHash
                Cache.store!!.indexes[3].putFile(component.interfaceId, c, comp.encode(true))
            }
        } else {
            // A non-layer is appended at the current count as a top-level component with parentId
            // -1.
            component.parentId = -1
            Cache.store!!.indexes[3].putFile(
                component.interfaceId,
                ComponentDefinition.getInterfaceDefinitionsComponentsSize(component.interfaceId),
                component.encode(true)
            )
        }

        ComponentDefinition.getInterface(component.interfaceId, true)
        instance?.loadComponents(component.interfaceId)
        // Reselects by the copied component's own componentId, so the selection goes to the source
        // component, not the pasted file.
        ComponentDefinition.getInterfaceComponent(component.interfaceId, component.componentId)?.let {
            instance?.selectComponent(it)
        }
        instance?.renderPanel?.interfaceId = component.interfaceId
        instance?.renderPanel?.repaint()
    }

    fun printComponent() {
        val component = InterfaceUI.selectedComponent

        if (component == null) {
            JOptionPane.showMessageDialog(null, "Please select a component or interface.")
            return
        }

        // Both radio buttons share one ButtonGroup, so only one can be selected; Selected
        // Component is the default.
        val optionPanel = JPanel()
        val group = ButtonGroup()

        val selectedComponentButton = JRadioButton("Selected Component", true)
        val dumpAllButton = JRadioButton("Dump All")

        group.add(selectedComponentButton)
        group.add(dumpAllButton)

        optionPanel.add(selectedComponentButton)
        optionPanel.add(dumpAllButton)

        val selectedOption = JOptionPane.showConfirmDialog(
            null, optionPanel, "Select an option", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE
        )

        if (selectedOption != JOptionPane.OK_OPTION)
            return

        // Errors from either export are shown in a dialog and printed rather than rethrown; the
        // Dump All message gives the component count read after the export.
        try {
            if (selectedComponentButton.isSelected) {
                GenericPrinter.printComponent(component.interfaceId, component.componentId)
                JOptionPane.showMessageDialog(null, "Component [${component.componentId}] from interface [${component.interfaceId}] was exported to data/prints/")
            } else {
                GenericPrinter.printInterface(component.interfaceId)
                val size = ComponentDefinition.getInterfaceDefinitionsComponentsSize(component.interfaceId)
                JOptionPane.showMessageDialog(null, "Interface [${component.interfaceId}] with $size components was exported to data/prints/")
            }
        } catch (ex: Exception) {
            JOptionPane.showMessageDialog(null, "Error during export: ${ex.message}")
            ex.printStackTrace()
        }
    }

    fun openSpriteLibrary() {
        val component = InterfaceUI.selectedComponent

        if (component == null) {
            JOptionPane.showMessageDialog(null, "Please select a component first.", "Warning", JOptionPane.WARNING_MESSAGE)
            return
        }

        // The SpriteManager is given an ApplySelectedSprite bound to the selected component, and
        // no reference to it is kept here.
        SpriteManager(null, ApplySelectedSprite(component))
    }

    fun openColorPicker() {
        val component = InterfaceUI.selectedComponent

        if (component == null) {
            JOptionPane.showMessageDialog(null, "Please select a component first.", "Warning", JOptionPane.WARNING_MESSAGE)
            return
        }

        // The picker opens only if the editor's "Color" field exists and is a JTextField.
        val colorField = instance?.fieldMap?.get("Color") as? JTextField ?: return

        // Packed to its preferred size and centred on the screen, since the location is set
        // relative to null.
        ColorPicker(component, colorField, ShowAppliedColor(component)).apply {
            pack()
            setLocationRelativeTo(null)
            isVisible = true
        }
    }

    fun aboutDialogue() {
        // A modal dialog with no owner frame, so setting isVisible blocks the caller until it is
        // closed.
        val dialog = JDialog(null as java.awt.Frame?, "Credits", true)

        dialog.layout = java.awt.BorderLayout()
        val label = JLabel("<html><h2>Interface Editor</h2><p>Made by: Jordan Vale<br>Discord: jvale#0000</p><p>Major code refactoring & improvements by: Sam Rowe</p>")
        dialog.add(label, java.awt.BorderLayout.CENTER)
        dialog.setSize(400, 200)
        dialog.setLocationRelativeTo(null)
        dialog.isVisible = true
    }

    /**
     * Each factory call builds a new button with its own listener, so calling one twice gives two
     * independent buttons that run the same action.
     */
    fun newInterfaceButton(): JButton = JButton(loadIcon("/icons/new.png")).apply {
        toolTipText = "Create a new interface"
        addActionListener {
            addNewInterface()
        }
    }

    fun deleteButton(): JButton = JButton(loadIcon("/icons/delete_file.png")).apply {
        toolTipText = "Remove selected component"
        addActionListener {
            deleteComponent()
        }
    }

    fun cleanInterfaceButton(): JButton = JButton(loadIcon("/icons/delete.png")).apply {
        toolTipText = "Clean the selected interface (remove all components except 0)"
        addActionListener {
            cleanInterface()
        }
    }

    fun addSpriteButton(): JButton = JButton(loadIcon("/icons/sprite.png")).apply {
        toolTipText = "Create a sprite component"
        addActionListener {
            addSprite()
        }
    }

    fun addModelButton(): JButton = JButton(loadIcon("/icons/model.png")).apply {
        toolTipText = "Create a model component"
        addActionListener {
            addModel()
        }
    }


    fun addLayerButton(): JButton = JButton(loadIcon("/icons/layer.png")).apply {
        toolTipText = "Create a layer component"

        addActionListener {
            addLayer()
        }
    }

    fun addFigureButton(): JButton = JButton(loadIcon("/icons/figure.png")).apply {
        toolTipText = "Create a figure component"
        addActionListener {
            addFigure()
        }
    }

    fun addTextButton(): JButton = JButton(loadIcon("/icons/text.png")).apply {
        toolTipText = "Create a text component"
        addActionListener {
            addText()
        }
    }

    fun addLineButton(): JButton = JButton(loadIcon("/icons/line.png")).apply {
        toolTipText = "Create a line component"
        addActionListener {
            addLine()
        }
    }

    fun saveButton(): JButton = JButton(loadIcon("/icons/save.png")).apply {
        toolTipText = "Save the selected component"
        addActionListener {
            saveComponent()
        }
    }

    fun copyButton(): JButton = JButton(loadIcon("/icons/copy.png")).apply {
        toolTipText = "Copy the selected component"
        addActionListener {
            copyComponent()
        }
    }

    fun spriteLibraryButton(): JButton = JButton(loadIcon("/icons/sprites_library.png")).apply {
        toolTipText = "Allows you to select any sprite loaded from the cache"
        addActionListener {
            openSpriteLibrary()
        }
    }

    fun pasteButton(): JButton = JButton(loadIcon("/icons/paste.png")).apply {
        toolTipText = "Paste the copied component into the selected interface"
        addActionListener {
            pasteComponent()
        }
    }

    fun printButton(): JButton = JButton(loadIcon("/icons/dump.png")).apply {
        toolTipText = "Print either the selected component or the entire interface to a text file"
        addActionListener {
            printComponent()
        }
    }

    /**
     * This button and the About button use text labels instead of icons loaded through loadIcon.
     */
    fun colorPickButton(): JButton = JButton("Pick color").apply {
        toolTipText = "Select the color"
        addActionListener {
            openColorPicker()
        }
    }

    fun aboutButton(): JButton = JButton("About").apply {
        toolTipText = "Show credits"

        addActionListener {
            aboutDialogue()
        }
    }
}
