/*
 * Opens the order-editing dialog for whichever control program is current when the action fires.
 * Each invocation reads the current program from the ControlProgramViewInfoLord and does nothing
 * if there is none. Otherwise it creates the EditOrderDialog on first use and keeps it, then
 * builds a fresh DisplayedFieldEditorInfo and shows the dialog with the application language and
 * the current value set. The constructor only stores the injected collaborators, which are handed
 * to the dialog when it is first built.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EditOrderDialog;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Loads the order dialog
 */
public class EditPropertyPageAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    /**
     * Owner frame given to the dialog when it is created.
     */
    private JFrame parent;

    private EditorInteraction editorInteraction;
    
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private ServiceDirector serviceDirector;
    
    private InternationalizationLord internationalizationLord;
    
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
    
    private ExternalPopupAssistant externalPopupAssistant;
    
    /**
     * Null until the first invocation that finds a current program; after that, every invocation
     * reuses the same instance.
     */
    private EditOrderDialog editOrderDialog;
    
    private ChoicesFilterLord choicesFilterLord;

    public EditPropertyPageAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer mainFrameParentHTMLViewer, FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant, EditorInteraction editorInteraction) {

        // Label, icon and mnemonic come from these resource keys, resolved against the application
        // language that is current at construction time.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "edit-order-menu-item", "resources/toolbar/empty.gif", "edit-order-mnemonic", null, null);

        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
        this.choicesFilterLord = choicesFilterLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.fieldHelpFrameParentHTMLViewer = fieldHelpFrameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
    	
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        
        // With no program open there is nothing to edit, so the action returns without creating or
        // showing the dialog.
        if (controlProgram == null) {
            return;
        }
        
        // The dialog is built with the librarian of the program current on the first invocation;
        // later invocations reuse it even if a different program has since become current.
        if (editOrderDialog == null) {
        	editOrderDialog = new EditOrderDialog(parent, controlProgramViewInfoLord, controlProgram.getLibrarian(), serviceDirector, choicesFilterLord, mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
        }

        ValueSetIdentifier currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
        controlProgramViewInfoLord.getCurrentLanguageInfo();
        
        // A new editor info is created on every invocation, so it carries the current program, the
        // current property validation, and design-time editing enabled through a fixed true flag;
        // the program fills two separate parameters.
        DisplayedFieldEditorInfo editorInfo = new DisplayedFieldEditorInfo(editorInteraction, controlProgram, controlProgram, new BasicDesignTimeEnabled(true), controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation());

        // The dialog is shown in the application language, not the program's content language.
        editOrderDialog.show(internationalizationLord.getCurrentApplicationLanguageInfo(), currentValueSetIdentifier, editorInfo, null);
    }
}
