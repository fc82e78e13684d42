package ui

import rs.cache.ComponentDefinition

internal object InterfaceUIAddComponentClosure : (ComponentDefinition) -> Unit {
    override fun invoke(it: ComponentDefinition) {
        // Does nothing
    }
}
