/*
 * Provides a menu action that opens a document-modal "Display Options" dialog of check boxes,
 * which choose the node properties to show and whether display options are on at all. The
 * constructor builds one enable action and one SetNodeDisplayOptionAction per TypicalProperty,
 * registers with the DatabaseLord, and starts disabled. The database callbacks then enable the
 * action while a database is loaded. Each time the action fires, a new DisplayOptionSelectionPanel
 * wraps those same shared actions in new check boxes and seeds their ticks from the controller's
 * node display options. The panel listens to the enable action until Close disposes the dialog.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Its observer callbacks only switch the enabled flag; the changes to the options themselves are
 * carried out by the check box actions.
 */
public class SetNodeDisplayOptionSelectionsAction extends AbstractAction implements DatabaseLord.DatabaseObserver {

    /**
     * Created once in init and shared by every dialog this action opens; its property changes are
     * mirrored onto the enable check box of whichever panel is currently listening.
     */
    private AbstractAction nodeDisplayEnableAction;

    /**
     * Each of these holds a SetNodeDisplayOptionAction for one TypicalProperty; the panel casts
     * them back to that class to read the property, so init must keep assigning that class to
     * them.
     */
    private AbstractAction nodeDisplayReferenceNameAction;
    private AbstractAction nodeDisplayTypeAction;
    private AbstractAction nodeDisplayViewsAction;
    private AbstractAction nodeDisplayNotationsAction;
    private AbstractAction nodeDisplayBACnetObjectIDAction;
    private AbstractAction nodeDisplayBACnetObjectNameAction;
    private AbstractAction nodeDisplayAddressAction;
    private AbstractAction nodeDisplayProtocolAction;
    private AbstractAction nodeDisplayBBMDAction;
    private AbstractAction nodeDisplayChangeReasonAction;

    private JPanel selectionsPanel;
    /**
     * Holds the dialog while it is showing; closeDialog disposes it through this field, and
     * actionPerformed clears it once setVisible returns.
     */
    private JDialog selectionsDialog;
    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;

    public SetNodeDisplayOptionSelectionsAction(ConfigMainFrame configMainFrame,
                                       SiteBuilderController siteBuilderController,
                                            String actionItemText) {
        super(actionItemText);
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
        // init must run before the dialog can be opened, because the panel builds its check boxes
        // from these action fields.
        init();
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        // Stays disabled until databaseLoaded reports a loaded database.
        setEnabled(false);
    }

    public void init() {
        nodeDisplayEnableAction = new SetNodeDisplayOptionEnableAction(configMainFrame,
                                                                       siteBuilderController,
                                                                       "Enable Display Options");
        // Binds the enable accelerator at the main frame with WHEN_IN_FOCUSED_WINDOW, so the key
        // can reach the enable action without the dialog being open.
        configMainFrame.registerKeyboardAction(nodeDisplayEnableAction,
                                               ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR,
                                               JComponent.WHEN_IN_FOCUSED_WINDOW);

        // One action per TypicalProperty; the panel reads the property given here back through
        // getTypicalProperty to decide the check box's initial tick.
        nodeDisplayReferenceNameAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                                   siteBuilderController,
                                                                   TypicalProperty.ReferenceName);
        
        nodeDisplayTypeAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                        siteBuilderController,
                                                        TypicalProperty.Type);
        
        nodeDisplayViewsAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                            siteBuilderController,
                                                            TypicalProperty.Views);
        
        nodeDisplayNotationsAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                           siteBuilderController,
                                                           TypicalProperty.Notations);
        
        nodeDisplayBACnetObjectIDAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                               siteBuilderController,
                                                               TypicalProperty.BacnetID);

        nodeDisplayBACnetObjectNameAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                               siteBuilderController,
                                                               TypicalProperty.BacnetObjectName);

        nodeDisplayAddressAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                                     siteBuilderController,
                                                                     TypicalProperty.Address);
        nodeDisplayProtocolAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                                     siteBuilderController,
                                                                     TypicalProperty.Protocol);
        
        nodeDisplayBBMDAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                               siteBuilderController,
                                                               TypicalProperty.BBMD);

        nodeDisplayChangeReasonAction = new SetNodeDisplayOptionAction(configMainFrame,
                                                          siteBuilderController,
                                                          TypicalProperty.ChangeReason);
    }

    public void actionPerformed(ActionEvent event) {

        // The dialog is document-modal, so it blocks the main window's document while open, and
        // setVisible below does not return until the dialog is disposed.
        selectionsDialog = new JDialog(configMainFrame.getWindow(), "Display Options",
                                       Dialog.ModalityType.DOCUMENT_MODAL);
        
        // A new panel is built on each opening, so the check box states are re-read from the
        // current node display options every time.
        selectionsPanel = new DisplayOptionSelectionPanel();
        // The panel sets its own size of 230 by 360 during construction, so the dialog takes that
        // size; this call must follow the panel's construction.
        selectionsDialog.setSize(selectionsPanel.getSize());
        selectionsDialog.getContentPane().add(selectionsPanel);
        selectionsDialog.setLocationRelativeTo(selectionsDialog.getOwner());
        selectionsDialog.setVisible(true);
        // Runs only after the modal dialog has closed; clearing the field drops the reference to
        // the disposed dialog.
        selectionsDialog = null;
    }

    /**
     * Builds the dialog content: the enable box with its accelerator hint, a column of
     * per-property boxes framed by etched lines, and Close and Help buttons, all centered with
     * glue.
     */
    private class DisplayOptionSelectionPanel extends JPanel implements PropertyChangeListener {

        private JCheckBox nodeDisplayEnableCheckBox;
        private JCheckBox nodeDisplayReferenceNameCheckBox;
        private JCheckBox nodeDisplayDefinitionNameCheckBox;
        private JCheckBox nodeDisplayGraphicsNameCheckBox;
        private JCheckBox nodeDisplayNotationsCheckBox;
        private JCheckBox nodeDisplayBACnetObjectIDCheckBox;
        private JCheckBox nodeDisplayBACnetObjectNameCheckBox;
        private JCheckBox nodeDisplayAddressCheckBox;
        private JCheckBox nodeDisplayProtocolCheckBox;
        private JCheckBox nodeDisplayBBMDCheckBox;
        private JCheckBox nodeDisplayChangeReasonCheckBox;
        private JButton closeButton;
        private HelpLinks.HelpButton helpButton;

        /**
         * The buttons are created before init because init adds them to the layout and attaches
         * their listeners.
         */
        public DisplayOptionSelectionPanel() {
            this.closeButton = new JButton("Close");
            this.helpButton = new HelpLinks.HelpButton("Help");
            init();
        }

        public void init() {

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setSize(new Dimension(230, 360));

            // JCheckBox(Action) takes its text and enabled state from the action, and clicking the
            // box invokes that action.
            nodeDisplayEnableCheckBox = new JCheckBox(nodeDisplayEnableAction);
            // The dialog is its own window, so the accelerator is bound again on a component
            // inside it; WHEN_IN_FOCUSED_WINDOW makes the key fire the enable action while the
            // dialog has focus.
            nodeDisplayEnableCheckBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR, "AcceleratorKey");
            nodeDisplayEnableCheckBox.getActionMap().put("AcceleratorKey", nodeDisplayEnableAction);

            nodeDisplayReferenceNameCheckBox = new JCheckBox(nodeDisplayReferenceNameAction);
            // The definition-name box is driven by the Type action and the graphics-name box by
            // the Views action, so these field names differ from the properties they control.
            nodeDisplayDefinitionNameCheckBox = new JCheckBox(nodeDisplayTypeAction);
            nodeDisplayGraphicsNameCheckBox = new JCheckBox(nodeDisplayViewsAction);
            nodeDisplayNotationsCheckBox = new JCheckBox(nodeDisplayNotationsAction);
            nodeDisplayBACnetObjectIDCheckBox = new JCheckBox(nodeDisplayBACnetObjectIDAction);
            nodeDisplayBACnetObjectNameCheckBox = new JCheckBox(nodeDisplayBACnetObjectNameAction);
            nodeDisplayAddressCheckBox = new JCheckBox(nodeDisplayAddressAction);
            nodeDisplayProtocolCheckBox = new JCheckBox(nodeDisplayProtocolAction);
            nodeDisplayBBMDCheckBox = new JCheckBox(nodeDisplayBBMDAction);
            nodeDisplayChangeReasonCheckBox = new JCheckBox(nodeDisplayChangeReasonAction);

            nodeDisplayEnableCheckBox.setMnemonic('E');
            nodeDisplayReferenceNameCheckBox.setMnemonic('R');
            nodeDisplayDefinitionNameCheckBox.setMnemonic('T');
            nodeDisplayGraphicsNameCheckBox.setMnemonic('V');
            nodeDisplayNotationsCheckBox.setMnemonic('N');
            nodeDisplayBACnetObjectIDCheckBox.setMnemonic('I');
            nodeDisplayBACnetObjectNameCheckBox.setMnemonic('B');
            nodeDisplayAddressCheckBox.setMnemonic('A');
            nodeDisplayProtocolCheckBox.setMnemonic('P');
            nodeDisplayBBMDCheckBox.setMnemonic('B');
            nodeDisplayChangeReasonCheckBox.setMnemonic('C');

            // The ticks are set directly rather than through the actions, and setSelected fires no
            // action event, so opening the dialog does not change any option.
            if(siteBuilderController.getNodeDisplayOptions().isActive()) {
                nodeDisplayEnableCheckBox.setSelected(true);
            }

            // Each property box is ticked only when the controller reports that property's
            // decorator as chosen; the property is taken from the box's own action, which keeps
            // the box and the option matched.
            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayReferenceNameAction).getTypicalProperty())) {
                nodeDisplayReferenceNameCheckBox.setSelected(true);
            }

            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayViewsAction).getTypicalProperty())) {
                nodeDisplayGraphicsNameCheckBox.setSelected(true);
            }

            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayTypeAction).getTypicalProperty())) {
                nodeDisplayDefinitionNameCheckBox.setSelected(true);
            }

            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayBACnetObjectIDAction).getTypicalProperty())) {
                nodeDisplayBACnetObjectIDCheckBox.setSelected(true);
            }
            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayBACnetObjectNameAction).getTypicalProperty())) {
                nodeDisplayBACnetObjectNameCheckBox.setSelected(true);
            }
            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                     ((SetNodeDisplayOptionAction)nodeDisplayAddressAction).getTypicalProperty())) {
                nodeDisplayAddressCheckBox.setSelected(true);
            }
            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayProtocolAction).getTypicalProperty())) {
                nodeDisplayProtocolCheckBox.setSelected(true);
            }

            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayNotationsAction).getTypicalProperty())) {
                nodeDisplayNotationsCheckBox.setSelected(true);
            }

            if (siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                ((SetNodeDisplayOptionAction) nodeDisplayBBMDAction).getTypicalProperty()))
            {
                nodeDisplayBBMDCheckBox.setSelected(true);
            }

            if(siteBuilderController.getNodeDisplayOptions().hasDecoratorBeenChosen(
                    ((SetNodeDisplayOptionAction)nodeDisplayChangeReasonAction).getTypicalProperty())) {
                nodeDisplayChangeReasonCheckBox.setSelected(true);
            }

            add(Box.createVerticalGlue());
            add(Box.createVerticalStrut(10));

            // Builds the hint shown beside the enable box from the modifier text, the
            // look-and-feel delimiter and the key text; with no modifiers only the key text
            // remains. For example, a stroke with Shift and F5 gives "Shift", then the delimiter,
            // then "F5".
            String acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
            
            String acceleratorText = "";

            int modifiers = ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR.getModifiers();
            if (modifiers > 0) {
                acceleratorText = KeyEvent.getKeyModifiersText(modifiers);
                acceleratorText += acceleratorDelimiter;
            }
            acceleratorText += KeyEvent.getKeyText(ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR.getKeyCode());

            JLabel acceleratorLabel = new JLabel(acceleratorText);
            // Uses the menu accelerator font so the hint looks like a menu shortcut.
            acceleratorLabel.setFont(UIManager.getFont("MenuItem.acceleratorFont"));
            
            JPanel nodeDisplayEnablePanel = new JPanel();
            nodeDisplayEnablePanel.setLayout(new BoxLayout(nodeDisplayEnablePanel, BoxLayout.X_AXIS));
            nodeDisplayEnablePanel.add(nodeDisplayEnableCheckBox);
            nodeDisplayEnablePanel.add(Box.createHorizontalStrut(5));
            nodeDisplayEnablePanel.add(acceleratorLabel);
            // Caps the row's height at the check box's maximum height while keeping its own width
            // limit, so the Y-axis BoxLayout does not stretch this row vertically.
            nodeDisplayEnablePanel.setMaximumSize(new Dimension((int)nodeDisplayEnablePanel.getMaximumSize().getWidth(),
                    (int)nodeDisplayEnableCheckBox.getMaximumSize().getHeight()));

            JPanel optionsPanel = new JPanel();
            optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
            
            // BoxLayout places children by their alignmentX; giving every row LEFT_ALIGNMENT lines
            // them up at the left edge, whereas mixed values would offset them from each other.
            nodeDisplayEnablePanel.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayReferenceNameCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayGraphicsNameCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayDefinitionNameCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayBACnetObjectIDCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayBACnetObjectNameCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayAddressCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayProtocolCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayBBMDCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayNotationsCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            nodeDisplayChangeReasonCheckBox.setAlignmentX(LEFT_ALIGNMENT);
            
            // The order of these add calls sets the on-screen order, which differs from the order
            // the fields are declared in.
            optionsPanel.add(nodeDisplayEnablePanel);
            optionsPanel.add(ComponentUtility.getEtchedLine());
            optionsPanel.add(nodeDisplayReferenceNameCheckBox);
            optionsPanel.add(nodeDisplayGraphicsNameCheckBox);
            optionsPanel.add(nodeDisplayDefinitionNameCheckBox);
            optionsPanel.add(nodeDisplayBACnetObjectIDCheckBox);
            optionsPanel.add(nodeDisplayBACnetObjectNameCheckBox);
            optionsPanel.add(nodeDisplayAddressCheckBox);
            optionsPanel.add(nodeDisplayProtocolCheckBox);
            optionsPanel.add(nodeDisplayBBMDCheckBox);
            optionsPanel.add(nodeDisplayNotationsCheckBox);
            optionsPanel.add(nodeDisplayChangeReasonCheckBox);
            optionsPanel.add(ComponentUtility.getEtchedLine());
            // Horizontal glue on both sides centers the option column in the dialog.
            JPanel optionsContainerPanel = new JPanel();
            optionsContainerPanel.setLayout(new BoxLayout(optionsContainerPanel, BoxLayout.X_AXIS));
            optionsContainerPanel.add(Box.createHorizontalGlue());
            optionsContainerPanel.add(optionsPanel);
            optionsContainerPanel.add(Box.createHorizontalGlue());
            add(optionsContainerPanel);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(closeButton);
            buttonPanel.add(Box.createHorizontalStrut(5));
            buttonPanel.add(helpButton);
            buttonPanel.add(Box.createHorizontalGlue());
            
            add(buttonPanel);
            add(Box.createVerticalStrut(10));
            add(Box.createVerticalGlue());

            // The Close button leads to closeDialog, which removes the property listener before
            // disposing the dialog.
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    closeDialog();
                }
            });

            helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Opens the help page in the HTML viewer, with the main window as its owner.
                    HTMLViewer.runViewer(HelpLinks.HELP_LINK_35.toString(),
                            configMainFrame.getWindow());
                    }
            });

            // Registered last; the shared enable action keeps this panel as a listener until
            // closeDialog removes it.
            nodeDisplayEnableAction.addPropertyChangeListener(this);
        }

        /**
         * The listener is removed first because the enable action outlives the dialog; otherwise
         * each closed panel would stay referenced and keep receiving events. Disposing the dialog
         * ends the modal wait in actionPerformed.
         */
        public void closeDialog() {
            nodeDisplayEnableAction.removePropertyChangeListener(this);
            SetNodeDisplayOptionSelectionsAction.this.selectionsDialog.dispose();
        }

        /**
         * Reads the event's new value as a Boolean and copies it to the enable box, keeping the
         * box in step when the enable action reports a change from elsewhere, such as its
         * accelerator.
         */
        public void propertyChange(PropertyChangeEvent event) {
            if((Boolean)event.getNewValue()) {
                nodeDisplayEnableCheckBox.setSelected(true);
            }
            else {
                nodeDisplayEnableCheckBox.setSelected(false);
            }
        }

    }

    /**
     * Called by the DatabaseLord; a loaded database makes the dialog available.
     */
    public void databaseLoaded() {
        this.setEnabled(true);
    }

    public void databaseUnloaded() {
        this.setEnabled(false);
    }

    /**
     * Saving leaves the enabled state as it is.
     */
    public void databaseSaved() {

    }

}
