/*
 * Edits a hardware device's automatic BBMD configuration setting, stored as text in the
 * AUTO_IP_CONFIG attribute. The field listens to both the dynamic-IP field and the device type
 * field. Any change in either makes it ask the UI to refresh, because its enabled state is derived
 * from them. It is enabled only when its own base state allows it, dynamic IP is off, and the
 * chosen device type supports IP networking. With dynamic IP on, save writes nothing. cleanup
 * detaches the listener it added to the dynamic-IP field.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class AutoConfigureBBMDField extends AbstractBooleanEditorCoreNodeField<CoreHWDevice> implements EditorField.EditorFieldValueChangeObserver {
  private UseDynamicIPAddressField useDynamicIPAddressField;

  private AbstractDeviceTypeField abstractDeviceTypeField;

  public AutoConfigureBBMDField(boolean enabled,
                                UseDynamicIPAddressField useDynamicIPAddressField,
                                AbstractDeviceTypeField abstractDeviceTypeField) {
    super(enabled);
    this.useDynamicIPAddressField = useDynamicIPAddressField;
    this.abstractDeviceTypeField = abstractDeviceTypeField;
    // Registered in the constructor, so the field reacts to changes from the moment it is built,
    // before initialize.
    this.useDynamicIPAddressField.addEditorFieldValueChangeObserver(this);
    abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
  }

  public String getFieldName() { return "Auto Configure BBMD"; }

  @Override
  public void valueChanged() {
    // No value is changed here; the UI is only told to re-query isEnabled.
    editorFieldUIObserverLord.notifyStateUpdated();
  }


  @Override
  public boolean isEnabled() {
    if (!super.isEnabled()) return false;
    if (useDynamicIPAddressField.getValue()) return false;
    AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
    // A null choice, meaning no device type is selected yet, leaves the field disabled.
    return choice != null && choice.isIPNetworkSupported();
  }


  public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor)
  {
    boolean value = coreNode.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG);
    initialize(value, propertiesEditor);
  }

  public EditorFieldError save(CoreHWDevice saveToNode)
  {
    // Lets a save that clears an old error still trigger a UI refresh.
    boolean previousHadAnError = error != null;

    if (useDynamicIPAddressField.getValue())
    {
      // Dynamic addressing skips the write entirely, so the stored setting keeps its earlier
      // value.
      error = null;
    }
    else
    {
      // Stored as the field's text form rather than as a boolean, and the setter may reject it
      // with CJDataValueException.
      String value = getValueAsString();
      try
      {
        saveToNode.setAttribute(CoreNodeConstants.AUTO_IP_CONFIG, value);
        error = null;
      }
      catch (CJDataValueException e)
      {
        e.printStackTrace();
        error = new BasicEditorFieldError("Failed to set the 'Auto Configure BBMD' setting.");
      }
    }

    if (error != null || previousHadAnError)
    {
      editorFieldUIObserverLord.notifyStateUpdated();
    }

    return error;
  }

  @Override
  public void cleanup() {
    super.cleanup();
    useDynamicIPAddressField.removeEditorFieldValueChangeObserver(this);
  }
}
