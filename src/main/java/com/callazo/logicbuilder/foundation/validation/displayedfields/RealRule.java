/*
 * Checks that a field holds a decimal number within inclusive float bounds. validate rejects blank
 * text, then any character other than digits, '-' and '.', then text Float.parseFloat cannot read,
 * and finally values outside minimum and maximum; the setters change those bounds for later calls.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

public class RealRule implements DisplayedFieldRule
{
   /**
    * -Float.MAX_VALUE is the most negative finite float; Float.MIN_VALUE is the smallest positive
    * one, so it would not serve as a lower default.
    */
   private float    minimum = -Float.MAX_VALUE;
   private float    maximum = Float.MAX_VALUE;

   public void setMaximum( float maximum )
   {
      this.maximum = maximum;
   }

   public void setMinimum( float minimum )
   {
      this.minimum = minimum;
   }

   public boolean equals( DisplayedFieldRule rule )
   {
      if ( !( rule instanceof RealRule ) )
         return false;

      RealRule otherRule = (RealRule)rule;
      return ( otherRule.minimum == minimum && otherRule.maximum == maximum );
   }

   public DisplayedFieldError validate( String fieldValue, EditorType applicationType )
   {
      // fieldValue must not be null here.
      if ( "".equals( fieldValue.trim( ) ) )
         return new CannotBeEmptyError( );

      DisplayedFieldError error = null;
      for ( int index = 0; index < fieldValue.length( ) && error == null; index++ )
      {
         final char character = fieldValue.charAt( index );
         // The filter excludes letters, so forms parseFloat would accept, such as "1e5" or "NaN",
         // are rejected as RealError.
         if ( validateCharacter( character ) != character )
            error = new RealError( fieldValue );
      }

      if ( error != null )
         return error;

      float value;
      try
      {
         // Malformed text like "1.2.3" or "--1" passes the filter but throws here.
         value = Float.parseFloat( fieldValue );
      }
      catch ( NumberFormatException lowerLevelException )
      {
         return new RealError( fieldValue );
      }

      // parseFloat does not throw on overflow: a 40-digit number parses to positive infinity,
      // which exceeds Float.MAX_VALUE and so returns OutOfRangeError even with default bounds.
      if ( value < minimum || value > maximum )
         return new OutOfRangeError( minimum, maximum, fieldValue );

      return null;
   }

    public char validateCharacter( final char character )
   {
      if ( "-.".indexOf( character ) != -1 || Character.isDigit( character ) ) //$NON-NLS-1$
         return character;
      else
         return '\0';
   }






   public String toString( )
   {
      if ( minimum == -Float.MAX_VALUE && maximum == Float.MAX_VALUE )
         return "Real Rule ( default )";
      else
         return "Real Rule ( " + minimum + " - " + maximum + " )";
   }

   public class RealError
   implements DisplayedFieldError
   {
      private String value;

      public RealError( String value )
      {
         this.value = value;
      }

      public String getMessage( LanguageInfo languageInfo )
      {
         String languageString = languageInfo.getText( "0_is_not_a_valid_real_number" ); //$NON-NLS-1$
         String[] argument = { value, };

         return MessageFormat.format( languageString, (Object[])argument );
      }
   }
}
