/*
 * A shared ComponentDefinition callback that does nothing when invoked.
 */
package ui

import rs.cache.ComponentDefinition

internal object NoSetup : (ComponentDefinition) -> Unit {
    override fun invoke(it: ComponentDefinition) {
        // Does nothing
    }
}
