package ui.menu

internal object FigureSetup : (rs.cache.ComponentDefinition) -> Unit {
    override fun invoke(it: rs.cache.ComponentDefinition) {
        it.baseX = 0; it.baseY = 0
    }
}
