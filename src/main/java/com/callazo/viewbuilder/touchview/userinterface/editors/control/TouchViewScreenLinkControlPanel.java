/*
 * Lays out the link editor's Swing components; it creates labels, borders and sub-panels but
 * arranges input components supplied by the caller. createPanel gives the editor a vertical
 * container once, and createLinkPanel refills that container on every load with one of two
 * layouts: a single row of label and screen combo box, or a titled two-row grid pairing each radio
 * button with its combo box or device id field.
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

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class TouchViewScreenLinkControlPanel {

    public JPanel createPanel() {
        JPanel mainPanel = new JPanel();

        // Vertical stacking lets the editor append a link-parameter panel below the link section.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        return mainPanel;
    }

    /**
     * One row: a right-aligned caption beside the screen combo box.
     */
    private JPanel createScreenLinkPanel(ValidateableComboBox screenComboBox, LanguageInfo languageInfo) {
        JLabel screenLabel = new JLabel(languageInfo.getText("touchview.editor.link-to-screen"), SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());

        controlsPanel.add(screenLabel);
        controlsPanel.add(screenComboBox);
        BasicEditorAbstract.sizeField(screenComboBox);

        controlsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // makeCompactGrid needs rows times columns to equal the component count, here the label
        // and the combo box.
        SpringUtilities.makeCompactGrid(controlsPanel, 1, 2, // rows, cols
                0, 0,        //initX, initY
                5, 5);       //xPad, yPad

        BasicEditorAbstract.sizeField(screenComboBox);

        return controlsPanel;
    }

    /**
     * The 2x2 grid is filled row by row: screen radio button then combo box, then BACnet radio
     * button then device id field.
     */
    private JPanel createOptionalLinkPanel(JRadioButton linkToScreenRadioButton,
                                     JRadioButton linkToBACnetDeviceIdRadioButton,
                                     ValidateableComboBox screenComboBox,
                                     ValidateableTextField bacnetObjectIdTextField,
                                     LanguageInfo languageInfo) {
        // The radio captions are set here rather than when the buttons are built, from the
        // language texts.
        linkToScreenRadioButton.setText(languageInfo.getText("touchview.editor.link-to-screen.label"));
        linkToBACnetDeviceIdRadioButton.setText(languageInfo.getText("touchview.editor.link-to-bacnet-device-id.label"));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel linkToPanel = new JPanel();
        linkToPanel.setLayout(new SpringLayout());

        Border emptyBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        Border linkToBorder = javax.swing.BorderFactory.createTitledBorder(languageInfo.getText("touchview.editor.link-to"));
        linkToPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, linkToBorder));

        linkToPanel.add(linkToScreenRadioButton);
        linkToPanel.add(screenComboBox);
        linkToPanel.add(linkToBACnetDeviceIdRadioButton);
        linkToPanel.add(bacnetObjectIdTextField);

        // Adding or removing a component from this panel would need the grid size changed to
        // match.
        SpringUtilities.makeCompactGrid(linkToPanel, 2, 2, // rows, cols
            0, 0,        //initX, initY
            5, 5);       //xPad, yPad
        BasicEditorAbstract.sizeField(screenComboBox);
        BasicEditorAbstract.sizeField(bacnetObjectIdTextField);
        mainPanel.add(linkToPanel);

        return mainPanel;
    }

    /**
     * This will create the link panel depending upon what kind
     * of TouchView is being used. Controls with an optional link
     * let the user link via screen or BACnet Device Id, except
     * in a PIC6 view, which only gets the screen link panel.
     */
    public void createLinkPanel(TouchViewAdapter view,
                                 JPanel mainPanel,
                                 TouchViewControl touchViewControl,
                                 JRadioButton linkToScreenRadioButton,
                                 JRadioButton linkToBACnetDeviceIdRadioButton,
                                 ValidateableComboBox linkToScreenComboBox,
                                 ValidateableTextField bacnetObjectIdTextField,
                                 LanguageInfo languageInfo) {
        // Clearing first drops the previous layout and any parameter panel; since a Swing
        // component has only one parent, adding the reused combo box or text field to a new
        // sub-panel moves it there.
        mainPanel.removeAll();

        if(touchViewControl instanceof OptionalLink) {
            // PIC6 views get only the screen row even for optional links, so the radio buttons and
            // device id field stay off screen.
            if (!CustomViewType.PIC6.isMyType(view)) {
                mainPanel.add(createOptionalLinkPanel(linkToScreenRadioButton, linkToBACnetDeviceIdRadioButton,
                    linkToScreenComboBox, bacnetObjectIdTextField, languageInfo));
            } else {
                mainPanel.add(createScreenLinkPanel(linkToScreenComboBox, languageInfo));
            }
        }
        else
        {
            // Controls without an optional link always get the single screen row.
            mainPanel.add(createScreenLinkPanel(linkToScreenComboBox,languageInfo));
        }
    }
}
