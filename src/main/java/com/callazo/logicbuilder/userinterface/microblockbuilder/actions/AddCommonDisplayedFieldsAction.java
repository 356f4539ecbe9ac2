/*
 * Adds a chosen set of common displayed fields to the microblock definition that is open, at the
 * tab the user has selected in the property editor tab pane. The action gets the current
 * definition editor from the observable and hands the selected tab piece to its displayed-field
 * editor's addCommonFields, together with a callback object. The field editor uses that callback
 * to ask questions: one modal dialog picks which common field set to add, another picks a common
 * property, and errors appear in a message box. Each chooser builds its dialog once in its
 * constructor. Its show method then fills the combo, blocks while the modal dialog is visible, and
 * returns whatever close stored.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.PropertyEditorTabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AddCommonDisplayedFieldsAction extends AbstractAction {
    /**
     * Owner of every dialog and error box this action opens, so they stay on top of and centred
     * over this frame.
     */
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private PropertyEditorTabPane propertyEditorTabPane;

    public AddCommonDisplayedFieldsAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, PropertyEditorTabPane propertyEditorTabPane ) {
        super("Add Common...");
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.propertyEditorTabPane = propertyEditorTabPane;
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // With no definition open, the action does nothing and shows no message.
        if( currentMicroblockDefinitionEditor == null ) return;

        TabContentsPiece selectedTabContentsPiece = propertyEditorTabPane.getSelectedTabContentsPiece();
        // A new callback is created for each invocation; which questions it is asked, and in what
        // order, is decided by addCommonFields.
        currentMicroblockDefinitionEditor.getMicroblockDefinitionDisplayedFieldEditor().addCommonFields(selectedTabContentsPiece, new MyCommonFieldsInteraction());

    }

    /**
     * Each question builds a new chooser and so a new dialog, so no selection or list carries over
     * from an earlier question.
     */
    private class MyCommonFieldsInteraction implements MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction {
        public CommonDisplayedFieldsToAdd selectACommonDisplayedFieldsToAdd(List<CommonDisplayedFieldsToAdd> availableChoices) {
            CommonDisplayedFieldChooser commonDisplayedFieldChooser = new CommonDisplayedFieldChooser();
            return commonDisplayedFieldChooser.show(availableChoices);
        }

        public MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo selectACommonProperty(String message, java.util.List<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> commonProperties) {
            PropertyChooser propertyChooser = new PropertyChooser();
            return propertyChooser.show(message, commonProperties);
        }

        public void reportError(String error) {
            // The message box is modal, so this returns only after the user dismisses it.
            JOptionPane.showMessageDialog(parent, error, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private class CommonDisplayedFieldChooser {
        private JDialog dialog;
        private JComboBox choicesComboBox;
        private JTextArea descriptionTextArea;
        /**
         * Holds the answer only after OK; it stays null on Cancel or when the window is closed.
         */
        private CommonDisplayedFieldsToAdd selectedCommonDisplayedFieldsToAdd = null;

        public CommonDisplayedFieldChooser() {
            setupUI();
        }

        // return null if cancelled
        public CommonDisplayedFieldsToAdd show(List<CommonDisplayedFieldsToAdd> choices) {
            // Reset before showing, so a cancelled show never returns an earlier answer.
            selectedCommonDisplayedFieldsToAdd = null;
            populateChoices(choices);
            // The dialog is modal, so this call blocks until close hides it; the next line
            // therefore reads the value close has just stored.
            dialog.setVisible(true);
            return selectedCommonDisplayedFieldsToAdd;
        }

        private void setupUI() {
            dialog = new JDialog(parent, true);
            // Closing the window with its close button goes through close(false), so it acts
            // exactly like Cancel and leaves the result null.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close(false);
                }
            });
            dialog.getContentPane().add(getMainPanel());
            dialog.setSize(500, 500);
            // The dialog's parent is the frame it was created with, so it is centred on that
            // frame; the size is set first so the centring uses the final 500x500.
            dialog.setLocationRelativeTo( dialog.getParent());
        }

        private Component getMainPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getCenterPanel(), BorderLayout.CENTER);
            panel.add(getBottomPanel(), BorderLayout.SOUTH);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return panel;
        }

        private Component getCenterPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getChoicesPanel(), BorderLayout.NORTH);
            panel.add(getDetailsPanel(), BorderLayout.CENTER);
            // This listener can only be attached here, after getChoicesPanel has created the combo
            // box; before that call the field is still null. It keeps the description area in step
            // with the combo's current selection.
            choicesComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateDescription();
                }
            });
            return panel;
        }

        private void updateDescription() {
            Object selectedItem = choicesComboBox.getSelectedItem();
            // There is no selection while removeAllItems empties the combo or when the list is
            // empty; returning here avoids casting and dereferencing null.
            if( selectedItem == null ) return;
            // The cast holds because populateChoices puts only CommonDisplayedFieldsToAdd items
            // into this combo.
            CommonDisplayedFieldsToAdd choice = (CommonDisplayedFieldsToAdd) selectedItem;
            descriptionTextArea.setText(choice.getDescription());
        }

        private Component getChoicesPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            choicesComboBox = new JComboBox();
            panel.add(new JLabel("Common Properties To Add:"), BorderLayout.NORTH);
            panel.add(choicesComboBox, BorderLayout.SOUTH);
            return panel;
        }

        private Component getDetailsPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            descriptionTextArea = new JTextArea();
            descriptionTextArea.setEditable(false);
            descriptionTextArea.setLineWrap(true);
            descriptionTextArea.setWrapStyleWord(true);
            JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            panel.add(new JLabel("Description:"), BorderLayout.NORTH);
            panel.add(scrollPane, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            return panel;
        }

        private Component getBottomPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            JButton okButton = new JButton( new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    close(true);
                }
            });
            JButton cancelButton = new JButton( new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    close(false);
                }
            });
            // Glue on both sides keeps the two buttons centred, with a fixed 10-pixel gap between
            // them.
            panel.add( Box.createHorizontalGlue());
            panel.add(okButton);
            panel.add( Box.createHorizontalStrut(10));
            panel.add(cancelButton);
            panel.add( Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            return panel;
        }

        private void close(boolean saveChanges) {
            if (saveChanges) {
                // If the list was empty there is no selected item, so OK stores null and show
                // returns as if cancelled.
                selectedCommonDisplayedFieldsToAdd = (CommonDisplayedFieldsToAdd) choicesComboBox.getSelectedItem();
            }
            // Hiding the modal dialog lets the blocked setVisible(true) call in show return.
            dialog.setVisible(false);
        }

        private void populateChoices(List<CommonDisplayedFieldsToAdd> choices) {
            // The old items are cleared first so choices from an earlier show do not remain; the
            // combo lists each item by its toString text.
            choicesComboBox.removeAllItems();
            for (Iterator<CommonDisplayedFieldsToAdd> iterator = choices.iterator(); iterator.hasNext();) {
                CommonDisplayedFieldsToAdd commonDisplayedFieldsToAdd = iterator.next();
                choicesComboBox.addItem(commonDisplayedFieldsToAdd);
            }
        }
    }

    /**
     * Follows the same modal pattern as CommonDisplayedFieldChooser, but shows a caller-supplied
     * message above the combo and has no description area.
     */
    private class PropertyChooser {
        private JDialog dialog;
        private JComboBox choicesCombo;
        private JLabel messageLabel;
        /**
         * Stays null unless OK is pressed; show resets it on each call.
         */
        private MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo selectedCommonProperty;

        public PropertyChooser() {
            setupUI();
        }

        // returns null if cancelled
        public MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo show(String message, java.util.List<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> commonProperties) {
            selectedCommonProperty = null;
            // The prompt text is set on every call, so one chooser can ask different questions.
            messageLabel.setText(message);
            populateChoices(commonProperties);
            dialog.setVisible(true);
            return selectedCommonProperty;
        }

        private void setupUI() {
            dialog = new JDialog(parent, true);
            // As in the other chooser, the window's close button acts as Cancel.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close(false);
                }
            });
            // Size is fixed before positioning so that the 600x200 dialog is centred on the parent
            // frame.
            dialog.setSize(600, 200);
            dialog.setLocationRelativeTo( dialog.getParent());
            dialog.getContentPane().add(getMainPanel());
        }

        private Component getMainPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getComboBoxPanel(), BorderLayout.NORTH);
            panel.add(getBottomPanel(), BorderLayout.SOUTH);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            return panel;
        }

        private Component getComboBoxPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            choicesCombo = new JComboBox();
            messageLabel = new JLabel();
            panel.add(messageLabel, BorderLayout.NORTH);
            panel.add(choicesCombo, BorderLayout.SOUTH);
            return panel;
        }

        private Component getBottomPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            JButton okButton = new JButton( new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    close(true);
                }
            });
            JButton cancelButton = new JButton( new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    close(false);
                }
            });
            panel.add( Box.createHorizontalGlue());
            panel.add(okButton);
            panel.add( Box.createHorizontalStrut(10));
            panel.add(cancelButton);
            panel.add( Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            return panel;
        }

        private void populateChoices(List<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> commonProperties) {
            choicesCombo.removeAllItems();
            for (Iterator<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> iterator = commonProperties.iterator(); iterator.hasNext();) {
                MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo commonPropertyInfo = iterator.next();
                choicesCombo.addItem(commonPropertyInfo);
            }
        }

        private void close(boolean saveChanges) {
            if (saveChanges) {
                // With an empty list nothing is selected, so OK yields null, which the caller
                // cannot tell apart from Cancel.
                selectedCommonProperty = (MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo) choicesCombo.getSelectedItem();
            }
            dialog.setVisible(false);
        }
    }
}
