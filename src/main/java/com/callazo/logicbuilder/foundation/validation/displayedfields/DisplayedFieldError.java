/*
 * Error reported for a displayed field value. getMessage builds its text from the given
 * LanguageInfo, and isWarning is false unless an implementation overrides it, as
 * CharacterStringRule's error does.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public interface DisplayedFieldError
{
    public String getMessage(LanguageInfo languageInfo);
    default public boolean isWarning(){return false;}
}
