/*
 * Type field for analog input points: the value is stored in the Input_Type child, while the
 * choices come from the DEFINITION attribute of the lower-case input_type child of the node
 * recorded by initialize.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class AnalogInputTypeField extends AbstractTypeField {

  public AnalogInputTypeField(boolean isEnabled) {
    super(isEnabled);
    
  }

  @Override
  public String getFieldName(){
    return "Input Type";
  }

  @Override
  protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException {
    return editedNode.getChild("Input_Type");
  }

  @Override
  protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
    // Reads the coreNode field, so it only works after initialize.
    return coreNode.getChild("input_type").getCoreNodeAttribute(
        CoreNode.DEFINITION);
  }
}
