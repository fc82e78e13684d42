package ui.menu

import ui.InterfaceUI

internal class ApplySelectedSprite(private val comp: rs.cache.ComponentDefinition) : (Int, Int, Int, Int?) -> Unit {
    override fun invoke(spriteId: Int, w: Int, h: Int, frameId: Int?) {
        // Components without a valid interface id don't take the chosen sprite
        if (this.comp.interfaceId <= 0) {
            return
        }
        this.comp.spriteId = spriteId
        this.comp.baseWidth = w
        this.comp.baseHeight = h
        // Rebuilding the property panel makes its fields show the new sprite id and size.
        InterfaceUI.instance?.buildPropertyPanel(this.comp)
        InterfaceUI.instance?.repaint()
    }
}
