/*
 * Edits whether a network under a BACnet hardware device gets its network number generated
 * automatically or takes the number typed into the paired NetworkNumberField. For any other
 * parent, initialize and save both do nothing. The field also carries a visibility flag separate
 * from its enabled state. Each update of that flag notifies the observers registered through
 * addActiveStateChangeObserver.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.network.NetworkNumberField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ActiveFieldStateChangeObserverLord;

public class AutoAssignNetworkNumberField extends AbstractBooleanEditorCoreNodeField<CoreNode> {
  private ActiveFieldStateChangeObserverLord activeFieldStateChangeObserverLord = new ActiveFieldStateChangeObserverLord();
  private boolean isVisible = true;
  private NetworkNumberField networkNumberField;

  public AutoAssignNetworkNumberField(NetworkNumberField networkNumberField, boolean enabled, boolean isVisible) {
    super(enabled);
    this.networkNumberField = networkNumberField;
    // Runs from the constructor, so the notification goes out before any observer can have been
    // added.
    update(isVisible);
  }

  /**
   * A null name means the field supplies no label text of its own.
   */
  public String getFieldName() { return null; }

  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
    if (coreNode.getParent() instanceof CoreBACnetHWDevice) {
      // A freshly created network is initialized with true and then immediately set to false, so
      // it opens unchecked.
      if (coreNode.getNewlyCreated()) {
        initialize(true, propertiesEditor);
        setValue(false);
      }
      else {
        // The cast assumes any node with a BACnet device parent is a CoreNetwork.
        initialize(((CoreNetwork) coreNode).isAutoGen(), propertiesEditor);
      }
    }
  }

  @Override
  public EditorFieldError save(CoreNode saveToNode) {
    if (saveToNode.getParent() instanceof CoreBACnetHWDevice) {
      CoreNetwork netNode = (CoreNetwork) saveToNode;
      CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) saveToNode.getParent();
      try {
        if (getValue()) {
          netNode.setDeviceAutoGen(deviceNode);
        } else {
          // Reads the sibling field's number at save time, so that field must hold a valid numeric
          // value whenever this box is unchecked.
          netNode.setDeviceNetwork(deviceNode, networkNumberField.getNumericValue());
        }
      } catch (CJException e) {
        // A failure is reported at Warning level rather than as a blocking error.
        return new BasicEditorFieldError(e.getMessage(), ErrorLevel.Warning);
      }
    }

    return null;
  }

  public void addActiveStateChangeObserver(ActiveFieldStateChangeObserverLord.ActiveStateChangeObserver activeStateChangeObserver) {
    activeFieldStateChangeObserverLord.addEditorFieldValueChangeObserver(activeStateChangeObserver);
  }

  public void removeActiveStateChangeObserver(ActiveFieldStateChangeObserverLord.ActiveStateChangeObserver activeStateChangeObserver) {
    activeFieldStateChangeObserverLord.removeEditorFieldValueChangeObserver(activeStateChangeObserver);
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void update(boolean isVisible) {
    this.isVisible = isVisible;
    activeFieldStateChangeObserverLord.activeStateChanged();
  }

}
