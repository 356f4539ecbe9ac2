/*
 * Shows a number field built disabled through super(false) and filled from a fixed starting value,
 * whatever node is passed in. validate accepts any text and save leaves the node as it is; both
 * return null, meaning no error.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DriverFBNumberField extends AbstractNumberEditorCoreNodeField<CoreEquipmentNode> {
  public DriverFBNumberField() {
    super(false);
  }

  public String getFieldName() {
    return "Driver FB Number";
  }

  @Override
  public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    initialize(15, propertiesEditor);
  }

  public EditorFieldError validate(String number) { return null; }

  @Override
  public EditorFieldError save(CoreEquipmentNode saveToNode) { return null; }
}
