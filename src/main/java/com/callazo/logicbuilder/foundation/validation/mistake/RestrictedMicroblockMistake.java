/*
 * Represents a fatal error naming a restricted microblock. getMessage looks up the localized
 * pattern for the requested locale and formats the stored microblock name into it as argument {0}.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;
import java.util.Locale;

public class RestrictedMicroblockMistake
  extends ErrorHolder
{
  private String microblockName;
  
  public RestrictedMicroblockMistake( String microblockName )
  {
    super( ErrorLevel.FATAL );
    this.microblockName = microblockName;
  }
  
  public String getMessage( Locale locale )
  {
    String messageKey = 
            getLanguageInfo( locale ).getText( "restricted_microblock_mistake" ); //$NON-NLS-1$
    return MessageFormat.format( messageKey, new Object[] { microblockName } );
  }
}
