package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog showing a Swing properties editor above OK, Cancel and Help buttons. OK is
 * enabled while the editor has no fatal error and is not busy; OK saves (the dialog stays open if
 * saving fails), Cancel and closing the window cancel.
 */
public class BasicSwingPropertiesEditorDialog
{
    private final JDialog dialog;
    private final JPanel editorPanel = new JPanel(new BorderLayout());
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton helpButton = new JButton("Help");
    private Dimension defaultSize;
    private Font font;
    private PropertiesSwingEditor currentEditor;
    private boolean savedSettings;
    private ErrorLevel errorLevel = ErrorLevel.None;
    private boolean busy;

    private final PropertiesEditor.PropertiesEditorObserver editorObserver = new PropertiesEditor.PropertiesEditorObserver()
    {
        public void notificationErrorStatusChanged(ErrorLevel level)
        {
            errorLevel = level;
            enableButtons();
        }

        public void notificationBusyStatusChanged(boolean isBusy)
        {
            busy = isBusy;
            enableButtons();
        }
    };

    public BasicSwingPropertiesEditorDialog(Window parent)
    {
        dialog = new JDialog(parent);
        dialog.setModal(true);
        // Closing the window is not automatic: it goes through completeEditing, and is ignored
        // while Cancel is disabled.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (cancelButton.isEnabled())
                    completeEditing(false);
            }
        });
        okButton.addActionListener(e -> completeEditing(true));
        cancelButton.addActionListener(e -> completeEditing(false));
        helpButton.addActionListener(e -> {
            if (currentEditor != null && currentEditor.getHelpHandler() != null)
                currentEditor.getHelpHandler().helpInvoked(dialog);
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        buttons.add(helpButton);
        editorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(editorPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape follows the same rule as closing the window.
        dialog.getRootPane().registerKeyboardAction(e -> {
            if (cancelButton.isEnabled())
                completeEditing(false);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    public void setDefaultSize(int width, int height)
    {
        defaultSize = new Dimension(width, height);
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    protected PropertiesSwingEditor getCurrentEditor()
    {
        return currentEditor;
    }

    /**
     * Shows the editor and waits until the dialog is closed.
     *
     * @return whether the settings were saved
     */
    public boolean show(PropertiesSwingEditor editor)
    {
        currentEditor = editor;
        savedSettings = false;
        editorPanel.removeAll();
        if (editor instanceof AbstractPropertiesSwingEditor)
            ((AbstractPropertiesSwingEditor<?>) editor).setWindowParent(dialog);
        editorPanel.add(editor.getComponent(), BorderLayout.CENTER);
        // the font goes to the editor's parts, which exist once its component is built
        if (font != null)
            editor.setFont(font);
        dialog.setTitle(editor.getTitle());
        helpButton.setVisible(editor.getHelpHandler() != null);
        editor.getEditor().addPropertiesEditorObserver(editorObserver, true);
        editor.aboutToBeDisplayed();
        placeDialog();
        // The dialog is modal, so this call blocks until closeDialog hides it. Everything the
        // dialog needs must be set before this point, and savedSettings is read only after it
        // returns.
        dialog.setVisible(true);
        return savedSettings;
    }

    /**
     * Sizes the dialog to its default size (or its preferred size) over its parent.
     */
    protected void placeDialog()
    {
        if (defaultSize != null)
            dialog.setSize(defaultSize);
        else
            dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
    }

    /**
     * Ends editing; the dialog closes unless saving failed.
     */
    protected void completeEditing(boolean save)
    {
        finishEditing(save, currentEditor.editingComplete(save));
    }

    /**
     * Closes the dialog after editing ended, or keeps it open when the editor refused.
     */
    protected void finishEditing(boolean save, boolean completed)
    {
        // If the editor refused, the buttons are enabled again from the current error and busy
        // state, and the dialog stays open.
        if (!completed)
        {
            enableButtons();
            return;
        }
        // Only an OK that the editor accepted reports the settings as saved.
        savedSettings = save;
        // The observer is removed before the dialog hides, so a finished editor no longer changes
        // the buttons.
        currentEditor.getEditor().removePropertiesEditorObserver(editorObserver);
        closeDialog();
    }

    protected void closeDialog()
    {
        dialog.setVisible(false);
        // The editor's component is removed, so the next show starts with an empty panel.
        editorPanel.removeAll();
    }

    /**
     * Disables all buttons while editing is being completed.
     */
    protected void setButtonsEnabled(boolean enabled)
    {
        // OK needs no fatal error and no busy editor. Cancel needs only that the editor is not
        // busy. Help ignores both.
        okButton.setEnabled(enabled && errorLevel != ErrorLevel.Fatal && !busy);
        cancelButton.setEnabled(enabled && !busy);
        helpButton.setEnabled(enabled);
    }

    protected void enableButtons()
    {
        setButtonsEnabled(true);
    }
}
