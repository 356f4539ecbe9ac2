/*
 * Base for actions that work on one BACnet table row: the row is set before the action fires, and
 * each subclass says whether it is the primary action.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

public abstract class AbstractBACnetPmtAction extends AbstractPmtAction
{
    /**
     * -1 until setRow is called; subclasses pass it on unchecked.
     */
    protected int row = -1;

    protected AbstractBACnetPmtAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String toolTipResourceKey, String acceleratorResourceKey, ViewEditor propertiesEditor)
    {
        // These row actions are built with no blocking parent.
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, toolTipResourceKey, acceleratorResourceKey, propertiesEditor, null);
    }

    public void setRow(int row)
    {
        this.row = row;
    }

    public abstract boolean isPrimary();
}
