/*
 * Type field for analog output points, where both the stored value and the choice list sit at an
 * output_type child whose location depends on the node's type. getStorageNode works on whichever
 * node it is given, while getTypeChoicesParentNode applies the same choice of path to the node
 * recorded by initialize.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class AnalogOutputTypeField extends AbstractTypeField {

  public AnalogOutputTypeField(boolean isEnabled) {
    super(isEnabled);

  }

  @Override
  public String getFieldName() {
    return "Output Type";
  }

  @Override
  protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException {
    try {
      // Some node types keep the output type below an "output" or "input" branch
      switch (editedNode.getNodeType()) {
        // For type 242 the path is output, then output_type.
        case 242:{
          return editedNode.getChild("output").getChild("output_type");
        }
        // Types 243 and 244 share the path input, then output_type.
        case 243:
        case 244:{
          return editedNode.getChild("input").getChild("output_type");
        }
        // Every other type keeps output_type directly under the edited node.
        default:{
          return editedNode.getChild("output_type");
        }
      }
    } catch (CoreNotFoundException exception) {
      // A missing child prints the trace and yields null; the exception does not leave this
      // method.
      exception.printStackTrace();
    }
    
    return null;
  }

  /**
   * Types 242, 243 and 244 use the nested path here; other types use the direct output_type child.
   */
  @Override
  protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
    // Picks the same path as getStorageNode by node type and returns that node's DEFINITION
    // attribute as the parent of the choices.
    if(coreNode.getNodeType() == 242){
      return coreNode.getChild("output").getChild("output_type").getCoreNodeAttribute(
            CoreNode.DEFINITION);
    }else if(coreNode.getNodeType() == 243 || coreNode.getNodeType() == 244){
      return coreNode.getChild("input").getChild("output_type").getCoreNodeAttribute(
            CoreNode.DEFINITION);
    }else {
      return coreNode.getChild("output_type").getCoreNodeAttribute(
            CoreNode.DEFINITION);
    }
  }
}
