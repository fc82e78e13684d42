/*
 * Holds shared UI sizes in pixels for the editor and its panels, plus two maps from integer
 * component-type keys to colors: translucent for fills, opaque for outlines.
 */
package ui

import java.awt.Color

object Consts {
    const val APP_VERSION = "1.0.7"

    const val EDITOR_WIDTH = 1024
    const val EDITOR_HEIGHT = 768
    const val SECTION_WIDTH = 250
    const val SECTION_HEIGHT = 240
    const val LEFT_PANEL_WIDTH = 190
    const val RIGHT_PANEL_WIDTH = 302
    const val CENTER_PANEL_WIDTH = 512
    const val CENTER_PANEL_HEIGHT = 334

    const val BUTTON_HEIGHT_SMALL = 25

    private const val ALPHA = 90

    /**
     * Keys match the outline map; keys 4 and 0 use alpha 50 instead of ALPHA, so their fills are
     * fainter.
     */
    val fillColors: Map<Int, Color> = mapOf(
        5 to Color(90, 90, 220, ALPHA),
        3 to Color(255, 160, 0, ALPHA),
        4 to Color(255, 255, 0, 50),
        6 to Color(230, 230, 230, ALPHA),
        0 to Color(0, 250, 0, 50),
        9 to Color(255, 255, 255, ALPHA)
    )

    val outlineColors: Map<Int, Color> = mapOf(
        5 to Color(90, 90, 220),
        3 to Color(255, 145, 0),
        4 to Color(255, 250, 0),
        6 to Color(230, 230, 230),
        0 to Color(0, 255, 0),
        9 to Color(255, 255, 255)
    )

    // Outline colors by component type
    @JvmField
    val SPRITE_COLOR: Color? = outlineColors[5]
    @JvmField
    val FIGURE_COLOR: Color? = outlineColors[3]
    @JvmField
    val TEXT_COLOR: Color? = outlineColors[4]
    @JvmField
    val MODEL_COLOR: Color? = outlineColors[6]
    @JvmField
    val LAYER_COLOR: Color? = outlineColors[0]
    @JvmField
    val LINE_COLOR: Color? = outlineColors[9]
}
