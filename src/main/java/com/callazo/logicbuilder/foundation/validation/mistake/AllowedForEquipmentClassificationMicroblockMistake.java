/*
 * Records a fatal error naming a microblock that may not appear in an equipment classification.
 * getMessage formats the localized pattern for the given locale with the stored name as argument
 * {0}. toString gives fixed English text, and getMicroblockName exposes the name kept from
 * construction.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;
import java.util.Locale;

public class AllowedForEquipmentClassificationMicroblockMistake
  extends ErrorHolder
{
  private String microblockName;
  
  public AllowedForEquipmentClassificationMicroblockMistake( String microblockName )
  {
    super( ErrorLevel.FATAL );
    this.microblockName = microblockName;
  }
  
  public String getMessage( Locale locale )
  {
    String messageKey = 
            getLanguageInfo( locale ).getText(
            "not_allowed_for_equipment_classification_microblock_mistake" ); //$NON-NLS-1$
    return MessageFormat.format( messageKey, new Object[] { microblockName } );
  }
  
  public String toString()
  {
    return "Microblock '" + microblockName + "' not allowed in equipment classification"; //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  public String getMicroblockName()
  {
    return microblockName;
  }
}
