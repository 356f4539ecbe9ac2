/*
 * Validates hour:minute style text in a displayed field. validate splits the text on colons. Text
 * with one part or none is only checked character by character through validateCharacter. With
 * several parts, isValid range-checks the first part as an hour and each later part as a minute.
 * Any failure yields an IllegalTimeError holding the whole text, and success yields null.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.util.StringTokenizer;

public class TimeRule
  implements DisplayedFieldRule
{

public boolean equals( DisplayedFieldRule otherRule )
{
  return otherRule instanceof TimeRule;
}

public DisplayedFieldError validate( String displayedText, EditorType editorType )
{
  DisplayedFieldError error = null;

  String delimiter = ":"; //$NON-NLS-1$
  StringTokenizer st = new StringTokenizer( displayedText, delimiter );

  // Zero or one token covers text without a separating colon, such as "12", "12:" or "". Only the
  // characters are checked here, so digits and colons pass with no range check.
  if ( st.countTokens() <= 1 )
  {
    for ( int i = 0; i < displayedText.length(); i++ )
    {
      char c = displayedText.charAt( i );
      char validC = validateCharacter( c );
      if ( validC != c )
      {
        error = new IllegalTimeError( displayedText );
        break;
      }
    }
  }
  else
  {
    // StringTokenizer skips empty parts, so "12::30" yields the tokens 12 and 30. For "23:45:10"
    // the hour 23 is checked, then 45 and 10 are each checked against 59.
    String hour = st.nextToken();
    if ( !isValid( hour, 24 ) )
    {
      error = new IllegalTimeError( displayedText );
    }
    else
    {
      while ( st.hasMoreTokens() )
      {
        String min = st.nextToken();
        if ( !isValid( min, 59 ) )
        {
          error = new IllegalTimeError( displayedText );
          break;
        }
      }
    }
  }
  
  return error;
}

public char validateCharacter( char c )
{
        if ( Character.isDigit( c ) || ( ':' == c ) )
  {
    return c;
  }
  else
  {
    return 0;
  }
}

private boolean isValid( String text, int maxLimit )
{
  try
  {
    // A non-numeric part such as "1a" throws NumberFormatException and counts as invalid. "-5"
    // parses but fails the lower bound.
    int i = new Integer( text );
    if ( ( i < 0 ) || ( i > maxLimit ) )
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  catch ( NumberFormatException e )
  {
    return false;
  }
}

public class IllegalTimeError
  implements DisplayedFieldError
{
  String timeValue;

  public IllegalTimeError( String timeValue )
  {
    this.timeValue = timeValue;
  }

        public String getMessage( LanguageInfo languageInfo )
        {
                String message = languageInfo.getText( "Illegal-time-value-for-0",
                                new Object[] { timeValue } );
    return message;
  }
}

}
