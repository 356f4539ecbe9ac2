/*
 * Gives each request a new info editor, so every caller works on its own buffered description and
 * icon.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * A service to get a ControlProgramInfoEditor
 */
public class ControlProgramInfoService{

  public ControlProgramInfoService(){
  }

  public ControlProgramInfoEditor getEditor(ControlProgram controlProgram){
    return new ControlProgramInfoEditor(controlProgram);
  }
}
