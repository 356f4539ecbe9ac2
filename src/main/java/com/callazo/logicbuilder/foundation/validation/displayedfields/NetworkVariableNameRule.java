/*
 * Limits a network variable name to 16 characters and places no limit on which characters it
 * contains, since validateCharacter returns every character unchanged.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class NetworkVariableNameRule
implements DisplayedFieldRule
{
    @Override
    public char validateCharacter(char character) {
        return character;
    }

    public DisplayedFieldError validate( String fieldText, EditorType applicationType )
    {
        // Length counts every char of the untrimmed text, so a 16-character name passes and a
        // 17-character one returns IllegalLengthError; fieldText must not be null.
        if ( fieldText.length( ) > 16 )
            return new IllegalLengthError( fieldText );
        else
            return null;
    }





    public boolean equals( DisplayedFieldRule rule )
    {
        return rule instanceof NetworkVariableNameRule;
    }

    private class IllegalLengthError
    implements DisplayedFieldError
    {
        public String value;
        public IllegalLengthError( String value )
        {
            this.value = value;
        }
        public String getMessage( LanguageInfo languageInfo )
        {
            return languageInfo.getText( "illegal_nv_name_length_error",     //$NON-NLS-1$
                                         new Object[] { value } );
        }
    }
}
