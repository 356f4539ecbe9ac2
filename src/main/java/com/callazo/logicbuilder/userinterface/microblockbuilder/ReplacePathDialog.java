/*
 * Lets the user replace a path prefix throughout a MicroblockDefinitionEditor. show records the
 * editor, makes the dialog visible and fills the two fields. OK, or Enter in the new-path field,
 * passes both texts to replacePathPrefix and hides the dialog, while Cancel and the window's close
 * box only hide it. The dialog is built once per instance and can be shown again with another
 * editor.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.WindowConstants;

public class ReplacePathDialog
{
    private JDialog dialog;
    private JTextField oldPathField;
    private JTextField newPathField;
    /**
     * Set by each show call and used by doReplace when the user confirms.
     */
    private MicroblockDefinitionEditor editor;

    public ReplacePathDialog(JFrame parent)
    {
        // JDialog(parent) creates a non-modal dialog, so show returns as soon as the dialog
        // appears.
        dialog = new JDialog(parent);
        setupUI();
    }

    public ReplacePathDialog(JDialog parent)
    {
        dialog = new JDialog(parent);
        setupUI();
    }

    private void setupUI()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(getBottomButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);

        // The close box is routed through close, which only hides the dialog so the instance can
        // be shown again.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
        // Width follows the parent, 40 pixels narrower; an 800-pixel-wide parent gives a 760 by
        // 200 dialog.
        dialog.setSize(dialog.getParent().getWidth() - 40, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setTitle("Replace Path");
    }

    private Component getCenterPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        oldPathField = new JTextField();
        newPathField = new JTextField();
        // Enter while the new-path field has focus does the same as OK.
        newPathField.registerKeyboardAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doReplaceAndClose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(oldPathField, "Old Path:"));
        panel.add(Box.createVerticalStrut(20));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(newPathField, "New Path:"));
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private Component getBottomButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(
                new AbstractAction("OK")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        doReplaceAndClose();
                    }
                }
        );
        JButton cancelButton = new JButton(
                new AbstractAction("Cancel")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        close();
                    }
                }
        );
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    private void doReplaceAndClose()
    {
        // Both texts are passed exactly as typed, with no trimming or checks for empty text.
        doReplace(oldPathField.getText(), newPathField.getText());
        close();
    }

    private void close()
    {
        // Only hides the dialog; the fields keep their text until the next show overwrites it.
        dialog.setVisible(false);
    }

    private void doReplace(String oldPath, String newPath)
    {
        editor.replacePathPrefix(oldPath, newPath);
    }

    public void show(MicroblockDefinitionEditor editor)
    {
        show(editor, null, null);
    }

    /**
     * The editor is stored before showing so that OK acts on it; because the dialog is non-modal,
     * the fields are filled right after it appears, and the one-argument show passes null for
     * both, which empties them.
     */
    public void show(MicroblockDefinitionEditor editor, String initialOldPath, String initialNewPath)
    {
        this.editor = editor;
        dialog.setVisible(true);
        oldPathField.setText(initialOldPath);
        newPathField.setText(initialNewPath);
    }

}
