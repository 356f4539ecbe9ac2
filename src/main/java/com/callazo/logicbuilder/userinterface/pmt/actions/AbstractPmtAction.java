/*
 * Base for actions in the property editing views. It holds the editor the action works on, the
 * language info, and an optional BlockingParent that subclasses use to block the UI while long
 * work runs. One constructor passes image, mnemonic, tooltip and accelerator keys to the
 * internationalized action; the other passes only a text key.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractPmtAction extends InternationalizedAbstractAction
{
    protected ViewEditor propertiesEditor;
    protected LanguageInfo languageInfo;
    /**
     * Subclasses that call block on this do so without a null check, so they must be given a
     * non-null parent.
     */
    protected BlockingParent blockingParent;

    protected AbstractPmtAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String toolTipResourceKey, String acceleratorResourceKey, ViewEditor propertiesEditor, @Nullable BlockingParent blockingParent)
    {
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, toolTipResourceKey, acceleratorResourceKey);
        this.propertiesEditor = propertiesEditor;
        this.languageInfo = languageInfo;
        this.blockingParent = blockingParent;
    }

    /**
     * This constructor leaves languageInfo null, so a subclass that needs it must set it itself,
     * as SetStartingBuildValueAction does.
     */
    protected AbstractPmtAction(LanguageInfo languageInfo, String textResourceKey, ViewEditor propertiesEditor, @Nullable BlockingParent blockingParent)
    {
        super(languageInfo, textResourceKey);
        this.propertiesEditor = propertiesEditor;
        this.blockingParent = blockingParent;
    }
}
