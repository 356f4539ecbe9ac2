/*
 * Reports an invalid property at a given Path, localizing the message through LanguageInfo with
 * the path as its argument, while toString gives a fixed English form.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;

public class InvalidPropertyError
implements DisplayedFieldError
{
   private Path path;
   public InvalidPropertyError( Path path )
   {
      this.path = path;
   }

   public String getMessage( LanguageInfo languageInfo )
   {
      return languageInfo.getText( "Internal-error-Invalid-property-0", new Object[] { path } ); //$NON-NLS-1$
   }

   public String toString()
   {
      return "Invalid property at '" + path + "'";
   }
}
