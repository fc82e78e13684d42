/*
 * Test driver shared by the UI tests. start writes a sample cache to a new temporary directory,
 * empties the loaded component table and launches InterfaceUI on that cache. The helpers find
 * Swing components by walking the window tree, click them, answer option panes and file choosers,
 * and read components back from disk. Every read or change of Swing state goes through onEdt,
 * while waiting happens on the test thread, so a modal dialogue opened on the event thread can be
 * answered without a deadlock.
 */
package ui

import fs.com.alex.store.Store
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import rs.cache.ComponentDefinition
import sample.SampleCache

// Starts the editor on a new sample cache and drives it as a user would; modal dialogues are answered from the test thread
object Editor {
    /**
     * Set by each start; stored opens a new Store on this path at every call.
     */
    lateinit var cachePath: String

    fun start(): InterfaceUI {
        // Disposing of any earlier window first keeps waitFor from returning the old instance,
        // because it only waits for instance to be non-null.
        onEdt { InterfaceUI.instance?.dispose(); InterfaceUI.instance = null }
        cachePath = Files.createTempDirectory("cache").toString()
        SampleCache.write(cachePath)
        // Replaces any table left by an earlier test with an empty one before the editor loads the
        // new cache.
        ComponentDefinition.componentDefinition = arrayOfNulls(0)
        InterfaceUI.main(arrayOf(cachePath))
        return waitFor { InterfaceUI.instance }
    }

    // Starts the editor with interface 834 open
    fun open834(): InterfaceUI = start().also { ui -> onEdt { ui.interfacesList.setSelectedValue(834, true) } }

    /**
     * Runs block on the event thread and returns its value. runCatching catches an exception
     * thrown there and rethrows it on the caller. When already on the event thread, block simply
     * runs directly, because invokeAndWait may not be called from that thread.
     */
    fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /**
     * Polls probe on the event thread every 50 ms until it returns a non-null value, and fails
     * after 15 seconds.
     */
    fun <T : Any> waitFor(probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            onEdt(probe)?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(50)
        }
    }

    /**
     * Depth-first list of root and all its descendants, with root first.
     */
    fun tree(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { tree(it) } ?: emptyList())

    inline fun <reified T : Component> all(root: Component): List<T> = tree(root).filterIsInstance<T>()

    inline fun <reified T : Component> find(root: Component, crossinline test: (T) -> Boolean = { true }): T =
        onEdt { all<T>(root).first { test(it) } }

    /**
     * Matches either the visible text or the tooltip; the first match in tree order wins.
     */
    fun button(root: Component, text: String): AbstractButton =
        find(root) { it.text == text || it.toolTipText == text }

    fun click(button: AbstractButton) = onEdt { button.doClick() }

    // For a button that opens a modal dialogue: the test thread answers it while the click waits
    fun clickLater(button: AbstractButton) = SwingUtilities.invokeLater { button.doClick() }

    fun menuItem(ui: InterfaceUI, menu: String, item: String): JMenuItem = onEdt {
        val bar = ui.jMenuBar
        val m = (0 until bar.menuCount).map { bar.getMenu(it) }.first { it.text == menu }
        (0 until m.itemCount).map { m.getItem(it) }.first { it.text == item }
    }

    /**
     * Builds a mouse event with no modifiers that is not a popup trigger, and dispatches it
     * straight to target; callers wrap the call in onEdt.
     */
    fun mouse(target: Component, id: Int, x: Int, y: Int, clicks: Int = 1, button: Int = MouseEvent.BUTTON1) =
        target.dispatchEvent(MouseEvent(target, id, System.currentTimeMillis(), 0, x, y, clicks, false, button))

    fun dialog(test: (JDialog) -> Boolean): JDialog =
        waitFor { Window.getWindows().filterIsInstance<JDialog>().lastOrNull { it.isShowing && test(it) } }

    // Answers the JOptionPane that is open and returns its message
    fun answer(value: Int = JOptionPane.OK_OPTION, input: String? = null): Any? {
        // The last showing JOptionPane is taken to be the open one.
        val pane = waitFor {
            Window.getWindows().filter { it.isShowing }.flatMap { all<JOptionPane>(it) }.lastOrNull()
        }
        onEdt {
            // inputValue is set before value, because setting value is what closes the pane's
            // dialogue.
            if (input != null) pane.inputValue = input
            pane.value = value
        }
        // Waits until the pane is closed, so the caller's next step runs after the job has gone
        // on.
        waitFor { !pane.isShowing }
        return pane.message
    }

    fun choose(vararg files: File) {
        val chooser = waitFor {
            Window.getWindows().filter { it.isShowing }.flatMap { all<JFileChooser>(it) }.lastOrNull()
        }
        onEdt {
            // A multi-select chooser takes every file; a single-select chooser takes only the
            // first.
            if (chooser.isMultiSelectionEnabled) chooser.selectedFiles = arrayOf(*files) else chooser.selectedFile = files[0]
            chooser.approveSelection()
        }
        waitFor { !chooser.isShowing }
    }

    // Component componentId of interfaceId as the cache on disk holds it now
    fun stored(interfaceId: Int, componentId: Int): ComponentDefinition? =
        Store(cachePath).indexes[3].getFile(interfaceId, componentId)?.let { data ->
            ComponentDefinition().apply {
                this.interfaceId = interfaceId
                decode(ByteBuffer.wrap(data))
            }
        }

    /**
     * Always looks in interface 834, whatever interface is open, and returns the loaded object, so
     * later UI edits show on it.
     */
    fun select(ui: InterfaceUI, componentId: Int): ComponentDefinition = onEdt {
        ComponentDefinition.getInterfaceComponent(834, componentId)!!.also { ui.selectComponent(it) }
    }
}
