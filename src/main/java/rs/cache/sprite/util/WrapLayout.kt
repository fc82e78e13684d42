package rs.cache.sprite.util

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JViewport

/**
 * A layout that behaves like {@link FlowLayout} but reports its preferred and
 * minimum sizes with components wrapped onto multiple rows to fit the
 * container width.
 *
 * ### Example usage
 * ```kotlin
 * val grid = JPanel(WrapLayout(FlowLayout.LEFT, 8, 8))
 * val scroll = JScrollPane(grid)
 * add(scroll, BorderLayout.CENTER)
 * ```
 *
 * @constructor Creates a wrapping layout using the given alignment, horizontal
 * gap, and vertical gap (same parameters as {@link FlowLayout}).
 * @param align The alignment for each row (e.g., {@link FlowLayout#LEFT}).
 * @param hgap The horizontal gap in pixels between components.
 * @param vgap The vertical gap in pixels between wrapped rows.
 */
class WrapLayout(align: Int = FlowLayout.LEFT, hgap: Int = 5, vgap: Int = 5) :
    FlowLayout(align, hgap, vgap) {

    override fun preferredLayoutSize(target: Container): Dimension {
        return layoutSize(target, true)
    }

    override fun minimumLayoutSize(target: Container): Dimension {
        return layoutSize(target, false)
    }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension {
        // Hold the tree lock, as FlowLayout does, so components are not added or removed while
        // they are measured.
        synchronized(target.treeLock) {
            val insets = target.insets
            // In a scroll pane the rows wrap at the viewport's width, less the insets and gaps that FlowLayout keeps
            val available = (target.parent as? JViewport)?.width ?: target.width
            // Before the first layout the width is 0, so there is no limit and everything fits on
            // one row. Example: a 1024-wide viewport with 5 px side insets and an hgap of 8 gives
            // 1006.
            val maxWidth = (if (available > 0) available else Int.MAX_VALUE) - insets.left - insets.right - hgap

            var width = 0
            // FlowLayout leaves a vgap above the first row.
            var height = insets.top + vgap
            var rowWidth = 0
            var rowHeight = 0

            for (comp in target.components) {
                if (!comp.isVisible) continue
                // Preferred sizes feed preferredLayoutSize, and minimum sizes feed
                // minimumLayoutSize.
                val d = if (preferred) comp.preferredSize else comp.minimumSize

                if (rowWidth + d.width > maxWidth) {
                    // wrap to next row
                    width = maxOf(width, rowWidth)
                    height += rowHeight + vgap
                    rowWidth = 0
                    rowHeight = 0
                }
                // Each component adds its trailing hgap, so the wrap test counts the gaps already
                // placed on the row.
                rowWidth += d.width + hgap
                rowHeight = maxOf(rowHeight, d.height)
            }

            // Close the last row. Its height is not added inside the loop.
            height += rowHeight + insets.bottom
            width = maxOf(width, rowWidth) + insets.left + insets.right
            return Dimension(width, height)
        }
    }
}
