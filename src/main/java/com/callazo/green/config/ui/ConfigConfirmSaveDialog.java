/*
 * Modal Yes/No/Cancel dialog that asks whether to save changes to the database. Each button, and
 * the Escape key, calls close with the matching DatabaseLord.SaveResults value. close stores that
 * value and disposes the dialog. showDialog sizes, centres and shows the dialog and returns the
 * stored value once the dialog closes.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.DatabaseLord;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ConfigConfirmSaveDialog {

    private Window parent = null;
    private JDialog dialog = null;

    private JButton yesButton = null;
    private JButton noButton = null;
    private JButton cancelButton = null;

    /**
     * Stays Cancel unless a button or Escape sets it, so closing the window from its frame reports
     * Cancel.
     */
    protected DatabaseLord.SaveResults choice = DatabaseLord.SaveResults.Cancel;

    public ConfigConfirmSaveDialog(Window parent){
        this.parent = parent;
        setupUI();
    }

    private void setupUI(){
        // The dialog has no title until showDialog sets one.
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        yesButton = new JButton("Yes");
        noButton = new JButton("No");
        cancelButton = new JButton("Cancel");

        // this equates esc key with Cancel button
        equateEscapeWithCancel();

        yesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(DatabaseLord.SaveResults.Yes);
            }
        });
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(DatabaseLord.SaveResults.No);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(DatabaseLord.SaveResults.Cancel);
            }
        });

        setupPanels();
    }

    private void equateEscapeWithCancel(){

        JRootPane rootPane = dialog.getRootPane();

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
        rootPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(DatabaseLord.SaveResults.Cancel);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    private void setupPanels() {
        JPanel mainPanel = new JPanel();
        JPanel messagePanel = new JPanel();
        JPanel buttonPanel = new JPanel();

        JLabel messageLabel = new JLabel("Save Changes to Database?");

        mainPanel.setLayout(new BorderLayout());
        messagePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        dialog.getContentPane().add(mainPanel);

        // The string constraints are BorderLayout region names, which put the message above the
        // buttons.
        mainPanel.add("North", messagePanel);
        mainPanel.add("South", buttonPanel);

        buttonPanel.add(yesButton);
        buttonPanel.add(noButton);
        buttonPanel.add(cancelButton);

        messagePanel.add(messageLabel);
    }

	//return the choice of save results so that caller knows the results
    public DatabaseLord.SaveResults showDialog() {

        // A fixed 250 by 100 pixel size is used instead of pack, so the size does not follow the
        // content.
        dialog.setSize(250,100);

        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setTitle("Confirm Save");
        // Blocks here until close disposes the modal dialog or the window is closed.
        dialog.setVisible(true);
		return choice;
    }

    protected void close(final DatabaseLord.SaveResults returnValue) {
        // The choice is stored before dispose because disposing ends the blocking setVisible in
        // showDialog, which then reads the value.
        choice = returnValue;
        dialog.dispose();
    }
}
