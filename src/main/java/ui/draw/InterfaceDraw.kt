/*
 * Lays out and paints a component-based interface onto a Graphics2D panel, and answers hit-tests
 * for the resize handles. prepareInterface must run first: it groups every component under its
 * parent key, keeps the roots (parent -1), and writes each component's size and position in place,
 * top-down. drawPreparedInterface then walks the same tree from the roots, offsetting each child
 * by its parent's absolute origin. The view filter, the caches and preparedRoots are shared object
 * state, so a later prepareInterface replaces what every caller sees.
 */
package ui.draw

import fs.com.alex.utils.Utils
import rs.cache.ComponentDefinition
import rs.cache.sprite.SpriteLoader
import ui.Consts
import util.ComponentSprites
import util.ImageUtils
import util.InterfaceUtils
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Rectangle
import java.awt.image.BufferedImage

object InterfaceDraw {

    /**
     * Fixed-point shift for proportional modes: a value shifted right by 14 is divided by 16384,
     * so a base of 8192 gives half the parent.
     */
    private const val FIXED_SHIFT = 14
    private val DEFAULT_FONT = Font("Helvetica", Font.PLAIN, 11)
    private const val HANDLE_SIZE = 6

    /**
     * Read only by getFilteredComponents; drawing uses the viewMode argument passed to
     * drawPreparedInterface instead.
     */
    var viewMode: ViewMode = ViewMode.NONE

    var editMode = false
    var selectedType: Int? = null

    /**
     * Maps a parent key to its children, and both layout and drawing read it. A component's
     * children are the entries whose parentId equals its componentHash.
     */
    val childrenCache = mutableMapOf<Int, List<ComponentDefinition>>()
    /**
     * Holds resized sprites keyed by sprite id, size and both flips, so a flipped and an unflipped
     * copy are cached apart.
     */
    private val spriteCache = mutableMapOf<String, BufferedImage>()
    /**
     * Holds wrapped lines keyed by text, width and line height; the font is always DEFAULT_FONT,
     * so it is not part of the key.
     */
    private val textCache = mutableMapOf<String, List<String>>()

    var preparedRoots: List<ComponentDefinition> = emptyList()
        private set

    private data class TextFragment(
        val text: String,
        val color: Color,
        val underline: Boolean,
        val underlineColor: Color?
    )

    // === PRE-PROCESSADOR ===
    fun prepareInterface(interfaceId: Int) {
        /**
         * Returns quietly on a missing interface, so the previous roots and children stay in
         * place.
         */
        val raw = ComponentDefinition.getInterface(interfaceId, false) ?: return
        val components = raw.filterNotNull()

        childrenCache.clear()
        childrenCache.putAll(
            components.groupBy { it.parentId }.mapValues { it.value.filterNotNull() }
        )

        /**
         * Components whose parent key is -1 become the roots; if there are none, nothing is drawn.
         */
        preparedRoots = childrenCache[-1] ?: emptyList()

        preparedRoots.forEach { layoutComponent(it, Consts.CENTER_PANEL_WIDTH, Consts.CENTER_PANEL_HEIGHT) }
    }

    /**
     * Size is computed before position because realPosition reads the new width and height. Each
     * child is then laid out against this component's computed size, so a parent must be laid out
     * before its children.
     */
    fun layoutComponent(comp: ComponentDefinition, parentW: Int, parentH: Int) {
        realSize(comp, parentW, parentH)
        realPosition(comp, parentW, parentH)
        childrenCache[comp.componentHash]?.forEach {
            layoutComponent(it, comp.width, comp.height)
        }
    }

    // === DRAW PREPARED INTERFACE ===

    enum class ViewMode {
        NONE,
        BY_TYPE,
    }

    fun drawPreparedInterface(
        g: Graphics2D,
        showContainers: Boolean,
        showHidden: Boolean,
        showModels: Boolean,
        viewMode: ViewMode,
        selectedType: Int?,
        selectedComponent: ComponentDefinition?,
    ) {
        // Runs before the clip below is set, so its size comes from whatever clip the caller left
        // on g.
        drawBackground(g)

        g.clip = Rectangle(0, 0, Consts.CENTER_PANEL_WIDTH, Consts.CENTER_PANEL_HEIGHT)

        preparedRoots.forEach {
            drawComponent(
                g,
                it,
                0,
                0,
                showContainers,
                showHidden,
                showModels,
                viewMode,
                selectedType,
                selectedComponent
            )
        }
    }

    /**
     * Recursively draws a component at its parent's absolute origin (px, py), then its children,
     * then the outline and any resize handles on top.
     */
    private fun drawComponent(
        g: Graphics2D,
        comp: ComponentDefinition,
        px: Int,
        py: Int,
        showContainers: Boolean,
        showHidden: Boolean,
        showModels: Boolean,
        viewMode: ViewMode,
        selectedType: Int?,
        selectedComponent: ComponentDefinition?,
    ) {
        val hidden = Utils.isHidden(comp)
        if (hidden && !showHidden) return

        val x = px + comp.positionX
        val y = py + comp.positionY
        val w = comp.width
        val h = comp.height

        // A type 9 (line) component may have zero or negative size, so only it skips this check.
        if ((w <= 0 || h <= 0) && comp.type != 9) return

        val oldClip = g.clip

        // === CLIP FILTRADO POR TIPO ===
        if (comp.type == 0) {
            // Type 0 components clip everything drawn inside them, including descendants, to their
            // own bounds intersected with the inherited clip.
            g.clip = oldClip.bounds.intersection(Rectangle(x, y, w, h))
        }

        val shouldDraw = when (viewMode) {
            ViewMode.NONE -> true
            ViewMode.BY_TYPE -> selectedType == null || comp.type == selectedType
        }

        if (shouldDraw) {
            when (comp.type) {
                0 -> drawLayer(g, comp, x, y, w, h, showContainers)
                3 -> drawFigure(g, comp, x, y, w, h)
                4 -> drawText(g, comp, x, y, w, h)
                5 -> drawSprite(g, comp, x, y, w, h)
                6 -> if (showModels) drawModel(g, comp, x, y, w, h)
                9 -> drawLine(g, comp, x, y)
            }
        }

        val children = childrenCache[comp.componentHash] ?: emptyList()
        children.forEach { child ->
            val shouldChildDraw = when (viewMode) {
                ViewMode.NONE -> true
                // A child that fails the type filter is still visited when it has children of its
                // own, so matching descendants further down stay reachable.
                ViewMode.BY_TYPE -> selectedType == null || child.type == selectedType || childrenCache.containsKey(child.componentHash)
            }
            if (shouldChildDraw) {
                drawComponent(
                    g,
                    child,
                    x,
                    y,
                    showContainers,
                    showHidden,
                    showModels,
                    viewMode,
                    selectedType,
                    selectedComponent
                )
            }
        }

        // Outlines are drawn after the children so they stay visible above them.
        InterfaceUtils.drawOutlines(g, comp, x, y, w, h, selectedComponent == comp)
        if (selectedComponent == comp) {
            drawResize(g, x, y, w, h)
        }

        // === RESTAURA O CLIP ===
        g.clip = oldClip
    }

    /**
     * Filters only the roots, never descendants, using the object's viewMode and selectedType
     * fields.
     */
    fun getFilteredComponents(): List<ComponentDefinition> =
        preparedRoots.filter {
            viewMode == ViewMode.NONE || selectedType == null || it.type == selectedType
        }

    // === DRAW SPRITE / FIGURE ===
    private fun drawSprite(g: Graphics2D, comp: ComponentDefinition, x: Int, y: Int, w: Int, h: Int) {
        var sprite = SpriteLoader.getSprite(comp.spriteId) ?: return
        if (comp.hFlip) sprite = ImageUtils.horizontalFlip(sprite)
        if (comp.vFlip) sprite = ImageUtils.verticalFlip(sprite)

        val oldComposite = g.composite
        // Transparency counts up from opaque: 51 gives alpha 204, which becomes a composite of
        // 0.8f. When hasAlpha is false the sprite is drawn fully opaque.
        val alpha = if (comp.hasAlpha) 255 - comp.transparency else 255
        if (alpha < 255) g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f)

        // Tiles from the top-left corner and crops the last row and column. With x=0, w=50 and a
        // 32-pixel sprite, tiles start at 0 (32 wide) and 32 (18 wide).
        if (comp.spriteTiling) {
            val sw = sprite.width
            val sh = sprite.height
            var tx = x
            while (tx < x + w) {
                var ty = y
                while (ty < y + h) {
                    val dw = minOf(sw, x + w - tx)
                    val dh = minOf(sh, y + h - ty)
                    g.drawImage(sprite, tx, ty, tx + dw, ty + dh, 0, 0, dw, dh, null)
                    ty += sh
                }
                tx += sw
            }
        } else {
            // The key is built from the flags, not the flipped image, so the spriteId, size and
            // flags together must identify the image.
            val key = "${comp.spriteId}-$w-$h-${comp.hFlip}-${comp.vFlip}"
            val resized = spriteCache.getOrPut(key) { ImageUtils.resize(sprite, w, h) }
            g.drawImage(resized, x, y, null)
        }

        g.composite = oldComposite
    }

    private fun drawFigure(g: Graphics2D, comp: ComponentDefinition, x: Int, y: Int, w: Int, h: Int) {
        val old = g.composite
        // Unlike drawSprite, transparency always applies here, with no hasAlpha check.
        val alpha = 255 - comp.transparency
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f)
        g.color = Color(comp.color)
        // drawRect paints one pixel past its width, so w - 1 keeps the outline inside the
        // component.
        if (comp.filled) g.fillRect(x, y, w, h) else g.drawRect(x, y, w - 1, h - 1)
        g.composite = old
    }

    // === DRAW OBJECT ===
    private fun drawLayer(
        g: Graphics2D,
        comp: ComponentDefinition,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        showContainers: Boolean
    ) {
        val sprite = ComponentSprites.getSpriteForComponent(comp)
        if (sprite != null) {
            // Scales on every draw, with no cache.
            g.drawImage(sprite.getScaledInstance(w, h, Image.SCALE_SMOOTH), x, y, null)
        } else if (showContainers) {
            // Shown only when no sprite is found: red for parentId above 0, green otherwise (which
            // includes the roots at -1).
            g.color = if (comp.parentId > 0) Color.RED else Color.GREEN
            g.drawRect(x, y, w - 1, h - 1)
        }
    }

    private fun drawModel(g: Graphics2D, comp: ComponentDefinition, x: Int, y: Int, w: Int, h: Int) {
        g.color = Consts.MODEL_COLOR
        // The model size replaces the laid-out size only when its mode is non-zero and the model
        // size is positive.
        val drawWidth = if (comp.widthMode.toInt() != 0 && comp.modelObjWidth > 0) comp.modelObjWidth else w
        val drawHeight = if (comp.heightMode.toInt() != 0 && comp.modelObjHeight > 0) comp.modelObjHeight else h
        g.drawRect(x, y, drawWidth - 1, drawHeight - 1)
    }

    // === DRAW LINE PROPER ===
    private fun drawLine(g: Graphics2D, comp: ComponentDefinition, x: Int, y: Int) {
        g.color = Color(comp.color)
        val oldStroke = g.stroke
        g.stroke = BasicStroke(comp.lineWidth.toFloat())

        val endX: Int
        val endY: Int

        // When unknownProp_8 is set, start and end coincide, so the line has zero length.
        if (comp.unknownProp_8) {
            endX = x
            endY = y
        } else {
            endX = x + comp.width
            endY = y + comp.height
        }

        g.drawLine(x, y, endX, endY)
        g.stroke = oldStroke
    }

    private fun drawText(g: Graphics2D, comp: ComponentDefinition, x: Int, y: Int, w: Int, h: Int) {
        val rawText = comp.text ?: return
        if (rawText.isEmpty()) return

        g.font = DEFAULT_FONT
        val fm = g.fontMetrics

        val cacheKey = "$rawText-$w-${comp.textLineHeight}"
        // Wraps with the font metrics of DEFAULT_FONT set just above; text with an empty result is
        // not drawn.
        val lines = textCache.getOrPut(cacheKey) { wrapText(rawText, w, fm) }
        if (lines.isEmpty()) return

        val lineHeight = if (comp.textLineHeight > 0) comp.textLineHeight else fm.height
        val totalHeight = lines.size * lineHeight
        // 1 centers and 2 bottom-aligns. Three 12-pixel lines in a 100-pixel box give a centered
        // offset of (100 - 36) / 2 = 32.
        val verticalOffset = when (comp.textVerticalAli) {
            1 -> (h - totalHeight) / 2
            2 -> h - totalHeight
            else -> 0
        }

        val defaultColor = Color(comp.color)

        lines.forEachIndexed { index, line ->
            val cleanLine = line.replace("<[^>]+>".toRegex(), "")
            val lineWidth = fm.stringWidth(cleanLine)

            val drawX = when (comp.textHorizontalAli) {
                1 -> x + (w - lineWidth) / 2
                2 -> x + w - lineWidth
                else -> x
            }

            // drawString takes a baseline, so the ascent is added to put the top of the first line
            // at the top of the box.
            val drawY = y + verticalOffset + index * lineHeight + fm.ascent

            var cursorX = drawX
            val fragments = parseNestedTags(line, defaultColor)
            for (frag in fragments) {
                drawTextFragment(g, frag.text, cursorX, drawY, comp, frag.color, frag.underline, frag.underlineColor)
                // Each fragment advances the cursor by its visible width, so colored runs sit one
                // after another on the line.
                cursorX += fm.stringWidth(frag.text.replace("<[^>]+>".toRegex(), ""))
            }
        }
    }

    private fun drawTextFragment(
        g: Graphics2D,
        text: String,
        x: Int,
        y: Int,
        comp: ComponentDefinition,
        color: Color,
        underline: Boolean,
        underlineColor: Color?
    ) {
        if (text.isEmpty()) return
        val fm = g.fontMetrics
        val cleanText = text.replace("<[^>]+>".toRegex(), "")
        // The shadow is drawn first, one pixel down and right, so the main text covers it.
        if (comp.shadow) {
            g.color = Color(comp.shadowColor)
            g.drawString(cleanText, x + 1, y + 1)
        }

        g.color = color
        g.drawString(cleanText, x, y)

        if (underline) {
            val ulColor = underlineColor ?: color
            g.color = ulColor
            // The underline sits one pixel below the baseline and spans the visible width of the
            // fragment.
            g.drawLine(x, y + 1, x + fm.stringWidth(cleanText), y + 1)
        }
    }

    /**
     * Splits a line into runs by col and u tags, using a stack of (text color, underline color).
     * For example, "a<col=ff0000>b</col>c" gives "a" in the default color, "b" in ff0000 and "c"
     * in the default color again.
     */
    private fun parseNestedTags(line: String, defaultColor: Color): List<TextFragment> {
        val fragments = mutableListOf<TextFragment>()
        val tagRegex = Regex("</?(col|u)(?:=([0-9a-fA-F]{6}))?>")

        // The bottom entry holds the default color and is never popped, so stray closing tags
        // cannot empty the stack.
        val stack = mutableListOf<Pair<Color, Color?>>()
        stack.add(Pair(defaultColor, null))

        var lastIndex = 0
        var underline = false

        tagRegex.findAll(line).forEach { match ->
            if (match.range.first > lastIndex) {
                val subText = line.substring(lastIndex, match.range.first)
                fragments.add(TextFragment(subText, stack.last().first, underline, stack.last().second))
            }

            val tag = match.groupValues[1]
            val value = match.groupValues[2]

            when {
                match.value.startsWith("</") -> {
                    // Any closing tag pops the top entry, whatever kind of tag pushed it.
                    if (stack.size > 1) stack.removeAt(stack.lastIndex)
                    // After a closing u tag, underline stays on if any remaining entry was pushed
                    // by an open u tag, judged by its underline color or its fixed text color.
                    if (tag == "u") underline = stack.any { it.second != null || it.first == Color(0x266FAA) }
                }
                tag == "col" -> {
                    // A col tag with no value repeats the current color, so a later closing tag
                    // still balances it.
                    val newColor = if (value.isNotEmpty()) Color(value.toInt(16)) else stack.last().first
                    stack.add(Pair(newColor, stack.last().second))
                }
                tag == "u" -> underline = true.also { stack.add(Pair(Color(0x266FAA), if (value.isNotEmpty()) Color(value.toInt(16)) else null)) }
            }

            // Text between tags is emitted only up to each match, so lastIndex moves past the tag
            // just handled.
            lastIndex = match.range.last + 1
        }

        if (lastIndex < line.length) {
            val tail = line.substring(lastIndex)
            fragments.add(TextFragment(tail, stack.last().first, underline, stack.last().second))
        }

        return fragments
    }

    /**
     * Each "<br>" part is kept whole if its visible width fits. Otherwise words are added greedily
     * until the next one would overflow. A word wider than width on its own still gets its own
     * line, because the current line must be non-empty before a break happens.
     */
    private fun wrapText(raw: String, width: Int, fm: FontMetrics): List<String> {
        val lines = mutableListOf<String>()
        raw.split("<br>").forEach { part ->
            val clean = part.replace("<[^>]+>".toRegex(), "")
            if (fm.stringWidth(clean) <= width) {
                lines += part
                return@forEach
            }
            var current = ""
            part.split(" ").forEach { word ->
                val test = if (current.isEmpty()) word else "$current $word"
                if (fm.stringWidth(test.replace("<[^>]+>".toRegex(), "")) > width && current.isNotEmpty()) {
                    lines += current
                    current = word
                } else current = test
            }
            if (current.isNotEmpty()) lines += current
        }
        return lines
    }

    private fun realSize(c: ComponentDefinition, pw: Int, ph: Int) {
        // Mode 0 is absolute, 1 is the parent minus the base, and 2 or 4 is proportional: a parent
        // of 512 with base 8192 gives 512 * 8192 >> 14 = 256. Any other mode keeps the current
        // width.
        c.width = when (c.widthMode.toInt()) {
            0 -> c.baseWidth
            1 -> pw - c.baseWidth
            2, 4 -> pw * c.baseWidth shr FIXED_SHIFT
            else -> c.width
        }
        c.height = when (c.heightMode.toInt()) {
            0 -> c.baseHeight
            1 -> ph - c.baseHeight
            2, 4 -> ph * c.baseHeight shr FIXED_SHIFT
            else -> c.height
        }
        // A positive model size overrides every mode.
        if (c.modelObjWidth > 0) c.width = c.modelObjWidth
        if (c.modelObjHeight > 0) c.height = c.modelObjHeight
    }

    private fun realPosition(c: ComponentDefinition, pw: Int, ph: Int) {
        // 0 is offset from the left, 1 centers plus the offset, 2 measures from the far edge, and
        // 3 to 5 use the same anchors with a proportional offset. With pw=512, width 100 and base
        // 10, mode 1 gives (512 - 100) / 2 + 10 = 216.
        c.positionX = when (c.yMode.toInt()) {
            0 -> c.baseX
            1 -> (pw - c.width) / 2 + c.baseX
            2 -> pw - c.width - c.baseX
            3 -> c.baseX * pw shr FIXED_SHIFT
            4 -> (pw - c.width) / 2 + (c.baseX * pw shr FIXED_SHIFT)
            5 -> pw - c.width - (c.baseX * pw shr FIXED_SHIFT)
            else -> c.baseX
        }
        c.positionY = when (c.xMode.toInt()) {
            0 -> c.baseY
            1 -> (ph - c.height) / 2 + c.baseY
            2 -> ph - c.height - c.baseY
            3 -> c.baseY * ph shr FIXED_SHIFT
            4 -> (ph - c.height) / 2 + (c.baseY * ph shr FIXED_SHIFT)
            5 -> ph - c.height - (c.baseY * ph shr FIXED_SHIFT)
            else -> c.baseY
        }
    }

    private fun drawBackground(g: Graphics2D) {
        // Without a clip, the panel's constant size is used.
        val w = g.clipBounds?.width ?: Consts.CENTER_PANEL_WIDTH
        val h = g.clipBounds?.height ?: Consts.CENTER_PANEL_HEIGHT

        g.color = if (editMode) Color.BLACK else Color.LIGHT_GRAY
        g.fillRect(0, 0, w, h)

        // The grid is drawn only in edit mode, one line every 16 pixels across the filled area.
        if (!editMode) return // sem grade no modo normal

        // grade
        val oldColor = g.color
        val oldStroke = g.stroke
        g.color = Color(80, 80, 80)
        g.stroke = BasicStroke(1f)

        val step = 16
        for (x in 0..w step step) g.drawLine(x, 0, x, h)
        for (y in 0..h step step) g.drawLine(0, y, w, y)

        g.color = oldColor
        g.stroke = oldStroke
    }


    /**
     * Also clears childrenCache, so children are not drawn until prepareInterface runs again,
     * while preparedRoots keeps the old roots.
     */
    fun clearCache() {
        childrenCache.clear()
        spriteCache.clear()
        textCache.clear()
    }

    /**
     * Draws eight square handles, at the corners and edge midpoints. The stroke set here is left
     * in place for the caller.
     */
    private fun drawResize(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {
        g.color = Color.WHITE
        g.stroke = BasicStroke(1f)

        val half = HANDLE_SIZE / 2

        // cantos e bordas
        drawResizeHandle(g, half, x, y)               // topo-esquerdo
        drawResizeHandle(g, half, x + w / 2, y)      // topo-centro
        drawResizeHandle(g, half, x + w, y)          // topo-direito
        drawResizeHandle(g, half, x + w, y + h / 2)  // centro-direito
        drawResizeHandle(g, half, x + w, y + h)      // baixo-direito
        drawResizeHandle(g, half, x + w / 2, y + h)  // baixo-centro
        drawResizeHandle(g, half, x, y + h)          // baixo-esquerdo
        drawResizeHandle(g, half, x, y + h / 2)      // centro-esquerdo
    }

    /**
     * Checks the handles in a fixed order and returns the first hit, so overlapping handles on
     * small components go to the earlier one. With w=4, a mouse at x+1 on the top edge returns
     * TOP_LEFT, not TOP. Returns null off every handle.
     */
    fun getResizeType(mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int): ResizeType? {
        val half = HANDLE_SIZE / 2

        // cantos e bordas
        if (isOnHandle(half, mouseX, mouseY, x, y)) return ResizeType.TOP_LEFT
        if (isOnHandle(half, mouseX, mouseY, x + w / 2, y)) return ResizeType.TOP
        if (isOnHandle(half, mouseX, mouseY, x + w, y)) return ResizeType.TOP_RIGHT
        if (isOnHandle(half, mouseX, mouseY, x + w, y + h / 2)) return ResizeType.RIGHT
        if (isOnHandle(half, mouseX, mouseY, x + w, y + h)) return ResizeType.BOTTOM_RIGHT
        if (isOnHandle(half, mouseX, mouseY, x + w / 2, y + h)) return ResizeType.BOTTOM
        if (isOnHandle(half, mouseX, mouseY, x, y + h)) return ResizeType.BOTTOM_LEFT
        if (isOnHandle(half, mouseX, mouseY, x, y + h / 2)) return ResizeType.LEFT

        return null
    }

    private fun drawResizeHandle(g: Graphics2D, half: Int, cx: Int, cy: Int) {
        g.fillRect(cx - half, cy - half, HANDLE_SIZE, HANDLE_SIZE)
        // Resets the color to white after the black border so the next handle fills white again.
        g.color = Color.BLACK
        g.drawRect(cx - half, cy - half, HANDLE_SIZE, HANDLE_SIZE)
        g.color = Color.WHITE
    }

    private fun isOnHandle(half: Int, mouseX: Int, mouseY: Int, cx: Int, cy: Int): Boolean {
        // Inclusive ranges give a 7-pixel hit area, one pixel wider than the drawn handle.
        return mouseX in (cx - half)..(cx + half) && mouseY in (cy - half)..(cy + half)
    }

}
