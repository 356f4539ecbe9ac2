/*
 * Edits a point's type as a pick from a fixed list: choices are built from the children of a
 * definition node that a subclass locates, and the picked key is written as the value string of a
 * storage node that a subclass also locates. initialize must run first, because it records the
 * edited node that subclasses use to find the choice list, reads the read-only flag and current
 * value, and passes that value to the base class. save writes the current choice back and notifies
 * observers when an error appears or clears.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTypeField extends
    AbstractEnumerationEditorCoreNodeField<String, AbstractTypeField.PointTypeChoice, CoreNode> {

  /**
   * One list entry: it stores the definition's KEY attribute and shows the definition's text.
   */
  public class PointTypeChoice implements EnumerationEditorField.EnumerationChoice<String> {

    private String storageValue;
    private String displayName;

    public PointTypeChoice(DeviceDefinitionChoice definition) {
      // A definition without a KEY attribute stores "0".
      storageValue = definition.getAttribute(CoreNodeConstants.KEY, "0");
      displayName = definition.toString();
    }

    /**
     * Built from raw stored or typed text, so the label is that text in parentheses, e.g. "7"
     * shows as "(7)".
     */
    public PointTypeChoice(String storageValue) {
      this.storageValue = storageValue;
      displayName = "(" + storageValue + ")";
    }

    @Override
    public String getValue() {
      return storageValue;
    }

    @Override
    public String toString() {
      return displayName;
    }

    public String getStorageValue() {
      return storageValue;
    }
  }

  /**
   * Recorded by initialize and read by subclasses in getTypeChoicesParentNode, so the choice list
   * depends on initialize having run.
   */
  protected CoreNode coreNode;
  
  /**
   * Set from the storage node's IS_READ_ONLY attribute; only the exact string "true" makes it
   * true.
   */
  private boolean isReadOnly;
    public AbstractTypeField(boolean isEnabled) {
    super(isEnabled);
  }

  @Override
  public PointTypeChoice createChoiceFromTextualValue(String value) {
    return new PointTypeChoice(value);
  }

  @Override
  public PointTypeChoice createChoiceFromInternalValue(String value){
      return new PointTypeChoice(value);
  }

  @Override
  public boolean canEnterAnyValue() {
    // Only listed choices are accepted, not free text.
    return false;
  }

  /**
   * Gives one choice per child of the parent node, in child order; if the parent lookup throws
   * CoreNotFoundException, the list is empty.
   */
  protected List<PointTypeChoice> buildChoiceList() {
    List<PointTypeChoice> choices = new ArrayList<>();

    try {
      List<CoreNode> children = getTypeChoicesParentNode().getChildren();

      // This loop variable hides the coreNode field, which is left untouched here.
      for (CoreNode coreNode : children) {
        DeviceDefinitionChoice definition = new DeviceDefinitionChoice(coreNode);

        choices.add(new PointTypeChoice(definition));
      }
    } catch (CoreNotFoundException e) {
      e.printStackTrace();
    }

    return choices;
  }

  protected abstract CoreNode getTypeChoicesParentNode() throws CoreNotFoundException;

  protected abstract CoreNode getStorageNode(CoreNode editedNode)
      throws CoreNotFoundException;

  protected EditorFieldError validate() {

    // Rejects a current choice that is not among the built choices.
    if (!containsChoice(getCurrentChoice())) {
      return new BasicEditorFieldError("Invalid choice");
    }

    return null;
  }

  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    this.coreNode = coreNode;

    // Stays null when the storage node is missing, so the base class is then initialized with
    // null.
    String value = null;

    try {
      CoreNode storageNode = getStorageNode(coreNode);
        isReadOnly = "true".equals(storageNode.getAttribute(CoreNode.IS_READ_ONLY));
      value = storageNode.getValueString();
    } catch (CoreNotFoundException e) {
      e.printStackTrace();
    }

    initializeFromInternalValue(value, propertiesEditor);
  }

  @Override
  public EditorFieldError save(CoreNode saveToNode) {
    // Remembered so that clearing an earlier error still triggers a UI update.
    boolean previousHadAnError = error != null;

    String value = getValueOfCurrentChoice();

    try {
      getStorageNode(saveToNode).setValueString(value);

      error = null;
    } catch (Exception e) {
      e.printStackTrace();

      error = new BasicEditorFieldError("Internal Error. Failed to set type");
    }

    // Observers hear of a new error or a cleared one; a success after a success stays silent.
    if (error != null || previousHadAnError) {
      editorFieldUIObserverLord.notifyStateUpdated();
    }

    return error;
  }

  /**
   * Reports whether the given node has this field's storage node, by attempting the lookup.
   */
  public boolean hasField(CoreNode coreNode) {
    try {
      getStorageNode(coreNode);

      return true;
    } catch (CoreNotFoundException e) {
      return false;
    }
  }
    
    @Override
    public boolean isEnabled(){
        // Editing needs both the constructor flag and a storage node that is not marked read-only.
        return super.isEnabled() && !isReadOnly;
    }
}
