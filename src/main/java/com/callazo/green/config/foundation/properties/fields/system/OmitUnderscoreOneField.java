/*
 * Edits a boolean stored at a fixed configuration path; initialize reads it as text, and save
 * writes it back through the node's boolean view.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Editor field.
 */
public class OmitUnderscoreOneField extends AbstractBooleanEditorCoreNodeField
{
  private static final String UNITARY_OBJECT_NAMES_PATH = "/trees/config/system/unitary_object_names";

  public OmitUnderscoreOneField(boolean isEditable) {
    super(isEditable);
  }

  @Override
  public String getFieldName() {
    return "Omit Underscore";
  }

  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    CoreNode unitaryCoreNode = coreNode.getSession().getExpectedNode(UNITARY_OBJECT_NAMES_PATH);
    // parseBoolean yields true only for the text "true" in any letter case, so null, empty or
    // other text reads as false.
    boolean omitUnderscore = Boolean.parseBoolean(unitaryCoreNode.getValueString());     
    initialize(omitUnderscore, propertiesEditor);
  }

  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  { 
    // Set the value in the CoreNode
   CoreNode unitaryCoreNode = saveToNode.getSession().getExpectedNode(UNITARY_OBJECT_NAMES_PATH);
   // The value is written through the boolean view rather than as a string, and save never reports
   // an error.
   unitaryCoreNode.asBoolean().setValue(getValue());
   return null;    
  }  

}
