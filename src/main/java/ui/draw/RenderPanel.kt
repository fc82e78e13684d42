/*
 * Draws the prepared interface through InterfaceDraw into an off-screen image, and lets the user
 * select and resize components with the mouse. A press selects the top-most component under the
 * pointer, or keeps the selected one if the press is on its handle. A press on a handle snapshots
 * the component's base bounds for undo and starts a resize. Each drag then recomputes the base
 * bounds from that snapshot, re-lays out all roots, rebuilds the property panel and repaints. Undo
 * and redo move ComponentState snapshots between two stacks, and changeListeners run whenever
 * either stack changes.
 */
package ui.draw

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.image.BufferedImage

import javax.swing.JPanel

import rs.cache.ComponentDefinition

import ui.Consts
import ui.InterfaceUI
import ui.selection.SelectionModel

class RenderPanel : JPanel() {
	var interfaceId: Int = -1
	var showContainers = true
	var showHidden = true
	var showModels = true
	var selectedComponent: ComponentDefinition? = null

	private var backBuffer: BufferedImage? = null

	/**
	 * set on a handle press and cleared on release; drags add their offsets to these press-time
	 * values rather than to the current ones, so repeated drag events never accumulate error
	 */
	private var activeHandle: ResizeType? = null
	private var resizing = false
	private var dragStartX = 0
	private var dragStartY = 0
	private var startBaseW = 0
	private var startBaseH = 0
	private var startBaseX = 0
	private var startBaseY = 0

	/**
	 * each entry can put one component's base bounds back; a new resize clears the redo stack
	 */
	private val undoStack = java.util.Stack<ComponentState>()
	private val redoStack = java.util.Stack<ComponentState>()
	val changeListeners = mutableListOf<() -> Unit>()

	init {
		preferredSize = Dimension(Consts.CENTER_PANEL_WIDTH, Consts.CENTER_PANEL_HEIGHT)
		minimumSize = Dimension(Consts.CENTER_PANEL_WIDTH, Consts.CENTER_PANEL_HEIGHT)
		maximumSize = Dimension(Consts.CENTER_PANEL_WIDTH, Consts.CENTER_PANEL_HEIGHT)

		SelectionModel.addListener { comp ->
			selectedComponent = comp
			repaint()
		}

		addMouseListener(object : java.awt.event.MouseAdapter() {
			override fun mousePressed(e: java.awt.event.MouseEvent) {
				if (resizing) return

				// a press on the selected component's handle keeps that component, even if another
				// component is on top at that point
				val onHandle = selectedComponent?.let { handleAt(it, e.x, e.y) } != null
				val clicked = if (onHandle) selectedComponent else hitTestComponent(e.x, e.y)
				if (clicked == null) {
					SelectionModel.selected = null
					return
				}

				if (clicked != selectedComponent) {
					SelectionModel.selected = clicked
				}

				val comp = selectedComponent ?: return

				// a resize starts only when the press lands on a handle of the selected component,
				// and any other press just changes selection
				val handle = handleAt(comp, e.x, e.y) ?: return

				resizing = true
				activeHandle = handle
				dragStartX = e.x
				dragStartY = e.y
				startBaseW = comp.baseWidth
				startBaseH = comp.baseHeight
				startBaseX = comp.baseX
				startBaseY = comp.baseY

				// one snapshot is pushed per handle press, before any drag changes the bounds,
				// even if the mouse is released without moving
				pushUndo(comp)
				redoStack.clear()
			}

			override fun mouseReleased(e: java.awt.event.MouseEvent) {
				resizing = false
				activeHandle = null
			}
		})

		addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
			override fun mouseDragged(e: java.awt.event.MouseEvent) {
				if (!resizing) return

				val comp = selectedComponent ?: return
				val handle = activeHandle ?: return

				// total offset from the press point, not from the previous drag event
				val dx = e.x - dragStartX
				val dy = e.y - dragStartY

				when (handle) {
					ResizeType.RIGHT -> {
						comp.baseWidth = startBaseW + dx
					}
					ResizeType.BOTTOM -> {
						comp.baseHeight = startBaseH + dy
					}
					// moving the left edge shifts x and shrinks width by the same amount, so the
					// right edge stays put; e.g. start x 10, width 50, dx 20 gives x 30, width 30,
					// and the right edge stays at 60
					ResizeType.LEFT -> {
						comp.baseX = startBaseX + dx
						comp.baseWidth = startBaseW - dx
					}
					ResizeType.TOP -> {
						comp.baseY = startBaseY + dy
						comp.baseHeight = startBaseH - dy
					}

					ResizeType.TOP_LEFT -> {
						comp.baseX = startBaseX + dx
						comp.baseY = startBaseY + dy
						comp.baseWidth = startBaseW - dx
						comp.baseHeight = startBaseH - dy
					}

					ResizeType.TOP_RIGHT -> {
						comp.baseY = startBaseY + dy
						comp.baseWidth = startBaseW + dx
						comp.baseHeight = startBaseH - dy
					}

					ResizeType.BOTTOM_LEFT -> {
						comp.baseX = startBaseX + dx
						comp.baseWidth = startBaseW - dx
						comp.baseHeight = startBaseH + dy
					}

					ResizeType.BOTTOM_RIGHT -> {
						comp.baseWidth = startBaseW + dx
						comp.baseHeight = startBaseH + dy
					}
				}

				// keep dimensions at least 1, a dragged left or top edge stopping next to the opposite one
				if (comp.baseX != startBaseX) comp.baseX -= maxOf(1, comp.baseWidth) - comp.baseWidth
				if (comp.baseY != startBaseY) comp.baseY -= maxOf(1, comp.baseHeight) - comp.baseHeight
				// with the left-edge numbers above and dx 60, width is -10 and x is 70; x is
				// pulled back by 11 to 59 and width becomes 1, keeping the right edge at 60
				comp.baseWidth = maxOf(1, comp.baseWidth)
				comp.baseHeight = maxOf(1, comp.baseHeight)

				// re-layout the full tree
				for (root in InterfaceDraw.preparedRoots) {
					InterfaceDraw.layoutComponent(root, width, height)
				}

				selectedComponent?.let { InterfaceUI.instance?.buildPropertyPanel(it) }
				repaint()
			}

			override fun mouseMoved(e: java.awt.event.MouseEvent) {
				val comp = hitTestComponent(e.x, e.y)
				val handle = comp?.let { handleAt(it, e.x, e.y) }
				// the cursor follows the handles of whatever component is under the pointer, not
				// only the selected one
				cursor = when (handle) {
					ResizeType.LEFT, ResizeType.RIGHT -> Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
					ResizeType.TOP, ResizeType.BOTTOM -> Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)
					ResizeType.TOP_LEFT, ResizeType.BOTTOM_RIGHT -> Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)
					ResizeType.TOP_RIGHT, ResizeType.BOTTOM_LEFT -> Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)
					else -> Cursor.getDefaultCursor()
				}
			}
		})
	}

	private fun notifyChangeListeners() {
		changeListeners.forEach { it() }
	}

	/**
	 * depth-first, with children checked last to first before the component itself, so later
	 * children win; parent positions are added along the way, and type 0, type 3 and filled
	 * components are never returned, though their children can be
	 */
	private fun hitTestComponentRecursive(
		comp: ComponentDefinition,
		mouseX: Int,
		mouseY: Int,
		offsetX: Int = 0,
		offsetY: Int = 0
	): ComponentDefinition? {
		val x = offsetX + comp.positionX
		val y = offsetY + comp.positionY
		val w = comp.width
		val h = comp.height

		val children = InterfaceDraw.childrenCache[comp.componentHash]
		if (children != null) {
			for (child in children.asReversed()) {
				val hit = hitTestComponentRecursive(child, mouseX, mouseY, x, y)
				if (hit != null) return hit
			}
		}

		if (comp.type != 0 && comp.type != 3 && !comp.filled) {
			// both ends are inclusive, so a 10-wide component at x 0 matches mouse x 0 through 10
			if (mouseX in x..(x + w) && mouseY in y..(y + h)) {
				return comp
			}
		}

		return null
	}

	// The handle under the mouse, where InterfaceDraw draws it: at the parents' positions plus the component's
	private fun handleAt(comp: ComponentDefinition, mouseX: Int, mouseY: Int): ResizeType? {
		var x = 0
		var y = 0
		// the walk looks up each parentId among every cached child and stops when no cached
		// component has that hash
		val components = InterfaceDraw.childrenCache.values.flatten()
		var c: ComponentDefinition? = comp
		while (c != null) {
			x += c.positionX
			y += c.positionY
			val parentId = c.parentId
			c = components.firstOrNull { it.componentHash == parentId }
		}
		return InterfaceDraw.getResizeType(mouseX, mouseY, x, y, comp.width, comp.height)
	}

	private fun hitTestComponent(mouseX: Int, mouseY: Int): ComponentDefinition? {
		// later roots are checked first, the reverse of drawing order
		for (root in InterfaceDraw.preparedRoots.asReversed()) {
			val hit = hitTestComponentRecursive(root, mouseX, mouseY)
			if (hit != null) return hit
		}
		return null
	}

	fun undo() {
		if (undoStack.isEmpty()) return
		// the component's current bounds go to redo before the snapshot is restored, so redo can
		// return to them
		val state = undoStack.pop()
		pushRedo(state.component)
		state.restore()
		selectedComponent?.let { InterfaceUI.instance?.buildPropertyPanel(it) }
		notifyChangeListeners()
		repaint()
	}

	fun redo() {
		if (redoStack.isEmpty()) return
		val state = redoStack.pop()
		pushUndo(state.component)
		state.restore()
		selectedComponent?.let { InterfaceUI.instance?.buildPropertyPanel(it) }
		notifyChangeListeners()
		repaint()
	}

	private fun pushUndo(comp: ComponentDefinition) {
		undoStack.push(ComponentState(comp))
		notifyChangeListeners()
	}

	private fun pushRedo(comp: ComponentDefinition) {
		redoStack.push(ComponentState(comp))
		notifyChangeListeners()
	}

	fun hasUndo(): Boolean = undoStack.isNotEmpty()
	fun hasRedo(): Boolean = redoStack.isNotEmpty()

	override fun paintComponent(g: Graphics) {
		super.paintComponent(g)
		// -1 means no interface is loaded, so only the default background is painted
		if (interfaceId == -1) return

		// the buffer is made again only when the panel size changes
		if (backBuffer == null || backBuffer!!.width != width || backBuffer!!.height != height) {
			backBuffer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
		}

		val buffered = backBuffer!!
		val bg = buffered.createGraphics()
		bg.clearRect(0, 0, width, height)

		// roots are laid out on every paint with the panel's current size
		for (comp in InterfaceDraw.preparedRoots) {
			InterfaceDraw.layoutComponent(comp, width, height)
		}

		InterfaceDraw.drawPreparedInterface(
			bg,
			showContainers,
			showHidden,
			showModels,
			InterfaceDraw.viewMode,
			InterfaceDraw.selectedType,
			selectedComponent
		)

		bg.dispose()

		g.drawImage(buffered, 0, 0, width, height, null)
	}

	private class ComponentState(val component: ComponentDefinition) {
		// a snapshot class to hold what things looked like before resizing
		// stack of these say what happened in case the user wants to undo stuff
		private val w = component.baseWidth
		private val h = component.baseHeight
		private val x = component.baseX
		private val y = component.baseY

		fun restore() {
			// put the component back to what it was
			component.baseWidth = w
			component.baseHeight = h
			component.baseX = x
			component.baseY = y
		}
	}
}
