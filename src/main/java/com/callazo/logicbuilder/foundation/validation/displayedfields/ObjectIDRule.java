/*
 * Validates an object ID through three checks run in order, each returning its own error: blank
 * text, any non-digit character, then a length above MAXIMUM_LENGTH. The two private error types
 * build fixed English messages and ignore LanguageInfo; TooLargeError reads MAXIMUM_LENGTH, so its
 * text follows that constant.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * This rule checks that an ID is not empty, is all digits and has no more than 7 digits.
 */
public class ObjectIDRule
implements DisplayedFieldRule
{
    private static final int    MAXIMUM_LENGTH = 7;

    public boolean equals( DisplayedFieldRule rule )
    {
        return rule instanceof ObjectIDRule;
    }

    public DisplayedFieldError validate( String fieldText, EditorType applicationType )
    {
        if ( fieldText.trim( ).equals( "" ) ) return new CannotBeEmptyError( );
        
        boolean containsInvalidCharacters = false;
        for ( int index = 0; index < fieldText.length( ) && !containsInvalidCharacters; index++ )
        {
            char character = fieldText.charAt( index );
            // The loop stops at the first character validateCharacter changes; "12a45678" is thus
            // reported as an invalid character even though it is also too long.
            containsInvalidCharacters = validateCharacter( character ) != character;
        }
        if ( containsInvalidCharacters )
            return new InvalidCharacterError( fieldText );
        
        // The limit is on digits, not on value: "0000001" passes and "12345678" returns
        // TooLargeError.
        if ( fieldText.length( ) > MAXIMUM_LENGTH )
            return new TooLargeError( fieldText );
        
        return null;
    }

    public char validateCharacter( final char character )
    {
        // Character.isDigit also accepts non-ASCII digits.
        if ( Character.isDigit( character ) )
            return character;
        else
            return '\0';
    }




    private class TooLargeError
    implements DisplayedFieldError
    {
        public String value;
        public TooLargeError( String value )
        {
            this.value = value;
        }
        public String getMessage( LanguageInfo languageInfo )
        {
            return value + " is too long. It can only contain " + MAXIMUM_LENGTH + " digits.";
        }
    }
    
    private class InvalidCharacterError
    implements DisplayedFieldError
    {
        private String value;
        public InvalidCharacterError( String value )
        {
            this.value = value;
        }
        public String getMessage( LanguageInfo languageInfo )
        {
            return value + " " + "contains invalid characters. Object IDs can only contain numbers."; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
