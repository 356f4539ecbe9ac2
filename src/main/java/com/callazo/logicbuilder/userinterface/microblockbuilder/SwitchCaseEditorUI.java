/*
 * Edits one case of a switch expression in a modal dialog with two text fields. show copies the
 * case's result and value into the fields and blocks until the dialog closes. On OK, close writes
 * the field text back into the same Case object, and show returns true; Cancel or closing the
 * window leaves the Case unchanged and returns false. The dialog is built once and can be reused
 * for different cases.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SwitchExpressionEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class SwitchCaseEditorUI
{
    private JDialog dialog;
    private JTextField resultField = new JTextField();
    private JTextField valueField = new JTextField();
    private SwitchExpressionEditor.Case singleCase;
    private JButton okButton;
    /**
     * Per-call outcome, reset in show and set by close before the dialog is hidden.
     */
    private boolean saveChanges;

    public SwitchCaseEditorUI(JDialog parent)
    {
        dialog = new JDialog(parent, true);
        setupUI();
    }

    private void setupUI()
    {
        final JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(getFieldPanel(), BorderLayout.CENTER);
        mainPanel.add(getOkCancelButtons(), BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }});
        dialog.setTitle("Edit Case");
        dialog.setSize(400, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Pressing Enter in either field triggers the OK button, which saves and closes.
        dialog.getRootPane().setDefaultButton(okButton);
    }

    private Component getFieldPanel()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(resultField, "When the property value is: "));
        panel.add(Box.createVerticalStrut(5));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(valueField, "The resulting value is: "));
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    private Component getOkCancelButtons()
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        okButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        final JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    public boolean show(SwitchExpressionEditor.Case _case)
    {
        // The case is edited in place: close mutates this object rather than returning a copy.
        this.singleCase = _case;
        this.saveChanges = false;
        populateFields();
        // Preselecting the text means typing replaces the existing result outright.
        resultField.selectAll();
        // Because setVisible(true) blocks, the focus request is queued and runs from the modal
        // event loop once the dialog is showing.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                resultField.requestFocus();
            }
        });
        dialog.setVisible(true); // this call will block until the dialog is closed

        return saveChanges;
    }

    private void populateFields()
    {
        resultField.setText(singleCase.getResult());
        valueField.setText(singleCase.getValue());
    }

    private void close(boolean saveChanges)
    {
        // Stored before hiding, so show sees the final outcome when the blocked setVisible
        // returns.
        this.saveChanges = saveChanges;
        if (saveChanges)
        {
            // Both fields are written back only on OK; on cancel the Case keeps its original
            // result and value.
            singleCase.setResult(resultField.getText());
            singleCase.setValue(valueField.getText());
        }
        dialog.setVisible(false);
    }

}
