/*
 * Edits the server device instance number, which is stored as a string at a fixed configuration
 * path. initialize loads it, validate checks it through ValidationService on every call with no
 * enabled-state gate, and save writes it back only when no validation error is held.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Editor field.
 */
public class ServerBACnetDeviceInstanceField extends AbstractNumberEditorCoreNodeField 
implements EditorCoreNodeField, NumberEditorCoreNodeField 
{
  private static final String DEVICE_INSTANCE_PATH = "/trees/config/system/device_instance";
  
  public ServerBACnetDeviceInstanceField(boolean isEditable) 
  {
    super(isEditable);
  }
  
  @Override
  public String getFieldName() 
  {
    return "Server BACnet Device Instance";
  }
  
  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    CoreNode deviceInstanceCoreNode = coreNode.getSession().getExpectedNode(DEVICE_INSTANCE_PATH);
    // The stored text is handed to the base initializer unparsed.
    String deviceInstance = deviceInstanceCoreNode.getValueString();
    
    initialize(deviceInstance, propertiesEditor);
  }

  public EditorFieldError validate(String value) 
  {
    // This check runs whether or not the field is editable, unlike the NAT fields, which skip
    // their checks when disabled.
    return ValidationService.validateServerId(getFieldName(), value);
  }
  
  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  {
    // A held error blocks the write and is returned, so the stored instance keeps its previous
    // value.
    if(error == null)
    {
      String deviceInstance = getValue();
      CoreNode deviceInstanceCoreNode = saveToNode.getSession().getExpectedNode(DEVICE_INSTANCE_PATH);
      deviceInstanceCoreNode.setValueString(deviceInstance);
    }
    return error;
  }
}
