/*
 * Shows a dialog for editing label styles, positioned against the application window. The dialog
 * receives the UI, the language lookup, the interaction, the overlord and the language-font
 * relations. This action keeps only the window and the dialog.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.userinterface.graphical.association.EditLabelStyleDialog;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class EditLabelStyleAction extends AbstractBuilderAction {
    public EditLabelStyleAction(NodeImageAssociationUI ui, Component applicationWindow, LanguageInfo lookup, AssociationInteraction interaction, ImageAssociationOverlord overlord, LanguageFontRelations languageFontRelations) {
        super("image-association-edit.set-label-style", lookup);

        this.applicationWindow = applicationWindow;
        // The dialog is built once, here, and the same instance is shown on every invocation.
        editLabelStyleDialog = new EditLabelStyleDialog(ui, lookup, interaction, overlord, languageFontRelations);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The application window given at construction is passed to the dialog's show method on
        // every invocation.
        editLabelStyleDialog.show(applicationWindow);
    }

    private Component applicationWindow;
    private EditLabelStyleDialog editLabelStyleDialog;
}
