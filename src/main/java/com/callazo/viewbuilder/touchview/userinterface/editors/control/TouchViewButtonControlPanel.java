/*
 * Builds the Swing layout for a button control's link settings. createPanel returns an empty
 * vertical container. createLinkPanel refills a given container with one of two link forms, chosen
 * from the control and the view. One form offers a choice between a screen and a BACnet device id,
 * with a custom link name section below it. The other is a single screen-selector grid. The caller
 * creates the input components and passes them in; these methods only set their localized labels,
 * place them in SpringLayout grids and size the fields.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.border.Border;

public class TouchViewButtonControlPanel
{
    /**
     * Returns a new, empty top-aligned container whose children stack top to bottom; content is
     * added later, for example through createLinkPanel.
     */
    public JPanel createPanel()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        return mainPanel;
    }

    /**
     * Lays out the screen-only link form as a 3-row by 2-column grid of label/input pairs: screen
     * selector, custom-link checkbox, then custom link text. The screen label is created here,
     * while the other two labels come from the caller and only get their text set.
     */
    private JPanel createScreenLinkPanel(ValidateableComboBox screenComboBox,
                                         JCheckBox useCustomLinkTextCheckBox,
                                         ValidateableTextField customLinkTextField,
                                         JLabel useCustomLinkLabel,
                                         JLabel customLinkLabel,
                                         LanguageInfo languageInfo)
    {
        JLabel screenLabel = new JLabel(languageInfo.getText("touchview.editor.link-to-screen"), JLabel.RIGHT);
        useCustomLinkLabel.setText(languageInfo.getText("touchview.editor.use_custom_link"));
        customLinkLabel.setText(languageInfo.getText("touchview.editor.custom_link"));

        JPanel controlsPanel = new JPanel(new SpringLayout());

        // Add order matters because makeCompactGrid reads children row by row. Each label must
        // directly precede its input, giving the 6 children a 3x2 grid needs.
        controlsPanel.add(screenLabel);
        controlsPanel.add(screenComboBox);
        controlsPanel.add(useCustomLinkLabel);
        controlsPanel.add(useCustomLinkTextCheckBox);
        controlsPanel.add(customLinkLabel);
        controlsPanel.add(customLinkTextField);
        BasicEditorAbstract.sizeField(screenComboBox);
        BasicEditorAbstract.sizeField(customLinkTextField);

        controlsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The arguments are rows, columns, initial x and y, and x and y padding. With 3 rows and 2
        // columns the panel must hold exactly 6 children, so adding or removing a row means
        // changing both the adds and this call.
        SpringUtilities.makeCompactGrid(controlsPanel, 3, 2, 10, 10, 5, 5);
        BasicEditorAbstract.sizeField(screenComboBox);
        BasicEditorAbstract.sizeField(customLinkTextField);

        return controlsPanel;
    }

    /**
     * Lays out the two-option link form. A titled "link to" box holds two radio-button rows, one
     * with the screen selector and one with the BACnet object id field. Below it, a separate 2x2
     * grid holds the custom link checkbox and text.
     */
    private JPanel createOptionalLinkPanel(JRadioButton linkToScreenRadioButton,
                                           JRadioButton linkToBACnetDeviceIdRadioButton,
                                           ValidateableComboBox screenComboBox,
                                           ValidateableTextField bacnetObjectIdTextField,
                                           JCheckBox useCustomLinkTextCheckBox,
                                           ValidateableTextField customLinkTextField,
                                           JLabel useCustomLinkLabel,
                                           JLabel customLinkLabel,
                                           LanguageInfo languageInfo)
    {
        linkToScreenRadioButton.setText(languageInfo.getText("touchview.editor.link-to-screen.label"));
        linkToBACnetDeviceIdRadioButton.setText(languageInfo.getText("touchview.editor.link-to-bacnet-device-id.label"));
        useCustomLinkLabel.setText(languageInfo.getText("touchview.editor.use_custom_link"));
        customLinkLabel.setText(languageInfo.getText("touchview.editor.custom_link"));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel linkToPanel = new JPanel();
        linkToPanel.setLayout(new SpringLayout());

        // The compound border puts a 5-pixel outer gap, with no bottom gap, outside the titled
        // frame. The custom link grid below has no top gap, so it sits directly under the frame.
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 0, 5);
        Border linkToBorder = BorderFactory.createTitledBorder(languageInfo.getText("touchview.editor.link-to"));
        linkToPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, linkToBorder));

        linkToPanel.add(linkToScreenRadioButton);
        linkToPanel.add(screenComboBox);
        linkToPanel.add(linkToBACnetDeviceIdRadioButton);
        linkToPanel.add(bacnetObjectIdTextField);

        // Two rows, each a radio button followed by its input, so the four children above must
        // stay in this order.
        SpringUtilities.makeCompactGrid(linkToPanel, 2, 2, 10, 10, 5, 5);

        JPanel customLinkNamePanel = new JPanel();
        customLinkNamePanel.setLayout(new SpringLayout());
        customLinkNamePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        customLinkNamePanel.add(useCustomLinkLabel);
        customLinkNamePanel.add(useCustomLinkTextCheckBox);
        customLinkNamePanel.add(customLinkLabel);
        customLinkNamePanel.add(customLinkTextField);

        SpringUtilities.makeCompactGrid(customLinkNamePanel, 2, 2, 10, 10, 5, 5);

        BasicEditorAbstract.sizeField(screenComboBox);
        BasicEditorAbstract.sizeField(bacnetObjectIdTextField);
        BasicEditorAbstract.sizeField(customLinkTextField);

        mainPanel.add(linkToPanel);
        mainPanel.add(customLinkNamePanel);

        return mainPanel;
    }

    /**
     * Clears mainPanel and refills it with one link form. The two-option form is used only when
     * the control implements OptionalLink and the view is not of the PIC6 custom type. Every other
     * case, including an OptionalLink control in a PIC6 view, gets the screen-only form, where the
     * radio buttons and BACnet field are not placed at all.
     */
    public void createLinkPanel(TouchViewAdapter view, JPanel mainPanel, TouchViewControl touchViewControl,
                                JRadioButton linkToScreenRadioButton,
                                JRadioButton linkToBACnetDeviceIdRadioButton,
                                ValidateableComboBox linkToScreenComboBox,
                                ValidateableTextField bacnetObjectIdTextField,
                                JCheckBox useCustomLinkTextCheckBox,
                                ValidateableTextField customLinkTextField,
                                JLabel useCustomLinkLabel,
                               JLabel customLinkLabel,
                               LanguageInfo languageInfo) {

        // Removing existing children first stops repeated calls from stacking several forms in the
        // same container.
        mainPanel.removeAll();
        if (touchViewControl instanceof OptionalLink && !CustomViewType.PIC6.isMyType(view))
        {

            mainPanel.add(createOptionalLinkPanel(linkToScreenRadioButton, linkToBACnetDeviceIdRadioButton, linkToScreenComboBox, bacnetObjectIdTextField, useCustomLinkTextCheckBox, customLinkTextField, useCustomLinkLabel, customLinkLabel, languageInfo));
        }
        else
        {
            mainPanel.add(createScreenLinkPanel(linkToScreenComboBox, useCustomLinkTextCheckBox, customLinkTextField, useCustomLinkLabel, customLinkLabel, languageInfo));
        }
    }
}
