/*
 * Builds a redo action entirely from UndoAction, passing false as its flag argument together with
 * the redo icon and the redo mnemonic key.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

public class RedoAction extends UndoAction
{
    public RedoAction(LanguageInfo languageInfo, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction interaction)
    {
        super(languageInfo, serviceDirector, controlProgramViewInfoLord, interaction, false, "redo2.gif", "redo-mnemonic");
    }
}
