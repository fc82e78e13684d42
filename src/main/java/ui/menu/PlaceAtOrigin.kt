package ui.menu

// The setup that the Add buttons give a copied figure, line, model or text: it moves the copy to the top left corner
internal object PlaceAtOrigin : (rs.cache.ComponentDefinition) -> Unit {
    override fun invoke(it: rs.cache.ComponentDefinition) {
        // Size and every other property stay as copied.
        it.baseX = 0; it.baseY = 0
    }
}
