/*
 * Validates displayed text as a non-negative whole number within a configurable inclusive range,
 * which defaults to 0 through Integer.MAX_VALUE. validate checks in this order: blank text, then
 * non-digit characters, then text too large for int, then values outside minimum..maximum. For
 * out-of-range values, createOutOfRangeError shows the bounds as durations or plain numbers
 * depending on the editor type. validate reuses the digit filter from validateCharacter, and
 * equals matches rules whose bounds are both equal.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

public class UnsignedIntegerRule
  implements DisplayedFieldRule
{

  private int minimum = 0;
  private int maximum = Integer.MAX_VALUE;
  
  /**
   * There is no check against minimum, so a maximum below minimum puts every number out of range.
   */
  public void setMaximum( int max )
  {
    this.maximum = max;
  }
  
  /**
   * A negative argument is ignored and the previous minimum stays, so minimum never drops below 0.
   */
  public void setMinimum( int min )
  {
            // minimum must not be negative
            if ( min < 0 )
            {
                    return;
            }

            this.minimum = min;
  }
  
          public boolean equals( DisplayedFieldRule otherRule )
          {
                  if ( !( otherRule instanceof UnsignedIntegerRule ) )
                  {
                          return false;
                  } else
                  {
                          UnsignedIntegerRule unsignedIntegerRule = (UnsignedIntegerRule)otherRule;
                          if ( ( unsignedIntegerRule.minimum == minimum )
                                          && ( unsignedIntegerRule.maximum == maximum ) )
                          {
                                  return true;
                          } else
                          {
                                  return false;
                          }
                  }
          }
  
          public DisplayedFieldError validate( String displayedText, EditorType editorType )
          {
                  DisplayedFieldError error = null;

                  // Trim is used only for this blank test. The untrimmed text is checked below, so
                  // " 5" fails on its space.
                  if ( "".equals( displayedText.trim() ) )
                  {
                          return new CannotBeEmptyError();
                  }

                  // validate character
                  for ( int index = 0; ( index < displayedText.length() )
                                  && ( error == null ); ++index )
                  {
                          char c = displayedText.charAt( index );
                          char validC = validateCharacter( c );
                          if ( validC != c )
                          {
                                  error = new UnsignedIntegerError( displayedText );
                          }
                  }
                  // The loop stops at the first character validateCharacter changes. A sign, as in
                  // "-3" or "+3", is therefore reported as UnsignedIntegerError before any
                  // parsing.
                  if ( error != null )
                  {
                          return error;
                  }

                  try
                  {
                          // Digits alone can still overflow int: "3000000000" throws
                          // NumberFormatException and becomes UnsignedIntegerError, not a range
                          // error. With minimum 10 and maximum 100, "5" and "101" go to
                          // createOutOfRangeError, while "50" returns null.
                          int intvalue = Integer.parseInt( displayedText );
                          if ( ( intvalue < minimum ) || ( intvalue > maximum ) )
                          {
                                  error = createOutOfRangeError( minimum, maximum, displayedText,
                                                  editorType );
                          } else
                          {
                                  error = null;
                          }
                  } catch ( NumberFormatException nfe )
                  {
                          error = new UnsignedIntegerError( displayedText );
                  }
                  return error;
          }
  
  /**
   * Called from validate only after userInput has parsed, so the repeated parseInt calls below
   * cannot throw.
   */
  private DisplayedFieldError createOutOfRangeError( int min, int max,
                  String userInput, EditorType editorType )
  {
    DisplayedFieldError error;
    // For DURATION_HMS the bounds and the input are treated as seconds and converted to duration
    // text.
    if ( editorType == EditorType.DURATION_HMS )
    {
              String minDuration = TimeUtility.convertSecondsToDuration( min, true );
              String maxDuration = TimeUtility.convertSecondsToDuration( max, true );
              String userInputDuration = TimeUtility.convertSecondsToDuration(
                              Integer.parseInt( userInput ), true );
              error = new OutOfRangeError( minDuration, maxDuration,
                              userInputDuration );
    }
    else if ( editorType == EditorType.TREND )
    {
      // For TREND each value is divided by 100 with integer division before conversion, so both
      // 6000 and 6099 become 60 seconds.
      String minDuration = TimeUtility.convertSecondsToDuration( ( min / 100),
                      true );
      String maxDuration = TimeUtility.convertSecondsToDuration( ( max / 100),
                      true );
      String userInputDuration = TimeUtility.convertSecondsToDuration(
                      (Integer.parseInt( userInput ) / 100), true);
      error = new OutOfRangeError( minDuration, maxDuration, userInputDuration );
    }
    else
    {
      // Any other editor type, including null, reports the bounds as numbers and the input as
      // typed.
      error = new OutOfRangeError( min, max, userInput );
    }
    return error;
  }

          /**
           * Character.isDigit also accepts non-ASCII decimal digits, which Integer.parseInt in
           * validate can parse as well.
           */
          public char validateCharacter( char c )
          {
                  if ( Character.isDigit( c ) )
                  {
                          return c;
                  } else
                  {
                          return 0;
                  }
          }
  
          public String toString()
          {
                  if ( ( minimum == Integer.MIN_VALUE ) && ( maximum == Integer.MAX_VALUE ) )
                  {
                          return "Unsigned Integer Rule ( default )"; //$NON-NLS-1$
                  } else
                  {
                          // For example, minimum 10 and maximum 100 print as "Unsigned Integer
                          // Rule ( 10 - 100 )".
                          return "Unsigned Integer Rule ( " + minimum + " - " + maximum + " )"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                  }
          }

  
  public class UnsignedIntegerError
    implements DisplayedFieldError
  {
    private String value;
    
    public UnsignedIntegerError( String value )
    {
      this.value = value;
    }
    
                public String getMessage( LanguageInfo languageInfo )
                {
                        String key = languageInfo
                                        .getText( "0_is_not_a_valid_unsigned_in" ); //$NON-NLS-1$
      return MessageFormat.format( key, value );
    }
  }

}
