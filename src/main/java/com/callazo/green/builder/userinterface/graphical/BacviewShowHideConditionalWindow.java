/*
 * Supplies the title, the two choice labels and the help page for the shared condition window. All
 * layout and behaviour come from ConditionalWindowAbstract.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Edits the show/hide condition of the selected BACview text.
 */
public class BacviewShowHideConditionalWindow extends ConditionalWindowAbstract
{
    public BacviewShowHideConditionalWindow(LanguageInfo languageInfo)
    {
        super(languageInfo, HelpLinks.HELP_LINK_4);
    }

    @Override
    protected String getTitleResourceKey()
    {
        return "bacview.show-hide-conditional.title";
    }

    @Override
    protected String getWhenTrueResourceKey()
    {
        // The show/hide texts are shared with the general conditional editor, under the
        // editor.conditional keys.
        return "editor.conditional.show-when-true";
    }

    @Override
    protected String getWhenFalseResourceKey()
    {
        return "editor.conditional.show-when-false";
    }
}
