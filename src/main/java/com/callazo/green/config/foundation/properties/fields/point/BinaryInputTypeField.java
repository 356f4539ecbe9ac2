/*
 * Type field for binary input points: the value is stored in the Input_Type child, and the choices
 * come from a fixed definitions path evaluated from the root of the session of the node recorded
 * by initialize.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class BinaryInputTypeField extends AbstractTypeField {

  public BinaryInputTypeField(boolean isEnabled) {
    super(isEnabled);
    
  }

  @Override
  public String getFieldName(){
    return "Input Type";
  }
  
  @Override
  protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException{
    return editedNode.getChild("Input_Type");
  }

  @Override
  protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
    try {
      // The session is reached through the recorded node; a failed expression yields null without
      // printing anything.
      return coreNode.getSession().getRoot().evalToNode("defs/bacnet/cjc/datatypes/bi_inputtypes");
    } catch (CoreExpressionException exception) {
      return null;
    }
  }
}
