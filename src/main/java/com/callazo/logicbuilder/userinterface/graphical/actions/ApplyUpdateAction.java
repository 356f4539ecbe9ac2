package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.update.ui.UpdateApplyDialog;
import com.callazo.green.update.ui.UpdateApplyDialogFactory;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ApplyUpdateAction extends InternationalizedAbstractAction {

    private JFrame parent;
    private LanguageInfo languageInfo;
    private ExitApplicationAction exitApplicationAction;

    /**
     * Constructor that allows specifying parent.
     * @param parent parent to use for update dialog.
     * @param languageInfo Language info from which string look ups will be made.
     * @param exitApplicationAction action used to exit the application once the update is applied.
     */
    public ApplyUpdateAction(JFrame parent, LanguageInfo languageInfo, ExitApplicationAction exitApplicationAction) {
        super(languageInfo, "apply-update-menu-item", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.exitApplicationAction = exitApplicationAction;

    }

    /**
     * Method called by swing to perform the action.
     */
    @Override
    public void actionPerformed(ActionEvent arg0) {
        // The interaction always agrees to apply, whether or not a restart follows.
        UpdateApplyDialog applyUpdateDialog = UpdateApplyDialogFactory.createDialog(parent, languageInfo, new UpdateApplyDialog.UpdateInteraction() {
            @Override
            public boolean aboutToApplyUpdate(boolean willRestart) {
                return true;
            }
        });
        // The application exits only when the dialog reports the update was applied.
        if ( applyUpdateDialog.show() ) exitApplicationAction.exit(true);
    }


}
