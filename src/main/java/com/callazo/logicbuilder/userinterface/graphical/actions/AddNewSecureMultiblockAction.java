/*
 * Creates secure multiblock definitions: it differs from its parent only by passing true as the
 * secure flag and using the "add-new-secure-multiblock" label key, inheriting all click handling.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

public class AddNewSecureMultiblockAction extends AddNewMultiblockAction {

	public AddNewSecureMultiblockAction(ControlProgramViewInfoLord viewInfo, ServiceDirector serviceDirector,
											DefinitionableAdderAndEditor definitionableAdderAndEditor,
											InternationalizationLord internationalizationLord) {
		super(viewInfo, serviceDirector, definitionableAdderAndEditor, true, "add-new-secure-multiblock", internationalizationLord);
	}


}
