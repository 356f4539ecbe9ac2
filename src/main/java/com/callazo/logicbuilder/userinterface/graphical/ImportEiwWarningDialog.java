/*
 * Shows a modal warning with an OK button and a do-not-show-again check box, and remembers in the
 * user's Java preferences whether the warning should still appear. The dialog is built once in the
 * constructor; showWarningMessage reads the stored flag, shows the dialog only while warnings are
 * on, and after OK clears the flag if the box was ticked. The static setter writes the same
 * preference key, so other code can turn the warning on or off without an instance.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ImportEiwWarningDialog {
    private JDialog dialog;
    private LanguageInfo languageInfo;
    /**
     * Preference key whose stored value is true while the warning should keep appearing; a missing
     * entry reads as true.
     */
    private static final String DONT_SHOW_AGAIN = "don't show again";
    private Window owner;
    private InternationalizedCheckBox dontShowAgainCheckBox;

    public ImportEiwWarningDialog(Window owner, ImportChoicesInteraction importChoicesInteraction, LanguageInfo languageInfo) {
        this.owner = owner;
        this.languageInfo = languageInfo;

        setupUI();
    }

    private void setupUI() {
        dialog = new JDialog(owner, languageInfo.getText("ini-warning-dialog-title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout());
        dialog.setSize(350, 150);
        dialog.setLocationRelativeTo(owner);
        // No window listener is added, so the title-bar close button does nothing and only OK
        // dismisses the dialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel panel = (JPanel) dialog.getContentPane();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(createMessagePanel(), BorderLayout.NORTH);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
    }

    private JComponent createMessagePanel() {
        String eiwWarning = languageInfo.getText("import-eiw-warning");
        MultilineLabel eiwMultilineLabel = new MultilineLabel();
        eiwMultilineLabel.setFont(languageInfo.getFont());
        eiwMultilineLabel.setText(eiwWarning);

        dontShowAgainCheckBox = new InternationalizedCheckBox("do-not-show-this-again", languageInfo);
        dontShowAgainCheckBox.setSelected(false);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        panel.add(eiwMultilineLabel, BorderLayout.NORTH);
        panel.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
        panel.add(dontShowAgainCheckBox, BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        LayoutManager buttonLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(buttonLayout);

        InternationalizedButton okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImportEiwWarningDialog.this.close();
            }

        }, languageInfo);

        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);


        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    public void showWarningMessage() {
        if(!shouldContinueWarning())
            return;

        // Reset on each showing, so a tick only counts when it is made in this same showing.
        dontShowAgainCheckBox.setSelected(false);
        // pack replaces the 350x150 size set in setupUI with the content's preferred size, so the
        // dialog is centred again for that size.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        // Application-modal, so this returns only after OK calls close.
        dialog.setVisible(true);
        if(dontShowAgainCheckBox.isSelected())
            shouldContinueWarning(false);
        dialog.dispose();
    }

    /**
     * Reads the package preference node that the static setter writes.
     */
    private boolean shouldContinueWarning()  {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        return prefs.getBoolean(DONT_SHOW_AGAIN, true);
    }

    public static void shouldContinueWarning(boolean continueWarning) {
        Preferences prefs = Preferences.userNodeForPackage(ImportEiwWarningDialog.class);
        // Writing true turns the warning back on; false suppresses it on later calls to
        // showWarningMessage.
        prefs.putBoolean(DONT_SHOW_AGAIN, continueWarning);
    }

    public void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
