/*
 * Shows a modal dialog where the user picks how a device ID is set: factory auto-assign, an
 * optional module auto-assign, keep the current ID, or type a specific number. show builds the
 * Swing components, labels and preselects the radio buttons, and then blocks in setVisible until
 * OK, Cancel or the window's close button hides the dialog. It returns whether OK was pressed, and
 * callers then read getSelectedChoice and getDeviceID. enableAppropriately runs again on every
 * radio click and every edit of the ID field, so OK stays disabled while the specific option is
 * chosen and the field is empty.
 */
package com.callazo.green.apploader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DeviceIDDialog
{

    /**
     * The ways a device ID can be set; show takes one to preselect, and getSelectedChoice reports
     * the one chosen.
     */
    public enum Choice
    {
        FACTORY_AUTO_ASSIGN,
        MODULE_AUTO_ASSIGN,
        USE_CURRENT,
        USE_SPECIFIC
    }

    private JFrame parent;
    private JDialog dialog;
    private JRadioButton databaseAutoAssignDeviceIDRadioButton;
    private JRadioButton moduleAutoAssignDeviceIDRadioButton;
    private JRadioButton useCurrentDeviceIDRadioButton;
    private JRadioButton useSpecificDeviceIDRadioButton;
    private JTextField deviceIDTextField;
    private JButton okButton;
    /**
     * True only after OK is pressed; show resets it at the start of each call and close sets it.
     */
    private boolean userSavedChoices;

    public DeviceIDDialog(JFrame parent)
    {
        this.parent = parent;
    }

    /**
     * Because the dialog is modal, this returns only after the dialog is hidden: true for OK,
     * false for Cancel or closing the window. currentDeviceID fills the text field and the
     * use-current label. Non-null scheme strings are appended in parentheses to the auto-assign
     * labels.
     */
    public boolean show(int currentDeviceID,
                        Choice choice,
                        boolean showBothAutoOptions,
                        String dbaseSchemeBaseStr,
                        String moduleSchemeBaseStr)
    {
        // Cleared first so an OK from an earlier showing does not carry over into this one.
        userSavedChoices = false;

        // Order matters: the components must exist before their text and selection are set, and
        // the selection must be set before enableAppropriately reads it.
        setupUI(showBothAutoOptions);
        initializeRadioButtons(currentDeviceID, choice, dbaseSchemeBaseStr, moduleSchemeBaseStr);
        enableAppropriately();
        dialog.setVisible(true);

        return userSavedChoices;
    }

    private void setupUI(boolean showBothAutoOptions)
    {
        // The components are built only on the first call and reused after that, so
        // showBothAutoOptions on later calls has no effect.
        if (dialog != null)
            return;

        dialog = new JDialog(parent, true);
        dialog.setTitle("Set Device ID");
        // The window listener below sends a close request through close(false), so closing the
        // window counts as Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
        {
            close(false);
        }
        });


        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(createRadioButtons(showBothAutoOptions), BorderLayout.CENTER);
        mainPanel.add(createOKCancelButtons(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        dialog.setSize(400, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component createRadioButtons(boolean showBothAutoOptions)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        databaseAutoAssignDeviceIDRadioButton = new JRadioButton();
        moduleAutoAssignDeviceIDRadioButton = new JRadioButton();
        useCurrentDeviceIDRadioButton = new JRadioButton();
        useSpecificDeviceIDRadioButton = new JRadioButton();
        // The group makes the options mutually exclusive; the module button joins it, and the
        // panel, only when both auto options are shown.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(databaseAutoAssignDeviceIDRadioButton);
        if (showBothAutoOptions)
            buttonGroup.add(moduleAutoAssignDeviceIDRadioButton);
        buttonGroup.add(useCurrentDeviceIDRadioButton);
        buttonGroup.add(useSpecificDeviceIDRadioButton);

        // The field uses a digits-only document, so typed or pasted text keeps only its 0-9
        // characters.
        deviceIDTextField = new JTextField(new NumbersOnlyDocument(), "", 6);

        panel.add(getLeftJustifiedComponent(databaseAutoAssignDeviceIDRadioButton));
        panel.add(Box.createVerticalStrut(5));
        if (showBothAutoOptions)
        {
            panel.add(getLeftJustifiedComponent(moduleAutoAssignDeviceIDRadioButton));
            panel.add(Box.createVerticalStrut(5));
        }
        panel.add(getLeftJustifiedComponent(useCurrentDeviceIDRadioButton));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getLeftJustifiedComponent(getUseSpecificDeviceIDPanel()));

        // One shared listener re-evaluates the OK button whenever any option is clicked.
        RadioButtonChangeListener radioButtonChangeListener = new RadioButtonChangeListener();
        databaseAutoAssignDeviceIDRadioButton.addActionListener(radioButtonChangeListener);
        if (showBothAutoOptions)
            moduleAutoAssignDeviceIDRadioButton.addActionListener(radioButtonChangeListener);
        useCurrentDeviceIDRadioButton.addActionListener(radioButtonChangeListener);
        useSpecificDeviceIDRadioButton.addActionListener(radioButtonChangeListener);

        return panel;
    }

    private class RadioButtonChangeListener extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            enableAppropriately();
        }
    }

    /**
     * Adds trailing horizontal glue so the component stays at the left edge of the vertical box.
     */
    private JComponent getLeftJustifiedComponent(JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Puts the specific-ID radio button and its field on one row; the BorderLayout NORTH wrapper
     * keeps that row at its preferred height.
     */
    private JComponent getUseSpecificDeviceIDPanel()
    {
        JPanel useSpecificPanel = new JPanel();
        useSpecificPanel.setLayout(new BoxLayout(useSpecificPanel, BoxLayout.X_AXIS));
        useSpecificPanel.add(useSpecificDeviceIDRadioButton);
        useSpecificPanel.add(deviceIDTextField);
        useSpecificPanel.add(Box.createHorizontalGlue());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(useSpecificPanel, BorderLayout.NORTH);
        return panel;
    }

    private Component createOKCancelButtons()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        return panel;
    }

    /**
     * Records the outcome, then hides the dialog, which lets the blocking setVisible call in show
     * return.
     */
    private void close(boolean saveSettings)
    {
        userSavedChoices = saveSettings;
        dialog.setVisible(false);
    }

    private void initializeRadioButtons(int currentDeviceID,
                                        Choice choice,
                                        String dbaseSchemeBaseStr,
                                        String moduleSchemeBaseStr)
    {
        String dbaseAutoAssignStr = "Use factory auto-assign device ID  ";
        // Scheme text is appended only when supplied. With null, the label is just the base text.
        if (dbaseSchemeBaseStr != null)
            dbaseAutoAssignStr += "(" + dbaseSchemeBaseStr + ")";
        databaseAutoAssignDeviceIDRadioButton.setText(dbaseAutoAssignStr);

        if (moduleAutoAssignDeviceIDRadioButton != null)
        {
            String moduleAutoAssignStr = "Use current auto-assign device ID  ";
            if (moduleSchemeBaseStr != null)
                moduleAutoAssignStr += "(" + moduleSchemeBaseStr + ")";
            moduleAutoAssignDeviceIDRadioButton.setText(moduleAutoAssignStr);
        }

        useCurrentDeviceIDRadioButton.setText("Use assigned device ID \"" + currentDeviceID + "\"");
        useSpecificDeviceIDRadioButton.setText("Set device ID to ");
        // The field starts at the current ID; for example, with 42, choosing the specific option
        // without editing gives getDeviceID() == 42.
        deviceIDTextField.setText(Integer.toString(currentDeviceID));

        // MODULE_AUTO_ASSIGN falls through to the default branch.
        switch (choice)
        {
            case USE_SPECIFIC:
                useSpecificDeviceIDRadioButton.setSelected(true);
                break;
            case USE_CURRENT:
                useCurrentDeviceIDRadioButton.setSelected(true);
                break;
            case FACTORY_AUTO_ASSIGN:
                databaseAutoAssignDeviceIDRadioButton.setSelected(true);
                break;
            default:
                moduleAutoAssignDeviceIDRadioButton.setSelected(true);
        }
    }

    /**
     * Checks the buttons in a fixed order; when none of these three is selected, the module
     * auto-assign choice is reported.
     */
    public Choice getSelectedChoice()
    {
        if (useSpecificDeviceIDRadioButton.isSelected())
            return Choice.USE_SPECIFIC;
        if (useCurrentDeviceIDRadioButton.isSelected())
            return Choice.USE_CURRENT;
        if (databaseAutoAssignDeviceIDRadioButton.isSelected())
            return Choice.FACTORY_AUTO_ASSIGN;

        return Choice.MODULE_AUTO_ASSIGN;
    }

    /**
     * Returns -1 when the field is empty or when its digits exceed int range, for example
     * "99999999999", because parseInt throws in both cases.
     */
    public int getDeviceID()
    {
        String text = deviceIDTextField.getText();

        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private class NumbersOnlyDocument extends PlainDocument
    {
        /**
         * Filters the inserted text down to its digits. For example, pasting "12a3" inserts "123",
         * and text with no digits inserts nothing.
         */
        public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException
        {
            StringBuilder stringToAdd = new StringBuilder();

            for (int index = 0; index < str.length(); index++)
            {
                char c = str.charAt(index);
                if (Character.isDigit(c))
                    stringToAdd.append(c);
            }

            if (stringToAdd.length() > 0)
                super.insertString(offs, stringToAdd.toString(), attributes);
        }

        /**
         * Runs after each accepted insertion, so the OK button follows whether the field is empty.
         */
        @Override
        protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr)
        {
            super.insertUpdate(chng, attr);
            enableAppropriately();
        }

        @Override
        public void remove(int offs, int len) throws BadLocationException
        {
            // Removal goes through the same check, so deleting the last digit disables OK while
            // the specific option is selected.
            super.remove(offs, len);
            enableAppropriately();
        }
    }

    /**
     * OK is disabled only when the specific option is selected and the field is empty; every other
     * state enables it.
     */
    private void enableAppropriately()
    {
        if (useSpecificDeviceIDRadioButton.isSelected())
        {
            String text = deviceIDTextField.getText();
            okButton.setEnabled(text.length() > 0);
        }
        else
        {
            okButton.setEnabled(true);
        }
    }

}
