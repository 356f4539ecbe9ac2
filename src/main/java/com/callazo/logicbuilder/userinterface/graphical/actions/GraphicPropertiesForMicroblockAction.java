/*
 * Opens a dialog for editing the graphic properties of the microblock that has focus in the
 * current logic block. On each action it reads the current control program and logic block from
 * the view info lord and stops if either is missing. It then checks that the focused object is a
 * Microblock. It asks the GraphicPropertyService, looked up once in the constructor, to build an
 * editor for the program, the microblock, the current multiblock path and the current language.
 * That editor is shown in a dialog that is created on first use and kept for later calls.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.GraphicPropertyDialogForMicroblock;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class GraphicPropertiesForMicroblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private GraphicPropertyService graphicPropertyService;
    /**
     * Stays null until the first time a microblock is edited, then the same dialog instance is
     * reused, so its parent frame and HTML viewer are the ones supplied at construction.
     */
    private GraphicPropertyDialogForMicroblock dialog;

    public GraphicPropertiesForMicroblockAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, InternationalizationLord internationalizationLord, FrameParentHTMLViewer mainFrameParentHTMLViewer) {
        // The language info passed to the superclass is the one current when the action is built;
        // the label key and the empty toolbar icon are fixed here.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "select-property-for-graphics", "resources/toolbar/empty.gif", null, null, null);

        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;

        // The service is fetched once here; actionPerformed uses it without a null check, so the
        // service director must already provide it when the action is constructed.
        graphicPropertyService = serviceDirector.getService(GraphicPropertyService.class);
    }


    /**
     * Invoked when an action occurs.
     *
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
        // With no program open the action silently does nothing; no message is shown.
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null)
            return;

        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            return;

        // Only the single focused object is used, not the whole selection, so focusing a wire or
        // label makes the action a no-op.
        Selectable focusedObject = logicBlock.getSelectionLord().getFocusedObject();
        if (focusedObject != null && focusedObject instanceof Microblock) {
            // A fresh editor is built on every call with the current multiblock path and language,
            // so the reused dialog always shows the present state of the focused microblock.
            GraphicPropertiesForMicroblockEditor graphicPropertiesForMicroblockEditor = graphicPropertyService.createGraphicPropertyEditorForMicroblock(controlProgram,
                                                                                                                                                       (Microblock) focusedObject,
                                                                                                                                                       controlProgramViewInfoLord.getCurrentMultiblockPath(),
                                                                                                                                                       internationalizationLord.getCurrentApplicationLanguageInfo());
            if (dialog == null)
                dialog = new GraphicPropertyDialogForMicroblock(parent, internationalizationLord, mainFrameParentHTMLViewer);
            dialog.show(graphicPropertiesForMicroblockEditor);
        }
    }
}
