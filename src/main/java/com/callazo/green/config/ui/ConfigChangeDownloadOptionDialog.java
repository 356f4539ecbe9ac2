/*
 * Modal dialog that asks how widely a new download option should apply: this device only, all
 * devices using the definition, or all devices of the model, with network-limited forms of the
 * last two. The constructor fills the header from newOption and the labels from definition and
 * model, then builds the dialog. show blocks until a button or Escape closes it and returns one of
 * THIS, ALL_DRIVERS, ALL_DRIVERS_ON_NETWORK, ALL_MODELS, ALL_MODELS_ON_NETWORK or CANCEL.
 */
package com.callazo.green.config.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class ConfigChangeDownloadOptionDialog {

    /**
     * The results of show and the OK and CANCEL button tags share one numbering, so every value
     * must stay distinct.
     */
    public static final int THIS = 1;
    public static final int ALL_DRIVERS = 2;
    public static final int ALL_DRIVERS_ON_NETWORK = 5;
    public static final int ALL_MODELS = 6;
    public static final int ALL_MODELS_ON_NETWORK = 7;
    public static final int CANCEL = 3;
    public static final int OK = 4;

    protected JDialog dialog;

    JLabel headerText = new JLabel();

    JRadioButton thisButton = new JRadioButton();
    JRadioButton allDriversButton = new JRadioButton();
    JRadioButton allDriversOnNetworkButton = new JRadioButton();
    JRadioButton allModelsButton = new JRadioButton();
    JRadioButton allModelsOnNetworkButton = new JRadioButton();
    JButton cancelButton = new JButton("Cancel");
    JButton okButton = new JButton("OK");

    ButtonGroup group = new ButtonGroup();

    /**
     * Starts as CANCEL and is set only by ButtonAction, so closing the window from its frame
     * yields CANCEL.
     */
    protected int choice = CANCEL;

    public ConfigChangeDownloadOptionDialog(Window parentFrame, final String definition, final String model, final String newOption) {
        headerText.setText(newOption);
        thisButton.setText("Only this device");
        // Definition and model are inserted as given, inside quotes; a null one shows as the text
        // null.
        allDriversButton.setText("All devices currently using '" + definition + "'");
        allDriversOnNetworkButton.setText("All devices currently using '" + definition + "' on this network");
        allModelsButton.setText("All devices of model '" + model + "'");
        allModelsOnNetworkButton.setText("All devices of model '" + model + "' on this network");
        dialog = new JDialog(parentFrame, "Change which devices?", Dialog.ModalityType.DOCUMENT_MODAL);

        setupUI();
    }

    protected void setupUI() {
        if (dialog == null)
            return;

        // event listeners
        cancelButton.addActionListener(new ButtonAction(CANCEL));
        okButton.addActionListener(new ButtonAction(OK));
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape clicks Cancel, which goes through ButtonAction, so the result is CANCEL.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                cancelButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        setupPanels();

        // Makes this device the default. The user cannot clear a selected radio button in a group,
        // so OK normally finds one option selected.
        thisButton.setSelected(true);

        dialog.pack();

        dialog.setLocationRelativeTo(dialog.getOwner());
    }

    private void setupPanels(){
        Container contentPane = dialog.getContentPane();
        JPanel topPanel = new JPanel();
        JPanel bottomPanel = new JPanel();

        // setup layouts for each panel
        contentPane.setLayout(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
        contentPane.add(topPanel, BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);

        topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.Y_AXIS));
        bottomPanel.setLayout(new FlowLayout());

        // add components to panels
        group.add(thisButton);
        group.add(allDriversButton);
        group.add(allDriversOnNetworkButton);
        group.add(allModelsButton);
        group.add(allModelsOnNetworkButton);
        // The header label sits above the radio buttons. The buttons follow the same order as the
        // checks in ButtonAction.
        topPanel.add(headerText);
        topPanel.add(thisButton);
        topPanel.add(allDriversButton);
        topPanel.add(allDriversOnNetworkButton);
        topPanel.add(allModelsButton);
        topPanel.add(allModelsOnNetworkButton);
        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
    }

    public int show() {
        // setVisible blocks on the modal dialog until it is disposed or hidden, then the stored
        // choice is returned.
        if (dialog != null) dialog.setVisible(true);
        return choice;
    }

    // *------------------------------------------- PROTECTED INNER CLASSES ---------------------------------------------

    protected class ButtonAction extends AbstractAction {

        private int thisButtonsChoice = CANCEL;

        public ButtonAction(final int thisButtonsChoice){
            this.thisButtonsChoice = thisButtonsChoice;
        }

        public void actionPerformed(ActionEvent e) {
            // The checks run from narrowest to widest. For example, with the model-on-network
            // button selected, OK gives ALL_MODELS_ON_NETWORK, which is 7. If no button were
            // selected, choice would keep its previous value.
            if (thisButtonsChoice == OK) {
                if (thisButton.isSelected())
                    choice = THIS;
                else if (allDriversButton.isSelected())
                    choice = ALL_DRIVERS;
                else if (allDriversOnNetworkButton.isSelected())
                    choice = ALL_DRIVERS_ON_NETWORK;
                else if (allModelsButton.isSelected())
                    choice = ALL_MODELS;
                else if (allModelsOnNetworkButton.isSelected())
                    choice = ALL_MODELS_ON_NETWORK;
            } else
                choice = CANCEL;
            dialog.dispose();
        }
    }
}
