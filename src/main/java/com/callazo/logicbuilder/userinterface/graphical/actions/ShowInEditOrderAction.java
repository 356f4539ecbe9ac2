/*
 * Opens the edit-order dialog for the microblock that has focus in the current logic block. The
 * dialog is built on first use and reused afterwards. Each time, the action gathers the current
 * value set identifier and builds a fresh DisplayedFieldEditorInfo for the current program before
 * showing the dialog. The action ends without showing anything when there is no current program or
 * when the focused object is not a Microblock.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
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

public class ShowInEditOrderAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;
    private InternationalizationLord internationalizationLord;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private ExternalPopupAssistant externalPopupAssistant;
    private EditorInteraction editorInteraction;
    private com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
    /**
     * Created on the first action that has a current program, then reused. It keeps the librarian
     * of the program that was current at that moment.
     */
    private EditOrderDialog editOrderDialog;
    private ChoicesFilterLord choicesFilterLord;

    public ShowInEditOrderAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
                                 InternationalizationLord internationalizationLord, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer mainFrameParentHTMLViewer,
                                 FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer,
                                 ExternalPopupAssistant externalPopupAssistant,
                                 EditorInteraction editorInteraction)
    {
        // The label's language is taken from the application language at construction time.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "show-in-edit-order-menu-item",
              "resources/toolbar/empty.gif", // supply default resource name
              null, null, null);
        this.fieldHelpFrameParentHTMLViewer = fieldHelpFrameParentHTMLViewer;
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
        this.choicesFilterLord = choicesFilterLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e)
    {
        // retrieve currently selected control program
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null)
        {
            // just swallow the event
            return;
        }
        // This block runs before the focus check, so the dialog is also built on a first
        // invocation where nothing is shown.
        if (editOrderDialog == null)
        {
            editOrderDialog = new EditOrderDialog(parent, controlProgramViewInfoLord, controlProgram.getLibrarian(),
                                                  serviceDirector, choicesFilterLord, mainFrameParentHTMLViewer,
                                                  fieldHelpFrameParentHTMLViewer,
                                                  externalPopupAssistant);
        }
        ValueSetIdentifier currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
        controlProgramViewInfoLord.getCurrentLanguageInfo();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        Selectable o = logicBlock.getSelectionLord().getFocusedObject();
        // instanceof is false for null, so having no focused object also ends the action here.
        if (!(o instanceof Microblock))
        {
            // only do micros, just swallow the event
            return;
        }
        // The current program is passed as two arguments, together with an always-true design-time
        // flag and the current property validation.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(editorInteraction,
                                                                                         controlProgram, controlProgram, new BasicDesignTimeEnabled(true),
                                                                                         controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation());
        // The language is read again at show time, so the dialog uses whichever application
        // language is current then.
        editOrderDialog.show(internationalizationLord.getCurrentApplicationLanguageInfo(),
                             currentValueSetIdentifier, displayedFieldEditorInfo, (Microblock) o);
    }
}
