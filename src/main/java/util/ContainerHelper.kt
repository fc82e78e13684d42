package util

import rs.cache.ComponentDefinition

// Tells which layers the editor draws with the scroll bar art and which with the button art
object ContainerHelper {
    /**
     * The width must be exactly 16: 16 by 200 is a scroll bar, 16 by 10 is not. A null option
     * list, or options that are all null or empty, means not a button.
     */
    private const val SCROLL_BAR_WIDTH = 16

    // A narrow upright layer as wide as the game's scroll bar
    fun isScrollBar(comp: ComponentDefinition): Boolean =
        comp.type == 0 && comp.baseWidth == SCROLL_BAR_WIDTH && comp.baseHeight > comp.baseWidth

    // A layer that offers a right-click option
    fun isButton(comp: ComponentDefinition): Boolean =
        comp.type == 0 && comp.rightClickOptions?.any { !it.isNullOrEmpty() } == true
}
