/*
 * Holds a warning that a microblock type occurs too often. The type key and count are kept for the
 * localized message built in getMessage.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;
import java.util.Locale;

public class TooManyOfMicroblockTypeMistake
  extends ErrorHolder
{
  private String typeNameResourceKey;
  private int count;
  
  public TooManyOfMicroblockTypeMistake( String typeNameResourceKey, int count )
  {
    super( ErrorLevel.WARNING );
    this.typeNameResourceKey = typeNameResourceKey;
    this.count = count;
  }
  
  public String getMessage( Locale locale )
  {
    String messageKey = getLanguageInfo( locale ).getText( "Too_many_MBs_of_type_0" ); //$NON-NLS-1$
                // The type key is inserted as stored, not looked up as text. The count is
                // converted with Integer.toString first, so 1000 appears as "1000" and not with
                // locale digit grouping.
                String[] messageArguments = { typeNameResourceKey, Integer.toString( count ) };
    return MessageFormat.format( messageKey, (Object[]) messageArguments );
  }
}
