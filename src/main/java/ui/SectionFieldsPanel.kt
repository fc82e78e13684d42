/*
 * A GridBagLayout panel for use inside a scroll pane: it always stretches to the viewport's width,
 * so only vertical scrolling happens, and it moves 16 pixels per unit step and 64 per block step.
 */
package ui

import java.awt.Dimension
import java.awt.GridBagLayout
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.Scrollable

class SectionFieldsPanel internal constructor(layout: GridBagLayout) : JPanel(layout), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 16
    }

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 64
    }

    override fun getScrollableTracksViewportWidth(): Boolean {
        return true
    }

    /**
     * Returning false keeps the panel at its preferred height, so taller content gets a vertical
     * scrollbar instead of being squeezed into the viewport.
     */
    override fun getScrollableTracksViewportHeight(): Boolean {
        return false
    }
}
