/*
 * Shows a boolean label direction as a two-item combo box. Each item is drawn as the localised
 * label text, with the receptacle icon before it (true, input) or after it (false, output).
 * setupUI adds one Direction object per value, and setDisplayedField picks one by comparing the
 * field's text with "true", ignoring case. The combo's action listener writes the selected item's
 * toString, "true" or "false", back to the field. One shared LabelRendererPanel draws every cell,
 * and its icon placement and colours are reset on each call. Definition mode disables editing and
 * reports clicks to a SelectionListener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * This class is a customized combo box set up to handle display of the label direction.
 * The label direction is represented as a boolean value and is presented in the combo
 * with the receptacle icon either before (input) or after (output) the label text.
 */
public class LabelDirectionDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
    private MouseListener selectionMouseListener;
    private JComboBox labelCombo;
    /**
     * The only two Direction instances; Direction does not override equals, so selection matches
     * by identity and setDisplayedField must pass these exact objects.
     */
    private Direction input, output;

    public LabelDirectionDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    protected void setupUI()
    {
        labelCombo = new JComboBox();
        labelCombo.setRenderer(new ComboBoxRenderer());
        input = new Direction(true);
        output = new Direction(false);
        labelCombo.addItem(input);
        labelCombo.addItem(output);
        // Caps the height at 20 pixels; the width is whatever getWidth returns at this point.
        labelCombo.setMaximumSize(new Dimension(labelCombo.getWidth(), 20));
        labelCombo.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3)
                    showPopup(labelCombo, e.getPoint());
            }
        });
        // Fires on every selection change, made by the user or by the code, and stores "true" or
        // "false".
        labelCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final Direction direction = (Direction)labelCombo.getSelectedItem();
                displayedField.setValue(direction.toString());
            }
        });

    }


    /**
     * Returns the same panel for every cell, reconfigured on each call, so each cell sets the
     * direction and colours itself.
     */
    private class ComboBoxRenderer implements ListCellRenderer
    {
        private LabelRendererPanel labelRendererPanel;

        public ComboBoxRenderer()
        {
            labelRendererPanel = new LabelRendererPanel(getApplicationLanguageInfo());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Direction direction = (Direction)value;
            labelRendererPanel.setDirection(direction.isInput());
            final JPanel panel = labelRendererPanel.getMainPanel();
            // Selected cells take the list's selection colours and the rest take its normal
            // colours, so colours from the previous cell never carry over.
            if ( isSelected ) {
                panel.setBackground(list.getSelectionBackground());
                panel.setForeground(list.getSelectionForeground());
            } else {
                panel.setBackground(list.getBackground());
                panel.setForeground(list.getForeground());
            }

            return panel;
        }
    }

    private class Direction
    {
        private boolean isInput;
        public Direction(boolean input)
        {
            isInput = input;
        }
        public boolean isInput()
        {
            return isInput;
        }

        /**
         * This text is what the field stores and what setDisplayedField later compares with
         * "true".
         */
        public String toString()
        {
            return Boolean.toString(isInput);
        }
    }

    public void setDisplayedField(DisplayedField displayedField)
    {
        super.setDisplayedField(displayedField);
        // Example: "TRUE" or "true" selects input; "false", an empty string or any other text
        // selects output.
        boolean isInput = displayedField.getValue().equalsIgnoreCase(Boolean.TRUE.toString());
        if (isInput)
            labelCombo.setSelectedItem(input);
        else
            labelCombo.setSelectedItem(output);
    }



    public JComponent getComponent()
    {
        return labelCombo;
    }

    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * Lays out glue, input icon, a 3-pixel gap, label text, a 3-pixel gap, output icon, then glue,
     * so the group stays centred, and shows the icon on one side only. As an
     * InternationalizationObserver, it refreshes its font, text and icon when the language
     * changes.
     */
    public static class LabelRendererPanel implements InternationalizationObserver
    {
        private JPanel mainPanel;
        private JLabel inputReceptacle, labelTextReceptacle, outputReceptacle;
        private ImageIcon receptacleIcon;

        public LabelRendererPanel(LanguageInfo languageInfo)
        {
            mainPanel = new JPanel();
            inputReceptacle = new JLabel();
            labelTextReceptacle = new JLabel();
            outputReceptacle = new JLabel();
            // Must run before the sizing below, which reads the text label's preferred size and
            // the icon's dimensions.
            languageInfoChanged(languageInfo);

            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            mainPanel.add(Box.createHorizontalGlue());
            mainPanel.add(inputReceptacle);
            mainPanel.add(Box.createHorizontalStrut(3));
            mainPanel.add(labelTextReceptacle);
            mainPanel.add(Box.createHorizontalStrut(3));
            mainPanel.add(outputReceptacle);
            mainPanel.add(Box.createHorizontalGlue());
            inputReceptacle.setOpaque(false);
            labelTextReceptacle.setOpaque(false);
            outputReceptacle.setOpaque(false);
            mainPanel.setOpaque(true);
            // The panel and the text label are capped at the text's preferred size, and each icon
            // label at a square of the icon's larger side; for example, a 12×16 icon gives 16×16.
            int height = labelTextReceptacle.getPreferredSize().height;
            int width = labelTextReceptacle.getPreferredSize().width;
            mainPanel.setMaximumSize(new Dimension(width, height));
            labelTextReceptacle.setMaximumSize(new Dimension(width, height));
            int max = Math.max(receptacleIcon.getIconHeight(), receptacleIcon.getIconWidth());
            inputReceptacle.setMaximumSize(new Dimension(max, max));
            outputReceptacle.setMaximumSize(new Dimension(max, max));
        }

        /**
         * Exactly one of the two icon labels shows the icon, and the other is cleared.
         */
        public void setDirection(final boolean isInput)
        {
            if (isInput)
            {
                inputReceptacle.setIcon(receptacleIcon);
                outputReceptacle.setIcon(null);
            }
            else
            {
                inputReceptacle.setIcon(null);
                outputReceptacle.setIcon(receptacleIcon);
            }

        }

        public JPanel getMainPanel()
        {
            return mainPanel;
        }

		/**
		 * A new icon reaches the labels only on the next setDirection call, and the size caps set
		 * in the constructor are not recomputed.
		 */
		public void languageInfoChanged(final LanguageInfo languageInfo)
		{
			labelTextReceptacle.setFont(languageInfo.getFont());
			labelTextReceptacle.setText(languageInfo.getText("label"));
			receptacleIcon = languageInfo.getImageIcon("receptacle.png");
		}
    }

    public void finished()
    {
    }

    /**
     * Editing is disabled and the previous selection listener removed before a new one is added,
     * so repeated calls do not stack; a click passes false as the last argument when Ctrl is held.
     */
    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
        labelCombo.setEnabled(false);
        labelCombo.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                selectionListener.selected(displayedField, LabelDirectionDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        labelCombo.addMouseListener(selectionMouseListener);
    }

    public void highlight(boolean isHighlighted, Color highlightColor)
    {
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * Unlike the other components, this one requests focus at once, not through invokeLater, and
     * opens no popup.
     */
    public void setFocus()
    {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(labelCombo);
        labelCombo.requestFocus();
    }

    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
        // The combo's enabled state mirrors editability.
        labelCombo.setEnabled(editable);
    }
}
