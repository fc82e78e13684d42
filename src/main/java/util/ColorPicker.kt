/*
 * Shows a color editing window for a ComponentDefinition, with a live preview and a way to write
 * the chosen color back to the component. The constructor builds the layout and starts from
 * comp.color unless that value is zero. The chooser dialog updates selectedColor as the user
 * picks, and updateDisplay refreshes the preview and the labels each time. The transfer button
 * writes the packed color into comp.color and colorField, then runs the optional onColorApplied
 * callback.
 */
package util

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.BevelBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import rs.cache.ComponentDefinition

class ColorPicker(
    private val comp: ComponentDefinition,
    private val colorField: JTextField,
    private val onColorApplied: (() -> Unit)? = null
) : JFrame() {
    private var selectedColor: Color = Color.WHITE
    private val rs2Label = JLabel()
    private val rgbLabel = JLabel()
    private val colorPreview: JPanel
    /**
     * Packs the channels into 0xRRGGBB with no alpha; for example, red 255, green 128 and blue 0
     * give 16711680 + 32768 + 0 = 16744448.
     */
    private val rs2Rgb: Int
        get() = (selectedColor.red shl 16) or (selectedColor.green shl 8) or selectedColor.blue

    init {
        title = "Colors"
        defaultCloseOperation = DISPOSE_ON_CLOSE
        isResizable = false
        layout = BorderLayout(8, 8)
        rootPane.border = EmptyBorder(6, 6, 6, 6)

        val mainPanel = JPanel(BorderLayout(8, 8))
        mainPanel.border = BorderFactory.createBevelBorder(BevelBorder.LOWERED)
        add(mainPanel, BorderLayout.CENTER)

        // Buttons panel (left side)
        val buttonPanel = JPanel()
        buttonPanel.layout = BoxLayout(buttonPanel, BoxLayout.Y_AXIS)

        val changeColorBtn = createButton("Select new color") { openColorChooser() }

        // The component is updated before the callback runs, so the callback already sees the new
        // color.
        val moveToEditorBtn = createButton("Transfer to editor") {
            comp.color = rs2Rgb
            colorField.text = rs2Rgb.toString()
            onColorApplied?.invoke()
        }

        val buttons = listOf(changeColorBtn, moveToEditorBtn)

        for (btn in buttons) {
            val wrapper = JPanel(BorderLayout())
            wrapper.isOpaque = false
            wrapper.border = EmptyBorder(0, 6, 0, 0)
            wrapper.add(btn, BorderLayout.CENTER)
            buttonPanel.add(wrapper)
            buttonPanel.add(Box.createRigidArea(Dimension(0, 6)))
        }

        for (btn in buttons) {
            buttonPanel.add(btn)
            buttonPanel.add(Box.createRigidArea(Dimension(0, 6)))
        }

        mainPanel.add(buttonPanel, BorderLayout.WEST)

        // Color preview panel (center)
        val previewPanel = JPanel()
        previewPanel.layout = BoxLayout(previewPanel, BoxLayout.Y_AXIS)

        colorPreview = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                g.color = selectedColor
                g.fillRect(0, 0, width, height)

                // Uses Rec. 709 luma weights to choose the label color; pure blue (0,0,255) gives
                // about 18.4, which is under 128, so the text is drawn white.
                val lum = 0.2126 * selectedColor.red +
                          0.7152 * selectedColor.green +
                          0.0722 * selectedColor.blue
                g.color = if (lum < 128) Color.WHITE else Color.BLACK
                val str = "Preview"
                g.font = Font("JetBrains Mono", Font.BOLD, 12)
                val fm = g.fontMetrics
                g.drawString(str, (width - fm.stringWidth(str)) / 2, (height + fm.height) / 2 - 4)
            }

            override fun getPreferredSize(): Dimension = Dimension(150, 150)
        }
        colorPreview.border = LineBorder(Color.DARK_GRAY, 1)
        previewPanel.add(colorPreview)
        previewPanel.add(Box.createRigidArea(Dimension(0, 6)))

        // Info panel under preview (RS2 + RGB)
        val infoPanel = JPanel(GridLayout(2, 1, 4, 4))
        rs2Label.horizontalAlignment = SwingConstants.CENTER
        rgbLabel.horizontalAlignment = SwingConstants.CENTER
        infoPanel.add(rs2Label)
        infoPanel.add(rgbLabel)
        previewPanel.add(infoPanel)

        mainPanel.add(previewPanel, BorderLayout.CENTER)

        // A color of zero counts as unset here, so a stored black opens as white.
        if (comp.color != 0) {
            selectedColor = Color(comp.color)
        }

        updateDisplay()
        pack()
        setLocationRelativeTo(null)
    }

    private fun createButton(text: String, action: (ActionEvent) -> Unit): JButton {
        val button = JButton(text)
        // Setting the preferred, maximum and minimum sizes to the same value stops BoxLayout from
        // stretching the buttons.
        button.preferredSize = Dimension(130, 24)
        button.maximumSize = button.preferredSize
        button.minimumSize = button.preferredSize
        button.isFocusPainted = false
        button.addActionListener { e -> action(e) }
        return button
    }

    private fun openColorChooser() {
        val chooser = JColorChooser(selectedColor)
        // The color is saved before the dialog opens, because the change listener below overwrites
        // selectedColor while the user browses.
        val previous = selectedColor
        // The dialog is modal, so setting it visible blocks until it closes; OK needs no handler
        // because changes already apply live, and Cancel restores the saved color.
        val dialog = JColorChooser.createDialog(this, "Select a Color", true, chooser, null) {
            selectedColor = previous
            updateDisplay()
        }
        chooser.selectionModel.addChangeListener {
            selectedColor = chooser.color
            updateDisplay()
        }
        dialog.isVisible = true
    }

    private fun updateDisplay() {
        colorPreview.repaint()
        rs2Label.text = "RS2: $rs2Rgb"
        // Masks the value to 24 bits and pads it to six hex digits; 16744448 prints as #FF8000.
        rgbLabel.text = "RGB: ${String.format("#%06X", (0xFFFFFF and rs2Rgb))}"
    }
}
