/*
 * Reads interface components out of cache index 3 and writes them back in the same byte layout.
 * decode consumes a big-endian ByteBuffer field by field: a common header, a block chosen by type,
 * option and key-binding data, twenty script argument lists and five trigger lists. encodeIf3
 * writes the same fields in the same order with DataOutputStream, so a field added to one must be
 * added to the other at the same place. The companion's getInterface sets interfaceId before
 * decode, because parentId is built from it, and caches each decoded interface in
 * componentDefinition. The private extensions at the end fix the integer widths, the none value
 * 65535 and the zero-terminated windows-1252 strings both sides share.
 */
package rs.cache

import fs.com.alex.Cache
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * An interface component (index 3: archive = interface id, file = component id), read from and
 * written to the IF3 layout.
 */
class ComponentDefinition {
    var interfaceId = -1
    var componentId = -1
    /**
     * Set by getInterface to (interfaceId shl 16) or componentId, the same form decode gives
     * parentId, so a child's parentId equals its parent's componentHash; interface 5, component 3
     * gives 327683.
     */
    var componentHash = -1

    var name: String? = null
    var type = 0
    var contentType = 0
    var baseX = 0
    var baseY = 0
    var baseWidth = 0
    var baseHeight = 0
    /**
     * For type 6 a nonzero widthMode or heightMode also decides whether modelObjWidth or
     * modelObjHeight is present in the bytes.
     */
    var widthMode: Byte = 0
    var heightMode: Byte = 0
    var xMode: Byte = 0
    var yMode: Byte = 0
    /**
     * -1 for no parent, else the parent's full hash with this component's interfaceId in the high
     * 16 bits; only the low 16 bits are written back.
     */
    var parentId = -1
    var hidden = false

    // Where and how large InterfaceDraw lays the component out
    var positionX = 0
    var positionY = 0
    var width = 0
    var height = 0

    // Layer
    var scrollWidth = 0
    var scrollHeight = 0
    var noClickThrough = false

    // Figure, text and line
    var color = 0
    var filled = false
    var transparency = 0

    // Text
    var fontId = -1
    var text: String? = null
    var textLineHeight = 0
    var textHorizontalAli = 0
    var textVerticalAli = 0
    var shadow = false

    // Sprite
    var spriteId = -1
    var angle2d = 0
    var spriteTiling = false
    var hasAlpha = false
    var borderThickness = 0
    var shadowColor = 0
    var vFlip = false
    var hFlip = false

    // Model
    var modelId = -1
    var modelOriginX = 0
    var modelOriginY = 0
    var modelXAngle = 0
    var modelYAngle = 0
    var modelZAngle = 0
    var modelZoom = 100
    var modelAnimId = -1
    var modelOrtho = false
    var unknownModelProp3 = 0
    var unknownModelProp4 = 0
    var unknownModelProp5 = false
    var modelObjWidth = 0
    var modelObjHeight = 0

    // Line
    var lineWidth: Byte = 0
    var unknownProp_8 = false

    var optionMask = 0
    var useOnMask = 0
    /**
     * Rebuilt by decode from optionMask and useOnMask; changing those fields later does not update
     * it.
     */
    @JvmField
    var settings = IComponentSettings(0, 0)
    // Each binding: slot, key, repeat count, modifier
    var keyBindings: Array<IntArray>? = null
    var optionBase: String? = ""
    var rightClickOptions: Array<String?>? = null
    // Each cursor: option slot, cursor
    var optionCursors: Array<IntArray>? = null
    var dragDeadzone = 0
    var dragDeadtime = 0
    var dragRenderBehavior = false
    var optionCircumfix: String? = ""
    var targetOverCursor = -1
    var targetLeaveCursor = -1

    /**
     * Each script list is null when its count byte is 0; otherwise each element is an Int or a
     * String, as the tag byte in front of it chose.
     */
    var onLoadScript: Array<Any?>? = null
    var onMouseHoverScript: Array<Any?>? = null
    var onMouseLeaveScript: Array<Any?>? = null
    var onUseWith: Array<Any?>? = null
    var onUse: Array<Any?>? = null
    var onVarpTransmit: Array<Any?>? = null
    var onInvTransmit: Array<Any?>? = null
    var onStatTransmit: Array<Any?>? = null
    var onTimer: Array<Any?>? = null
    var onOptionClick: Array<Any?>? = null
    var onMouseRepeat: Array<Any?>? = null
    var onClickRepeat: Array<Any?>? = null
    var onDrag: Array<Any?>? = null
    var onRelease: Array<Any?>? = null
    var onHold: Array<Any?>? = null
    var onDragStart: Array<Any?>? = null
    var onDragRelease: Array<Any?>? = null
    var onScroll: Array<Any?>? = null
    var onVarcTransmit: Array<Any?>? = null
    var onVarcStrTransmit: Array<Any?>? = null

    /**
     * Null when the count byte is 0; otherwise that many 32-bit ints.
     */
    var varpTriggers: IntArray? = null
    var inventoryTriggers: IntArray? = null
    var statTriggers: IntArray? = null
    var varcTriggers: IntArray? = null
    var varcstrTriggers: IntArray? = null

    fun getSettings(): IComponentSettings = settings

    /**
     * Expects interfaceId to be set and the buffer positioned at the component's first byte; reads
     * through the last trigger list and leaves the position after it. A buffer that ends early
     * throws BufferUnderflowException from the ByteBuffer reads.
     */
    fun decode(buffer: ByteBuffer) {
        // The first byte is read and discarded; encodeIf3 writes 0xFF in its place.
        buffer.get()
        type = buffer.u8()
        // The high bit of the type byte flags a name string: 0x84 gives type 4 followed by a name.
        if (type and 0x80 != 0) {
            type = type and 0x7F
            name = buffer.string()
        }
        contentType = buffer.u16()
        baseX = buffer.short.toInt()
        baseY = buffer.short.toInt()
        baseWidth = buffer.u16()
        baseHeight = buffer.u16()
        widthMode = buffer.get()
        heightMode = buffer.get()
        // yMode is stored before xMode, and encodeIf3 keeps that order.
        yMode = buffer.get()
        xMode = buffer.get()
        // 65535 means no parent. Otherwise the raw id is joined with interfaceId: interface 5, raw
        // 3 gives (5 shl 16) or 3 = 327683.
        parentId = buffer.u16().let { if (it == 65535) -1 else (interfaceId shl 16) or it }
        hidden = buffer.u8() == 1
        // Only types 0, 3, 4, 5, 6 and 9 have a type block; any other type goes straight to the
        // option data.
        when (type) {
            0 -> {
                scrollWidth = buffer.u16()
                scrollHeight = buffer.u16()
                noClickThrough = buffer.u8() == 1
            }
            3 -> {
                color = buffer.int
                filled = buffer.u8() == 1
                transparency = buffer.u8()
            }
            4 -> {
                fontId = buffer.u16OrNone()
                text = buffer.string()
                textLineHeight = buffer.u8()
                textHorizontalAli = buffer.u8()
                textVerticalAli = buffer.u8()
                shadow = buffer.u8() == 1
                color = buffer.int
            }
            5 -> {
                spriteId = buffer.int
                angle2d = buffer.u16()
                val flags = buffer.u8()
                spriteTiling = flags and 0x1 != 0
                hasAlpha = flags and 0x2 != 0
                transparency = buffer.u8()
                borderThickness = buffer.u8()
                shadowColor = buffer.int
                vFlip = buffer.u8() == 1
                hFlip = buffer.u8() == 1
            }
            6 -> {
                modelId = buffer.u16OrNone()
                modelOriginX = buffer.short.toInt()
                modelOriginY = buffer.short.toInt()
                modelXAngle = buffer.u16()
                modelYAngle = buffer.u16()
                modelZAngle = buffer.u16()
                modelZoom = buffer.u16()
                modelAnimId = buffer.u16OrNone()
                modelOrtho = buffer.u8() == 1
                unknownModelProp3 = buffer.u16()
                unknownModelProp4 = buffer.u16()
                unknownModelProp5 = buffer.u8() == 1
                // These two shorts are present only when the matching mode is nonzero.
                if (widthMode.toInt() != 0) modelObjWidth = buffer.u16()
                if (heightMode.toInt() != 0) modelObjHeight = buffer.u16()
            }
            9 -> {
                lineWidth = buffer.get()
                color = buffer.int
                unknownProp_8 = buffer.u8() == 1
            }
        }
        // A 24-bit mask built from a short and a byte: 0x1234 then 0x56 gives 0x123456.
        optionMask = (buffer.u16() shl 8) or buffer.u8()
        val bindings = mutableListOf<IntArray>()
        while (true) {
            // Bindings end at a zero byte. Each lead byte holds slot + 1 in its high nibble and
            // the top four bits of a 12-bit key in its low nibble; lead 0x21 then 0x05 gives slot
            // 1, key 0x105 = 261, and key 4095 stands for -1. Two more bytes give the repeat count
            // and modifier.
            val key = buffer.u8()
            if (key == 0) break
            val value = ((key and 0xF) shl 8) or buffer.u8()
            bindings += intArrayOf((key shr 4) - 1, if (value == 4095) -1 else value, buffer.u8(), buffer.u8())
        }
        // No bindings leaves keyBindings null rather than an empty array.
        keyBindings = bindings.takeIf { it.isNotEmpty() }?.toTypedArray()
        optionBase = buffer.string()
        // One byte counts both lists: low nibble the options, high nibble the cursors, so 0x23
        // means three option strings, then two slot-and-cursor pairs.
        val header = buffer.u8()
        rightClickOptions = Array<String?>(header and 0xF) { buffer.string() }.takeIf { it.isNotEmpty() }
        optionCursors = Array(header shr 4) { intArrayOf(buffer.u8(), buffer.u16()) }.takeIf { it.isNotEmpty() }
        dragDeadzone = buffer.u8()
        dragDeadtime = buffer.u8()
        dragRenderBehavior = buffer.u8() == 1
        optionCircumfix = buffer.string()
        // The use-on block is present only when one of bits 11 to 17 of optionMask is set, the
        // same test encodeIf3 makes.
        if ((optionMask shr 11) and 0x7F != 0) {
            useOnMask = buffer.u16()
            targetOverCursor = buffer.u16OrNone()
            targetLeaveCursor = buffer.u16OrNone()
        }
        // Built after useOnMask is known; when the block is absent useOnMask keeps its earlier
        // value, 0 for a new instance.
        settings = IComponentSettings(optionMask, useOnMask)
        // The twenty script lists, then the five trigger lists, in the fixed order encodeIf3
        // repeats.
        onLoadScript = buffer.script()
        onMouseHoverScript = buffer.script()
        onMouseLeaveScript = buffer.script()
        onUseWith = buffer.script()
        onUse = buffer.script()
        onVarpTransmit = buffer.script()
        onInvTransmit = buffer.script()
        onStatTransmit = buffer.script()
        onTimer = buffer.script()
        onOptionClick = buffer.script()
        onMouseRepeat = buffer.script()
        onClickRepeat = buffer.script()
        onDrag = buffer.script()
        onRelease = buffer.script()
        onHold = buffer.script()
        onDragStart = buffer.script()
        onDragRelease = buffer.script()
        onScroll = buffer.script()
        onVarcTransmit = buffer.script()
        onVarcStrTransmit = buffer.script()
        varpTriggers = buffer.triggers()
        inventoryTriggers = buffer.triggers()
        statTriggers = buffer.triggers()
        varcTriggers = buffer.triggers()
        varcstrTriggers = buffer.triggers()
    }

    fun encode(if3: Boolean): ByteArray =
        if (if3) encodeIf3() else throw UnsupportedOperationException("Only the IF3 layout is written")

    /**
     * Writes the fields in decode's order, big-endian like ByteBuffer's default, so decoding the
     * result gives the same values for values in range. writeByte and writeShort keep only the low
     * 8 or 16 bits, so larger ints are cut, and -1 written as a short becomes 65535, which decode
     * turns back into -1.
     */
    fun encodeIf3(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeByte(0xFF)
        // The 0x80 flag is set only when a name follows, matching decode's test; type must stay
        // below 0x80.
        out.writeByte(if (name != null) type or 0x80 else type)
        name?.let { out.string(it) }
        out.writeShort(contentType)
        out.writeShort(baseX)
        out.writeShort(baseY)
        out.writeShort(baseWidth)
        out.writeShort(baseHeight)
        out.writeByte(widthMode.toInt())
        out.writeByte(heightMode.toInt())
        out.writeByte(yMode.toInt())
        out.writeByte(xMode.toInt())
        // Only the component part of parentId is kept; decode restores the interface part from
        // interfaceId.
        out.writeShort(if (parentId == -1) 65535 else parentId and 0xFFFF)
        out.writeBoolean(hidden)
        when (type) {
            0 -> {
                out.writeShort(scrollWidth)
                out.writeShort(scrollHeight)
                out.writeBoolean(noClickThrough)
            }
            3 -> {
                out.writeInt(color)
                out.writeBoolean(filled)
                out.writeByte(transparency)
            }
            4 -> {
                out.writeShort(fontId)
                out.string(text ?: "")
                out.writeByte(textLineHeight)
                out.writeByte(textHorizontalAli)
                out.writeByte(textVerticalAli)
                out.writeBoolean(shadow)
                out.writeInt(color)
            }
            5 -> {
                out.writeInt(spriteId)
                out.writeShort(angle2d)
                out.writeByte((if (spriteTiling) 0x1 else 0) or (if (hasAlpha) 0x2 else 0))
                out.writeByte(transparency)
                out.writeByte(borderThickness)
                out.writeInt(shadowColor)
                out.writeBoolean(vFlip)
                out.writeBoolean(hFlip)
            }
            6 -> {
                out.writeShort(modelId)
                out.writeShort(modelOriginX)
                out.writeShort(modelOriginY)
                out.writeShort(modelXAngle)
                out.writeShort(modelYAngle)
                out.writeShort(modelZAngle)
                out.writeShort(modelZoom)
                out.writeShort(modelAnimId)
                out.writeBoolean(modelOrtho)
                out.writeShort(unknownModelProp3)
                out.writeShort(unknownModelProp4)
                out.writeBoolean(unknownModelProp5)
                if (widthMode.toInt() != 0) out.writeShort(modelObjWidth)
                if (heightMode.toInt() != 0) out.writeShort(modelObjHeight)
            }
            9 -> {
                out.writeByte(lineWidth.toInt())
                out.writeInt(color)
                out.writeBoolean(unknownProp_8)
            }
        }
        // optionMask 0x123456 is written as the short 0x1234 and the byte 0x56.
        out.writeShort(optionMask shr 8)
        out.writeByte(optionMask)
        keyBindings?.forEach { (slot, key, repeat, modifier) ->
            val value = key and 0xFFF
            // slot + 1 must be 1 to 15 so the lead byte is nonzero and fits its nibble; a zero
            // lead byte would end the list on decode. Key -1 becomes 0xFFF, read back as -1.
            out.writeByte(((slot + 1) shl 4) or (value shr 8))
            out.writeByte(value)
            out.writeByte(repeat)
            out.writeByte(modifier)
        }
        out.writeByte(0)
        out.string(optionBase ?: "")
        val options = rightClickOptions ?: emptyArray()
        val cursors = optionCursors ?: emptyArray()
        // Each count must be at most 15 to fit its nibble.
        out.writeByte((cursors.size shl 4) or options.size)
        options.forEach { out.string(it ?: "") }
        cursors.forEach { (slot, cursor) ->
            out.writeByte(slot)
            out.writeShort(cursor)
        }
        out.writeByte(dragDeadzone)
        out.writeByte(dragDeadtime)
        out.writeBoolean(dragRenderBehavior)
        out.string(optionCircumfix ?: "")
        // Same bits 11 to 17 test as decode; useOnMask and both cursors are written only then.
        if ((optionMask shr 11) and 0x7F != 0) {
            out.writeShort(useOnMask)
            out.writeShort(targetOverCursor)
            out.writeShort(targetLeaveCursor)
        }
        listOf(
            onLoadScript, onMouseHoverScript, onMouseLeaveScript, onUseWith, onUse, onVarpTransmit, onInvTransmit,
            onStatTransmit, onTimer, onOptionClick, onMouseRepeat, onClickRepeat, onDrag, onRelease, onHold,
            onDragStart, onDragRelease, onScroll, onVarcTransmit, onVarcStrTransmit
        ).forEach { script ->
            out.writeByte(script?.size ?: 0)
            // An Int argument is tagged 0 and written as 4 bytes; anything else is tagged 1 and
            // written as its toString. A null or empty list writes count 0, which decode reads as
            // null.
            script?.forEach { arg ->
                if (arg is Int) {
                    out.writeByte(0)
                    out.writeInt(arg)
                } else {
                    out.writeByte(1)
                    out.string(arg.toString())
                }
            }
        }
        // Null and empty trigger lists both write count 0.
        listOf(varpTriggers, inventoryTriggers, statTriggers, varcTriggers, varcstrTriggers).forEach { triggers ->
            out.writeByte(triggers?.size ?: 0)
            triggers?.forEach { out.writeInt(it) }
        }
        return bytes.toByteArray()
    }

    /**
     * Caches decoded interfaces by interface id and reads them from index 3 of the store
     * Cache.getStore() returns; with no store open the !! throws.
     */
    companion object {
        // The interfaces read so far, by interface id
        var componentDefinition: Array<Array<ComponentDefinition?>?> = arrayOfNulls(0)

        // The index of the open cache that holds the interfaces
        private val index
            get() = Cache.getStore()!!.indexes[3]

        /**
         * One past the highest archive id in index 3, so it counts interfaces including gaps.
         */
        val interfaceDefinitionsSize: Int
            get() = index.lastArchiveId + 1

        fun getInterfaceDefinitionsComponentsSize(interfaceId: Int): Int =
            index.getLastFileId(interfaceId) + 1

        /**
         * Returns the cached array unless reload is true. Otherwise it reads each file of the
         * archive: a missing file leaves a null slot, and an archive with no files gives null. The
         * result is stored, but a stored null does not count as cached and is read again on the
         * next call.
         */
        fun getInterface(interfaceId: Int, reload: Boolean): Array<ComponentDefinition?>? {
            if (interfaceId >= componentDefinition.size) {
                // copyOf pads new slots with null: with an empty cache and 700 interfaces in the
                // index, asking for id 5 grows it to 700.
                componentDefinition = componentDefinition.copyOf(maxOf(interfaceId + 1, interfaceDefinitionsSize))
            }
            if (!reload) componentDefinition[interfaceId]?.let { return it }
            val size = getInterfaceDefinitionsComponentsSize(interfaceId)
            val components = if (size == 0) null else Array(size) { componentId ->
                index.getFile(interfaceId, componentId)?.let { data ->
                    ComponentDefinition().apply {
                        // interfaceId is set before decode because parentId is built from it.
                        this.interfaceId = interfaceId
                        this.componentId = componentId
                        componentHash = (interfaceId shl 16) or componentId
                        decode(ByteBuffer.wrap(data))
                    }
                }
            }
            componentDefinition[interfaceId] = components
            return components
        }

        /**
         * Null when the interface is absent, componentId is out of range or its file is missing.
         */
        fun getInterfaceComponent(interfaceId: Int, componentId: Int): ComponentDefinition? =
            getInterface(interfaceId, false)?.getOrNull(componentId)

        /**
         * parentHash is a full hash like componentHash; only components of the same interface are
         * searched.
         */
        fun getChildsByParent(interfaceId: Int, parentHash: Int): List<ComponentDefinition> =
            getInterface(interfaceId, false)?.filterNotNull()?.filter { it.parentId == parentHash }.orEmpty()
    }
}

private val CHARSET: Charset = Charset.forName("windows-1252")

/**
 * Unsigned byte, 0 to 255.
 */
private fun ByteBuffer.u8(): Int = get().toInt() and 0xFF

private fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF

/**
 * 65535 is the none value, given back as -1.
 */
private fun ByteBuffer.u16OrNone(): Int = u16().let { if (it == 65535) -1 else it }

/**
 * Reads up to the zero terminator and leaves the position after it; the terminator is not part of
 * the string. It reads through array(), so the buffer must be array-backed, as ByteBuffer.wrap
 * gives.
 */
private fun ByteBuffer.string(): String {
    val start = position()
    while (get() != 0.toByte()) continue
    return String(array(), arrayOffset() + start, position() - start - 1, CHARSET)
}

/**
 * A count byte, then per argument a tag byte: 0 for a 4-byte int, anything else for a string.
 */
private fun ByteBuffer.script(): Array<Any?>? {
    val count = u8()
    if (count == 0) return null
    return Array(count) { if (u8() == 0) int else string() }
}

private fun ByteBuffer.triggers(): IntArray? {
    val count = u8()
    if (count == 0) return null
    return IntArray(count) { int }
}

/**
 * toByteArray replaces characters windows-1252 cannot hold with the charset's replacement byte,
 * and a zero character would end the string early when read.
 */
private fun DataOutputStream.string(value: String) {
    write(value.toByteArray(CHARSET))
    writeByte(0)
}
