/*
 * Gives the shared conditional window its enable/disable wording through three resource keys for
 * the title and the two outcome labels; help always goes to HELP_LINK_5, as no constructor takes
 * another link.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Edits the condition that enables or disables the selected controls.
 */
public class EditEnablerWindow extends ConditionalWindowAbstract
{
    public EditEnablerWindow(LanguageInfo languageInfo)
    {
        super(languageInfo, HelpLinks.HELP_LINK_5);
    }

    @Override
    protected String getTitleResourceKey()
    {
        return "graphic.enable-disable-conditional.title";
    }

    @Override
    protected String getWhenTrueResourceKey()
    {
        return "editor.conditional.enable-when-true";
    }

    @Override
    protected String getWhenFalseResourceKey()
    {
        return "editor.conditional.enable-when-false";
    }
}
