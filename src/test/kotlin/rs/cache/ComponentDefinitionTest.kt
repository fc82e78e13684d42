/*
 * Tests ComponentDefinition's binary codec, the option mask as the editor's save writes it, and
 * the static interface cache. The codec test builds one component of each type, encodes it,
 * decodes it into a fresh object and encodes it again, and requires identical bytes. The other two
 * tests start the editor on a sample cache through Editor and read the results back through
 * IComponentSettings and the static lookup methods.
 */
package rs.cache

import java.nio.ByteBuffer
import javax.swing.JComboBox
import javax.swing.JSpinner
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import ui.Editor
import ui.Editor.onEdt

class ComponentDefinitionTest {

    /**
     * Sets interfaceId to 12 before decoding, the same interface number that component packs into
     * the upper bits of parentId.
     */
    private fun decode(data: ByteArray) = ComponentDefinition().apply {
        interfaceId = 12
        decode(ByteBuffer.wrap(data))
    }

    /**
     * All fixtures share one position, one size and one parent, which is component 3 of interface
     * 12, packed as (12 shl 16) or 3 = 786435.
     */
    private fun component(type: Int, setup: ComponentDefinition.() -> Unit) = ComponentDefinition().apply {
        this.type = type
        baseX = -5
        baseY = 7
        baseWidth = 100
        baseHeight = 40
        parentId = (12 shl 16) or 3
        setup()
    }

    @Test
    fun `every type comes back the same from encode and decode`() {
        val components = listOf(
            component(0) {
                name = "container"
                scrollWidth = 300; scrollHeight = 600; noClickThrough = true
                rightClickOptions = arrayOf("Open", "Close")
                optionCursors = arrayOf(intArrayOf(0, 44), intArrayOf(1, 45))
                keyBindings = arrayOf(intArrayOf(0, 13, 2, 1), intArrayOf(4, -1, 0, 0))
                optionMask = 0x1 or (1 shl 12) or (1 shl 23)
                useOnMask = 0x1F; targetOverCursor = 8; targetLeaveCursor = -1
                onLoadScript = arrayOf(31, "scroll", -7)
                onVarcStrTransmit = arrayOf("x")
                varpTriggers = intArrayOf(1, 2); varcstrTriggers = intArrayOf(-3)
            },
            component(3) { color = 0xFF00FF; filled = true; transparency = 128; dragDeadzone = 5; dragDeadtime = 6; dragRenderBehavior = true },
            component(4) { fontId = -1; text = "caf\u00e9 <br>x"; textLineHeight = 12; textHorizontalAli = 1; textVerticalAli = 2; shadow = true; color = 0x123456; optionBase = "Base"; optionCircumfix = "Circ" },
            component(5) { spriteId = 70000; angle2d = 512; spriteTiling = true; hasAlpha = true; transparency = 9; borderThickness = 2; shadowColor = 0x333333; vFlip = true; hFlip = true },
            component(6) {
                widthMode = 1; heightMode = 0; xMode = 2; yMode = 1
                modelId = 1234; modelOriginX = -20; modelOriginY = 30; modelXAngle = 100; modelYAngle = 200; modelZAngle = 300
                modelZoom = 900; modelAnimId = -1; modelOrtho = true; unknownModelProp3 = 4; unknownModelProp4 = 5; unknownModelProp5 = true
                modelObjWidth = 64
            },
            component(9) { lineWidth = 3; color = 0xABCDEF; unknownProp_8 = true; hidden = true }
        )
        // Each component must decode to bytes identical to its own encoding, and encode(true) must
        // match encodeIf3. Any field that is written but not read back, or read in a different
        // order, therefore shows up as a byte difference.
        for (component in components) {
            val data = component.encodeIf3()
            // The first byte of an if3 encoding is 0xFF; masking turns the signed byte -1 into 255
            // for the comparison.
            assertEquals(0xFF, data[0].toInt() and 0xFF)
            val decoded = decode(data)
            assertContentEquals(data, decoded.encodeIf3(), "type ${component.type}")
            assertContentEquals(data, decoded.encode(true))
            assertEquals(component.parentId, decoded.parentId)
            assertEquals(component.type, decoded.type)
        }
        val layer = decode(components[0].encodeIf3())
        assertEquals("container", layer.name)
        assertEquals(listOf<Any?>(31, "scroll", -7), layer.onLoadScript!!.toList())
        assertEquals(listOf(-1, 8), listOf(layer.targetLeaveCursor, layer.targetOverCursor))
        assertEquals(listOf(4, -1, 0, 0), layer.keyBindings!![1].toList())
        // The value written as optionMask comes back as the settings word of getSettings(). Bits
        // 0, 12 and 23 give 1 + 4096 + 8388608 = 8392705.
        assertEquals((1 shl 12) or 1 or (1 shl 23), layer.getSettings().settings)
        // useOnMask reappears as the mask field of the settings object.
        assertEquals(0x1F, layer.settings.mask)
        // A script that was never set decodes as null, not as an empty array.
        assertNull(layer.onMouseHoverScript)
        assertEquals("caf\u00e9 <br>x", decode(components[2].encodeIf3()).text)
        assertEquals(-1, decode(components[2].encodeIf3()).fontId)
        // Only modelObjWidth was set, and the height reads back as 0.
        assertEquals(64 to 0, decode(components[4].encodeIf3()).let { it.modelObjWidth to it.modelObjHeight })
        // A parentId of -1 must survive unchanged, just as a packed parent does.
        assertEquals(-1, decode(component(3) { parentId = -1 }.encodeIf3()).parentId)
    }

    @Test
    fun `settings written by save read back through the readers`() {
        // Opens interface 834 and selects component 1, the sample sprite. The keys of fieldMap
        // name the property rows.
        val ui = Editor.open834()
        val sprite = Editor.select(ui, 1)
        onEdt {
            // set picks the setter by widget kind: a combo box takes the value as text such as
            // "true", and a spinner takes the number itself. A name that maps to any other widget
            // fails the test.
            fun set(name: String, value: Any) = when (val field = ui.fieldMap[name]) {
                is JComboBox<*> -> field.selectedItem = value.toString()
                is JSpinner -> field.value = value
                else -> error(name)
            }
            (1..10).forEach { set("Slot $it", it == 2 || it == 10) }
            set("RightClickAllowed", true)
            set("HasUnlockedSlots", false)
            set("IEventDepth", 5)
            set("UseOnNpc", true)
            set("UseOnPlayer", true)
            set("UseOnIComp", true)
            set("CanBeUsedOn", true)
            set("UnknownBit21", true)
            set("UnknownBits28to30", 6)
            set("UnknownBit31", true)
            // Saving inside the same onEdt block means save reads the rows in the state set just
            // above.
            ui.save(sprite)
        }
        val settings = sprite.getSettings()
        // isRightClickOptionAllowed(slot) reads bit slot, so slots 1 to 10 map to bits 1 to 10;
        // only slots 2 and 10 were set.
        assertEquals((1..10).map { it == 2 || it == 10 }, (1..10).map { settings.isRightClickOptionAllowed(it) })
        assertTrue(settings.rightClickAllowed())
        assertFalse(settings.hasUnlockedSlots())
        // Depth 5 is stored in bits 18 to 20 and read back as (settings shr 18) and 7.
        assertEquals(5, settings.interfaceEventDepth())
        // Ground items, objects and self were never set, so their bits 11, 13 and 15 stay clear.
        assertEquals(listOf(true, true, false, true, false, true), with(settings) {
            listOf(canUseOnGroundItems(), canUseOnNpcs(), canUseOnObjects(), canUseOnOtherPlayers(), canUseOnSelf(), canUseOnInterfaceComponent())
        })
        assertTrue(settings.canBeUsedOn() && settings.unknownBit21() && settings.unknownBit31())
        // The value 6 sits in bits 28 to 30.
        assertEquals(6, settings.unknownBits28to30())
        // After save, optionMask must hold the same word as the settings object.
        assertEquals(settings.settings, sprite.optionMask)

        // Setting the row to true must set every bit of UNLOCKED_SLOTS_MASK, because
        // hasUnlockedSlots requires all of them.
        onEdt { (ui.fieldMap["HasUnlockedSlots"] as JComboBox<*>).selectedItem = "true"; ui.save(sprite) }
        assertTrue(sprite.getSettings().hasUnlockedSlots())
        // Reselects component 1 before the next edit; setting the row to false must then clear
        // every bit of the group.
        Editor.select(ui, 1)
        onEdt { (ui.fieldMap["HasUnlockedSlots"] as JComboBox<*>).selectedItem = "false"; ui.save(sprite) }
        assertEquals(0, sprite.getSettings().settings and IComponentSettings.UNLOCKED_SLOTS_MASK)
    }

    @Test
    fun `interfaces are kept until reloaded and missing files read as null`() {
        Editor.start()
        // Loads component 1 of 834 once; a later getInterface call without reload must hand back
        // that same object.
        val kept = ComponentDefinition.getInterfaceComponent(834, 1)!!
        assertSame(kept, ComponentDefinition.getInterface(834, false)!![1])
        assertEquals(801 to 4, ComponentDefinition.getInterfaceComponent(801, 4)!!.let { it.interfaceId to it.componentId })
        // Component 0 of 801 reads as null even though the reported size of 801 is 5, and
        // interface 900 has no data at all.
        assertNull(ComponentDefinition.getInterfaceComponent(801, 0))
        assertNull(ComponentDefinition.getInterface(900, false))
        assertEquals(5, ComponentDefinition.getInterfaceDefinitionsComponentsSize(801))
        assertEquals(835, ComponentDefinition.interfaceDefinitionsSize)
        // Parent hashes pack the interface and component as (id shl 16) or componentId; component
        // 9 is the only child of layer 8.
        assertEquals(listOf(9), ComponentDefinition.getChildsByParent(834, (834 shl 16) or 8).map { it.componentId })
        // Passing true reloads the interface, so later lookups return new objects in place of the
        // kept one.
        assertNotSame(kept, ComponentDefinition.getInterface(834, true)!![1])
        assertNotSame(kept, ComponentDefinition.getInterfaceComponent(834, 1))
    }
}
