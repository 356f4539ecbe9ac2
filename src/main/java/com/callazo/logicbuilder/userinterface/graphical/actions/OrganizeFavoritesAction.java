/*
 * Swing action that opens the dialog for organizing favorites. The dialog is built on the first
 * activation and then reused. Each activation asks the FavoritesService for a fresh
 * FavoritesEditor bound to the favorites lord, the dialog and the current application language,
 * then shows the dialog with that editor.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;
import com.callazo.logicbuilder.foundation.services.FavoritesService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.OrganizeFavoritesDialog;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.awt.event.ActionEvent;

public class OrganizeFavoritesAction extends InternationalizedAbstractAction
{
    /**
     * Null until the first activation, then kept for the life of the action so the same dialog
     * instance is shown each time.
     */
    private OrganizeFavoritesDialog organizeFavoritesDialog;
    private BlockingParent blockingParent;
    /**
     * Not handed to the dialog's constructor; it reaches the dialog only through the editor
     * created on each run.
     */
    private FavoritesLord favoritesLord;
    private InternationalizationLord internationalizationLord;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private ImportChoicesInteraction importChoicesInteraction;

    public OrganizeFavoritesAction(BlockingParent blockingParent, FavoritesLord favoritesLord, InternationalizationLord internationalizationLord,
                                   ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                   FileChooserAssistant fileChooserAssistant, LogicBlockCanvas logicBlockCanvas,
                                   ErrorCorrectionInteraction errorCorrectionInteraction, FrameParentHTMLViewer mainFrameParentHTMLViewer,
                                   ImportChoicesInteraction importChoicesInteraction)
    {
        // The base action receives the language that is current at construction time and gets no
        // tooltip or accelerator key.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "orgranize-favorites", "resources/toolbar/empty.gif", "organize-mnemonic", null, null);

        this.blockingParent = blockingParent;
        this.favoritesLord = favoritesLord;
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.importChoicesInteraction = importChoicesInteraction;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The dialog is created only once, so the collaborators passed here are fixed at the first
        // activation.
        if (organizeFavoritesDialog == null)
            organizeFavoritesDialog = new OrganizeFavoritesDialog(blockingParent,
                                                                  internationalizationLord,
                                                                  controlProgramViewInfoLord,
                                                                  fileChooserAssistant,
                                                                  logicBlockCanvas,
                                                                  mainFrameParentHTMLViewer,
                                                                  importChoicesInteraction);

        // The service is looked up on every activation rather than cached.
        FavoritesService favoritesService = serviceDirector.getService(FavoritesService.class);
        // A new editor is made per activation with the language current at that moment, so a
        // language change between activations reaches the editor even though the dialog is reused.
        FavoritesEditor favoritesEditor = favoritesService.createEditor(favoritesLord, organizeFavoritesDialog, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord);
        // The reused dialog is given this run's editor to show.
        organizeFavoritesDialog.show(favoritesEditor);
    }


}
