/*
 * Collects the errors reported during a serialization run into an error list that is created on
 * first use, and answers queries about them; the start and complete notifications do nothing.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;

public class BasicSerializeErrorInteraction implements SerializeErrorInteraction{
  private ErrorList errors;
  private LanguageInfo languageInfo;

  public BasicSerializeErrorInteraction(LanguageInfo languageInfo){
    this.languageInfo=languageInfo;
  }

  public void notifySerializationStarted(String informationAboutSerialization){
  }

  public void reportSerializationError(ErrorHolder errorHolder){
    // Until the first report the list stays null, and every query below treats null as having no
    // errors.
    if(errors==null){
      errors=new ErrorList();
    }
    errors.add(errorHolder);
  }

  public ErrorHolder getErrorHolder(String errorConstraintName){
    if(errors==null){
      return null;
    }
    else{
      // Looks an error up by its constraint name; returns null when nothing at all has been
      // reported.
      return errors.get(errorConstraintName);
    }
  }

  public LanguageInfo getLanguageInfo(){
    return languageInfo;
  }

  public void notifySerializationComplete(ControlProgram controlProgram){
  }

  public boolean hasFatalErrors(){
    return errors!=null && errors.hasFatalErrors();

  }
  /**
   * Gets the errors reported during serialization.
   */
  public ErrorList getErrors(){
    // May return null when nothing was reported.
    return errors;
  }

  public boolean hasAnyErrors(){
    return errors!=null && !errors.isEmpty();
  }
}
