/*
 * Builds the properties form for a CMnet hardware device node with seven fields: display name,
 * reference name, device type, notations, an interop screen file, device instance and device
 * address. The constructor hands the node, session manager, editable flag and affected nodes to
 * the base editor, then creates each field with the flags it needs and adds it. Only after all
 * seven are added does it initialize the fields from the edited node and refresh the error status.
 * The getters return the live field objects so callers can read or drive them after construction.
 */
package com.callazo.green.config.foundation.properties.editors.cmnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ScreenFileField;
import com.callazo.green.config.foundation.properties.fields.cmnet.DeviceAddressField;
import com.callazo.green.config.foundation.properties.fields.cmnet.DeviceTypeCMnetDeviceField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.core.data.CoreCMnetHWDevice;

public class DeviceCMnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreCMnetHWDevice>
{

   private DisplayNameCoreNodeField displayNameField;
   private ReferenceNameCoreNodeField referenceNameField;
   private NotationsField notationsField;
   private DeviceTypeCMnetDeviceField deviceTypeField;
   private ScreenFileField screenFileField;
   private DeviceInstanceField deviceInstanceField;
   private DeviceAddressField deviceAddressField;

   public DeviceCMnetPropertiesEditor(CoreCMnetHWDevice editedNode,
                                      PropertiesEditorSessionManager sessionManager,
                                      boolean editable, boolean newNode,
                                      ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                      AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction,
                                      AffectedNodes affectedNodes)
   {
      super(editedNode, sessionManager, editable, affectedNodes);

      displayNameField = new DisplayNameCoreNodeField(editable);
      add(displayNameField);
      // The display name field has to exist before this line, because the reference name field is
      // given it as a constructor argument.
      referenceNameField = new ReferenceNameCoreNodeField(newNode, editable, referenceNameInteraction, displayNameField);
      add(referenceNameField);

      // Reads the inherited affectedNodes field rather than the constructor parameter of the same
      // name; the field is reachable only after the super call above.
      deviceTypeField = new DeviceTypeCMnetDeviceField(deviceTypeInteraction, editable, newNode, this.affectedNodes);
      add(deviceTypeField);

      notationsField = new NotationsField(editable);
      add(notationsField);

      // The screen type is fixed to InterOp for this device editor.
      screenFileField = new ScreenFileField(editable, ScreenFileField.ScreenType.InterOp);
      add(screenFileField);

      // Takes editable before newNode, whereas the reference name field above takes newNode first,
      // so the order matters when changing these calls.
      deviceInstanceField = new DeviceInstanceField(editable, newNode);
      add(deviceInstanceField);

      deviceAddressField = new DeviceAddressField(editable);
      add(deviceAddressField);

      // Runs after every field has been added and receives editedNode directly, the same object
      // handed to super. errorStatusChanged comes last so the error state reflects the initialized
      // fields.
      initializeEditorFields(editorFields, editedNode);
      errorStatusChanged();
   }

   public DisplayNameCoreNodeField getDisplayNameField()
   {
      return displayNameField;
   }

   public ReferenceNameCoreNodeField getReferenceNameField()
   {
      return referenceNameField;
   }

   public NotationsField getNotationsField()
   {
      return notationsField;
   }

   public DeviceTypeCMnetDeviceField getDeviceTypeField()
   {
      return deviceTypeField;
   }

   public ScreenFileField getScreenFileField()
   {
      return screenFileField;
   }

   public DeviceInstanceField getDeviceInstanceField()
   {
      return deviceInstanceField;
   }

   public DeviceAddressField getDeviceAddressField()
   {
      return deviceAddressField;
   }
}
