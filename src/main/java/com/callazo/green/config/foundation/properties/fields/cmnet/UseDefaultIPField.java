/*
 * Shows a check box for the use_default_ip node found at driver/device/use_default_ip under a
 * CMnet device. It reads that node's boolean on initialize and writes it back on save. For a
 * device still being created, the field reports a change even when the box is untouched. If the
 * expression path cannot be resolved, initialize falls back to false, while save returns an
 * internal error.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class UseDefaultIPField extends AbstractBooleanEditorCoreNodeField<CoreCMnetHWDevice> {
  private boolean isNew;

  public UseDefaultIPField(boolean isNew, boolean enabled) {
    super(enabled);
    this.isNew = isNew;
  }

  public String getFieldName() {
    return "Use Default IP";
  }

  @Override
  public void initialize(CoreCMnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    boolean useDefaultIP = false;
    try {
      CoreNode useDefaultIPNode = coreNode.evalToNode("driver/device/use_default_ip");
      useDefaultIP = useDefaultIPNode.getBooleanAttribute(CoreNodeConstants.VALUE);
    }
    catch (CoreExpressionException e) { }
    initialize(useDefaultIP, propertiesEditor);
  }

  @Override
  public boolean hasMadeChanges() {
    // A new device counts as changed even if the user never touches the box.
    return isNew || super.hasMadeChanges();
  }

  @Override
  public EditorFieldError save(CoreCMnetHWDevice saveToNode) {
    try {
      // Cleared first so that an error from a previous save does not linger after a successful
      // one.
      error = null;
      String useDefault = getValueAsString();
      CoreNode useDefaultIPNode = saveToNode.evalToNode("driver/device/use_default_ip");
      // The value is written only when its text differs, so an unchanged setting leaves the node
      // untouched.
      if (!useDefaultIPNode.getValueString().equals(useDefault)) {
        useDefaultIPNode.setValueString(useDefault);
      }
    } catch (CoreExpressionException e) {
      e.printStackTrace();
      error = new BasicEditorFieldError("Internal error occurred. Failed to set 'use default IP'.");
    }
    return error;
  }
}
