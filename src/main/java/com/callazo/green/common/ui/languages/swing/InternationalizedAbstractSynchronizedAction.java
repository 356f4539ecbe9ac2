package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * An internationalized action shown by check box, radio or toggle controls kept in a
 * synchronization group. Its selection id names what the action selects; a control shows itself
 * selected when the group reports that id selected.
 */
public abstract class InternationalizedAbstractSynchronizedAction extends InternationalizedAbstractAction
{
    /**
     * Each constructor goes straight to the superclass, which looks up the texts before this
     * subclass's fields are set.
     */
    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, String textResourceKey)
    {
        super(languageInfo, textResourceKey);
    }

    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey)
    {
        super(languageInfo, textResourceKey, imageResourceKey);
    }

    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey)
    {
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey);
    }

    /**
     * There is no variant with a tool tip and no accelerator, so such a subclass passes
     * NO_ACCELERATOR here.
     */
    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey,
                                                       String toolTipResourceKey, String acceleratorResourceKey)
    {
        super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, toolTipResourceKey, acceleratorResourceKey);
    }

    /**
     * @return what this action selects, compared with equals against the ids reported to the group
     */
    public abstract Object getSelectionID();
}
