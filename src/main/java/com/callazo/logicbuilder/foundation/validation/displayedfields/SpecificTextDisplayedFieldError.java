/*
 * Carries a ready-made message and returns it as given, ignoring the LanguageInfo, so the text is
 * shown without translation.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class SpecificTextDisplayedFieldError
implements DisplayedFieldError
{
   private String text;
   
   public SpecificTextDisplayedFieldError( String text )
   {
      this.text = text;
   }
   
   public String getMessage( LanguageInfo languageInfo )
   {
      return text;
   }
}
