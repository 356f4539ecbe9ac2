/*
 * Opens the sensor menu order dialog for the control program that is current when the action
 * fires. It follows the same steps as the order-page action: return if no program is current,
 * build the RnetMenuOrderDialog once and keep it, then show it. What differs is what goes to show:
 * the program view's current content language instead of an editor-info object, alongside the
 * application language and the current value set.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder.RnetMenuOrderDialog;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Loads the order dialog
 */
@SuppressWarnings("serial")
public class EditRnetMenuOrderAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    private JFrame parent;

    private EditorInteraction editorInteraction;
    
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private ServiceDirector serviceDirector;
    
    private InternationalizationLord internationalizationLord;
    
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
    
    private ExternalPopupAssistant externalPopupAssistant;
    
    /**
     * Lazily created and cached; stays null until an invocation finds a current program.
     */
    private RnetMenuOrderDialog rnetMenuOrderDialog;
    
    private ChoicesFilterLord choicesFilterLord;

    public EditRnetMenuOrderAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer mainFrameParentHTMLViewer, FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant, EditorInteraction editorInteraction) {

        // Uses its own label key but shares the mnemonic key with the order-page action, so both
        // menu items resolve the same mnemonic text in any language.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "sensor-menu-order-menu-item", "resources/toolbar/empty.gif", "edit-order-mnemonic", null, null);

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
        
        // Without a current program there is nothing to order, so the dialog is neither created
        // nor shown.
        if (controlProgram == null) {
            return;
        }
        
        // Built with the librarian of the program current on first use; later invocations reuse
        // this instance even after another program becomes current.
        if (rnetMenuOrderDialog == null) {
        	rnetMenuOrderDialog = new RnetMenuOrderDialog(parent, controlProgramViewInfoLord, controlProgram.getLibrarian(), serviceDirector, choicesFilterLord, mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
        }

        // Value set and content language are read fresh on each invocation, so the reused dialog
        // is shown with the view's present state.
        ValueSetIdentifier currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
        // This is the program view's content language, distinct from the application language
        // passed as the first argument to show.
        LanguageInfo languageInfo = controlProgramViewInfoLord.getCurrentLanguageInfo();

        rnetMenuOrderDialog.show(internationalizationLord.getCurrentApplicationLanguageInfo(), currentValueSetIdentifier, languageInfo, null);
    }
}
