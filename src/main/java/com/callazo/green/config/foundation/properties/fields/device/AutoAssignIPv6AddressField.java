/*
 * Shows whether a hardware device gets its IPv6 address assigned automatically. The box is never
 * user-editable, since isEnabled is always false. Its value changes only when the device type
 * field reports a change: it is forced to true for types without IP network support. initialize
 * reads the attribute and registers this field as an observer on the device type field. save
 * writes the current value back without reporting any error.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class AutoAssignIPv6AddressField extends AbstractBooleanEditorCoreNodeField<CoreHWDevice> implements EditorField.EditorFieldValueChangeObserver {
  private boolean isNewNode;
  private AbstractDeviceTypeField abstractDeviceTypeField;

  public AutoAssignIPv6AddressField(boolean enabled, boolean isNewNode, AbstractDeviceTypeField abstractDeviceTypeField) {
    super(enabled);
    this.isNewNode = isNewNode;
    this.abstractDeviceTypeField = abstractDeviceTypeField;
  }

  @Override
  public String getFieldName() { return "Obtain an IPv6 address automatically. (Uses the device instance)."; }

  @Override
  public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    boolean value = isAutoAssignIPv6Address(coreNode);
    initialize(value, propertiesEditor);
    // Registration happens on every initialize call, so repeated initialization adds this field as
    // an observer again.
    abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
  }

  public boolean isAutoAssignIPv6Address(CoreHWDevice coreNode) {
    // Used only when the attribute is missing: new devices default to true, existing ones to
    // false.
    boolean value = isNewNode;
    String textValue = coreNode.getAttribute(CoreNodeConstants.AUTO_ASSIGN_IPV6_ADDRESS);
    // parseBoolean yields true only for "true" in any letter case; any other stored text gives
    // false.
    if (textValue != null) value = Boolean.parseBoolean(textValue);
    return value;
  }

  @Override
  public boolean hasMadeChanges() {
    // New devices always report a change, so the attribute gets written even if it never existed.
    if (isNewNode) return true;
    return super.hasMadeChanges();
  }

  @Override
  public EditorFieldError save(CoreHWDevice saveToNode) {
    boolean value = getValue();
    saveToNode.setBooleanAttribute(CoreNodeConstants.AUTO_ASSIGN_IPV6_ADDRESS, value);
    return null;
  }
  
  @Override
  public void valueChanged() {
    AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
    
    if (choice != null) {
      // Only ever switches the value on; choosing a type that supports IP leaves the current value
      // as it was.
      if (!choice.isIPNetworkSupported()) {
        setValue(true);
      }
    }
    
    // Notified even when the value did not change, so the UI refreshes after every device type
    // change.
    editorFieldUIObserverLord.notifyStateUpdated();
  }
  
  @Override
  public boolean isEnabled() {
    return false;
  }
}
