package rs.cache

/**
 * The settings of a component: [settings] is its option mask, [mask] the mask of what it can be used on.
 */
class IComponentSettings(@JvmField var settings: Int, @JvmField var mask: Int) {

    fun getSettings(): Int = settings

    fun setSettings(settings: Int) {
        this.settings = settings
    }

    private fun bit(bit: Int): Boolean = settings and (1 shl bit) != 0

    fun rightClickAllowed(): Boolean = bit(0)

    fun isRightClickOptionAllowed(slot: Int): Boolean = bit(slot)

    fun canUseOnGroundItems(): Boolean = bit(11)

    fun canUseOnNpcs(): Boolean = bit(12)

    fun canUseOnObjects(): Boolean = bit(13)

    fun canUseOnOtherPlayers(): Boolean = bit(14)

    fun canUseOnSelf(): Boolean = bit(15)

    fun canUseOnInterfaceComponent(): Boolean = bit(16)

    fun interfaceEventDepth(): Int = (settings shr 18) and 0x7

    fun unknownBit21(): Boolean = bit(21)

    fun canBeUsedOn(): Boolean = bit(22)

    fun unknownBits28to30(): Int = (settings shr 28) and 0x7

    fun unknownBit31(): Boolean = bit(31)

    fun hasUnlockedSlots(): Boolean = settings and UNLOCKED_SLOTS_MASK == UNLOCKED_SLOTS_MASK

    companion object {
        // The bits that the "HasUnlockedSlots" row sets and clears together
        const val UNLOCKED_SLOTS_MASK = (1 shl 1) or (1 shl 6) or (1 shl 9) or (1 shl 11) or (1 shl 13) or
            (1 shl 15) or (1 shl 17) or (1 shl 18) or (1 shl 19) or (1 shl 21)
    }
}
