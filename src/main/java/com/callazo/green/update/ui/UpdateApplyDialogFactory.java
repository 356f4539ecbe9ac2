/*
 * Gives static access to two pieces of the update UI. One gets the update-apply dialog from the
 * application context, passing its constructor arguments through. The other checks whether any
 * updates were left unapplied and, if so, shows a blocking error message that points the user to
 * the launcher log file.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateApplyDialogFactory {

    private UpdateApplyDialogFactory() {
    }

    @NotNull
    public static UpdateApplyDialog createDialog(@NotNull Window parent, @NotNull LanguageInfo languageInfo, @NotNull UpdateApplyDialog.UpdateInteraction updateInteraction) {
        // Asks the context for the bean named "updateApplyDialog" and passes the parent, language
        // info and interaction in that order as its constructor arguments.
        return ApplicationContextFactory.getBean(UpdateApplyDialog.class, "updateApplyDialog", new Object[]{parent, languageInfo, updateInteraction});
    }

    public static void checkForUpdateFailures(@Nullable Component parentComponent) {
        // Shows nothing when no updates are left unapplied.
        if (CJProduct.doUnappliedUpdatesExist()) {
            final String msg = "One or more updates failed to apply.\n" +
                                   "Please check the 'launcher.txt' log file for details.";
            // A null parent makes JOptionPane use its default frame, and the call blocks until the
            // user closes the dialog.
            JOptionPane.showMessageDialog(parentComponent, msg, "Update failure", JOptionPane.ERROR_MESSAGE);
        }
    }
}
