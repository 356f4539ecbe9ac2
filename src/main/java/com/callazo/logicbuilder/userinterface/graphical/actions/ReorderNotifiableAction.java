/*
 * Abstract base for actions that move a selected item to a new position; it only forwards its
 * resource keys to the internationalized action.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

/**
 * This class represents actions where the user selects an individual item and can change the
 * item's position
 */
public abstract class ReorderNotifiableAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    /**
     * This constructor does not set it, so it stays null unless a subclass assigns it.
     */
    protected ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * All six keys are passed unchanged to the internationalized action.
     */
    public ReorderNotifiableAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String tooltipResourceKey, String acceleratorResourceKey)
    {
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, tooltipResourceKey, acceleratorResourceKey);
    }
}
