/*
 * Represents a fatal error for a reserved reference name. The name is kept from construction, and
 * getMessage inserts it as argument {0} of the localized pattern for the requested locale.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;
import java.util.Locale;

public class ReferenceNameReservedMistake
  extends ErrorHolder
{
  private String referenceName;
  
  public ReferenceNameReservedMistake( String referenceName )
  {
    super( ErrorLevel.FATAL );
    this.referenceName = referenceName;
  }
  
  public String getMessage( Locale locale )
  {
    String messageKey = 
            getLanguageInfo( locale ).getText( "reference_name_is_reserved" ); //$NON-NLS-1$
    return MessageFormat.format( messageKey, new Object[] { referenceName } );
  }
}
