/*
 * Checks a reference name: 1 to 40 characters, not starting with a digit, and made only of
 * letters, digits, '_' and '-'. validate runs these checks itself and never calls
 * validateCharacter, which instead maps letters to lower case.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class ReferenceNameRule implements DisplayedFieldRule
{
   private static final String VALID_CHARACTERS = "_-"; //$NON-NLS-1$
   private static final int    MIN_LENGTH = 1;
   private static final int    MAX_LENGTH = 40;



   public boolean equals( DisplayedFieldRule rule )
   {
      // Exact class comparison, so a subclass instance never equals a ReferenceNameRule; a null
      // rule throws NullPointerException.
      return (rule.getClass() == getClass());
   }

   public DisplayedFieldError validate( String fieldText, EditorType applicationType )
   {
      // The length check runs first and also guards charAt(0) below: "" returns OutOfRangeError
      // with bounds 1 and 40.
      if ( fieldText.length( ) < MIN_LENGTH || fieldText.length( ) > MAX_LENGTH )
         return new OutOfRangeError( MIN_LENGTH, MAX_LENGTH, fieldText );

      if ( Character.isDigit( fieldText.charAt( 0 ) ) )
         return new ReferenceNameCannotStartWithANumberError( );

      for ( int characterIndex = 0; characterIndex < fieldText.length( ); characterIndex++ )
      {
         final char character = fieldText.charAt( characterIndex );
         // Uppercase letters pass here; "9ab" is caught by the digit check above, and "a b" fails
         // here on the space.
         if ( !Character.isLetterOrDigit( character ) && VALID_CHARACTERS.indexOf( character ) == -1 )
            return new ReferenceNameContainsIllegalCharacters( );
      }

      return null;
   }

  public char validateCharacter( final char character )
   {
      // Returns the lower-case form, so 'A' yields 'a', which differs from the input.
      final char newCharacter = Character.toLowerCase( character );
      if ( Character.isLetterOrDigit( newCharacter ) || VALID_CHARACTERS.indexOf( newCharacter ) >= 0 )
         return newCharacter;
      else
         return '\0';
   }






   public class ReferenceNameCannotStartWithANumberError
   implements DisplayedFieldError
   {
      public String getMessage( LanguageInfo languageInfo )
      {
         return languageInfo.getText( "reference_name_cannot_start_with_number" ); //$NON-NLS-1$
      }
   }
   
   public class ReferenceNameContainsIllegalCharacters
   implements DisplayedFieldError
   {
      public String getMessage( LanguageInfo languageInfo )
      {
         return languageInfo.getText( "reference_name_rules" ); //$NON-NLS-1$
      }
   }
}
