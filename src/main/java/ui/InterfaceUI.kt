/*
 * Builds and runs the Swing main window of an interface editor: a list of interface ids read from
 * the cache store, a render panel, a tree or flat list of the chosen interface's components, and
 * scrollable property and script sections. Choosing an interface id calls loadComponents, which
 * prepares the interface in InterfaceDraw and rebuilds the tree and list. Choosing a component
 * calls selectComponent, which publishes it through SelectionModel and fills every row. Each row
 * widget is registered by name in fieldMap, and set, getFieldText, save and setComponentType all
 * reach rows only through those string names. Filter state (view mode, selected type, edit mode)
 * lives in InterfaceDraw, while the companion object shares selectedComponent and the running
 * window.
 */
package ui

import fs.com.alex.Cache
import fs.com.alex.utils.Utils
import properties.PropertyValues
import rs.cache.ComponentDefinition
import rs.cache.IComponentSettings
import ui.draw.ComponentRender
import ui.draw.InterfaceDraw
import ui.draw.RenderPanel
import ui.menu.InterfaceUIButton
import ui.menu.InterfaceUIMenu
import ui.selection.SelectionModel
import util.InterfaceUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.util.concurrent.atomic.AtomicReference
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * All work happens on the Swing event thread: main builds the frame inside EventQueue.invokeLater,
 * and every listener below is a Swing callback.
 */
class InterfaceUI : JFrame() {

    /**
     * True puts componentTree in the right-hand scroll pane and false puts componentList there.
     * Only the two tab buttons change it, and updateTabs applies the change.
     */
    private var treeView = true
    /**
     * Filled by loadInterfaces in ascending archive order. The search button scans it linearly for
     * a typed id.
     */
    val interfacesListModel = DefaultListModel<Int>()
    val interfacesList = JList(interfacesListModel)
    private val treeTab = JButton("Tree View")
    private val listTab = JButton("List View")
    /**
     * The listener installed in setupRightPanel maps index 1 to ViewMode.BY_TYPE and any other
     * index to ViewMode.NONE.
     */
    private val viewModeCombo = JComboBox(arrayOf("Default", "Type")).apply {
        selectedIndex = 0
    }
    /**
     * Initial root only. refreshTreeAndList swaps in a fresh root node on every refresh.
     */
    private val componentTreeRoot = DefaultMutableTreeNode("Components")
    private val treeModel = DefaultTreeModel(componentTreeRoot)
    private val componentTree = JTree(treeModel)
    private val componentListModel = DefaultListModel<ComponentDefinition>()
    private val componentList = JList(componentListModel)
    /**
     * One scroll pane hosts either the tree or the list; updateComponentView swaps its viewport
     * view.
     */
    private val componentScrollPane = JScrollPane(componentTree)
    /**
     * Keys are row names and values are their input widgets. createSection fills it while the
     * sections are built, so a name must match exactly what set, getFieldText and save use. A name
     * created twice keeps only the widget registered last.
     */
    var fieldMap = mutableMapOf<String, JComponent>()
    val renderPanel = RenderPanel()

    private val propertyPanel = JPanel()
    /**
     * buildPropertyPanel and save address these rows by the same strings. createSection makes each
     * one a text field, and buildPropertyPanel writes the values into it joined with semicolons.
     */
    private val scriptsList = listOf("Load","MouseHover","MouseLeave","OptionClick","UseWith","Use","VarpTransmit","InvTransmit"
        ,"StatTransmit","Timer","MouseRepeat","ClickRepeat","Drag","Release","Hold","DragStart"
        ,"DragRelease","Scroll","VarcTransmit","VarcStrTransmit","VarpTriggers"
        ,"InventoryTriggers","StatTriggers" ,"VarcTriggers","VarcStrTriggers")
    private val scriptsPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    /**
     * Source for rebuildListModel whenever the list tab is shown.
     */
    private var orderedComponents = emptyList<ComponentDefinition>()

    /**
     * Loaded from the classpath during construction. The icon buttons' own action only repaints;
     * setupChange adds the undo and redo calls and keeps the enabled state.
     */
    private val undoIcon = ImageIcon(this::class.java.getResource("/icons/undo.png"))
    private val undoButton = InterfaceUtils.iconButton(undoIcon, "Undo") { renderPanel.repaint() }
    private val redoIcon = ImageIcon(this::class.java.getResource("/icons/redo.png"))
    private val redoButton = InterfaceUtils.iconButton(redoIcon, "Redo") { renderPanel.repaint() }

    /**
     * The order matters. loadTree and loadPanels create the widgets and fill fieldMap.
     * loadInterfaces then reads the cache store, which main initialises beforehand. The selection
     * and change listeners are attached last.
     */
    init {
        title = "Interface Editor v${Consts.APP_VERSION}"
        defaultCloseOperation = EXIT_ON_CLOSE
        setSize(Consts.EDITOR_WIDTH, Consts.EDITOR_HEIGHT)
        layout = BorderLayout()
        jMenuBar = InterfaceUIMenu()
        loadTree()
        loadPanels()
        loadInterfaces()
        setupSelection()
        setupChange()
    }

    // Component types for which each property row is shown
    private val componentTypes: Map<String, List<Int>> = mapOf(
        "SpriteID" to listOf(5),
        "BorderThickness" to listOf(5),
        "Angle2D" to listOf(5),
        "HFlip" to listOf(5),
        "VFlip" to listOf(5),
        "Tiling" to listOf(5),
        "HasAlpha" to listOf(5),
        "ShadowColor" to listOf(5),

        "Transparency" to listOf(3, 5),

        "Text" to listOf(4),
        "FontID" to listOf(4),
        "XAlign" to listOf(4),
        "YAlign" to listOf(4),
        "TextLineHeight" to listOf(4),
        "Shadow" to listOf(4),

        "Color" to listOf(4, 3, 9),

        "ModelID" to listOf(6),
        "AnimID" to listOf(6),
        "ModelOriginX" to listOf(6),
        "ModelOriginY" to listOf(6),
        "XAngle" to listOf(6),
        "YAngle" to listOf(6),
        "ZAngle" to listOf(6),
        "ModelZoom" to listOf(6),
        "Orthogonal" to listOf(6),
        "ModelObjectWidth" to listOf(6),
        "ModelObjectHeight" to listOf(6),
        "UnknownProp3" to listOf(6),
        "UnknownProp4" to listOf(6),
        "UnknownProp5" to listOf(6),

        "Fill" to listOf(3),

        "ScrollWidth" to listOf(0),
        "ScrollHeight" to listOf(0),
        "NoClickThrough" to listOf(0),

        "LineWidth" to listOf(9),
        "UnknownProp8" to listOf(9),
    )

    /**
     * Static state reachable through the class name: the last selected component and the running
     * window.
     */
    companion object {
        // Written by selectComponent, the SelectionModel listener and clearSelection.
        var selectedComponent: ComponentDefinition? = null

        @JvmStatic
        var instance: InterfaceUI? = null

        // With no arguments the cache path comes from PropertyValues.loadValues; otherwise args[0]
        // is used as the cache path. Cache.init must run before the constructor, because
        // loadInterfaces reads the store during init. Any exception during start-up is printed,
        // shown in an error dialog, and leaves instance null.
        @JvmStatic
        fun main(args: Array<String>) {
            EventQueue.invokeLater {
                try {

                    // These gradient keys are stored before the frame and its buttons and menu bar
                    // are created.
                    UIManager.put("Button.gradient", listOf(0.3f, 0f, Color(248, 248, 248), Color(230, 230, 230), Color(200, 200, 200)))
                    UIManager.put("MenuBar.gradient", listOf(0.25f, 0f, Color(180, 180, 180), Color(145, 145, 145), Color(105, 105, 105)))
                    if (args.isEmpty()) {
                        PropertyValues.loadValues()
                    } else {
                        PropertyValues.setCachePath(args[0])
                    }
                    // Initialises the store from whichever path the branch above chose.
                    fs.com.alex.Cache.init(PropertyValues.cache_path)
                    val ui = InterfaceUI()
                    ui.setLocationRelativeTo(null)
                    ui.isVisible = true
                    // Assigned only after the window is shown, so code reached from the
                    // constructor still sees instance as null.
                    instance = ui
                } catch (e: Exception) {
                    e.printStackTrace()
                    JOptionPane.showMessageDialog(null, e.toString(), "Interface Editor", JOptionPane.ERROR_MESSAGE)
                }
            }
        }
    }

    /**
     * Keeps the tree and list highlights in step with SelectionModel. A null selection clears both
     * views. Otherwise the component's tree path is selected and scrolled into view and the list
     * scrolls to it. Only the X, Y, Width and Height rows are refreshed, not the whole panel.
     */
    private fun setupSelection() {
        SelectionModel.addListener { comp ->
            if (comp == null) {
                componentTree.clearSelection()
                componentList.clearSelection()
                return@addListener
            }
            val tp = findTreePathForComponent(comp)
            // No path exists when the current filter left the component out of the tree; only the
            // list is updated then.
            if (tp != null) {
                componentTree.selectionPath = tp
                componentTree.scrollPathToVisible(tp)
            }
            componentList.setSelectedValue(comp, false)
            componentList.ensureIndexIsVisible(componentList.selectedIndex)
            updatePropertyFields(comp)
            selectedComponent = comp
            renderPanel.repaint()
        }
    }

    /**
     * Returns null when the model's root is not a DefaultMutableTreeNode; otherwise it starts the
     * recursive search at the root.
     */
    private fun findTreePathForComponent(comp: ComponentDefinition): TreePath? {
        val rootNode = treeModel.root as? DefaultMutableTreeNode ?: return null
        return searchTreePath(comp, rootNode)
    }

    /**
     * Depth-first, pre-order search. A node matches when its userObject equals comp. The first
     * match wins, with a parent checked before its children and earlier children before later
     * ones.
     */
    private fun searchTreePath(comp: ComponentDefinition, node: DefaultMutableTreeNode): TreePath? {
        if (node.userObject == comp) return TreePath(node.path)
        for (i in 0 until node.childCount) {
            val child = node.getChildAt(i) as DefaultMutableTreeNode
            val result = searchTreePath(comp, child)
            if (result != null) return result
        }
        return null
    }

    /**
     * Only settled selections load an interface. Events fired while the selection is still
     * adjusting are skipped, and a cleared selection with a null value does nothing.
     */
    private fun setupInterfaceListListener() {
        interfacesList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        interfacesList.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                val selected = interfacesList.selectedValue ?: return@addListSelectionListener
                loadComponents(selected)
            }
        }
    }

    /**
     * prepareInterface must run first, because the refresh triggered through the combo reads
     * InterfaceDraw's prepared data.
     */
    fun loadComponents(interfaceId: Int) {
        InterfaceDraw.prepareInterface(interfaceId)
        // The combo's listener sets the Default view, clears the type filter and refreshes the tree and list
        viewModeCombo.selectedIndex = 0
        // renderPanel draws the interface whose id is stored here, and addComponent reads this id
        // back as its target.
        renderPanel.interfaceId = interfaceId
        renderPanel.repaint()
    }

    /**
     * A single ComponentRender paints both tree and list cells. Its callback repaints both views
     * and reloads the tree model.
     */
    private fun loadTree() {

        val renderer = ComponentRender {
            componentTree.repaint()
            componentList.repaint()
            treeModel.reload()
        }
        componentList.setCellRenderer(renderer)
        componentTree.setCellRenderer(renderer)

        componentTree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        // Only nodes holding a ComponentDefinition select anything. The root node holds a plain
        // string and is ignored.
        componentTree.addTreeSelectionListener {
            (componentTree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject?.let { if(it is ComponentDefinition) selectComponent(it) }
        }

        componentList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // As with the interface list, only settled selections pass on to selectComponent.
        componentList.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                componentList.selectedValue?.let { selectComponent(it) }
            }
        }
        refreshTreeAndList()
    }

    /**
     * Rebuilds both views from scratch using InterfaceDraw. In NONE mode the top-level entries
     * come from getFilteredComponents, in BY_TYPE mode from preparedRoots. The tree nests each
     * entry's descendants, and the list flattens them in pre-order.
     */
    private fun refreshTreeAndList() {
        val filtered: List<ComponentDefinition> = when (InterfaceDraw.viewMode) {

            InterfaceDraw.ViewMode.NONE ->
                InterfaceDraw.getFilteredComponents()

            InterfaceDraw.ViewMode.BY_TYPE ->
                InterfaceDraw.preparedRoots
        }

        val root = DefaultMutableTreeNode("root")
        filtered.forEach { comp -> root.add(buildTreeNode(comp)) }
        // setRoot discards every node of the previous build, so any tree selection is lost.
        treeModel.setRoot(root)
        treeModel.reload()

        // A new model replaces the list's model on every refresh rather than refilling the old
        // one.
        val model = DefaultListModel<ComponentDefinition>()
        filtered.forEach { comp -> addAllComponents(model, comp) }
        componentList.model = model

        componentTree.repaint()
        componentList.repaint()
    }

    /**
     * Creates a node for comp, then recurses through childrenCache keyed by componentHash. The
     * node for comp itself is always kept. A child is kept if it passes the type filter or still
     * has kept descendants. Example: with selectedType 5, a type 0 child holding a type 5
     * grandchild stays, while a type 0 child with no type 5 below it is dropped.
     */
    private fun buildTreeNode(comp: ComponentDefinition): DefaultMutableTreeNode {
        val node = DefaultMutableTreeNode(comp)
        InterfaceDraw.childrenCache[comp.componentHash]?.forEach { child ->
            val include = when (InterfaceDraw.viewMode) {
                InterfaceDraw.ViewMode.NONE -> true
                InterfaceDraw.ViewMode.BY_TYPE ->
                    InterfaceDraw.selectedType == null || child.type == InterfaceDraw.selectedType
            }
            val childNode = buildTreeNode(child)
            if (include || childNode.childCount > 0) node.add(childNode)
        }
        return node
    }

    /**
     * Adds comp and then its descendants to model in pre-order. In BY_TYPE mode a non-matching
     * component is left out, but its children are still visited. Example: a matching sprite inside
     * a non-matching layer still appears.
     */
    private fun addAllComponents(model: DefaultListModel<ComponentDefinition>, comp: ComponentDefinition) {
        val include = when (InterfaceDraw.viewMode) {
            InterfaceDraw.ViewMode.NONE -> true
            InterfaceDraw.ViewMode.BY_TYPE ->
                InterfaceDraw.selectedType == null || comp.type == InterfaceDraw.selectedType
        }
        if (include) {
            model.addElement(comp)
        }
        InterfaceDraw.childrenCache[comp.componentHash]?.forEach {
            addAllComponents(model, it)
        }
    }

    /**
     * Lays out the window. The interface list with its search box sits on the left, the render
     * panel is centred in a grey GridBagLayout wrapper, and the component panel sits on the right.
     * Below them come the action buttons, the side-by-side property sections and the script rows.
     */
    private fun loadPanels() {
        val root = JPanel(BorderLayout())
        val interfacesFilterPanel = JPanel(BorderLayout()).apply {
            preferredSize = Dimension(Consts.LEFT_PANEL_WIDTH, 0)
            border = BorderFactory.createLoweredBevelBorder()
        }
        val searchPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createRaisedSoftBevelBorder()
        }
        val findIcon = ImageIcon(this::class.java.getResource("/icons/find.png"))
        val searchField = JTextField()
        val searchButton = JButton(findIcon).apply { preferredSize = Dimension(40, 20) }
        searchPanel.add(searchField, BorderLayout.CENTER)
        searchPanel.add(searchButton, BorderLayout.EAST)

        val interfacesScrollPane = JScrollPane(interfacesList).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        }
        val listWithSearchPanel = JPanel(BorderLayout()).apply {
            add(searchPanel, BorderLayout.NORTH)
            add(interfacesScrollPane, BorderLayout.CENTER)
        }
        interfacesFilterPanel.add(listWithSearchPanel, BorderLayout.CENTER)
        setupInterfaceListListener()

        val renderWrapper = JPanel(GridBagLayout()).apply {
            background = Color.LIGHT_GRAY
            add(renderPanel)
        }

        val componentPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createLoweredBevelBorder()
            preferredSize = Dimension(Consts.RIGHT_PANEL_WIDTH, 0)
        }
        setupRightPanel(componentPanel)

        val topPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createLoweredBevelBorder()
            add(interfacesFilterPanel, BorderLayout.WEST)
            add(renderWrapper, BorderLayout.CENTER)
            add(componentPanel, BorderLayout.EAST)
        }
        root.add(topPanel, BorderLayout.CENTER)

        val buttonsAndPropertiesPanel = JPanel(BorderLayout())
        // GridLayout with one row and zero columns places every button in a single row of equal
        // widths.
        val buttonsPanel = JPanel(GridLayout(1, 0, 1, 1)).apply {
            border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
        }
        val uiButtons = listOf(
            InterfaceUIButton.newInterfaceButton(),
            InterfaceUIButton.cleanInterfaceButton(),
            InterfaceUIButton.printButton(),
            InterfaceUIButton.addLayerButton(),
            InterfaceUIButton.addFigureButton(),
            InterfaceUIButton.addSpriteButton(),
            InterfaceUIButton.addModelButton(),
            InterfaceUIButton.addTextButton(),
            InterfaceUIButton.addLineButton(),
            InterfaceUIButton.copyButton(),
            InterfaceUIButton.pasteButton(),
            InterfaceUIButton.spriteLibraryButton(),
            InterfaceUIButton.deleteButton(),
            InterfaceUIButton.saveButton()
        )
        uiButtons.forEach {
            it.preferredSize = Dimension(it.preferredSize.width, Consts.BUTTON_HEIGHT_SMALL)
            buttonsPanel.add(it)
        }
        buttonsAndPropertiesPanel.border = BorderFactory.createLoweredBevelBorder()
        buttonsAndPropertiesPanel.add(buttonsPanel, BorderLayout.NORTH)

        // X_AXIS places each section added by addSection to the right of the previous one; the
        // scroll pane scrolls sideways once they exceed the window width.
        propertyPanel.removeAll()
        propertyPanel.layout = BoxLayout(propertyPanel, BoxLayout.X_AXIS)
        propertyPanel.border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
        initPropertyLayout()
        val sectionsScrollPane = JScrollPane(propertyPanel).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            // Scrolling by 7 pixels vertically and 20 horizontally per arrow step.
            verticalScrollBar.unitIncrement = 7
            horizontalScrollBar.unitIncrement = 20
            border = BorderFactory.createEmptyBorder()
        }
        buttonsAndPropertiesPanel.add(sectionsScrollPane, BorderLayout.CENTER)


        initScriptsPanel()
        val scriptsScrollPane = JScrollPane(scriptsPanel).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = BorderFactory.createEmptyBorder()
        }
        buttonsAndPropertiesPanel.add(scriptsScrollPane, BorderLayout.SOUTH)
        root.add(buttonsAndPropertiesPanel, BorderLayout.SOUTH)
        add(root, BorderLayout.CENTER)
        loadTree()
        // Searches only ids already listed, and text that is not a whole number does nothing.
        // Selecting the match fires the list's selection listener, which loads that interface.
        // Example: typing 548 selects that entry if loadInterfaces listed archive 548; otherwise a
        // not-found dialog appears.
        searchButton.addActionListener {
            val id = searchField.text.toIntOrNull() ?: return@addActionListener

            var foundIndex = -1
            for (i in 0 until interfacesList.model.size) {
                if (interfacesList.model.getElementAt(i) == id) {
                    foundIndex = i
                    break
                }
            }
            if (foundIndex != -1) {
                interfacesList.selectedIndex = foundIndex
                interfacesList.ensureIndexIsVisible(foundIndex)
            } else {
                JOptionPane.showMessageDialog(this, "Interface $id not found.")
            }
        }

    }

    /**
     * Builds the right-hand panel: the tree and list tabs above the shared scroll pane, then the
     * display checkboxes with undo and redo, then the render, view and filter combo boxes and
     * their listeners.
     */
    private fun setupRightPanel(componentPanel: JPanel) {

        val toolbar = JPanel(GridLayout(1, 2)).apply {
            preferredSize = Dimension(Consts.RIGHT_PANEL_WIDTH, Consts.BUTTON_HEIGHT_SMALL)
            border = BorderFactory.createLoweredBevelBorder()
        }
        // The tabs only switch which view is visible and do not rebuild the tree.
        treeTab.addActionListener { treeView = true; updateTabs() }
        listTab.addActionListener { treeView = false; updateTabs() }
        toolbar.add(treeTab)
        toolbar.add(listTab)

        // Both views get the same dark opaque background, which suits the shared cell renderer.
        val bg = Color(30, 30, 30)
        componentTree.background = bg
        componentTree.isOpaque = true
        componentList.background = bg
        componentList.isOpaque = true

        val bottomSection = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        val showPanel = JPanel(FlowLayout(FlowLayout.LEFT, 1, 0))

        // Each checkbox starts from the render panel's current flag and writes its new state
        // straight back before repainting.
        val showContainersCheckBox = JCheckBox("Layers", renderPanel.showContainers).apply {
            addActionListener { _ ->
                renderPanel.showContainers = isSelected
                renderPanel.repaint()
            }
        }
        val showHiddenCheckbox = JCheckBox("Show Hidden", renderPanel.showHidden).apply {
            addActionListener { _ ->
                renderPanel.showHidden = isSelected
                renderPanel.repaint()
            }
        }
        val showModelsCheckbox = JCheckBox("Models", renderPanel.showModels).apply {
            addActionListener { _ ->
                renderPanel.showModels = isSelected
                renderPanel.repaint()
            }
        }
        showPanel.add(showHiddenCheckbox)
        showPanel.add(showContainersCheckBox)
        showPanel.add(showModelsCheckbox)
        showPanel.add(Box.createHorizontalStrut(8))
        showPanel.add(undoButton)
        showPanel.add(Box.createHorizontalStrut(4))
        showPanel.add(redoButton)
        showPanel.border = BorderFactory.createLoweredBevelBorder()
        bottomSection.add(showPanel)

        // Starts disabled because the view mode starts at Default; the view mode listener enables
        // it only in By Type mode.
        val typeFilterCombo = JComboBox(arrayOf("Layer", "Sprite", "Figure", "Model", "Text", "Line")).apply {
            selectedIndex = 0
            isEnabled = false
        }

        val renderModeCombo = JComboBox(arrayOf("Preview", "Edit")).apply {
            selectedIndex = 0
        }

        fun createComboPanel(label: JLabel, combo: JComboBox<String>): JPanel {
            return JPanel(BorderLayout()).apply {
                add(label, BorderLayout.WEST)
                add(combo, BorderLayout.CENTER)
            }
        }
        val combinedPanel = JPanel(GridLayout(1, 3, 0, 0))

        val viewByLabel = JLabel("View by").apply {
            border = BorderFactory.createRaisedBevelBorder()
        }
        val viewByPanel = createComboPanel(viewByLabel, viewModeCombo)

        val filterByLabel = JLabel("Filter").apply {
            border = BorderFactory.createRaisedBevelBorder()
        }
        val filterPanel = createComboPanel(filterByLabel, typeFilterCombo)

        val renderByLabel = JLabel("Render").apply {
            border = BorderFactory.createRaisedBevelBorder()
        }
        val renderModePanel = createComboPanel(renderByLabel, renderModeCombo)

        combinedPanel.add(renderModePanel)
        combinedPanel.add(viewByPanel)
        combinedPanel.add(filterPanel)

        combinedPanel.border = BorderFactory.createLoweredBevelBorder()
        bottomSection.add(combinedPanel)

        // Any view mode change resets selectedType to null. The By Type view therefore lists every
        // type, whatever item the filter combo shows, until that combo fires again.
        viewModeCombo.addActionListener {
            InterfaceDraw.viewMode = when (viewModeCombo.selectedIndex) {
                1 -> InterfaceDraw.ViewMode.BY_TYPE
                else -> InterfaceDraw.ViewMode.NONE
            }

            typeFilterCombo.isEnabled = (InterfaceDraw.viewMode == InterfaceDraw.ViewMode.BY_TYPE)

            InterfaceDraw.selectedType = null
            refreshTreeAndList()
            renderPanel.repaint()
        }

        typeFilterCombo.addActionListener {
            // Ignores events while the combo is disabled, so a filter change cannot affect the
            // Default view.
            if (!typeFilterCombo.isEnabled) return@addActionListener

            val selected = typeFilterCombo.selectedItem as String
            // Maps visible names to type numbers. The same numbers key componentTypes and make up
            // the Type list in createSection.
            InterfaceDraw.selectedType = when (selected) {
                "Layer" -> 0
                "Line" -> 9
                "Figure" -> 3
                "Text" -> 4
                "Sprite" -> 5
                "Model" -> 6
                else -> null
            }
            refreshTreeAndList()
            renderPanel.repaint()
        }

        // editMode becomes true only for the item "Edit"; "Preview" sets it false.
        renderModeCombo.addActionListener {
            InterfaceDraw.editMode = renderModeCombo.selectedItem == "Edit"
            renderPanel.repaint()
        }
        val treeAndFiltersPanel = JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(componentScrollPane, BorderLayout.CENTER)
            add(bottomSection, BorderLayout.SOUTH)
        }

        componentPanel.add(treeAndFiltersPanel, BorderLayout.CENTER)
        // Called last so the scroll pane already shows the view that matches treeView.
        updateTabs()
    }

    /**
     * The change listener enables undo and redo only while renderPanel reports history. The direct
     * call sets their starting state.
     */
    private fun setupChange() {
        renderPanel.changeListeners += { updateChanges() }
        undoButton.addActionListener { renderPanel.undo() }
        redoButton.addActionListener { renderPanel.redo() }
        updateChanges()
    }

    private fun updateChanges() {
        undoButton.isEnabled = renderPanel.hasUndo()
        redoButton.isEnabled = renderPanel.hasRedo()
    }

    /**
     * The active tab is shaded light grey. The other tab's background is set to null so it returns
     * to its default look.
     */
    private fun updateTabs() {
        treeTab.background = if (treeView) Color.LIGHT_GRAY else null
        listTab.background = if (!treeView) Color.LIGHT_GRAY else null
        updateComponentView()
    }

    /**
     * Unlike the SelectionModel listener, which refreshes only position and size, this fills every
     * row through buildPropertyPanel.
     */
    fun selectComponent(comp: ComponentDefinition) {
        selectedComponent = comp
        SelectionModel.selected = comp
        buildPropertyPanel(comp)
        renderPanel.repaint()
    }

    /**
     * Also clears InterfaceDraw's cache. loadInterfaces calls it before refilling the interface
     * list.
     */
    private fun clearSelection() {
        InterfaceDraw.clearCache()
        SelectionModel.selected = null
        selectedComponent = null
        componentTree.clearSelection()
        componentList.clearSelection()
    }

    /**
     * The tree needs no rebuild here; only the list view refills its model each time it is shown.
     */
    private fun updateComponentView() {
        componentScrollPane.setViewportView(if (treeView) componentTree else componentList)
        if (!treeView) rebuildListModel()
    }

    /**
     * Clears componentListModel, then refills it in the order held by orderedComponents.
     */
    private fun rebuildListModel() {
        componentListModel.clear()
        orderedComponents.forEach { componentListModel.addElement(it) }
    }

    /**
     * Scans archive ids 0 through lastArchiveId inclusive in index 3 of the store and reads file 0
     * of each. An id is listed only when that file exists and its first byte is 0xFF. With no
     * store, the list stays empty.
     */
    private fun loadInterfaces() {
        clearSelection()
        interfacesListModel.clear()
        val store = Cache.getStore() ?: return
        val index3 = store.indexes[3]
        for (i in 0..index3.lastArchiveId) {
            val file = index3.getFile(i, 0)
            if (file != null) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255, so the
                // comparison with 0xFF can succeed.
                val firstByte = file[0].toInt() and 0xFF
                if (firstByte == 0xFF) {
                    interfacesListModel.addElement(i)
                }
            }
        }
    }

    /**
     * Creates the four property sections in display order. Each createSection call also registers
     * its rows in fieldMap, so this must run before any set, getFieldText or save call.
     */
    private fun initPropertyLayout() {

        // ---- Standard Panel ----
        val parameterFields = listOf(
            "ParentID",
            "Hash", "Hidden",
            "Type", "ContentType",
            "X", "Y", "Width", "Height",
            "WidthMode", "HeightMode",
            "XMode", "YMode"
        )

        val standardPanel = createSection("Standard", parameterFields, width = 200, labelWidth = 90, fieldHeight = 23
        )
        addSection(standardPanel)

        // ---- Specific Panel ----
        val specificPanel = createSection(
            title = "Individual properties",
            fields = listOf(
                "SpriteID", "BorderThickness", "HFlip", "VFlip", "Tiling",
                "HasAlpha", "Transparency", "Color", "Angle2D", "ShadowColor",
                "Text", "FontID", "XAlign", "YAlign", "TextLineHeight", "Shadow", "ModelID",
                "AnimID", "ModelOriginX", "ModelOriginY", "XAngle", "YAngle",
                "ZAngle", "ModelZoom", "Orthogonal", "ModelObjectWidth", "ModelObjectHeight",
                "UnknownProp3", "UnknownProp4", "UnknownProp5", "Fill", "ScrollWidth",
                "ScrollHeight", "NoClickThrough", "DragDeadzone", "DragDeadtime",
                "DragRenderBehavior", "LineWidth", "UnknownProp8"
            ),
            width = Consts.SECTION_WIDTH, labelWidth = 130, fieldHeight = 23
        )
        addSection(specificPanel)

        // ---- Options Panel ----
        val optionsPanel = createSection(
            title = "Options",
            fields = (1..10).map { "Option $it" } + listOf(
                "OptionBase", "OptionCircumfix",
                "UseOnGround", "UseOnNpc", "UseOnObject",
                "UseOnPlayer", "UseOnSelf", "UseOnIComp"
            ),
            width = 200, labelWidth = 90, fieldHeight = 23
        )
        // Rows are named "Option 1" to "Option 10"; save parses the number after the prefix back
        // into a slot.
        addSection(optionsPanel)

        // ---- Settings Panel ----
        val settingsPanel = createSection(
            title = "Active properties",
            fields = (1..10).map { "Slot $it" } + listOf(
                "RightClickAllowed", "HasUnlockedSlots", "IEventDepth",
                "CanBeUsedOn", "UnknownBit21", "UnknownBits28to30", "UnknownBit31"
            ),
            width = 200, labelWidth = 90, fieldHeight = 23
        )
        // Rows "Slot 1" to "Slot 10" are boolean combos that save maps straight onto settings bits
        // 1 to 10.
        addSection(settingsPanel)
    }

    /**
     * With no title the section gets no title bar or resize buttons; height 96 keeps the script
     * rows a short scrolling strip.
     */
    private fun initScriptsPanel() {
        scriptsPanel.removeAll()
        val scriptsSection = createSection(title = null, fields = scriptsList, labelWidth = 110, height = 96, fieldHeight = 20)
        scriptsPanel.add(scriptsSection)
    }

    /**
     * Light refresh used on selection changes. Only position and size are copied, and every other
     * row keeps its earlier value.
     */
    private fun updatePropertyFields(comp: ComponentDefinition) {
        set("Width", comp.baseWidth)
        set("Height", comp.baseHeight)
        set("X", comp.baseX)
        set("Y", comp.baseY)
    }

    /**
     * Reloads the definition by interface and component id, and the !! throws NullPointerException
     * if none is found. Every property is then written into its row. Rows not meant for this type
     * are hidden by setComponentType.
     */
    fun buildPropertyPanel(comp: ComponentDefinition) {
        val c = ComponentDefinition.getInterfaceComponent(comp.interfaceId, comp.componentId)!!

        set("Hash", c.componentHash)
        set("Type", Utils.getTypeName(c.type))

        // Hides or shows rows for c.type before any value is written.
        setComponentType(c.type, componentTypes)

        // Color and Transparency are written only for the types that show them; for other types
        // those rows are left unchanged.
        when (c.type) {
            3 -> {
                set("Color", c.color)
                set("Transparency", c.transparency)
            }
            4 -> {
                set("Color", c.color)
            }
            5 -> {
                set("Transparency", c.transparency)
            }
            9 -> {
                set("Color", c.color)
            }
        }


        set("ContentType", c.contentType)

        set("ParentID", c.parentId)

        set("X", c.baseX)
        set("Y", c.baseY)
        set("Width", c.baseWidth)
        set("Height", c.baseHeight)

        set("WidthMode", c.widthMode)
        set("HeightMode", c.heightMode)

        set("XMode", c.xMode)
        set("YMode", c.yMode)

        set("Hidden", c.hidden)

        (1..10).forEach { set("Option $it", "") }

        // All ten option rows were blanked just above, so labels from the previously shown
        // component cannot remain. Entries past the tenth are ignored. Example: three options fill
        // Option 1 to 3 and leave 4 to 10 empty.
        comp.rightClickOptions?.forEachIndexed { index, label ->
            val slot = index + 1
            if (slot in 1..10) {
                set("Option $slot", label)
            }
        }

        set("OptionBase", c.optionBase)
        set("OptionCircumfix", c.optionCircumfix)

        // Every flag row below, including the ten Slot rows and the UseOn rows, is read from this
        // one settings object.
        val settings = c.getSettings()

        set("RightClickAllowed", settings.rightClickAllowed())
        set("IEventDepth", settings.interfaceEventDepth())
        set("CanBeUsedOn", settings.canBeUsedOn())
        set("UnknownBit21", settings.unknownBit21())
        set("UnknownBits28to30", settings.unknownBits28to30())
        set("UnknownBit31", settings.unknownBit31())
        set("HasUnlockedSlots", settings.hasUnlockedSlots())

        // Slot i shows whether right-click option i is allowed, for i from 1 to 10.
        for (i in 1..10) {
            set("Slot $i", settings.isRightClickOptionAllowed(i))
        }

        set("UseOnGround", settings.canUseOnGroundItems())
        set("UseOnNpc", settings.canUseOnNpcs())
        set("UseOnObject", settings.canUseOnObjects())
        set("UseOnPlayer", settings.canUseOnOtherPlayers())
        set("UseOnSelf", settings.canUseOnSelf())
        set("UseOnIComp", settings.canUseOnInterfaceComponent())

        set("ScrollWidth", c.scrollWidth)
        set("ScrollHeight", c.scrollHeight)
        set("NoClickThrough", c.noClickThrough)

        set("SpriteID", c.spriteId)
        set("Angle2D", c.angle2d)
        set("BorderThickness", c.borderThickness)
        set("HFlip", c.hFlip)
        set("VFlip", c.vFlip)
        set("Tiling", c.spriteTiling)
        set("HasAlpha", c.hasAlpha)
        set("ShadowColor", c.shadowColor)

        set("Text", c.text)
        set("FontID", c.fontId)
        set("XAlign", c.textHorizontalAli)
        set("YAlign", c.textVerticalAli)
        set("TextLineHeight", c.textLineHeight)
        set("Shadow", c.shadow)
        set("DragDeadzone", c.dragDeadzone)
        set("DragDeadtime", c.dragDeadtime)
        set("DragRenderBehavior", c.dragRenderBehavior)

        set("ModelID", c.modelId)
        set("AnimID", c.modelAnimId)
        set("ModelOriginX", c.modelOriginX)
        set("ModelOriginY", c.modelOriginY)
        set("XAngle", c.modelXAngle)
        set("YAngle", c.modelYAngle)
        set("ZAngle", c.modelZAngle)
        set("ModelZoom", c.modelZoom)
        set("Orthogonal", c.modelOrtho)
        set("ModelObjectWidth", c.modelObjWidth)
        set("ModelObjectHeight", c.modelObjHeight)
        set("UnknownProp3", c.unknownModelProp3)
        set("UnknownProp4", c.unknownModelProp4)
        set("UnknownProp5", c.unknownModelProp5)

        set("LineWidth", c.lineWidth)
        set("UnknownProp8", c.unknownProp_8)

        set("Fill", c.filled)

        set("Load", c.onLoadScript?.joinToString(";"))
        set("MouseHover", c.onMouseHoverScript?.joinToString(";"))
        set("MouseLeave", c.onMouseLeaveScript?.joinToString(";"))
        set("OptionClick", c.onOptionClick?.joinToString(";"))
        set("UseWith", c.onUseWith?.joinToString(";"))
        set("Use", c.onUse?.joinToString(";"))
        set("VarpTransmit", c.onVarpTransmit?.joinToString(";"))
        set("InvTransmit", c.onInvTransmit?.joinToString(";"))
        set("StatTransmit", c.onStatTransmit?.joinToString(";"))
        set("Timer", c.onTimer?.joinToString(";"))
        set("MouseRepeat", c.onMouseRepeat?.joinToString(";"))
        set("ClickRepeat", c.onClickRepeat?.joinToString(";"))
        set("Drag", c.onDrag?.joinToString(";"))
        set("Release", c.onRelease?.joinToString(";"))
        set("Hold", c.onHold?.joinToString(";"))
        set("DragStart", c.onDragStart?.joinToString(";"))
        set("DragRelease", c.onDragRelease?.joinToString(";"))
        set("Scroll", c.onScroll?.joinToString(";"))
        set("VarcTransmit", c.onVarcTransmit?.joinToString(";"))
        set("VarcStrTransmit", c.onVarcStrTransmit?.joinToString(";"))
        set("VarpTriggers", c.varpTriggers?.joinToString(";"))
        set("InventoryTriggers", c.inventoryTriggers?.joinToString(";"))
        set("StatTriggers", c.statTriggers?.joinToString(";"))
        set("VarcTriggers", c.varcTriggers?.joinToString(";"))
        set("VarcStrTriggers", c.varcstrTriggers?.joinToString(";"))

    }

    /**
     * Copies every row in fieldMap back into c. Settings flags are collected in a local int that
     * starts from c's current value, and it is written once at the end. Text that does not parse
     * falls back to a per-field default, such as -1 for SpriteID or ModelID, 100 for ModelZoom,
     * and 0 for most others. Rows with no branch, such as scripts and HasUnlockedSlots, are
     * handled after the loop.
     */
    fun save(c: ComponentDefinition) {
        var settings = c.settings.getSettings()

        // Sets or clears one bit of the local settings. Example: setBit(12, true) ORs in 4096, and
        // setBit(12, false) ANDs with its complement.
        fun setBit(bit: Int, value: Boolean) {
            settings = if (value) settings or (1 shl bit)
            else settings and (1 shl bit).inv()
        }

        // fieldMap comes from mutableMapOf, which keeps insertion order, so rows are applied in
        // the order the sections created them.
        fieldMap.forEach { (name, _) ->
            val value = getFieldText(name)
            when {
                name.startsWith("Option ") -> {
                    // A non-numeric suffix skips the row. return@forEach only ends this entry's
                    // lambda, not the whole loop.
                    val idx = name.removePrefix("Option ").toIntOrNull() ?: return@forEach
                    // Rows are numbered from 1, but updateRightClickOption receives the zero-based
                    // index.
                    if (idx in 1..10) InterfaceUtils.updateRightClickOption(c, idx - 1, value)
                }
                name.startsWith("Slot ") -> {
                    val idx = name.removePrefix("Slot ").toIntOrNull() ?: return@forEach
                    // Slot n maps directly to bit n, so Slot 1 to Slot 10 use bits 1 to 10; bit 0
                    // belongs to RightClickAllowed.
                    if (idx in 1..10) setBit(idx, value.toBoolean())
                }
                else -> when (name) {
                    "Height" -> c.baseHeight = value.toIntOrNull() ?: 0
                    "Hidden" -> c.hidden = value.toBoolean()
                    "ModelObjectHeight" -> c.modelObjHeight = value.toIntOrNull() ?: 0
                    "Shadow" -> c.shadow = value.toBoolean()
                    "Transparency" -> c.transparency = value.toIntOrNull() ?: 0
                    "Tiling" -> c.spriteTiling = value.toBoolean()
                    "XAlign" -> c.textHorizontalAli = value.toIntOrNull() ?: 0
                    "XAngle" -> c.modelXAngle = value.toIntOrNull() ?: 0
                    "SpriteID" -> c.spriteId = value.toIntOrNull() ?: -1
                    "YAlign" -> c.textVerticalAli = value.toIntOrNull() ?: 0
                    "YAngle" -> c.modelYAngle = value.toIntOrNull() ?: 0
                    "ZAngle" -> c.modelZAngle = value.toIntOrNull() ?: 0
                    "TextLineHeight" -> c.textLineHeight = value.toIntOrNull() ?: 0
                    "ModelID" -> c.modelId = value.toIntOrNull() ?: -1
                    "DragDeadtime" -> c.dragDeadtime = value.toIntOrNull() ?: 0
                    "DragDeadzone" -> c.dragDeadzone = value.toIntOrNull() ?: 0
                    "UnknownBit21" -> setBit(21, value.toBoolean())
                    "UnknownBit31" -> setBit(31, value.toBoolean())
                    "ModelOriginX" -> c.modelOriginX = value.toIntOrNull() ?: -1
                    "ModelOriginY" -> c.modelOriginY = value.toIntOrNull() ?: -1
                    "UnknownProp3" -> c.unknownModelProp3 = value.toIntOrNull() ?: 0
                    "UnknownProp4" -> c.unknownModelProp4 = value.toIntOrNull() ?: 0
                    "UnknownProp5" -> c.unknownModelProp5 = value.toBoolean()
                    "UnknownProp8" -> c.unknownProp_8 = value.toBoolean()
                    "Orthogonal" -> c.modelOrtho = value.toBoolean()
                    "UseOnIComp" -> setBit(16, value.toBoolean())
                    "OptionBase" -> c.optionBase = value
                    "ScrollHeight" -> c.scrollHeight = value.toIntOrNull() ?: 0
                    "HeightMode" -> c.heightMode = value.toByteOrNull() ?: 0
                    "ScrollWidth" -> c.scrollWidth = value.toIntOrNull() ?: 0
                    "UseOnNpc" -> setBit(12, value.toBoolean())
                    "UseOnGround" -> setBit(11, value.toBoolean())
                    "OptionCircumfix" -> c.optionCircumfix = value
                    "ModelZoom" -> c.modelZoom = value.toIntOrNull() ?: 100
                    "X" -> c.baseX = value.toIntOrNull() ?: 0
                    "Y" -> c.baseY = value.toIntOrNull() ?: 0
                    "Fill" -> c.filled = value.toBoolean()
                    "Hash" -> c.componentHash = value.toIntOrNull() ?: 0
                    "Text" -> c.text = value
                    "Type" -> c.type = Utils.getTypeId(value)
                    "UseOnObject" -> setBit(13, value.toBoolean())
                    "Color" -> c.color = value.toIntOrNull() ?: 0
                    "UseOnPlayer" -> setBit(14, value.toBoolean())
                    "HFlip" -> c.hFlip = value.toBoolean()
                    "ShadowColor" -> c.shadowColor = value.toIntOrNull() ?: 0
                    "VFlip" -> c.vFlip = value.toBoolean()
                    "Width" -> c.baseWidth = value.toIntOrNull() ?: 0
                    "XMode" -> c.xMode = value.toByteOrNull() ?: 0
                    "YMode" -> c.yMode = value.toByteOrNull() ?: 0
                    "HasAlpha" -> c.hasAlpha = value.toBoolean()
                    "LineWidth" -> c.lineWidth = value.toIntOrNull()?.toByte() ?: 0
                    "BorderThickness" -> c.borderThickness = value.toIntOrNull() ?: 0
                    "NoClickThrough" -> c.noClickThrough = value.toBoolean()
                    "IEventDepth" -> {
                        // Bits 18 to 20 hold the depth. They are cleared first, then the value,
                        // clamped to 0..7, is shifted in. Example: typing 9 clamps to 7 and gives
                        // 7 shl 18 = 0x1C0000; unparsable text gives 0.
                        settings = settings and (0b111 shl 18).inv()
                        val depth = value.toIntOrNull()?.coerceIn(0, 7) ?: 0
                        settings = settings or (depth shl 18)
                    }
                    "Angle2D" -> c.angle2d = value.toIntOrNull() ?: 0
                    "UnknownBits28to30" -> {
                        // 0x8FFFFFFF clears bits 28 to 30 and keeps bit 31 and bits 0 to 27, and
                        // the new value keeps only its low three bits. Example: 5 becomes
                        // 0x50000000, while 9 is masked to 1 and becomes 0x10000000.
                        settings = settings and 0x8FFFFFFF.toInt()
                        val bits = value.toIntOrNull()?.and(0b111) ?: 0
                        settings = settings or (bits shl 28)
                    }
                    "ParentID" -> c.parentId = value.toIntOrNull() ?: -1
                    "ContentType" -> c.contentType = value.toIntOrNull() ?: 0
                    "RightClickAllowed" -> setBit(0, value.toBoolean())
                    "UseOnSelf" -> setBit(15, value.toBoolean())
                    "DragRenderBehavior" -> c.dragRenderBehavior = value.toBoolean()
                    "WidthMode" -> c.widthMode = value.toByteOrNull() ?: 0
                    "AnimID" -> c.modelAnimId = value.toIntOrNull() ?: -1
                    "ModelObjectWidth" -> c.modelObjWidth = value.toIntOrNull() ?: 0
                    "CanBeUsedOn" -> setBit(22, value.toBoolean())
                    "FontID" -> c.fontId = value.toIntOrNull() ?: -1
                }
            }
        }
        // Changes the mask bits only when the row differs from the component's current state, so
        // an untouched row leaves them as they were. getFieldText returns an empty string for a
        // missing row, which toBoolean reads as false.
        val unlocked = getFieldText("HasUnlockedSlots").toBoolean()
        if (unlocked != c.settings.hasUnlockedSlots()) {
            val unlockedMask = IComponentSettings.UNLOCKED_SLOTS_MASK
            settings = if (unlocked) settings or unlockedMask
            else settings and unlockedMask.inv()
        }
        c.settings.setSettings(settings)
        // The same combined value is stored in optionMask as well as in the settings object.
        c.optionMask = settings

        // Script rows are parsed back with Utils.getScriptArray and trigger rows with
        // Utils.getConfigArray, both from the semicolon-joined text that buildPropertyPanel wrote.
        c.onLoadScript = Utils.getScriptArray(getFieldText("Load"))
        c.onMouseHoverScript = Utils.getScriptArray(getFieldText("MouseHover"))
        c.onMouseLeaveScript = Utils.getScriptArray(getFieldText("MouseLeave"))
        c.onOptionClick = Utils.getScriptArray(getFieldText("OptionClick"))
        c.onUseWith = Utils.getScriptArray(getFieldText("UseWith"))
        c.onUse = Utils.getScriptArray(getFieldText("Use"))
        c.onVarpTransmit = Utils.getScriptArray(getFieldText("VarpTransmit"))
        c.onInvTransmit = Utils.getScriptArray(getFieldText("InvTransmit"))
        c.onStatTransmit = Utils.getScriptArray(getFieldText("StatTransmit"))
        c.onTimer = Utils.getScriptArray(getFieldText("Timer"))
        c.onMouseRepeat = Utils.getScriptArray(getFieldText("MouseRepeat"))
        c.onClickRepeat = Utils.getScriptArray(getFieldText("ClickRepeat"))
        c.onDrag = Utils.getScriptArray(getFieldText("Drag"))
        c.onRelease = Utils.getScriptArray(getFieldText("Release"))
        c.onHold = Utils.getScriptArray(getFieldText("Hold"))
        c.onDragStart = Utils.getScriptArray(getFieldText("DragStart"))
        c.onDragRelease = Utils.getScriptArray(getFieldText("DragRelease"))
        c.onScroll = Utils.getScriptArray(getFieldText("Scroll"))
        c.onVarcTransmit = Utils.getScriptArray(getFieldText("VarcTransmit"))
        c.onVarcStrTransmit = Utils.getScriptArray(getFieldText("VarcStrTransmit"))
        c.varpTriggers = Utils.getConfigArray(getFieldText("VarpTriggers"))
        c.inventoryTriggers = Utils.getConfigArray(getFieldText("InventoryTriggers"))
        c.statTriggers = Utils.getConfigArray(getFieldText("StatTriggers"))
        c.varcTriggers = Utils.getConfigArray(getFieldText("VarcTriggers"))
        c.varcstrTriggers = Utils.getConfigArray(getFieldText("VarcStrTriggers"))
    }

    /**
     * Reads any row as text. Text fields give their contents, combos give the selected item's
     * text, and spinners give an integer. An unknown name or any other widget gives an empty
     * string.
     */
    private fun getFieldText(name: String): String {
        val field = fieldMap[name] ?: return ""
        return when (field) {
            is JTextField -> field.text
            is JCheckBox -> field.isSelected.toString()
            is JComboBox<*> -> field.selectedItem?.toString() ?: ""
            is JSpinner -> (field.value as? Number)?.toInt()?.toString() ?: "0"
            else -> ""
        }
    }

    /**
     * Appends a new component to the interface shown in renderPanel. The definition returned for
     * the template is detached from its parent, adjusted by setup, encoded and written to index 3
     * as the next file. The interface is then read again, the views reloaded and the new component
     * selected. Nothing happens when there is no store or no template.
     */
    fun addComponent(templateInterface: Int, templateComponentId: Int, setup: (ComponentDefinition) -> Unit = NoSetup) {
        val interfaceId = renderPanel.interfaceId

        val index = Cache.getStore()?.indexes?.get(3) ?: return

        val newComponentId = ComponentDefinition.getInterfaceDefinitionsComponentsSize(interfaceId)
        val newComponent = ComponentDefinition.getInterfaceComponent(templateInterface, templateComponentId) ?: return
        newComponent.parentId = -1
        setup(newComponent)
        // The new id equals the current component count, and the hash packs the ids together.
        // Example: interface 5 with new id 12 gives 12 + (5 shl 16) = 327692.
        newComponent.componentHash = newComponentId + (interfaceId shl 16)

        buildPropertyPanel(newComponent)

        // Writes the encoded bytes to archive interfaceId, file newComponentId, of index 3.
        index.putFile(interfaceId, newComponentId, newComponent.encode(true))
        ComponentDefinition.getInterface(interfaceId, true)
        loadComponents(interfaceId)
        ComponentDefinition.getInterfaceComponent(interfaceId, newComponentId)?.let { selectComponent(it) }
    }

    /**
     * Builds one section: an optional title bar and a scrollable grid with one label-and-widget
     * row per name in fields. The title bar has reset and lock buttons, plus an info button for
     * the Standard section. The widget kind is chosen from the row name, and each widget is
     * registered in fieldMap. Null size arguments fall back to the section constants, a 120-pixel
     * label and a 25-pixel row.
     */
    private fun createSection(
        title: String? = null,
        fields: List<String>,
        componentTypes: Map<String, Int>? = null,
        width: Int? = null,
        labelWidth: Int? = null,
        height: Int? = null,
        fieldHeight: Int? = null
    ): JPanel {
        // Example: the Standard section passes width 200, labelWidth 90 and fieldHeight 23, so
        // only its height comes from Consts.SECTION_HEIGHT.
        val sectionWidth = width ?: Consts.SECTION_WIDTH
        val sectionHeight = height ?: Consts.SECTION_HEIGHT
        val componentWidth = labelWidth ?: 120
        val componentHeight = fieldHeight ?: 25
        val showInfoButton = title == "Standard"
        val infoIcon = InterfaceUtils.loadIcon("/icons/info.png")
        val unlockIcon = InterfaceUtils.loadIcon("/icons/unlock.png")
        val lockIcon = InterfaceUtils.loadIcon("/icons/lock.png")
        val resetIcon = InterfaceUtils.loadIcon("/icons/reset.png")
        val spinnerFont = Font("DotumChe", Font.PLAIN, 12)
        // Shared by the reset button and the resize listener across callbacks. It starts at the
        // section width, and the 100 and 600 limits below are handed to the listener.
        val currentWidth = AtomicReference<Int?>(sectionWidth)
        val minWidthLimit = 100
        val maxWidthLimit = 600

        val panel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createLoweredBevelBorder()
            alignmentX = Component.LEFT_ALIGNMENT
            background = Color.WHITE
        }

        if (title != null) {
            val titlePanel = JPanel(BorderLayout()).apply {
                border = BorderFactory.createLoweredBevelBorder()
                font = font.deriveFont(11f)
                background = Color.WHITE
                preferredSize = Dimension(sectionWidth, componentHeight)
                maximumSize = Dimension(Int.MAX_VALUE, componentHeight)
            }

            val lblTitle = JLabel(title, SwingConstants.LEFT).apply {
                border = BorderFactory.createEmptyBorder(0, 2, 0, 0)
            }
            titlePanel.add(lblTitle, BorderLayout.CENTER)

            val btnPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 1, 2)).apply {
                isOpaque = false
            }

            // Only the section titled "Standard" gets the info button; its tooltip lists the mouse
            // and button actions.
            val infoBtn = if (showInfoButton) {
                JButton().apply {
                    toolTipText = "<html>\n                    <b>Buttons legend:</b><br>\n                    <b>LPM</b> - increase width<br>\n                    <b>RPM</b> - decrease width<br>\n                    <b>Lock</b> - prevent resize<br>\n                    <b>Reset</b> - reset width\n                    </html>"
                    icon = infoIcon
                    isFocusPainted = false
                    isContentAreaFilled = false
                    border = BorderFactory.createEmptyBorder()
                }
            } else null

            val resetBtn = JButton().apply {
                toolTipText = "Reset section width"
                icon = resetIcon
                isFocusPainted = false
                isContentAreaFilled = false
                border = BorderFactory.createEmptyBorder()
                // Restores the width the section was created with, keeps the current height, and
                // re-lays the panel out.
                addActionListener {
                    currentWidth.set(sectionWidth)
                    panel.preferredSize = Dimension(currentWidth.get()!!, panel.preferredSize.height)
                    panel.revalidate()
                    panel.repaint()
                }
            }

            // Sections start locked. Each click on the lock button flips the flag and swaps the
            // icon to match.
            val isLocked = AtomicReference<Boolean?>(true)
            val lockBtn = JButton().apply {
                toolTipText = "Lock section width"
                icon = lockIcon
                isFocusPainted = false
                isContentAreaFilled = false
                border = BorderFactory.createEmptyBorder()
                addActionListener {
                    isLocked.set(isLocked.get() != true)
                    icon = if (isLocked.get() == true) lockIcon else unlockIcon
                }
            }

            infoBtn?.let { btnPanel.add(it) }
            btnPanel.add(resetBtn)
            btnPanel.add(lockBtn)

            titlePanel.add(btnPanel, BorderLayout.EAST)

            // Click-to-resize of the section width, honouring the lock
            titlePanel.addMouseListener(
                SectionResizeListener(isLocked, currentWidth, maxWidthLimit, minWidthLimit, panel)
            )

            panel.add(titlePanel, BorderLayout.NORTH)
        }

        val fieldsPanel = SectionFieldsPanel(GridBagLayout())
        val gbc = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }

        // These rows, including Slot 1 to Slot 10, become true/false combo boxes. getFieldText
        // returns the chosen item, which save reads with toBoolean.
        val booleanFields = setOf(
            "Hidden", "Fill", "HasAlpha", "Orthogonal", "Shadow", "HFlip", "VFlip", "Tiling",
            "NoClickThrough", "UnknownProp5", "UnknownProp8", "RightClickAllowed", "CanBeUsedOn",
            "DragRenderBehavior", "HasUnlockedSlots", "UseOnGround", "UseOnNpc", "UseOnObject",
            "UseOnPlayer", "UseOnSelf", "UseOnIComp", "UnknownBit21", "UnknownBit31"
        ) + List(10) { "Slot ${it + 1}" }

        // The Type combo lists the names of types 0 to 6 and 9; save turns the chosen name back
        // into a number with Utils.getTypeId.
        val enumFields: Map<String, Array<String>> = mapOf(
            "Type" to arrayOf(
                Utils.getTypeName(0),
                Utils.getTypeName(1),
                Utils.getTypeName(2),
                Utils.getTypeName(3),
                Utils.getTypeName(4),
                Utils.getTypeName(5),
                Utils.getTypeName(6),
                Utils.getTypeName(9)
            )
        )

        fields.forEachIndexed { row, name ->
            gbc.gridy = row
            gbc.insets = Insets(0, 0, 0, 0)
            gbc.gridx = 0
            gbc.weightx = 1.0

            // The Color row's label slot holds a colour-pick button instead of a plain label.
            // Either way it is fixed at labelWidth by componentHeight.
            val labelBox: JComponent = when (name) {
                "Color" -> InterfaceUIButton.colorPickButton()
                else -> JPanel(BorderLayout()).apply {
                    border = BorderFactory.createRaisedSoftBevelBorder()
                    val lbl = JLabel(name)
                    add(lbl, BorderLayout.CENTER)
                }
            }
            labelBox.apply {
                preferredSize = Dimension(componentWidth, componentHeight)
                minimumSize = Dimension(componentWidth, componentHeight)
                maximumSize = Dimension(componentWidth, componentHeight)
            }

            val textFieldNames = setOf(
                "ParentID", "Hash", "Text", "Color", "ModelID", "AnimID", "OptionBase", "OptionCircumfix"
            ) + scriptsList + List(10) { "Option ${it + 1}" }

            val modeAndAlignFields = listOf("XMode", "YMode", "XAlign", "YAlign", "WidthMode", "HeightMode", "TextLineHeight")

            // The first matching branch wins, so their order matters. Example: WidthMode hits the
            // mode and align branch before the Width/Height branch, so it steps by 1, and
            // TextLineHeight also steps by 1 although it contains Height. LineWidth and
            // ScrollHeight reach the Width/Height branch and step by 4.
            val fieldComponent: JComponent = when {
                name in booleanFields -> JComboBox(arrayOf("true", "false"))

                enumFields.containsKey(name) -> {
                    val combo = JComboBox(enumFields[name])
                    if (name == "Type" && componentTypes != null) {
                        combo.addActionListener {
                            combo.selectedItem?.let { selected ->
                                val type = Utils.getTypeId(selected.toString())
                                setComponentType(type, componentTypes.mapValues { listOf(it.value) })
                            }
                        }
                    }
                    combo
                }

                name in textFieldNames -> JTextField().apply { font = spinnerFont }

                // contains is a substring test, so any name that holds one of these words lands
                // here.
                modeAndAlignFields.any { name.contains(it) } ->
                    InterfaceUtils.createSpinner(step = 1, font = spinnerFont)

                name == "ModelZoom" -> InterfaceUtils.createSpinner(step = 100, font = spinnerFont)

                name == "Transparency" -> InterfaceUtils.createSpinner(255, 5, spinnerFont)

                listOf("Width", "Height").any { name.contains(it) } -> InterfaceUtils.createSpinner(step = 4, font = spinnerFont)

                else -> InterfaceUtils.createSpinner(step = 1, font = spinnerFont)
            }
            // Only the height is forced; the width stays the widget's own preferred width and then
            // stretches with rightPanel.
            fieldComponent.preferredSize = Dimension(fieldComponent.preferredSize.width, componentHeight)

            val rightPanel = JPanel(BorderLayout()).apply {
                preferredSize = Dimension(0, componentHeight)
                minimumSize = Dimension(0, componentHeight)
                maximumSize = Dimension(Int.MAX_VALUE, componentHeight)
                add(fieldComponent, BorderLayout.CENTER)
            }

            // Each row has its own GridBagLayout. The label column has weight 0 and keeps its
            // fixed size, while the field column has weight 1 and takes the remaining width.
            val rowPanel = JPanel(GridBagLayout())
            val rowGbc = GridBagConstraints().apply {
                fill = GridBagConstraints.HORIZONTAL
                weightx = 0.0
                gridx = 0
            }
            rowPanel.add(labelBox, rowGbc)
            rowGbc.gridx = 1
            rowGbc.weightx = 1.0
            rowPanel.add(rightPanel, rowGbc)

            fieldsPanel.add(rowPanel, gbc)

            // setComponentType later reaches rowPanel from this widget as its parent's parent, so
            // the nesting above must stay as it is.
            fieldMap[name] = fieldComponent
        }
        // An empty panel occupies the grid row after the last field.
        gbc.gridy = fields.size
        gbc.fill = GridBagConstraints.VERTICAL
        fieldsPanel.add(JPanel(), gbc)

        val scrollPane = JScrollPane(fieldsPanel).apply {
            verticalScrollBar.unitIncrement = 12
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = BorderFactory.createLoweredBevelBorder()
        }

        panel.add(scrollPane, BorderLayout.CENTER)
        // The section may stretch sideways without limit but never grows taller than
        // sectionHeight.
        panel.maximumSize = Dimension(Int.MAX_VALUE, sectionHeight)
        panel.preferredSize = Dimension(sectionWidth, sectionHeight)
        return panel
    }

    /**
     * Writes value into the named row, converting it for the widget kind, and ignores unknown
     * names. Text fields show toString, or empty for null. Combo boxes select the item whose text
     * equals the value's text. Spinners with a number model take numbers as ints and parse numeric
     * strings, and anything else sets 0.
     */
    fun set(name: String, value: Any?) {
        val component = fieldMap[name]?: return
        when (component) {
            is JTextField -> component.text = value?.toString() ?: ""
            is JComboBox<*> -> {
                val text = value?.toString() ?: ""
                var found = false
                for (i in 0 until component.itemCount) {
                    if (component.getItemAt(i)?.toString() == text) {
                        component.selectedIndex = i
                        found = true
                        break
                    }
                }
                // Falls back to the first item so the combo never keeps the previous component's
                // choice. On a true/false combo, null or any unmatched value therefore selects
                // true.
                if (!found && component.itemCount > 0) {
                    component.selectedIndex = 0
                }
            }
            is JSpinner -> {
                val model = component.model
                if (model is SpinnerNumberModel) {
                    val number = when (value) {
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull() ?: 0
                        else -> 0
                    }
                    model.value = number
                }
            }
        }
    }

    // Shows only the property rows allowed for the given type; fields without an entry stay visible
    private fun setComponentType(type: Int, componentTypes: Map<String, List<Int>>) {
        // Hides or shows the whole row, reached as component.parent.parent: the widget sits in
        // rightPanel, which sits in rowPanel. Example: for type 4, Text stays visible, SpriteID,
        // listed for type 5 only, is hidden, and X, with no entry, stays visible.
        fieldMap.forEach { (name, component) ->
            val allowedTypes = componentTypes[name] ?: emptyList()
            val isVisible = allowedTypes.isEmpty() || allowedTypes.contains(type)
            // The safe casts leave a widget with no row wrapper untouched instead of throwing.
            val wrapper = component.parent?.parent as? JPanel

            wrapper?.isVisible = isVisible
            wrapper?.revalidate()
            wrapper?.repaint()
        }
    }

    /**
     * TOP_ALIGNMENT lines up sections of different heights along their top edge in the horizontal
     * BoxLayout.
     */
    private fun addSection(section: JPanel) {
        section.alignmentY = Component.TOP_ALIGNMENT
        propertyPanel.add(section)
    }

}
