/*
 * Sets the UI's Color entry from the component, then repaints; does nothing without a UI instance.
 */
package ui.menu

internal class ShowAppliedColor(private val comp: rs.cache.ComponentDefinition) : () -> Unit {
    override fun invoke() {
        ui.InterfaceUI.instance?.set("Color", this.comp.color)
        ui.InterfaceUI.instance?.repaint()
    }
}
