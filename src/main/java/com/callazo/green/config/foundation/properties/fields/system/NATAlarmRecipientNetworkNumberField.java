/*
 * Edits the event recipient network number stored at a fixed configuration path, and is enabled
 * only while the linked Enable NAT field is on. It subscribes to that field at construction and
 * unsubscribes in cleanup, and each NAT change triggers revalidation and a UI state update.
 * initialize loads the stored string, validate checks it only while enabled, and save writes it
 * back when no error is held.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

/**
 * Editor field. Enabling depends upon the value of the "Enable NAT" field.
 */
public class NATAlarmRecipientNetworkNumberField extends AbstractNumberEditorCoreNodeField 
implements NumberEditorCoreNodeField, FieldValueObserverLord.ValueChangedObserver 
{
  private static final String EVENT_RECIPIENT_NETWORK_PATH = "/trees/config/system/event_recipient_network";
  
  private EnableNATField enableNATField;
  private final boolean isEditable;
  
  public NATAlarmRecipientNetworkNumberField(boolean isEditable,
                                             EnableNATField enableNATField)
  {
    super(isEditable);
    this.enableNATField = enableNATField;
    // This subscription keeps the field in step with NAT, and cleanup is the only place that
    // removes it.
    this.enableNATField.addValueChangedObserver(this);
    this.isEditable=isEditable;
  }
  
  @Override
  public String getFieldName() {
    return "NAT Alarm Recipient Network Number";
  }
    
  @Override
  public void cleanup() {
    super.cleanup();
    enableNATField.removeValueChangedObserver(this);
  }

  public void valueChanged(EditorField editorField) 
  {
    // Only the NAT field's changes matter; notifications from anything else are ignored.
    if(editorField == enableNATField)
    {
      revalidate();
      this.editorFieldUIObserverLord.notifyStateUpdated();
    }
  }
  
  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    CoreNode networkNumberCoreNode = coreNode.getSession().getExpectedNode(EVENT_RECIPIENT_NETWORK_PATH);
    String networkNumber = networkNumberCoreNode.getValueString();
    initialize(networkNumber, propertiesEditor);
  }
  
  @Override
  public boolean isEnabled()
  {
    // For example, a field that is editable but has NAT off gives false here, so validate accepts
    // any value.
    return isEditable && enableNATField.getValue();
  }
  
  public EditorFieldError validate(String value) 
  {
    // A disabled field reports no error, whatever it holds.
    if(!isEnabled())
    {
        return null;
    }
    // This checks the value passed in and hands over getFieldName as the label for the check.
    return ValidationService.validateNetworkNumberContentOnly(getFieldName(), value);
  }
    
  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  {
    // With an error held, nothing is written and the error goes back to the caller.
    if(error == null)
    {
      String networkNumber = getValue();
      CoreNode eventRecipientNetworkCoreNode = saveToNode.getSession().getExpectedNode(EVENT_RECIPIENT_NETWORK_PATH);
      eventRecipientNetworkCoreNode.setValueString(networkNumber);
    }
    return error;    
  }  
}
