/*
 * Checks that a field is a register number from 1 to 65535: blank text yields CannotBeEmptyError,
 * any non-digit yields InvalidCharacterError, and a value that fails to parse or falls outside the
 * range yields this class's own OutOfRangeError. Both private error types build fixed English
 * messages and ignore the LanguageInfo passed to them.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class ModbusRegisterNumberRule
implements DisplayedFieldRule
{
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
            containsInvalidCharacters = validateCharacter( character ) != character;
        }
        if ( containsInvalidCharacters )
            return new InvalidCharacterError( fieldText );

        int value;
        try
        {
            // Digit strings too long for an int, such as "99999999999", make Integer.valueOf
            // throw, which is reported as out of range rather than as a format error.
            value = Integer.valueOf( fieldText );
        }
        catch ( NumberFormatException error )
        {
            return new OutOfRangeError( fieldText );
        }
        // Inclusive range: "1" and "65535" pass, while "0" and "65536" are rejected.
        if ( ( value < 1 ) || ( value > ( 65535 ) ) )
            return new OutOfRangeError( fieldText );
                
        return null;
    }

    public char validateCharacter( final char character )
    {
        if ( Character.isDigit( character ) )
            return character;
        else
            return '\0';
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

    /**
     * This nested class hides the package's OutOfRangeError inside this rule, so the constructors
     * above refer to it and not to the localized one.
     */
    private class OutOfRangeError
    implements DisplayedFieldError
    {
        public String value;
        public OutOfRangeError( String value )
        {
            this.value = value;
        }
        public String getMessage( LanguageInfo languageInfo )
        {
            return "The value '" + value + "' is out of range. It must be a value between 1 and 65535";
        }
    }
}
