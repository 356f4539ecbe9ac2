/*
 * Accepts label text made only of letters, digits, space and a fixed set of ASCII punctuation.
 * validate walks the text with validateCharacter and stops at the first rejected character,
 * recording its index in InvalidLabelCharacterError, whose message gets both the character and
 * that index.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class LabelTextRule
implements DisplayedFieldRule
{
   public DisplayedFieldError validate( String fieldText, EditorType applicationType )
   {
      DisplayedFieldError error = null;
      // fieldText must not be null; empty text passes with no error. For "ab\tc" the tab at index
      // 2 is the first rejected character.
      for ( int characterIndex = 0; characterIndex < fieldText.length( ) && error == null; characterIndex++ )
      {
         final char character = fieldText.charAt( characterIndex );
         if ( validateCharacter( character ) != character )
            error = new InvalidLabelCharacterError( fieldText, characterIndex );
      }

      return error;
   }

    public char validateCharacter( final char character )
   {
      // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so only other
      // characters, such as tabs or control characters, are rejected.
      if ( Character.isLetterOrDigit( character ) )
         return character;
      else if ( " -+_~`!@#$%^&*()={}|[]\\:;\"'<>?,./".indexOf( character ) != -1 )
         return character;
      else
         return '\0';
   }





   public boolean equals( DisplayedFieldRule rule )
   {
      // This returns true only when the other rule is a LabelTextRule, so two LabelTextRules
      // always compare equal.
      return rule instanceof LabelTextRule;
   }

   private class InvalidLabelCharacterError
   implements DisplayedFieldError
   {
      private String text;
      private int invalidCharacter;
      public InvalidLabelCharacterError( String text, int invalidCharacter )
      {
         this.text             = text;
         this.invalidCharacter = invalidCharacter;
      }
      public String getMessage( LanguageInfo languageInfo )
      {
         return languageInfo.getText( "0-at-index-1-invalid-character",
                                      new Object[] { Character.valueOf( text.charAt( invalidCharacter ) ),
                                                     Integer.valueOf  ( invalidCharacter                ), } );
      }
   }
}
