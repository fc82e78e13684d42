package ui.menu

@Suppress("unused")
internal object FigureSetup : (rs.cache.ComponentDefinition) -> Unit {
    override fun invoke(it: rs.cache.ComponentDefinition) {
        it.baseX = 0; it.baseY = 0
    }
}
