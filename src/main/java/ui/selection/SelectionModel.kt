package ui.selection

import rs.cache.ComponentDefinition

/**
 * Global selection model that notifies its listeners whenever the selection changes.
 */
object SelectionModel {
    private val listeners = mutableListOf<(ComponentDefinition?) -> Unit>()
    var selected: ComponentDefinition? = null
        set(value) {
            field = value
            listeners.forEach { it(value) }
        }

    fun addListener(listener: (ComponentDefinition?) -> Unit) {
        listeners.add(listener)
    }
}
