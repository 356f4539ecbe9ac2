/*
 * Creates a new multiblock definition in the control program currently in view and hands it to an
 * adder/editor so it appears in the interface. The creation service is resolved once at
 * construction, and each click reads the current program, asks that service for a new definition,
 * and passes the result on. A secure flag, fixed per instance, is forwarded to the service: the
 * four-argument constructor sets it to false, and a subclass can set it through the
 * protected-style six-argument constructor.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.services.CreateMultiblockService;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class AddNewMultiblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    protected ControlProgramViewInfoLord controlProgramViewInfoLord;
    protected DefinitionableAdderAndEditor definitionableAdderAndEditor;
    protected CreateMultiblockService createMultiblockService;
    /**
     * Fixed at construction and passed unchanged to addNewMultiblockDefinition on every click.
     */
    private boolean isSecure = false;


    public AddNewMultiblockAction(ControlProgramViewInfoLord viewInfo,
    								ServiceDirector serviceDirector,
    								DefinitionableAdderAndEditor definitionableAdderAndEditor,
    								InternationalizationLord internationalizationLord)
    {
        // Defaults to a non-secure multiblock labelled by the "add-new-multiblock" text key.
        this(viewInfo, serviceDirector, definitionableAdderAndEditor, false, "add-new-multiblock", internationalizationLord);
    }

    public AddNewMultiblockAction( ControlProgramViewInfoLord viewInfo,
    								ServiceDirector serviceDirector,
    								DefinitionableAdderAndEditor definitionableAdderAndEditor,
    								boolean isSecure,
    								String textResourceKey,
    								InternationalizationLord internationalizationLord)
    {
        // The text key picks the action's label, the icon is a placeholder image, and no mnemonic,
        // tooltip or accelerator keys are set.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), textResourceKey, "resources/toolbar/empty.gif", null, null, null);
        controlProgramViewInfoLord = viewInfo;
        this.definitionableAdderAndEditor = definitionableAdderAndEditor;
        this.isSecure = isSecure;
        // Resolved once here, so the service director must already offer this service when the
        // action is built.
        createMultiblockService = serviceDirector.getService(CreateMultiblockService.class);
    }


    public void actionPerformed(ActionEvent event) {


    	// With no program in view, the click does nothing and no definition is created.
    	ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
    	if (controlProgram == null)
        {
        	return;
        }

        // The definition is created first and only then handed to the editor, so the editor always
        // receives a definition that already belongs to the program.
        MultiblockDefinition definition = createMultiblockService.addNewMultiblockDefinition(controlProgram, isSecure);
        definitionableAdderAndEditor.addFromDefinition(definition);

    }

}
