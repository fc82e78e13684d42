/*
 * Mouse clicks change a section panel's width in 50-pixel steps, kept within minWidth and
 * maxWidth. The new width is written to a shared AtomicReference, so any other holder of that
 * reference sees the current width. The shared locked flag decides whether clicks have any effect.
 */
package ui

import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicReference

import javax.swing.JPanel
import javax.swing.SwingUtilities

// Widens the section on left click and narrows it on right click while unlocked
class SectionResizeListener internal constructor(
    private val locked: AtomicReference<Boolean?>,
    private val expandedWidth: AtomicReference<Int?>,
    private val maxWidth: Int,
    private val minWidth: Int,
    private val sectionPanel: JPanel
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        // Both references must hold non-null values, or the !! throws a NullPointerException.
        if (!locked.get()!!) {
            expandedWidth.set(when {
                // For example, a width of 380 with maxWidth 400 becomes 400, not 430.
                SwingUtilities.isLeftMouseButton(e) -> (expandedWidth.get()!! + 50).coerceAtMost(maxWidth)
                SwingUtilities.isRightMouseButton(e) -> (expandedWidth.get()!! - 50).coerceAtLeast(minWidth)
                else -> expandedWidth.get()!!
            })
            // Only the width changes and the current preferred height is kept. revalidate then
            // makes the parent layout apply the new size, and repaint redraws it.
            sectionPanel.preferredSize = Dimension(expandedWidth.get()!!, sectionPanel.preferredSize.height)
            sectionPanel.revalidate()
            sectionPanel.repaint()
        }
    }
}
