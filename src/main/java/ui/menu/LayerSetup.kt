/*
 * Places a component at 0,0 and sizes it 50 by 50.
 */
package ui.menu

internal object LayerSetup : (rs.cache.ComponentDefinition) -> Unit {
    override fun invoke(it: rs.cache.ComponentDefinition) {
        it.baseX = 0; it.baseY = 0; it.baseWidth = 50; it.baseHeight = 50
    }
}
