/*
 * Checks alarm text for unbalanced "$" parameter delimiters. Every character may be typed, and
 * ParameterNotClosedError is the only error it reports.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class AlarmTextRule implements DisplayedFieldRule
{

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        // Equality depends on type alone, since the rule holds no settings.
        if (otherRule instanceof AlarmTextRule)
            return true;
        else
            return false;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        // Counts "$" delimiters not preceded by a backslash. An odd result means a "$" parameter
        // was opened but never closed.
        int realDelimiterCount = 0;
        // For example, "a $x$ $y" has three unescaped "$", which is odd, so it fails. "Cost \$5"
        // counts zero and passes, and "$a\$" counts one and fails.
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) == '$' && (i == 0 || value.charAt(i - 1) != '\\'))
                realDelimiterCount++;
        if (realDelimiterCount % 2 != 0)
            return new ParameterNotClosedError();

        return null;
    }

    @Override
    public char validateCharacter(char character)
    {
        // No character is filtered while typing; only the finished value is checked.
        return character;
    }

    public class ParameterNotClosedError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return languageInfo.getText("parameter_not_closed");
        }
    }
}
