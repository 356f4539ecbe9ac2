/*
 * Modal dialog that asks whether a definition change applies to this node only or to every node
 * using the old definition. For devices it also offers every such device on the same network. The
 * constructor picks the label texts and title from isDriver and isView, then builds the dialog.
 * show blocks until the dialog closes and returns THIS, ALL, ALL_DRIVERS_ON_NETWORK or CANCEL.
 */
package com.callazo.green.config.ui;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceNodeHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class ConfigChangeDefinitionDialog {

    /**
     * One numbering is shared by the results of show and by the OK and CANCEL button tags, so the
     * values must stay distinct.
     */
    public static final int THIS = 1;
    public static final int ALL = 2;
    public static final int ALL_DRIVERS_ON_NETWORK = 5;
    public static final int CANCEL = 3;
    public static final int OK = 4;

    protected JDialog dialog;

    JRadioButton thisButton = new JRadioButton();
    JRadioButton allButton = new JRadioButton();
    /**
     * Created only in the device case. Otherwise it stays null, and setupPanels and ButtonAction
     * both check for that.
     */
    JRadioButton allOnNetworkButton;
    JButton cancelButton = new JButton("Cancel");
    JButton okButton = new JButton("OK");

    ButtonGroup group = new ButtonGroup();

    /**
     * Starts as CANCEL and is changed only by ButtonAction, so closing the window from its frame
     * makes show return CANCEL.
     */
    protected int choice = CANCEL;

    public ConfigChangeDefinitionDialog(Window parentFrame, final boolean isDriver, final boolean isView, final String oldDefinition, final String newDefinition, final CoreEquipmentNode myEquipment, final List<CoreEquipmentNode> otherEquipment) {
        String thisButtonText;
        String allButtonText;

        if (isDriver) {
            thisButtonText = "Only change this device to use '" + newDefinition + "'";
            allButtonText = "All devices currently using '" + oldDefinition + "' to use '" + newDefinition + "'. " + createUsagesString(otherEquipment);
            // Only devices get the network option. Its count comes from the other equipment
            // narrowed to this device's network.
            final List<CoreEquipmentNode> driversForNetwork = filterForNetwork(myEquipment, otherEquipment);
            allOnNetworkButton = new JRadioButton("All devices on this network currently using '" + oldDefinition + "' to use '" + newDefinition + "'. " + createUsagesString(driversForNetwork));
            dialog = new JDialog(parentFrame, "Change which devices?", Dialog.ModalityType.DOCUMENT_MODAL);
        } else {
            if (isView) {
                thisButtonText = "Apply view changes to only this equipment.";
                allButtonText = "Apply view changes to all equipment using this Control Program.";
                dialog = new JDialog(parentFrame, "Change Which Equipment Views?", Dialog.ModalityType.DOCUMENT_MODAL);
            } else {
                thisButtonText = "Only this equipment to use '" + newDefinition + "'";
                allButtonText = "All equipment currently using '" + oldDefinition + "' to use '" + newDefinition + "' " + createUsagesString(otherEquipment);
                dialog = new JDialog(parentFrame, "Change Which Equipment?", Dialog.ModalityType.DOCUMENT_MODAL);
            }
        }
        thisButton.setText(thisButtonText);
        allButton.setText(allButtonText);

        setupUI();
    }

    /**
     * If finding the network or filtering throws CoreNotFoundException, the method returns a copy
     * of the whole list. The network option then shows the same count as the all option.
     */
    private List<CoreEquipmentNode> filterForNetwork(final CoreEquipmentNode myEquipment, final List<CoreEquipmentNode> otherEquipment) {
        List<CoreEquipmentNode> driversForNetwork;
        try {
            driversForNetwork = DeviceNodeHelper.filterDriversForNetwork(otherEquipment, (CoreNetwork) myEquipment.findMyNetwork());
        } catch (CoreNotFoundException e) {
            // no network found: fall back to all of the other equipment
            driversForNetwork = new ArrayList<CoreEquipmentNode>(otherEquipment);
        }
        return driversForNetwork;
    }

    /**
     * A list of exactly one names that node by its path, as in 'Used in 1 other node (path)'. Any
     * other size, including an empty list, gives a count such as 'Used by 0 other nodes'. A null
     * list throws on size().
     */
    private String createUsagesString(final List<CoreEquipmentNode> otherEquipment) {
        if (otherEquipment.size() == 1) {
            return "Used in 1 other node (" + otherEquipment.get(0).getPath() + ")";
        } else {
            return "Used by " + otherEquipment.size() + " other nodes";
         }
    }

    protected void setupUI() {
        if (dialog == null)
            return;

        // event listeners
        cancelButton.addActionListener(new ButtonAction(CANCEL));
        okButton.addActionListener(new ButtonAction(OK));
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape clicks the Cancel button, so it goes through the same ButtonAction and closes
        // with CANCEL.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                cancelButton.doClick();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        setupPanels();

        // This node is the default answer if OK is pressed straight away.
        thisButton.setSelected(true);

        // Packing first gives the dialog its final size, so setLocationRelativeTo centres that
        // size over the owner.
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
        group.add(allButton);
        group.add(thisButton);
        // Panel order is the all option, then this node, then the network option when present.
        topPanel.add(allButton);
        topPanel.add(thisButton);
        if (allOnNetworkButton != null) {
            group.add(allOnNetworkButton);
            topPanel.add(allOnNetworkButton);
        }
        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
    }

    public int show() {
        // setVisible blocks until ButtonAction disposes the modal dialog or the window is closed.
        // The stored choice is then returned.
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
            // On OK, THIS wins if its button is selected. Otherwise ALL is assumed, and it is
            // replaced by ALL_DRIVERS_ON_NETWORK when that button exists and is selected.
            if (thisButtonsChoice == OK) {
                if (thisButton.isSelected())
                    choice = THIS;
                else {
                    choice = ALL;
                    if ((allOnNetworkButton != null) && allOnNetworkButton.isSelected()) {
                        choice = ALL_DRIVERS_ON_NETWORK;
                    }
                }
            } else
                choice = CANCEL;
            dialog.dispose();
        }
    }

}
