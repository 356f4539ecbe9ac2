/*
 * Builds the Swing layout for the control style editor from widgets that the editor creates and
 * keeps, so this class only labels, arranges and groups them and never reads their values.
 * createPanel stacks a two-by-two grid of font size and font color rows above two titled
 * radio-button rows, one for horizontal and one for vertical alignment. It keeps the two alignment
 * rows so the show methods can hide whichever aspect a control does not support. createPanel has
 * to run before either show method, and each call replaces the kept rows.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * This class provides the UI for the font size, color and alignment style elements of a control.
 */
public class TouchViewControlStylePanel
{
    /**
     * Width of the strut placed between the color swatch and its change button.
     */
    private static int COLOR_COMPONENT_SPACING = 5;
    private static int BORDER_SIZE = 5;
    private static int COMPONENT_PADDING = 5;
    private JPanel horizontalAlignmentPanel;
    private JPanel verticalAlignmentPanel;

    public JPanel createPanel(JComboBox fontSizeBox, ColorSwatchPanel colorPanel
            , JRadioButton leftAlignButton, JRadioButton centerAlignButton, JRadioButton rightAlignButton
            , JRadioButton topAlignButton, JRadioButton middleAlignButton, JRadioButton bottomAlignButton
            , LanguageInfo languageInfo)
    {
        leftAlignButton.setText(languageInfo.getText("horizontal-alignment-left"));
        centerAlignButton.setText(languageInfo.getText("horizontal-alignment-center"));
        rightAlignButton.setText(languageInfo.getText("horizontal-alignment-right"));
        topAlignButton.setText(languageInfo.getText("vertical-alignment-top"));
        middleAlignButton.setText(languageInfo.getText("vertical-alignment-center"));
        bottomAlignButton.setText(languageInfo.getText("vertical-alignment-bottom"));
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10)); //Top, left, bottom, and right
        mainPanel.add(createStylePanel(fontSizeBox, colorPanel, languageInfo));
        horizontalAlignmentPanel = createAlignmentPanel(leftAlignButton, centerAlignButton
                , rightAlignButton, "horizontal-alignment", languageInfo);
        mainPanel.add(horizontalAlignmentPanel);
        mainPanel.add(Box.createVerticalStrut(5));
        verticalAlignmentPanel = createAlignmentPanel(topAlignButton, middleAlignButton
                , bottomAlignButton, "vertical-alignment", languageInfo);
        mainPanel.add(verticalAlignmentPanel);
        // Trailing glue takes up spare height, so the rows stay packed at the top when the panel
        // is taller than it needs to be.
        mainPanel.add(Box.createVerticalGlue());
        return mainPanel;
    }

    public void showHorizontalAlignmentPanel(boolean show)
    {
        horizontalAlignmentPanel.setVisible(show);
    }

    public void showVerticalAlignmentPanel(boolean show)
    {
        verticalAlignmentPanel.setVisible(show);
    }

    private JPanel createStylePanel(JComboBox fontSizeBox, ColorSwatchPanel colorPanel, LanguageInfo languageInfo)
    {
        final JLabel fontSizeLabel = new JLabel(languageInfo.getText("touchview.editor.font-size"), SwingConstants.RIGHT);
        final JLabel fontColorLabel = new JLabel(languageInfo.getText("touchview.editor.font-color"), SwingConstants.RIGHT);
        final JButton editColorButton = new JButton(languageInfo.getText("touchview.editor.change-button"));
        // The change button is wired to a ColorChangeListener that receives the swatch, the
        // button, the set of foreground colors and a translated title.
        editColorButton.addActionListener(new ColorChangeListener(colorPanel, editColorButton
                , TouchViewColor.getForegroundColors(), languageInfo.getText("touchview.editor.choose-text-color")));

        final JPanel fontSizePanel = new JPanel();
        fontSizePanel.setLayout(new BoxLayout(fontSizePanel, BoxLayout.X_AXIS));
        fontSizePanel.add(fontSizeBox);
        // Glue after the combo box takes up any spare width in this row.
        fontSizePanel.add(Box.createHorizontalGlue());

        final JPanel fontColorPanel = new JPanel();
        fontColorPanel.setLayout(new BoxLayout(fontColorPanel, BoxLayout.X_AXIS));
        fontColorPanel.add(colorPanel);
        fontColorPanel.add(Box.createHorizontalStrut(COLOR_COMPONENT_SPACING));
        fontColorPanel.add(editColorButton);
        fontColorPanel.add(Box.createHorizontalGlue());

        final JPanel stylePanel = new JPanel(new SpringLayout());
        // Added as label, field, label, field, so the grid laid out below pairs each label with
        // the field that follows it.
        stylePanel.add(fontSizeLabel);
        stylePanel.add(fontSizePanel);
        stylePanel.add(fontColorLabel);
        stylePanel.add(fontColorPanel);

        BasicEditorAbstract.sizeField(fontSizePanel);
        BasicEditorAbstract.sizeField(fontColorPanel);

        stylePanel.setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE));

        // Called only after all four children are added, with 2 rows and 2 columns, so the add
        // order above decides which label sits beside which field.
        SpringUtilities.makeCompactGrid(stylePanel, 2, 2, 10, 10, COMPONENT_PADDING, COMPONENT_PADDING);
        return stylePanel;
    }

    /**
     * Used for both axes; for the vertical row the buttons passed in are top, middle and bottom,
     * in the left, center and right slots.
     */
    private JPanel createAlignmentPanel(JRadioButton leftAlignButton, JRadioButton centerAlignButton, JRadioButton rightAlignButton
                , String groupBoxResourceKey, LanguageInfo languageInfo)
    {
        // The group makes the three buttons mutually exclusive, which the editor relies on when it
        // reads each alignment back as a single value.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(leftAlignButton);
        buttonGroup.add(centerAlignButton);
        buttonGroup.add(rightAlignButton);
        final JPanel radioButtonPanel = new JPanel();
        radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.X_AXIS));
        radioButtonPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText(groupBoxResourceKey)));
        // Glue on both sides centers the three buttons inside the titled border.
        radioButtonPanel.add(Box.createHorizontalGlue());
        radioButtonPanel.add(leftAlignButton);
        radioButtonPanel.add(centerAlignButton);
        radioButtonPanel.add(rightAlignButton);
        radioButtonPanel.add(Box.createHorizontalGlue());
        return radioButtonPanel;
    }
}
