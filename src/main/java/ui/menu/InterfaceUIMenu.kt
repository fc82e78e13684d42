package ui.menu

@Suppress("unused")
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

    init {
        // File Menu
        this.fileMenu.add(ui.menu.InterfaceUIMenuItems.newArchiveItem())
        this.fileMenu.add(ui.menu.InterfaceUIMenuItems.cleanArchiveItem())
        this.fileMenu.add(ui.menu.InterfaceUIMenuItems.openArchiveItem())
        this.fileMenu.add(ui.menu.InterfaceUIMenuItems.saveArchiveItem())
        this.add(this.fileMenu)

        // Edit Menu
        this.editMenu.add(ui.menu.InterfaceUIMenuItems.undoItem())
        this.editMenu.add(ui.menu.InterfaceUIMenuItems.redoItem())
        this.editMenu.add(ui.menu.InterfaceUIMenuItems.copyItem())
        this.add(this.editMenu)

        // View Menu
        this.viewMenu.add(ui.menu.InterfaceUIMenuItems.zoomInItem())
        this.viewMenu.add(ui.menu.InterfaceUIMenuItems.zoomOutItem())
        this.viewMenu.add(ui.menu.InterfaceUIMenuItems.resetViewItem())
        this.add(this.viewMenu)
        this.viewMenu.isEnabled = false

        // Add Menu
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addLayerItem())
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addFigureItem())
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addModelItem())
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addSpriteItem())
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addTextItem())
        this.addMenu.add(ui.menu.InterfaceUIMenuItems.addLineItem())
        this.add(this.addMenu)

        // Template Menu
        this.templateMenu.add(ui.menu.InterfaceUIMenuItems.template1Item())
        this.templateMenu.add(ui.menu.InterfaceUIMenuItems.template2Item())
        this.add(this.templateMenu)
        this.templateMenu.isEnabled = false

        // Controls Menu
        this.controlsMenu.add(ui.menu.InterfaceUIMenuItems.control1Item())
        this.controlsMenu.add(ui.menu.InterfaceUIMenuItems.control2Item())
        this.add(this.controlsMenu)
        this.controlsMenu.isEnabled = false

        // Animation Menu
        this.animateMenu.add(ui.menu.InterfaceUIMenuItems.playAnimationItem())
        this.animateMenu.add(ui.menu.InterfaceUIMenuItems.stopAnimationItem())
        this.add(this.animateMenu)
        this.animateMenu.isEnabled = false

        // Media Menu
        this.mediaMenu.add(ui.menu.InterfaceUIMenuItems.importMediaItem())
        this.mediaMenu.add(ui.menu.InterfaceUIMenuItems.exportMediaItem())
        this.add(this.mediaMenu)
        this.mediaMenu.isEnabled = false

        // Version Control Menu
        this.versionControlMenu.add(ui.menu.InterfaceUIMenuItems.commitItem())
        this.versionControlMenu.add(ui.menu.InterfaceUIMenuItems.pushItem())
        this.versionControlMenu.add(ui.menu.InterfaceUIMenuItems.pullItem())
        this.add(this.versionControlMenu)
        this.versionControlMenu.isEnabled = false

        // Tools Menu
        this.toolsMenu.add(ui.menu.InterfaceUIMenuItems.tool1Item())
        this.toolsMenu.add(ui.menu.InterfaceUIMenuItems.tool2Item())
        this.add(this.toolsMenu)
        this.toolsMenu.isEnabled = false

        // Window Menu
        this.windowMenu.add(ui.menu.InterfaceUIMenuItems.minimizeItem())
        this.windowMenu.add(ui.menu.InterfaceUIMenuItems.maximizeItem())
        this.add(this.windowMenu)
        this.windowMenu.isEnabled = false

        // Help Menu
        this.helpMenu.add(ui.menu.InterfaceUIMenuItems.documentationItem())
        this.helpMenu.add(ui.menu.InterfaceUIMenuItems.aboutItem())
        this.add(this.helpMenu)
    }
}
