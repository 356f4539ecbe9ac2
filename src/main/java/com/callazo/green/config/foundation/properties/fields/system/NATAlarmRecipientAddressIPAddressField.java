/*
 * Edits the event recipient address stored at a fixed configuration path as free text that may
 * carry ports, and is active only while the linked Enable NAT field is on. The constructor
 * subscribes to that field, valueChanged re-runs validation and refreshes the UI when it changes,
 * and cleanup drops the subscription. initialize loads the stored text, validate checks it only
 * while active, and save writes it back only when no error is held.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractTextEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

/**
 * Editor field. Enabling depends upon the value of the "Enable NAT" field.
 * Note: the user can specify ports in this field.
 */
public class NATAlarmRecipientAddressIPAddressField extends AbstractTextEditorCoreNodeField 
implements EditorCoreNodeField, FieldValueObserverLord.ValueChangedObserver 
{
  private static final String EVENT_RECIPIENT_ADDRESS_PATH = "/trees/config/system/event_recipient_address";
  public static final int IP_ADDRESS_SUBNET_MASK = 1;
  
  private EnableNATField enableNATField;
  private final boolean isEditable;
  
  
  public NATAlarmRecipientAddressIPAddressField(boolean isEditable,
                                                EnableNATField enableNATField)
  {
    super(isEditable,true);
    this.enableNATField = enableNATField;
    // This subscription is what lets valueChanged react to NAT toggles, and cleanup is the only
    // place that removes it.
    this.enableNATField.addValueChangedObserver(this);
    this.isEditable=isEditable;
  }
  
  @Override
  public String getFieldName() {
    return "NAT Alarm Recipient Address";
  }
    
  @Override
  public void cleanup() {
    super.cleanup();
    enableNATField.removeValueChangedObserver(this);
  }

  @Override
  public boolean isEnabled()
  {
    // Both flags must hold. For example, an editable field with NAT off is disabled, and so is a
    // read-only field with NAT on.
    return isEditable && enableNATField.getValue();
  }

  public void valueChanged(EditorField editorField) 
  {
    // Only the NAT field's changes trigger work; notifications from any other source are ignored.
    if(editorField == enableNATField)
    {
      // Validation is redone first so that the held error matches the new enabled state before
      // listeners refresh.
      revalidate();
      this.editorFieldUIObserverLord.notifyStateUpdated();
    }
  }
  
  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    CoreNode addressCoreNode = coreNode.getSession().getExpectedNode(EVENT_RECIPIENT_ADDRESS_PATH);
    String address = addressCoreNode.getValueString();
    initialize(address, propertiesEditor);
  }

  public EditorFieldError validate(String value) 
  {
    // While the field is disabled any text passes, so an address left over from before cannot
    // block saving.
    if(!isEnabled())
    {
      return null;
    }
    String address = getValue();
    return ValidationService.validateIPAddress(address, "IP Address", true);
  }

  public boolean isValidCharacter(char character)
  {
    return ValidationService.isValidIPAddressCharacterPortsAllowed(character);
  }
  
  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  {
    // When an error is held, the stored address is left untouched and the error is returned to the
    // caller.
    if(error == null)
    {
      CoreNode eventRecipientAddressCoreNode = saveToNode.getSession().getExpectedNode(EVENT_RECIPIENT_ADDRESS_PATH);
      eventRecipientAddressCoreNode.setValueString(getValue());
    }
    return error;    
  }    
}
