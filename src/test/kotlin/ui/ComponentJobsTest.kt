/*
 * End-to-end tests of the component jobs in InterfaceUI: add, new, clean, delete, paste, print and
 * the colour picker. Each test starts the editor on a fresh sample cache through Editor and
 * presses the real buttons or menu items. It answers any dialogue from the test thread and then
 * checks the cache on disk with stored, so each assertion sees what was written, not what is held
 * in memory.
 */
package ui

import java.io.File
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JRadioButton
import javax.swing.JTextField
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import java.awt.Color
import java.awt.Window
import rs.cache.ComponentDefinition
import ui.Editor.answer
import ui.Editor.button
import ui.Editor.click
import ui.Editor.clickLater
import ui.Editor.dialog
import ui.Editor.find
import ui.Editor.menuItem
import ui.Editor.onEdt
import ui.Editor.select
import ui.Editor.stored
import ui.Editor.waitFor
import ui.draw.InterfaceDraw

class ComponentJobsTest {

    @Test
    fun `the add buttons copy their templates into the open interface`() {
        val ui = Editor.open834()
        val buttons = listOf("layer" to 0, "figure" to 3, "sprite" to 5, "model" to 6, "text" to 4, "line" to 9)
        // Interface 834 starts with components 0 to 10, so the six buttons add components 11 to 16
        // in order. Each new component is a root with parent -1 and is left selected.
        buttons.forEachIndexed { i, (name, type) ->
            click(button(ui, "Create a $name component"))
            val added = stored(834, 11 + i)!!
            assertEquals(type, added.type)
            assertEquals(-1, added.parentId)
            assertEquals(834 to 11 + i, InterfaceUI.selectedComponent!!.let { it.interfaceId to it.componentId })
        }
        // The assertion messages name where each added component comes from: the layer's own setup
        // makes it 50 wide, and the sprite is a copy of 801:4 with sprite 3.
        assertEquals(50, stored(834, 11)!!.baseWidth, "the layer's setup")
        assertEquals(3, stored(834, 13)!!.spriteId, "a copy of 801:4")
        // The menu item adds the same kind of line as the button, at the next free id, 17.
        click(menuItem(ui, "Add", "Add Line"))
        assertEquals(9, stored(834, 17)!!.type)
    }

    @Test
    fun `new writes and selects an interface with one sprite`() {
        val ui = Editor.open834()
        // The new interface takes id 835. It holds only component 0, a sprite using sprite 18, and
        // that component becomes the only prepared root in the drawing.
        click(button(ui, "Create a new interface"))
        assertEquals(835, onEdt { ui.interfacesList.selectedValue })
        val sprite = stored(835, 0)!!
        assertEquals(5 to 18, sprite.type to sprite.spriteId)
        assertEquals(listOf(0), onEdt { InterfaceDraw.preparedRoots.map { it.componentId } })
        // File > New does the same and gives 836.
        click(menuItem(ui, "File", "New"))
        assertEquals(836, onEdt { ui.interfacesList.selectedValue })
    }

    @Test
    fun `clean keeps only component 0 after yes`() {
        val ui = Editor.open834()
        // clickLater returns at once, so answer can find the confirmation while doClick waits;
        // answering NO must leave component 10 in place.
        clickLater(button(ui, "Clean the selected interface (remove all components except 0)"))
        answer(JOptionPane.NO_OPTION)
        assertNotNull(stored(834, 10))
        clickLater(menuItem(ui, "File", "Clean"))
        answer(JOptionPane.YES_OPTION)
        // After YES, component 0 remains as a layer and components 1 to 10 are gone from disk.
        assertEquals(0, stored(834, 0)!!.type)
        assertTrue((1..10).all { stored(834, it) == null })
        assertEquals(listOf(0), onEdt { InterfaceDraw.preparedRoots.map { it.componentId } })
    }

    @Test
    fun `delete removes the selected component, not component 0 or none`() {
        val ui = Editor.open834()
        val delete = button(ui, "Remove selected component")
        // With nothing selected, and then with component 0 selected, delete only shows a message.
        clickLater(delete)
        assertEquals("Please select a component first.", answer())
        select(ui, 0)
        clickLater(delete)
        assertEquals("Please select a valid component first.", answer())

        select(ui, 3)
        clickLater(delete)
        answer(JOptionPane.YES_OPTION)
        // Component 3 is removed from disk and from the loaded interface, and component 4 keeps
        // its id.
        assertNull(stored(834, 3))
        assertNull(ComponentDefinition.getInterfaceComponent(834, 3))
        assertNotNull(stored(834, 4))

        // The new sprite goes to id 11 even though id 3 is free, and component 10 is left as it
        // was.
        click(button(ui, "Create a sprite component"))
        assertEquals(2, stored(834, 10)!!.spriteId, "the last component is kept")
        assertEquals(3, stored(834, 11)!!.spriteId)

        select(ui, 8)
        clickLater(delete)
        // Deleting a layer warns that its children go too, and it removes child 9 along with it.
        assertEquals("Are you sure that you want to remove component 8 from interface 834? NOTE: this component is a layer, childs will be removed aswell.", answer(JOptionPane.YES_OPTION))
        assertNull(stored(834, 8))
        assertNull(stored(834, 9), "the layer's child")
    }

    @Test
    fun `paste adds the copied layer again with its children`() {
        val ui = Editor.open834()
        val paste = button(ui, "Paste the copied component into the selected interface")
        // Pasting before anything has been copied only reports that nothing is selected.
        clickLater(paste)
        assertEquals("No component was selected to paste.", answer())
        select(ui, 8)
        click(button(ui, "Copy the selected component"))
        // The copied layer 8 and its text child come back as components 11 and 12. The layer is a
        // root, and the child's parentId is packed as (834 shl 16) or 11 = 54657035.
        click(paste)
        val layer = stored(834, 11)!!
        val child = stored(834, 12)!!
        assertEquals(0 to -1, layer.type to layer.parentId)
        assertEquals("Button", child.text)
        assertEquals((834 shl 16) or 11, child.parentId)

        select(ui, 1)
        // Paste uses the copied layer, not the current selection, and attaches the new child to
        // the new layer 13.
        click(paste)
        assertEquals(0, stored(834, 13)!!.type, "the copied layer, not the selected sprite")
        assertEquals((834 shl 16) or 13, stored(834, 14)!!.parentId)

        // layer 0 holds layers 7 and 8, which are not pasted
        select(ui, 0)
        click(button(ui, "Copy the selected component"))
        val parents = (0..14).map { stored(834, it)!!.parentId }
        click(paste)
        // Copying layer 0 adds component 15 and seven direct children, 16 to 22, that point to it,
        // while every earlier component keeps its parent.
        assertEquals(parents, (0..14).map { stored(834, it)!!.parentId })
        assertEquals(List(7) { (834 shl 16) or 15 }, (16..22).map { stored(834, it)!!.parentId })
    }

    @Test
    fun `print writes the selected component or the whole interface to data prints`() {
        val ui = Editor.open834()
        val print = button(ui, "Print either the selected component or the entire interface to a text file")
        select(ui, 1)
        clickLater(print)
        // The first answer closes an option pane that appears before the result message; its text
        // is not checked.
        answer()
        assertEquals("Component [1] from interface [834] was exported to data/prints/", answer())
        assertTrue(File("data/prints/834/component_1.txt").readText().contains("comp.baseX = 20;"))

        clickLater(print)
        // This time the option dialogue is answered with Dump All, which writes all 11 components
        // of 834 to one file.
        val options = dialog { it.title == "Select an option" }
        click(find<JRadioButton>(options) { it.text == "Dump All" })
        answer()
        assertEquals("Interface [834] with 11 components was exported to data/prints/", answer())
        val dump = File("data/prints/interface_834.txt").readText()
        // Each component gets one componentHash line, so the dump holds 11 of them.
        assertEquals(11, Regex("comp.componentHash = ").findAll(dump).count())
        assertTrue(dump.contains("comp.onOptionClick = new Object[]{100, \"use\", 1};"))
    }

    @Test
    fun `the colour picker transfers its colour to the component and the Color field`() {
        val ui = Editor.open834()
        val text = select(ui, 2)
        click(button(ui, "Pick color"))
        // The picker is a JFrame titled Colors, not a modal dialogue, so the test polls for it and
        // disposes of it at the end.
        val picker = waitFor { Window.getWindows().filterIsInstance<JFrame>().lastOrNull { it.isShowing && it.title == "Colors" } }
        clickLater(find<JButton>(picker) { it.text == "Select new color" })
        val chooserDialog = dialog { it.title == "Select a Color" }
        // The chooser is set to 0x12, 0x34, 0x56; after the transfer the component holds 0x123456,
        // and the Color field shows it in decimal as 1193046.
        onEdt { find<JColorChooser>(chooserDialog).color = Color(0x12, 0x34, 0x56) }
        click(find<JButton>(chooserDialog) { it.text == "OK" })
        click(find<JButton>(picker) { it.text == "Transfer to editor" })
        assertEquals(0x123456, text.color)
        assertEquals(0x123456.toString(), onEdt { (ui.fieldMap["Color"] as JTextField).text })
        onEdt { picker.dispose() }
    }
}
