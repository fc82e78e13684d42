/*
 * Builds the application's menu bar: twelve JMenu fields are created at construction, and the init
 * block fills each one with items from InterfaceUIMenuItems and then attaches it to the bar. The
 * order of the add calls on the bar sets the left-to-right order of the menus, and within each
 * menu the order of its items. File, Edit, Add and Help stay enabled. The other eight are switched
 * off after being attached, so they show in the bar but cannot be opened.
 */
package ui.menu

/**
 * Extends JMenuBar, so an instance can be passed wherever a JMenuBar is expected; it holds no
 * state beyond its menus.
 */
class InterfaceUIMenu : javax.swing.JMenuBar() {

    // ── File ─────────────────────────────────────────────────────
    private val fileMenu    = javax.swing.JMenu("File")

    // ── Edit ─────────────────────────────────────────────────────
    private val editMenu    = javax.swing.JMenu("Edit")

    // ── View ─────────────────────────────────────────────────────
    private val viewMenu    = javax.swing.JMenu("View")

    // ── Add ──────────────────────────────────────────────────────
    private val addMenu     = javax.swing.JMenu("Add")

    // ── Template ─────────────────────────────────────────────────
    private val templateMenu = javax.swing.JMenu("Template")

    // ── Controls ─────────────────────────────────────────────────
    private val controlsMenu = javax.swing.JMenu("Controls")

    // ── Animate ──────────────────────────────────────────────────
    private val animateMenu  = javax.swing.JMenu("Animate")

    // ── Media ────────────────────────────────────────────────────
    private val mediaMenu    = javax.swing.JMenu("Media")

    // ── Version Control ──────────────────────────────────────────
    private val versionControlMenu = javax.swing.JMenu("Version Control")

    // ── Tools ────────────────────────────────────────────────────
    private val toolsMenu    = javax.swing.JMenu("Tools")

    // ── Window ───────────────────────────────────────────────────
    private val windowMenu   = javax.swing.JMenu("Window")

    // ── Help ─────────────────────────────────────────────────────
    private val helpMenu     = javax.swing.JMenu("Help")

    /**
     * Each block fills one menu, attaches it to the bar and, for eight of them, then disables it,
     * so File ends up leftmost and Help rightmost.
     */
    init {
        // File Menu
        this.fileMenu.add(InterfaceUIMenuItems.newArchiveItem())
        this.fileMenu.add(InterfaceUIMenuItems.cleanArchiveItem())
        this.fileMenu.add(InterfaceUIMenuItems.openArchiveItem())
        this.fileMenu.add(InterfaceUIMenuItems.saveArchiveItem())
        this.add(this.fileMenu)

        // Edit Menu
        this.editMenu.add(InterfaceUIMenuItems.undoItem())
        this.editMenu.add(InterfaceUIMenuItems.redoItem())
        this.editMenu.add(InterfaceUIMenuItems.copyItem())
        // Edit stays enabled, so undo, redo and copy can be reached from the bar.
        this.add(this.editMenu)

        // View Menu
        this.viewMenu.add(InterfaceUIMenuItems.zoomInItem())
        this.viewMenu.add(InterfaceUIMenuItems.zoomOutItem())
        this.viewMenu.add(InterfaceUIMenuItems.resetViewItem())
        this.add(this.viewMenu)
        // Disabling after attaching still gives the menu its slot in the bar, greyed out, and its
        // items stay added, so enabling it later shows them unchanged.
        this.viewMenu.isEnabled = false

        // Add Menu
        this.addMenu.add(InterfaceUIMenuItems.addLayerItem())
        this.addMenu.add(InterfaceUIMenuItems.addFigureItem())
        this.addMenu.add(InterfaceUIMenuItems.addModelItem())
        this.addMenu.add(InterfaceUIMenuItems.addSpriteItem())
        this.addMenu.add(InterfaceUIMenuItems.addTextItem())
        this.addMenu.add(InterfaceUIMenuItems.addLineItem())
        // Add keeps its six entries for new components and stays enabled.
        this.add(this.addMenu)

        // Template Menu
        this.templateMenu.add(InterfaceUIMenuItems.template1Item())
        this.templateMenu.add(InterfaceUIMenuItems.template2Item())
        this.add(this.templateMenu)
        this.templateMenu.isEnabled = false

        // Controls Menu
        this.controlsMenu.add(InterfaceUIMenuItems.control1Item())
        this.controlsMenu.add(InterfaceUIMenuItems.control2Item())
        this.add(this.controlsMenu)
        this.controlsMenu.isEnabled = false

        // Animation Menu
        this.animateMenu.add(InterfaceUIMenuItems.playAnimationItem())
        this.animateMenu.add(InterfaceUIMenuItems.stopAnimationItem())
        this.add(this.animateMenu)
        this.animateMenu.isEnabled = false

        // Media Menu
        this.mediaMenu.add(InterfaceUIMenuItems.importMediaItem())
        this.mediaMenu.add(InterfaceUIMenuItems.exportMediaItem())
        this.add(this.mediaMenu)
        this.mediaMenu.isEnabled = false

        // Version Control Menu
        this.versionControlMenu.add(InterfaceUIMenuItems.commitItem())
        this.versionControlMenu.add(InterfaceUIMenuItems.pushItem())
        this.versionControlMenu.add(InterfaceUIMenuItems.pullItem())
        this.add(this.versionControlMenu)
        this.versionControlMenu.isEnabled = false

        // Tools Menu
        this.toolsMenu.add(InterfaceUIMenuItems.tool1Item())
        this.toolsMenu.add(InterfaceUIMenuItems.tool2Item())
        this.add(this.toolsMenu)
        this.toolsMenu.isEnabled = false

        // Window Menu
        this.windowMenu.add(InterfaceUIMenuItems.minimizeItem())
        this.windowMenu.add(InterfaceUIMenuItems.maximizeItem())
        this.add(this.windowMenu)
        this.windowMenu.isEnabled = false

        // Help Menu
        this.helpMenu.add(InterfaceUIMenuItems.documentationItem())
        this.helpMenu.add(InterfaceUIMenuItems.aboutItem())
        // Help is attached last, so it sits at the right end of the bar and, like File, Edit and
        // Add, is left enabled.
        this.add(this.helpMenu)
    }
}
