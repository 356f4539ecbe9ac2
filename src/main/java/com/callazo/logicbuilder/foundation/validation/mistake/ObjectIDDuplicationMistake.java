/*
 * Holds a warning about a duplicated object ID. getMessage ignores the locale and returns English
 * text, so ID "AV1" gives "Duplicated Object ID: AV1".
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.util.Locale;

public class ObjectIDDuplicationMistake
  extends ErrorHolder
{

  private String duplicatedID;

  public ObjectIDDuplicationMistake( String duplicatedID )
  {
    super( ErrorLevel.WARNING );
    this.duplicatedID = duplicatedID;
  }
  
  public String getMessage( Locale locale )
  {
    return "Duplicated Object ID: " + duplicatedID; //$NON-NLS-1$
  }
}
