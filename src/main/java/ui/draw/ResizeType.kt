package ui.draw

// this is how we know which handle is being dragged

enum class ResizeType {
	TOP_LEFT, TOP, TOP_RIGHT,
	RIGHT,
	BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT,
	LEFT
}
