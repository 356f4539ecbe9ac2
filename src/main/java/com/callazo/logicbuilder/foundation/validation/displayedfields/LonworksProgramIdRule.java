/*
 * Validates a program ID in two forms chosen by its first character: text starting with '8' or '9'
 * is treated as an SPID and must be exactly 16 hexadecimal characters, and anything else may be up
 * to 8 characters of any kind. validate stores the chosen form in isSPID and validateCharacter
 * reads that field, so its answer depends on the most recent validate call.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class LonworksProgramIdRule
implements DisplayedFieldRule
{
    public boolean equals( DisplayedFieldRule rule )
    {
        return rule instanceof ObjectIDRule;
    }

    /**
     * Written by each validate call on non-blank text and read by validateCharacter; before any
     * such call it is false, so every character passes.
     */
    private boolean isSPID;
    
    public DisplayedFieldError validate( String fieldText, EditorType applicationType )
    {
        // Blank text is accepted with no error.
        if ( fieldText.trim( ).equals( "" ) ) //$NON-NLS-1$
            return null;
            
        int length = fieldText.length( );
        isSPID     = isSPID( fieldText );
        if ( isSPID  )
        {
            // Length counts the untrimmed text, so surrounding spaces count toward the 16.
            if ( length != 16 )
                return new IllegalLengthError( fieldText );
            
            
            boolean containsInvalidCharacters = true;
            // The loop continues while characters pass and ends at the first non-hexadecimal one,
            // leaving the flag false; for "8000000000000g00" the 'g' ends it and
            // InvalidCharacterError is returned.
            for ( int index = 0; index < fieldText.length( ) && containsInvalidCharacters; index++ )
            {
                char character = fieldText.toLowerCase( ).charAt( index );
                containsInvalidCharacters = validateCharacter( character ) == character;
            }
            if ( !containsInvalidCharacters )
                return new InvalidCharacterError( fieldText );
        }
        else if ( length > 8 )
            return new IllegalLengthError( fieldText );
            
        return null;
    }

    /**
     * A program ID starting with '8' or '9' is treated as an SPID, which must be 16 hexadecimal characters.
     * Any other program ID is a PROGID of at most 8 characters.
     */
    private boolean isSPID( String string )
    {
        return ( string.length( ) > 0 && ( '8' == string.charAt( 0 ) || '9' == string.charAt( 0 ) ) );
    }

    public char validateCharacter( final char character )
    {
        if ( isSPID )
        {
            String spidChars = "0123456789abcdefABCDEF"; //$NON-NLS-1$
            if ( spidChars.indexOf( character )  <= -1 )
                return '\0';
            else
                return character;
        }
        else
            return character;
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
            return languageInfo.getText( "invalid_spid_character_error", new Object[] { value } ); //$NON-NLS-1$
        }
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
            // Re-derives the form from the stored value, so the SPID message, which also gets the
            // length, is chosen for text starting with '8' or '9'.
            if ( isSPID( value ) )
                return languageInfo.getText( "illegal_spid_length_error",    //$NON-NLS-1$
                                             new Object[] { value, Integer.valueOf( value.length( ) ) } );
            else
                return languageInfo.getText( "illegal_progid_length_error",  //$NON-NLS-1$
                                             new Object[] { value } );
        }
    }
}
