/*
 * Error whose localized text is looked up under the "This_cannot_be_blank" key; it keeps the
 * interface default of not being a warning.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class CannotBeEmptyError implements DisplayedFieldError
{
    @Override
    public String getMessage(LanguageInfo languageInfo)
    {
        return languageInfo.getText("This_cannot_be_blank");
    }
}
