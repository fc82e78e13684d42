/*
 * End-to-end tests of browsing and editing in InterfaceUI on the sample cache. They cover listing
 * and finding interfaces, the tree and list views, selection from each place, filters and render
 * modes, dragging handles with undo and redo, saving property rows, resizable sections and the
 * credits. Drawing is checked by painting renderPanel into a 512 by 334 image and reading its
 * pixels. Render flags live in InterfaceDraw, so reset restores them after every test.
 */
package ui

import java.awt.Color
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import rs.cache.ComponentDefinition
import ui.Editor.answer
import ui.Editor.button
import ui.Editor.click
import ui.Editor.clickLater
import ui.Editor.dialog
import ui.Editor.find
import ui.Editor.menuItem
import ui.Editor.mouse
import ui.Editor.onEdt
import ui.Editor.select
import ui.Editor.stored
import ui.draw.InterfaceDraw

class EditorJobsTest {

    /**
     * editMode and viewMode are fields of the InterfaceDraw object and outlast the editor window,
     * so changes made by one test would otherwise reach the next.
     */
    @AfterEach
    fun reset() = onEdt {
        InterfaceDraw.editMode = false
        InterfaceDraw.viewMode = InterfaceDraw.ViewMode.NONE
    }

    /**
     * Paints the render panel into a fresh 512 by 334 RGB image, so pixel checks read what paint
     * draws at that moment.
     */
    private fun pixels(ui: InterfaceUI): BufferedImage = onEdt {
        BufferedImage(512, 334, BufferedImage.TYPE_INT_RGB).also { ui.renderPanel.paint(it.graphics) }
    }

    private fun tree(ui: InterfaceUI): JTree = find(ui)

    /**
     * The editor holds two JLists; the one that is not the interfaces list is the component list.
     */
    private fun componentList(ui: InterfaceUI): JList<*> = find(ui) { it !== ui.interfacesList }

    /**
     * Sorted ids of every ComponentDefinition in the tree, skipping nodes whose userObject is of
     * another type.
     */
    private fun treeIds(ui: InterfaceUI): List<Int> = onEdt {
        (tree(ui).model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList()
            .mapNotNull { ((it as DefaultMutableTreeNode).userObject as? ComponentDefinition)?.componentId }.sorted()
    }

    private fun listIds(ui: InterfaceUI): List<Int> = onEdt {
        val model = componentList(ui).model
        (0 until model.size).map { (model.getElementAt(it) as ComponentDefinition).componentId }.sorted()
    }

    /**
     * True if any pixel in the half-open box has the given rgb, ignoring alpha.
     */
    private fun hasPixel(image: BufferedImage, x0: Int, y0: Int, x1: Int, y1: Int, rgb: Int): Boolean =
        (x0 until x1).any { x -> (y0 until y1).any { y -> image.getRGB(x, y) and 0xFFFFFF == rgb } }

    @Test
    fun `open lists every interface whose file 0 starts with 0xFF`() {
        val ui = Editor.start()
        // Only 625, 778 and 834 are listed, in ascending order; interface 801, whose component 0
        // reads as null, is not among them.
        assertEquals(listOf(625, 778, 834), onEdt { (0 until ui.interfacesListModel.size()).map { ui.interfacesListModel[it] } })
    }

    @Test
    fun `find selects an interface, reports an unknown id and ignores text`() {
        val ui = Editor.start()
        // The find field is the text field that shares its parent with a button, and that button
        // is taken to be Find.
        val field = find<JTextField>(ui) { it.parent.components.any { c -> c is JButton } }
        val findButton = find<JButton>(field.parent)
        onEdt { field.text = "834" }
        click(findButton)
        assertEquals(834, onEdt { ui.interfacesList.selectedValue })

        // Non-numeric text leaves the selection as it was and shows no message; an unknown number
        // reports that it was not found.
        onEdt { field.text = "abc" }
        click(findButton)
        assertEquals(834, onEdt { ui.interfacesList.selectedValue })

        onEdt { field.text = "999" }
        clickLater(findButton)
        assertEquals("Interface 999 not found.", answer())
    }

    @Test
    fun `view fills the tree and list and draws the components`() {
        val ui = Editor.open834()
        // Components 0 to 10 of 834 all appear in both views.
        assertEquals((0..10).toList(), treeIds(ui))
        click(button(ui, "List View"))
        assertEquals((0..10).toList(), listIds(ui))

        val image = pixels(ui)
        // The sprite at 20,20 covers the point 36,36, which must show its colour.
        assertEquals(0xC82828, image.getRGB(36, 36) and 0xFFFFFF, "sprite 0 drawn at 20,20")
        // The text's <col> and <u> markup must both show up as coloured pixels inside its box.
        assertTrue(hasPixel(image, 70, 20, 270, 60, 0xFF0000), "text in <col=ff0000>")
        assertTrue(hasPixel(image, 70, 20, 270, 60, 0x266FAA), "text in <u>")
        // Any colour other than the light grey background at 60,110 shows that the figure was
        // drawn.
        assertNotEquals(Color.LIGHT_GRAY.rgb and 0xFFFFFF, image.getRGB(60, 110) and 0xFFFFFF, "figure")
        assertTrue(hasPixel(image, 140, 80, 260, 140, 0xFFFFFF), "line")
        assertEquals(0xE6E6E6, image.getRGB(280, 120) and 0xFFFFFF, "model box")
        // With its height set to 0, component 4 becomes a level line and must still be drawn,
        // within rows 79 to 81.
        onEdt { ComponentDefinition.getInterfaceComponent(834, 4)!!.baseHeight = 0 }
        assertTrue(hasPixel(pixels(ui), 140, 79, 260, 82, 0xFFFFFF), "a level line")
    }

    @Test
    fun `select from the tree, the list and the centre panel shows the component's rows`() {
        val ui = Editor.open834()
        onEdt {
            val root = tree(ui).model.root as DefaultMutableTreeNode
            // Picks the tree node for component 2 and selects it through its TreePath, as a click
            // would.
            val node = root.depthFirstEnumeration().toList().first { ((it as DefaultMutableTreeNode).userObject as? ComponentDefinition)?.componentId == 2 }
            tree(ui).selectionPath = TreePath((node as DefaultMutableTreeNode).path)
        }
        // The Text row shows the raw markup. A row's grandparent is the section panel, and only
        // the text sections are visible.
        assertEquals("<col=ff0000>Red</col> text<br>and <u>underlined</u>", onEdt { (ui.fieldMap["Text"] as JTextField).text })
        assertTrue(onEdt { ui.fieldMap["Text"]!!.parent.parent.isVisible })
        assertFalse(onEdt { ui.fieldMap["SpriteID"]!!.parent.parent.isVisible })

        click(button(ui, "List View"))
        onEdt { componentList(ui).selectedIndex = (0 until componentList(ui).model.size).first { (componentList(ui).model.getElementAt(it) as ComponentDefinition).componentId == 3 } }
        assertEquals("figure", onEdt { (ui.fieldMap["Type"] as JComboBox<*>).selectedItem })
        assertTrue(onEdt { ui.fieldMap["Fill"]!!.parent.parent.isVisible })

        // A press at 30,30 on the drawing hits sprite 1 and switches the rows to the sprite rows.
        onEdt { mouse(ui.renderPanel, MouseEvent.MOUSE_PRESSED, 30, 30) }
        assertEquals(1, InterfaceUI.selectedComponent?.componentId)
        assertEquals("sprite", onEdt { (ui.fieldMap["Type"] as JComboBox<*>).selectedItem })
        assertFalse(onEdt { ui.fieldMap["Text"]!!.parent.parent.isVisible })
    }

    @Test
    fun `the tabs switch between the tree and the list`() {
        val ui = Editor.open834()
        // One scroll pane hosts both views; the tabs swap its viewport view between the JTree and
        // the JList.
        val scroll = find<JScrollPane>(ui) { it.viewport.view is JTree }
        click(button(ui, "List View"))
        assertTrue(onEdt { scroll.viewport.view is JList<*> })
        click(button(ui, "Tree View"))
        assertTrue(onEdt { scroll.viewport.view is JTree })
    }

    @Test
    fun `filters and render modes change the tree, the list and the drawing`() {
        val ui = Editor.open834()
        // The two combo boxes are told apart by their first item.
        val viewBy = find<JComboBox<*>>(ui) { it.getItemAt(0) == "Default" }
        val filter = find<JComboBox<*>>(ui) { it.getItemAt(0) == "Layer" }
        onEdt { viewBy.selectedItem = "Type" }
        assertTrue(onEdt { filter.isEnabled })
        onEdt { filter.selectedItem = "Sprite" }
        // The tree keeps the ancestors of matching components, so root layer 0 stays with sprites
        // 1, 6 and 10, and layer 8 stays with text 9.
        assertEquals(listOf(0, 1, 6, 10), treeIds(ui), "the sprites under the root layer")
        onEdt { filter.selectedItem = "Text" }
        assertEquals(listOf(0, 2, 8, 9), treeIds(ui), "text 9 under layer 8")
        assertTrue(hasPixel(pixels(ui), 20, 180, 140, 210, 0xFFFFFF), "text 9 drawn in layer 8")
        onEdt { filter.selectedItem = "Layer" }
        assertEquals(listOf(0, 7, 8), treeIds(ui))
        click(button(ui, "List View"))
        assertEquals(listOf(0, 7, 8), listIds(ui))
        // Under the Layer filter the sprite is not drawn, so 36,36 shows the grey background.
        assertEquals(Color.LIGHT_GRAY.rgb and 0xFFFFFF, pixels(ui).getRGB(36, 36) and 0xFFFFFF, "sprites are filtered out")
        onEdt { filter.selectedItem = "Sprite" }
        // The list shows only the matching components, without their ancestor layer 0.
        assertEquals(listOf(1, 6, 10), listIds(ui))
        onEdt { viewBy.selectedItem = "Default" }

        // In the default Preview mode 300,300 is grey background. Edit mode paints it black with a
        // grid, and 304,300 falls on a grid line.
        val before = pixels(ui)
        assertEquals(Color.LIGHT_GRAY.rgb and 0xFFFFFF, before.getRGB(300, 300) and 0xFFFFFF)
        onEdt { find<JComboBox<*>>(ui) { it.getItemAt(0) == "Preview" }.selectedItem = "Edit" }
        val edit = pixels(ui)
        assertEquals(0, edit.getRGB(300, 300) and 0xFFFFFF, "edit background")
        assertEquals(0x505050, edit.getRGB(304, 300) and 0xFFFFFF, "edit grid")

        // In edit mode the hidden sprite at 390,90 is drawn. The three toggles then turn off
        // hidden components, the model box and the layer outlines, so those pixels fall back to
        // black, where the green outline showed before.
        assertNotEquals(edit.getRGB(390, 90), edit.getRGB(300, 300), "hidden sprite shown")
        click(button(ui, "Show Hidden"))
        click(button(ui, "Models"))
        click(button(ui, "Layers"))
        val hidden = pixels(ui)
        assertEquals(0, hidden.getRGB(390, 90) and 0xFFFFFF, "hidden sprite")
        assertEquals(0, hidden.getRGB(280, 120) and 0xFFFFFF, "model box")
        assertEquals(0, hidden.getRGB(511, 300) and 0xFFFFFF, "layer outline")
        assertEquals(0x00FF00, edit.getRGB(511, 300) and 0xFFFFFF)
    }

    @Test
    fun `dragging a handle resizes, undo puts it back and redo again`() {
        val ui = Editor.open834()
        onEdt {
            // Pressing at 52,52 grabs the bottom-right corner of the 32 by 32 sprite at 20,20;
            // dragging by 10,20 makes it 42 by 52.
            mouse(ui.renderPanel, MouseEvent.MOUSE_PRESSED, 52, 52)
            mouse(ui.renderPanel, MouseEvent.MOUSE_DRAGGED, 62, 72)
            mouse(ui.renderPanel, MouseEvent.MOUSE_RELEASED, 62, 72)
        }
        val sprite = InterfaceUI.selectedComponent!!
        assertEquals(1, sprite.componentId)
        assertEquals(42 to 52, sprite.baseWidth to sprite.baseHeight)
        assertEquals(42, onEdt { (ui.fieldMap["Width"] as JSpinner).value })

        // Undo and redo behave the same from the toolbar and from the Edit menu, and they also
        // refresh the Width row.
        click(button(ui, "Undo"))
        assertEquals(32 to 32, sprite.baseWidth to sprite.baseHeight)
        assertEquals(32, onEdt { (ui.fieldMap["Width"] as JSpinner).value })
        click(button(ui, "Redo"))
        assertEquals(42 to 52, sprite.baseWidth to sprite.baseHeight)
        click(menuItem(ui, "Edit", "Undo"))
        assertEquals(32 to 32, sprite.baseWidth to sprite.baseHeight)
        click(menuItem(ui, "Edit", "Redo"))
        assertEquals(42 to 52, sprite.baseWidth to sprite.baseHeight)

        // text 9 sits in layer 8 at 20,180; layer 7 is selected in the tree, and a click never hits a layer
        for ((id, corner) in listOf(9 to (140 to 210), 7 to (496 to 220))) {
            // The same drag by 4,6 on the selected component's corner must grow it by exactly 4 by
            // 6, and one undo must restore its size.
            val comp = select(ui, id)
            val size = comp.baseWidth to comp.baseHeight
            onEdt {
                mouse(ui.renderPanel, MouseEvent.MOUSE_PRESSED, corner.first, corner.second)
                mouse(ui.renderPanel, MouseEvent.MOUSE_DRAGGED, corner.first + 4, corner.second + 6)
                mouse(ui.renderPanel, MouseEvent.MOUSE_RELEASED, corner.first + 4, corner.second + 6)
            }
            assertEquals(size.first + 4 to size.second + 6, comp.baseWidth to comp.baseHeight)
            click(button(ui, "Undo"))
            assertEquals(size, comp.baseWidth to comp.baseHeight)
        }
    }

    @Test
    fun `save writes the property and script fields to the cache`() {
        val ui = Editor.open834()
        val save = button(ui, "Save the selected component")
        // Saving with nothing selected only shows a message.
        clickLater(save)
        assertEquals("Please select a component before saving it.", answer())

        select(ui, 1)
        // The two answers close the print dialogues, so no option pane is left open before the
        // edits.
        clickLater(button(ui, "Print either the selected component or the entire interface to a text file"))
        answer()
        answer()
        // The Load and VarpTriggers texts use the semicolon form and must be stored as 5 and
        // "abc", and as 7 and 8.
        onEdt {
            (ui.fieldMap["X"] as JSpinner).value = 40
            (ui.fieldMap["Option 1"] as JTextField).text = "Take"
            (ui.fieldMap["Load"] as JTextField).text = "5;abc"
            (ui.fieldMap["VarpTriggers"] as JTextField).text = "7;8"
            (ui.fieldMap["Slot 3"] as JComboBox<*>).selectedItem = "true"
            (ui.fieldMap["Slot 6"] as JComboBox<*>).selectedItem = "true"
        }
        click(save)
        click(save)
        val saved = stored(834, 1)!!
        assertEquals(40, saved.baseX)
        assertEquals("Take", saved.rightClickOptions!![0])
        assertEquals(listOf<Any?>(5, "abc"), saved.onLoadScript!!.toList())
        assertEquals(listOf(7, 8), saved.varpTriggers!!.toList())
        assertTrue(saved.getSettings().isRightClickOptionAllowed(3))
        // Slot rows set to true add their bits, while bit 11, which was already set, is kept;
        // useOnMask keeps its value 7.
        assertTrue(saved.getSettings().isRightClickOptionAllowed(6), "a slot row set true")
        assertTrue(saved.getSettings().canUseOnGroundItems(), "a bit the rows held")
        assertEquals(7, saved.useOnMask)
        // After saving, the X row still shows the new value.
        assertEquals(40, onEdt { (ui.fieldMap["X"] as JSpinner).value })
    }

    @Test
    fun `a section title widens and narrows its section while unlocked, and reset restores it`() {
        val ui = Editor.start()
        // Finds the title strip of the Options section by its label; the section is the strip's
        // parent.
        val title = find<JPanel>(ui) { p -> p.components.any { it is JLabel && it.text == "Options" } }
        val section = title.parent as JPanel
        fun width() = onEdt { section.preferredSize.width }
        // While locked, a click leaves the width at 200. Once unlocked, a left click widens it by
        // 50 to 250, and four right clicks go to 200, 150, 100 and then stay at 100.
        onEdt { mouse(title, MouseEvent.MOUSE_CLICKED, 5, 5) }
        assertEquals(200, width(), "locked")

        click(find(title) { it.toolTipText == "Lock section width" })
        onEdt { mouse(title, MouseEvent.MOUSE_CLICKED, 5, 5) }
        assertEquals(250, width())
        onEdt { repeat(4) { mouse(title, MouseEvent.MOUSE_CLICKED, 5, 5, button = MouseEvent.BUTTON3) } }
        assertEquals(100, width(), "no narrower than the minimum")
        // Reset restores the width to 200.
        click(find(title) { it.toolTipText == "Reset section width" })
        assertEquals(200, width())
    }

    @Test
    fun `help about opens the credits`() {
        val ui = Editor.start()
        // The credits window is a modal dialogue, so the click is queued and the test polls for
        // the dialogue.
        clickLater(menuItem(ui, "Help", "About"))
        val credits = dialog { it.title == "Credits" }
        assertTrue(find<JLabel>(credits).text.contains("Interface Editor"))
        onEdt { credits.dispose() }
    }
}
