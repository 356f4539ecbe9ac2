/*
 * Checks that a text field holds a whole number within inclusive bounds, returning an error
 * object, or null when the text passes. validate screens characters with validateCharacter, then
 * parses the text, then compares it against minimum and maximum, which the setters change for
 * later calls.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

public class IntegerRule implements DisplayedFieldRule
{
   private int    minimum = Integer.MIN_VALUE;
   private int    maximum = Integer.MAX_VALUE;

   public void setMaximum( int maximum )
   {
      this.maximum = maximum;
   }

   public void setMinimum( int minimum )
   {
      this.minimum = minimum;
   }

   public boolean equals( DisplayedFieldRule rule )
   {
      if ( !( rule instanceof IntegerRule ) )
         return false;

      IntegerRule otherRule = (IntegerRule)rule;
      return ( otherRule.minimum == minimum && otherRule.maximum == maximum );
   }

   public DisplayedFieldError validate( String fieldValue, EditorType applicationType )
   {
      // Null and whitespace-only text both yield CannotBeEmptyError before any parsing.
      if ( fieldValue == null || "".equals( fieldValue.trim( ) ) )
         return new CannotBeEmptyError( );

      DisplayedFieldError error = null;
      // Stops at the first character that validateCharacter would change; a minus sign passes
      // anywhere, so "1-2" gets through here and parseInt rejects it instead.
      for ( int characterIndex = 0; characterIndex < fieldValue.length( ) && error == null; characterIndex++ )
      {
         final char character = fieldValue.charAt( characterIndex );
         if ( validateCharacter( character ) != character )
            error = new IntegerError( fieldValue );
      }

      if ( error != null )
         return error;

      int value;
      try
      {
         // Text beyond int range, such as "3000000000", makes parseInt throw, so it is reported as
         // IntegerError, not OutOfRangeError.
         value = Integer.parseInt( fieldValue );
      }
      catch ( NumberFormatException lowerLevelException )
      {
         return new IntegerError( fieldValue );
      }

      // Both bounds are inclusive: with minimum 0 and maximum 10, "10" passes and "11" yields
      // OutOfRangeError.
      if ( value < minimum || value > maximum )
         return new OutOfRangeError( minimum, maximum, fieldValue );

      return null;
   }

    public char validateCharacter( final char character )
   {
      if ( "-".indexOf( character ) != -1 || Character.isDigit( character ) )
         return character;
      else
         return '\0';
   }





   public String toString( )
   {
      // Both bounds still at their initial full-range values count as the default rule.
      if ( minimum == Integer.MIN_VALUE && maximum == Integer.MAX_VALUE )
         return "Integer Rule ( default )";
      else
         return "Integer Rule ( " + minimum + " - " + maximum + " )";
   }

   public class IntegerError
   implements DisplayedFieldError
   {
      private String value;

      public IntegerError( String value )
      {
         this.value = value;
      }

      public String getMessage( LanguageInfo languageInfo )
      {
         String languageString = languageInfo.getText( "0_is_not_a_valid_integer" ); //$NON-NLS-1$
         String[] argument = { value, };

         return MessageFormat.format( languageString, (Object[])argument );
      }
   }
}
