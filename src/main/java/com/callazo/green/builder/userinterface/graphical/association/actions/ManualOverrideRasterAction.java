/*
 * Opens a dialog for manually overriding the variable color region of the association focused in
 * the selection overlord. A new dialog is built on each invocation with the parent dialog, the
 * overlord, the active view and the lookup. Observers are notified only when the dialog's start
 * returns true. The notice marks just the variable color region as changed.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.userinterface.graphical.association.ManualOverrideVariableColorRegionDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class ManualOverrideRasterAction extends AbstractBuilderAction {
    public ManualOverrideRasterAction(JDialog dialog, ImageAssociationOverlord overlord, ViewDirector viewsDirector, LanguageInfo lookup, ImageAssociationModificationObservable modifiedObservable) {
        super("image-association-edit.manual-override-raster", lookup);

        this.dialog = dialog;
        this.overlord = overlord;
        this.viewsDirector = viewsDirector;
        this.lookup = lookup;
        this.modifiedObservable = modifiedObservable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The focused association is read when the action fires, so it follows the current
        // selection.
        ImageAssociation association = overlord.getSelectionOverlord().getFocusedAssociation();
        ManualOverrideVariableColorRegionDialog moe = new ManualOverrideVariableColorRegionDialog(dialog, overlord, viewsDirector.getActiveView(), lookup);
        if (moe.start(association)) {
            ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
            hint.setVariableColorRegionChanged();
            // The dialog itself is passed as the source of the change, next to the association
            // that changed.
            modifiedObservable.notifyChange(association, moe, hint);
        }
    }

    private JDialog dialog;
    private ImageAssociationOverlord overlord;
    private ViewDirector viewsDirector;
    private LanguageInfo lookup;
    private ImageAssociationModificationObservable modifiedObservable;
}
