/*
 * Asks the user, in a modal OK/Cancel prompt with two localized radio choices, how to handle an
 * image too large for the view port, and turns the answer into an int code. Spring builds it with
 * the builder UI's parent component, which positions the prompt.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.images.ViewPortImageHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Prompts user for options when an image is too large to fit the view port.
 *
 */
@Component
public class ViewPortImageDialog implements ViewPortImageHandler {


    /**
     * Written by the radio button listeners while the prompt is open, and reset to 1 at the start
     * of each call so an earlier answer never carries over.
     */
    private int chosenOption;
    private LanguageInfo languageInfo;

    private java.awt.Component parent;

    /**
     * @param builderUI The ViewBuilder user interface
     * @param languageInfo A bean to retrieve localized text
     */
    @Autowired
    public ViewPortImageDialog(BuilderUI builderUI, LanguageInfo languageInfo) {
        this.parent = builderUI.getParent();
        this.languageInfo = languageInfo;
    }

    /**
     * Asks the user how to handle an image too large for the view port.
     *
     * @return 1 to shrink to fit, 2 to grow to accommodate, 0 if the dialog was cancelled.
     */
    @Override
    public int handleImageTooLarge(){
        JLabel label = new JLabel(languageInfo.getText("touchview.view-port-image-dialog.label1"));
        JLabel label2 = new JLabel(languageInfo.getText("touchview.view-port-image-dialog.label2"));
        ButtonGroup buttonGroup = new ButtonGroup();
        JRadioButton shrinkToFit = new JRadioButton(languageInfo.getText("touchview.view-port-image-dialog.shrink-option"));
        JRadioButton growToAccommodate = new JRadioButton(languageInfo.getText("touchview.view-port-image-dialog.grow-option"));
        shrinkToFit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each listener is attached to one button, so the source test always matches; only
                // a selected button changes the code.
                if (e.getSource() == shrinkToFit && shrinkToFit.isSelected())
                    chosenOption = 1;
            }
        });
        growToAccommodate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == growToAccommodate && growToAccommodate.isSelected())
                    chosenOption = 2;
            }
        });
        shrinkToFit.setSelected(true);
        // setSelected fires no ActionEvent, so the default code matching the preselected shrink
        // option is set by hand.
        chosenOption = 1;
        // The group keeps the two choices exclusive, so the last selected button decides the code.
        buttonGroup.add(shrinkToFit);
        buttonGroup.add(growToAccommodate);
        JPanel  panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(label);
        panel.add(label2);
        panel.add(Box.createVerticalStrut(10));
        panel.add(shrinkToFit);
        panel.add(Box.createVerticalStrut(5));
        panel.add(growToAccommodate);
        // Blocks until closed; Cancel and closing the window both differ from OK_OPTION, so either
        // gives 0 whatever radio button was selected.
        int result = JOptionPane.showConfirmDialog(parent, panel, languageInfo.getText("touchview.view-port-image-dialog.title"),
                JOptionPane.OK_CANCEL_OPTION);
        if(result != JOptionPane.OK_OPTION){
            chosenOption = 0;
        }

        return chosenOption;
    }

}
