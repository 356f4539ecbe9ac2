/*
 * Reports a value outside an inclusive range, keeping both bounds as text so one class serves int,
 * float and double rules. Each numeric constructor converts its bounds with the matching toString
 * and delegates to the String constructor.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.text.MessageFormat;

public class OutOfRangeError
implements DisplayedFieldError
{
   private String maximumValue;
   private String minimumValue;
   private String value;

   public OutOfRangeError( String minimumValue, String maximumValue, String value )
   {
      this.maximumValue = maximumValue;
      this.minimumValue = minimumValue;
      this.value        = value;
   }

   public OutOfRangeError( int minimumValue, int maximumValue, String value )
   {
      this( Integer.toString( minimumValue ), Integer.toString( maximumValue ), value );
   }

   public OutOfRangeError( float minimumValue, float maximumValue, String value )
   {
      // A float bound such as -Float.MAX_VALUE becomes "-3.4028235E38", which is the text the
      // message shows.
      this( Float.toString( minimumValue ), Float.toString( maximumValue ), value );
   }

   public OutOfRangeError( double minimumValue, double maximumValue, String value )
   {
      this( Double.toString( minimumValue ), Double.toString( maximumValue ), value );
   }

   public String getMessage( LanguageInfo languageInfo )
   {
      // The language text receives the minimum as {0} and the maximum as {1}.
      String languageString = languageInfo.getText( "Must_be_between_0_and_1" ); //$NON-NLS-1$
      String[] argument = { minimumValue, maximumValue, };

      return MessageFormat.format( languageString, (Object[])argument );
   }
}
