/*
 * Runs a reusable, non-modal dialog in which a path typed by the user is checked against a
 * MicroblockDefinitionEditor. The editor returns the part of the path it accepts, which appears in
 * a read-only field and can be copied to the system clipboard. A show overload sets the editor to
 * use, which must come before any validation. The overload that takes a path also fills the path
 * field and validates it at once. Closing only hides the dialog, so the same fields and last
 * editor are kept for the next show.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ValidatePathDialog
{

    private JDialog dialog;
    /**
     * Set only by the show methods, and read by validate.
     */
    private MicroblockDefinitionEditor currentMicroblockDefinitionEditor;
    private JTextField validPathField;
    private JTextField fullPathField;

    public ValidatePathDialog(JFrame parent)
    {
        setupUI(parent);
    }

    private void setupUI(JFrame parent)
    {
        // Built without a modality flag, so the dialog is modeless and the show methods return as
        // soon as it is visible.
        dialog = new JDialog(parent);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(getBottomButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
        // Width follows the parent at construction time, 40 pixels narrower. A parent 1000 wide
        // gives 960 by 200; later resizes of the parent are not picked up.
        dialog.setSize(dialog.getParent().getWidth() - 40, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setTitle("Validate Path");
    }

    private void close()
    {
        dialog.setVisible(false);
    }

    private Component getBottomButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton closeButton = new JButton(new AbstractAction("Close"){
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    private Component getCenterPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        fullPathField = new JTextField();
        validPathField = new JTextField();
        // Enter in the path field runs the same validation as the Validate button, but only while
        // that field has focus.
        fullPathField.registerKeyboardAction(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                validate();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        // The result is for reading and copying only; it changes only through validate.
        validPathField.setEditable(false);
        JButton validateButton = new JButton(new AbstractAction("Validate"){
            public void actionPerformed(ActionEvent e)
            {
                validate();
            }
        });
        JButton copyButton = new JButton(new AbstractAction("Copy"){
            public void actionPerformed(ActionEvent e)
            {
                copyValidPath();
            }
        });

        panel.add(AddResourcePanel.getSideBySideComponentsWithHeaderPanel("Path:", fullPathField, validateButton));
        panel.add(Box.createVerticalStrut(20));
        panel.add(AddResourcePanel.getSideBySideComponentsWithHeaderPanel("Valid Path:", validPathField, copyButton));
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private void copyValidPath()
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection clipString = new StringSelection(validPathField.getText());
        // The StringSelection is passed as the clipboard owner too, so no separate owner object is
        // needed.
        clipboard.setContents(clipString, clipString);
    }

    private void validate()
    {
        // Replaces the result field with whatever portion the editor accepts for the current text.
        // Earlier results are not kept.
        String validExpressionPortion = currentMicroblockDefinitionEditor.getValidExpressionPortion(fullPathField.getText());
        validPathField.setText(validExpressionPortion);
    }

    public void show(MicroblockDefinitionEditor currentMicroblockDefinitionEditor)
    {
        this.currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditor;
        dialog.setVisible(true);
        // The focus request is queued until after the pending window events, by which time the
        // shown dialog can take focus. The path text is selected so typing replaces it.
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                fullPathField.selectAll();
                fullPathField.requestFocus();
            }
        });
    }

    public void show(MicroblockDefinitionEditor currentMicroblockDefinitionEditor, String pathToValidate)
    {
        this.currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditor;
        // Fills the field before validating so validate reads the given path rather than the text
        // left from an earlier use.
        fullPathField.setText(pathToValidate);
        dialog.setVisible(true);
        // Safe to call straight after setVisible because the dialog is modeless and the call
        // returns at once; the result is shown on opening.
        validate();
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                // Focus goes to the result rather than the input, with its text selected, ready to
                // copy.
                validPathField.selectAll();
                validPathField.requestFocus();
            }
        });
    }

}
