/*
 * Modal dialog that edits the name and description of a working favorite symbol. show stores the
 * symbol, builds the UI (rebuilding it only when the language has changed), fills the fields, then
 * blocks in setVisible(true) until close hides the dialog, and returns result. OK, Cancel, Escape
 * and the window's close button all route through close, which writes the fields back to the
 * symbol only for OK with a non-blank name. One instance can be shown repeatedly; the fields and
 * okButton are replaced whenever the UI is rebuilt.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class provides the UI to edit the name and description of a
 * favorite symbol.
 */
public class FavoriteSymbolDialog {

    private JDialog dialog;
    private JPanel mainPanel;
    /**
     * A LanguageInfo built from the one used at the last setup, compared with equals to decide
     * whether setupUI must rebuild; it stays null until the first setup.
     */
    private LanguageInfo languageInfoWhenLastSetup;
    private JTextField nameField;
    private JTextField descriptionField;
    private FavoritesEditor.WorkingFavoriteSymbol favoriteSymbol;
    /**
     * Written by close and read by show once the modal setVisible call returns.
     */
    private boolean result;
    private JButton okButton;

    /**
     * Constructor - setup basic UI
     */
    public FavoriteSymbolDialog(BlockingParent blockingParent) {
        // Application modality is what makes setVisible(true) in show block until the dialog is
        // hidden.
        dialog = new JDialog(blockingParent.getWindow(), Dialog.ModalityType.APPLICATION_MODAL);
    }

    /**
     * Display the dialog and allow the user to edit the name and description of
     * the favorite symbol.
     */
    public boolean show(FavoritesEditor.WorkingFavoriteSymbol favoriteSymbol, LanguageInfo languageInfo) {
        if (favoriteSymbol == null) {
            // A null symbol returns false without showing the dialog.
            return false; // be safe
        }

        this.favoriteSymbol = favoriteSymbol;

        setupUI(languageInfo);

        nameField.setText(favoriteSymbol.getName());
        descriptionField.setText(favoriteSymbol.getDescription());

        setupListeners();

        dialog.setTitle(languageInfo.getText("edit-favorite-title"));
        dialog.setSize(300, 200);
        dialog.setLocationRelativeTo(dialog.getParent());

        // setVisible blocks, so this runs once the dialog is on screen; the whole name is selected
        // so typing replaces it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                nameField.selectAll();
                nameField.requestFocus();
            }
        });

        // Blocks until close hides the dialog.
        dialog.setVisible(true);

        return result;
    }


    private void setupUI(LanguageInfo languageInfo) {
        // The mainPanel null check comes first so equals is never called on the still-null
        // languageInfoWhenLastSetup during the first setup.
        if (mainPanel != null && languageInfoWhenLastSetup.equals(languageInfo)) {
            return; // only setup again if the language has changed
        }

        // catch the close event & put it through our close method
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });

        mainPanel = new JPanel(new BorderLayout());
        // Removes the panel built for the previous language before the new one is added.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(mainPanel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // create the labels & text fields
        JLabel nameLabel = new JLabel(languageInfo.getText("edit-favorite-name"));
        JLabel descriptionLabel = new JLabel(languageInfo.getText("edit-favorite-description"));

        nameField = new JTextField();
        descriptionField = new JTextField();

        nameLabel.setFont(languageInfo.getFont());
        descriptionLabel.setFont(languageInfo.getFont());
        nameField.setFont(languageInfo.getFont());
        descriptionField.setFont(languageInfo.getFont());

        // only needed to stack the labels and text fields
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        innerPanel.add(nameLabel);
        innerPanel.add(Box.createVerticalStrut(5));
        innerPanel.add(nameField);
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(descriptionLabel);
        innerPanel.add(Box.createVerticalStrut(5));
        innerPanel.add(descriptionField);
        innerPanel.add(Box.createVerticalGlue());

        mainPanel.add(innerPanel, BorderLayout.NORTH);
        mainPanel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);

        // okButton is created by getBottomPanel just above, so this must follow it; Enter then
        // triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape anywhere in the focused window cancels, even when neither text field has focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        languageInfoWhenLastSetup = new LanguageInfo(languageInfo);
    }

    private JPanel getBottomPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // Assigned to the field so setupUI can make it the default button.
        okButton = new JButton(new AbstractAction(languageInfo.getText("okButtonText")) {
            public void actionPerformed(ActionEvent actionEvent) {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction(languageInfo.getText("cancelButtonText")) {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        });

        okButton.setFont(languageInfo.getFont());
        cancelButton.setFont(languageInfo.getFont());

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    /**
     * Handles the closing of the dialog either through the OK/Cancel button
     * or the escape key.
     *
     * @param saveSettings - if true, updates the favorite symbol passed in and
     * returns true.  Otherwise returns false.
     */
    private void close(boolean saveSettings) {
        // OK starts as true, but a blank name turns it back to false.
        result = saveSettings; // set return value

        if (saveSettings) {
            // ensure non-blank name entered
            String name = nameField.getText().trim();
            // A name of only spaces, such as "   ", trims to "", so result becomes false, the
            // symbol is left unchanged, and the dialog still closes; a valid name is stored
            // untrimmed.
            if (name.equals("")) {
                result = false;
            } else {
                favoriteSymbol.setName(nameField.getText());
                favoriteSymbol.setDescription(descriptionField.getText());
            }
        }
        // Hiding the dialog releases the blocked setVisible call in show, which then returns
        // result.
        dialog.setVisible(false);
    }

    private void setupListeners() {
        KeyAdapter keyAdapter = new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                // Escape is also handled on key release within the text fields and cancels the
                // same way.
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    close(false);
                }
            }
        };
        nameField.addKeyListener(keyAdapter);
        descriptionField.addKeyListener(keyAdapter);
    }

}
