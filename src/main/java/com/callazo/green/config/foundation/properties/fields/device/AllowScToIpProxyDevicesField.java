/*
 * Edits a network's flag that allows IP devices through a BACnet/SC proxy. The flag is read on
 * initialize and written on save. The saved value is forced to false for any network whose media
 * type is not BACNET_SC.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class AllowScToIpProxyDevicesField extends AbstractBooleanEditorCoreNodeField<CoreNetwork> {
  public AllowScToIpProxyDevicesField(boolean enabled) {
    super(enabled);
  }

  @Override
  public String getFieldName() {
    return "Allow IP devices using BACnet/SC proxy";
  }

  @Override
  public void initialize(CoreNetwork coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    initialize(coreNode.isAllowScWithIpProxy(), propertiesEditor);
  }

  @Override
  public EditorFieldError save(CoreNetwork saveToNode) {
    // Remembered so the UI is also notified when a previous error state needs refreshing.
    boolean previousHadAnError = error != null;
    try {
      boolean value = getValue();
      // A checked box on a non-SC network is still stored as false.
      if (saveToNode.getMediaType() != MediaType.BACNET_SC) value = false;
      saveToNode.setAllowScWithIpProxy(value);
    }
    catch (Exception e) {
      e.printStackTrace();
      error = new BasicEditorFieldError("Unexpected error occurred while saving NAT settings for site");
    }
    if (error != null || previousHadAnError) editorFieldUIObserverLord.notifyStateUpdated();
    return error;
  }
}
