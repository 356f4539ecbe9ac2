package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

public class DecimalValidator extends BaseValidator
{
    public DecimalValidator( JComponent component, String characterSet, boolean allowCharacters )
    {
        super( component, characterSet, allowCharacters );
    }

    /**
     * Validation method
     * @param enteredString The string to be validated
     * @return True if the string is valid, false otherwise
     */
    public boolean isValid( String enteredString )
    {
      boolean isValid = false;

      // This may be nice to do every keystroke, but the user may just be starting out, that is typing the decimal point first
      try{ String.valueOf( (new Float( enteredString )).floatValue() ); isValid = true; }catch( NumberFormatException ex ){};
      // try converting it to a float by appending a 0 to the end
      if( !isValid )
      {
        // Appending "0" lets partial entries through, so "." becomes ".0" and "-" stays invalid as
        // "-0" parses anyway, but "1e" becomes "1e0". A null entry becomes "null0", which also
        // fails.
        try{ String.valueOf( (new Float( enteredString + "0" )).floatValue() ); isValid = true; }catch( NumberFormatException ex ){};
      }

      if( isValid )
      {
          hideValidationTip();
      }
      else
      {
          // The tip is popped up and false is returned; the tip hides itself when the timer fires.
          popupValidationTip( "decimal only" );
      }

      return( isValid );
    }
}
