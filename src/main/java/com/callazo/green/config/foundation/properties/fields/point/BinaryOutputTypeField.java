/*
 * Type field for binary output points: the value is stored in the Output_Type child, and the
 * choices come from a fixed definitions path evaluated from the root of the session of the node
 * recorded by initialize.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class BinaryOutputTypeField extends AbstractTypeField {

  public BinaryOutputTypeField(boolean isEnabled) {
    super(isEnabled);
    
  }

  @Override
  public String getFieldName(){
    return "Output Type";
  }

  @Override
  protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException {
    return editedNode.getChild("Output_Type");
  }

  @Override
  protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
    try {
      // Needs initialize to have set coreNode; a failed expression returns null without printing
      // anything.
      return coreNode.getSession().getRoot().evalToNode("defs/bacnet/cjc/datatypes/bo_outputtypes");
    } catch (CoreExpressionException exception) {
      return null;
    }
  }
}
