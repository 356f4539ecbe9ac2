/*
 * Type field for actuator points: the value lives in the edited node's Actuator_Type child, and
 * the choices come from a fixed definitions path evaluated from the root of the session given at
 * construction.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class ActuatorTypeField extends AbstractTypeField {

  /**
   * Choices are found from this session's root rather than from the edited node.
   */
  private CoreDataSession sesssion;

  public ActuatorTypeField(boolean isEnabled, CoreDataSession sesssion) {
    super(isEnabled);
    
    this.sesssion = sesssion;
  }

  @Override
  public String getFieldName() {
    return "Actuator Type";
  }
  
  @Override
  protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException{
    return editedNode.getChild("Actuator_Type");
  }

  @Override
  protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
    try {
      // If the expression fails to evaluate, the trace is printed and null is returned.
      return sesssion.getRoot().evalToNode("defs/bacnet/cjc/datatypes/ao_actuatortypes");
    } catch (CoreExpressionException e) {
      e.printStackTrace();
    }
    
    return null;
  }

}
