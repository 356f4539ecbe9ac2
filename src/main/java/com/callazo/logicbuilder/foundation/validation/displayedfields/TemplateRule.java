/*
 * Checks that displayed text starts with a letter and continues with letters, digits or
 * underscores. validate scans the text and returns an InvalidTemplateValueError for the first
 * offending character, or null if all pass. validateCharacter gives a per-character filter that
 * returns the character or 0. The error keeps the rejected text and turns it into a localized
 * message only when getMessage is called.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

public class TemplateRule
  implements DisplayedFieldRule
{
/**
 * Equality depends on class alone, so any two TemplateRule instances compare equal.
 */
public boolean equals( DisplayedFieldRule otherRule )
{
  return otherRule instanceof TemplateRule;
}

public DisplayedFieldError validate( String displayedText, EditorType editorType )
{
  // An empty string never enters the loop and passes with null. "a_1" passes, "1a" fails on its
  // first character and "a-b" fails on the dash.
  for ( int index = 0; index < displayedText.length(); ++index )
  {
    // first char must be a letter
    if ( ( index == 0 ) && !Character.isLetter( displayedText.charAt( index ) ) )
    {
                        return new InvalidTemplateValueError( displayedText );
    }
    
                if ( !Character.isLetterOrDigit( displayedText.charAt( index ) )
                        && ( '_' != displayedText.charAt( index ) ) )
    {
                        return new InvalidTemplateValueError( displayedText );
    }
  }

  return null;
}

/**
 * This sees one character without its position, so a leading digit or underscore is accepted here
 * and rejected only by validate.
 */
public char validateCharacter( char c )
{
                if ( Character.isLetterOrDigit( c ) || ( '_' == c ) )
  {
    return c;
  }
  else
  {
    return 0;
  }
}

private class InvalidTemplateValueError
  implements DisplayedFieldError
{
  String value;

  public InvalidTemplateValueError( String value )
  {
    this.value = value;
  }

        public String getMessage( LanguageInfo languageInfo )
        {
                String key = languageInfo.getText(
                                "0_invalid_template_value" ); //$NON-NLS-1$
    String[] values = { value };
    // The localized text is used as a MessageFormat pattern, with the rejected value as argument
    // {0}.
    return MessageFormat.format( key, (Object[]) values );
  }
}
}
