/*
 * Error whose localized message comes from a fixed key; inside ReferenceNameRule a nested class of
 * the same name hides this one.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class ReferenceNameCannotStartWithANumberError
implements DisplayedFieldError
{
   public String getMessage( LanguageInfo languageInfo )
   {
      return languageInfo.getText( "reference_name_cannot_start_with_number" ); //$NON-NLS-1$
   }


}
