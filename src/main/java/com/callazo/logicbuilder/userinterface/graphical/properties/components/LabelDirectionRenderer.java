/*
 * Renders a table cell as a centred row holding a left icon slot, a translated "label" text and a
 * right icon slot. The cell value is read as a DisplayedField whose value says whether the label
 * is an input. One shared LabelRendererPanel is reconfigured per call: setDirection puts the
 * receptacle icon on the left for an input and on the right otherwise. LabelRendererPanel also
 * implements InternationalizationObserver, so languageInfoChanged can refresh its font, text and
 * icon.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class LabelDirectionRenderer implements TableCellRenderer {

    /**
     * One panel instance is reconfigured and returned for every cell, so each call must set all
     * state the cell depends on before returning.
     */
    private LabelRendererPanel labelRenderer;

    public LabelDirectionRenderer(LanguageInfo languageInfo) {
        labelRenderer = new LabelRendererPanel(languageInfo);
        // Background and border are set once here and never per cell, so selected or focused cells
        // look the same as any other cell.
        labelRenderer.getMainPanel().setBackground(RendererConstants.NOT_FOCUSED_BACKGROUND_COLOR);
        labelRenderer.getMainPanel().setBorder(RendererConstants.NOT_FOCUSED_RENDERER_BORDER_WITHOUT_BUFFER);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {

        // The cast assumes each value in this column is a DisplayedField; a value of "true" in any
        // letter case means input, and anything else means output.
        DisplayedField displayedField = (DisplayedField) value;
        boolean isInput = displayedField.getValue().equalsIgnoreCase(Boolean.TRUE.toString());
        labelRenderer.setDirection(isInput);
        return labelRenderer.getMainPanel();
    }




// ************************************************************************
// *********************** Helper Class ***********************************
// ************************************************************************

    public static class LabelRendererPanel implements InternationalizationObserver {

        private JPanel mainPanel = new JPanel();
        private JLabel inputReceptacle = new JLabel();
        private JLabel labelTextReceptacle = new JLabel();
        private JLabel outputReceptacle = new JLabel();
        /**
         * Held separately from the labels because setDirection moves it between the two icon slots
         * on each call.
         */
        private ImageIcon receptacleIcon;


        public LabelRendererPanel(LanguageInfo languageInfo) {
            // Runs before the panel is built so the font, text and icon exist before the first
            // setDirection call.
            languageInfoChanged(languageInfo);
            // build the panel.
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            // Glue on both ends centres the icon-text-icon group, with 3-pixel struts keeping the
            // text off the icons.
            mainPanel.add(Box.createHorizontalGlue());
            mainPanel.add(inputReceptacle);
            mainPanel.add(Box.createHorizontalStrut(3));
            mainPanel.add(labelTextReceptacle);
            mainPanel.add(Box.createHorizontalStrut(3));
            mainPanel.add(outputReceptacle);
            mainPanel.add(Box.createHorizontalGlue());
        }



        /**
         * Exactly one slot gets the icon and the other is cleared, so a reused panel never shows
         * icons on both sides.
         */
        public void setDirection(boolean isInput) {
            if (isInput) {
                inputReceptacle.setIcon(receptacleIcon);
                outputReceptacle.setIcon(null);
            } else {
                inputReceptacle.setIcon(null);
                outputReceptacle.setIcon(receptacleIcon);
            }
        }



        public JPanel getMainPanel() {
            return mainPanel;
        }



        public void languageInfoChanged(LanguageInfo languageInfo) {
            labelTextReceptacle.setFont(languageInfo.getFont());
            labelTextReceptacle.setText(languageInfo.getText("label"));
            // Only the field is replaced here; the labels show the new icon only after the next
            // setDirection call.
            receptacleIcon = languageInfo.getImageIcon("receptacle.png");
        }

    }

}
