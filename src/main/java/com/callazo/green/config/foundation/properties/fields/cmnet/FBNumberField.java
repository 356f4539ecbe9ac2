/*
 * Edits the instance number of an equipment node, and only for nodes where isInTree(2) holds when
 * the field is initialized. initialize reads the current number and records that tree test in
 * isAttached. The enabled state, validation and saving all depend on that flag. On save, the node
 * either marks its parent device for a memory download or takes the new number directly. The
 * editor UI is notified whenever an error appears or a previous error clears.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.common.CJIO;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class FBNumberField extends AbstractNumberEditorCoreNodeField<CoreEquipmentNode> {
  /**
   * Set only by initialize, so initialize must run before isEnabled, validate or save give
   * meaningful results.
   */
  private boolean isAttached;

  public FBNumberField(boolean enabled) {
    super(enabled);
  }

  public String getFieldName()
  {
    return "FB Number";
  }

  @Override
  public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
  {
    int number = coreNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
    isAttached = coreNode.isInTree(2);

    initialize(number, propertiesEditor);
  }

  @Override
  public boolean isEnabled() {
    // A field built with enabled=true is still locked when the node failed the tree test in
    // initialize.
    return super.isEnabled() && isAttached;
  }

  public EditorFieldError validate(String number)
  {
    // Nodes outside the tree test are never validated, so any text passes.
    if (!isAttached) return null;

    if (number.equals("")) return new BasicEditorFieldError("You must enter an FB number.");

    if (!CJIO.doOnlyLegalCharactersExistInString(number, "", false, true, false))
    {
      return new BasicEditorFieldError("The FB number entered is invalid.");
    }

    try
    {
      // Digits too many for an int, for example "99999999999", raise NumberFormatException here
      // and are reported as invalid.
      int value = Integer.parseInt(number);
      if (value < 0)
      {
        return new BasicEditorFieldError("The FB number is invalid.");
      }
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
      return new BasicEditorFieldError("The FB number entered is invalid.");
    }

    return null;
  }

  @Override
  public EditorFieldError save(CoreEquipmentNode saveToNode)
  {
    // Captured before error is overwritten, so a save that clears an earlier error can still tell
    // the UI to drop its error display.
    boolean previousHadAnError = error != null;
    if (!isAttached) error = null;
    else
    {
      int value = getNumericValue();

      // NOTE:  A node in the memory container is only marked for download on its parent device.
      //        Any other node gets the new number set directly.

      if (saveToNode.isInCategory(1048576))
      {
        // The cast assumes a node in this category always has a CoreHWDevice as its parent.
        CoreHWDevice parent = (CoreHWDevice)saveToNode.getParent();
        parent.markForDownload(TaskSet.MEMORY);
        error = null;
      }
      else
      {
        saveToNode.setIntAttribute(CoreNodeConstants.INSTANCE_NUMBER, value);
        // The attribute, the program node's instance number and the object names are updated
        // together, so they stay consistent with the new number.
        saveToNode.getProgramNode().setInstanceNumber(value);
        saveToNode.fixupObjectNames(value);
        saveToNode.markForDownload(TaskSet.MEMORY_PARAM);
        error = null;
      }
    }
    if (error != null || previousHadAnError) editorFieldUIObserverLord.notifyStateUpdated();
    return error;
  }
}
