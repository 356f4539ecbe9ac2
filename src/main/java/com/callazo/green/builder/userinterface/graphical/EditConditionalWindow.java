/*
 * Gives the shared conditional window its show/hide wording through three resource keys for the
 * title and the two outcome labels, with help going to HELP_LINK_4 unless a caller passes another
 * link.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.HelpLink;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Edits the show/hide condition of the selected controls, a layer or table rows.
 */
public class EditConditionalWindow extends ConditionalWindowAbstract
{
    public EditConditionalWindow(LanguageInfo languageInfo)
    {
        super(languageInfo, HelpLinks.HELP_LINK_4);
    }

    /**
     * Lets a caller send the help button to a different page.
     */
    public EditConditionalWindow(LanguageInfo languageInfo, HelpLink helpLink)
    {
        super(languageInfo, helpLink);
    }

    @Override
    protected String getTitleResourceKey()
    {
        return "graphic.show-hide-conditional.title";
    }

    @Override
    protected String getWhenTrueResourceKey()
    {
        return "editor.conditional.show-when-true";
    }

    @Override
    protected String getWhenFalseResourceKey()
    {
        return "editor.conditional.show-when-false";
    }
}
