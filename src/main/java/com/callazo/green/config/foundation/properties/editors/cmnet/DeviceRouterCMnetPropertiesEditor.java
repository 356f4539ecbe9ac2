/*
 * Builds the properties form for a CMnet router, held as a CMnet hardware device node. It shows
 * the same display name, reference name, notations, interop screen file, device instance and
 * device address fields as the plain CMnet device editor, but uses a router device type field and
 * adds a use default IP field, eight fields in all. The constructor passes the node and settings
 * to the base editor, creates and adds each field in turn, and only then initializes every field
 * from the edited node and refreshes the error status. The getters return the live field objects.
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
import com.callazo.green.config.foundation.properties.fields.cmnet.DeviceTypeCMnetRouterField;
import com.callazo.green.config.foundation.properties.fields.cmnet.UseDefaultIPField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.core.data.CoreCMnetHWDevice;

public class DeviceRouterCMnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreCMnetHWDevice>
{

   private DisplayNameCoreNodeField displayNameField;
   private ReferenceNameCoreNodeField referenceNameField;
   private NotationsField notationsField;
   private DeviceTypeCMnetRouterField deviceTypeField;
   private ScreenFileField screenFileField;
   private DeviceInstanceField deviceInstanceField;
   private DeviceAddressField deviceAddressField;
   private UseDefaultIPField useDefaultIPField;

   public DeviceRouterCMnetPropertiesEditor(CoreCMnetHWDevice editedNode,
                                            PropertiesEditorSessionManager sessionManager,
                                            boolean editable, boolean newNode,
                                            ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                            AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction,
                                            AffectedNodes affectedNodes)
   {
      super(editedNode, sessionManager, editable, affectedNodes);

      displayNameField = new DisplayNameCoreNodeField(editable);
      add(displayNameField);
      // Depends on displayNameField already being created, since the reference name field receives
      // it as an argument.
      referenceNameField = new ReferenceNameCoreNodeField(newNode, editable, referenceNameInteraction, displayNameField);
      add(referenceNameField);

      // The router device type field gets the device type interaction, both flags and the
      // inherited affectedNodes field, which is only reachable after the super call.
      deviceTypeField = new DeviceTypeCMnetRouterField(deviceTypeInteraction, editable, newNode, this.affectedNodes);
      add(deviceTypeField);

      notationsField = new NotationsField(editable);
      add(notationsField);

      screenFileField = new ScreenFileField(editable, ScreenFileField.ScreenType.InterOp);
      add(screenFileField);

      // DeviceInstanceField takes editable then newNode.
      deviceInstanceField = new DeviceInstanceField(editable, newNode);
      add(deviceInstanceField);

      deviceAddressField = new DeviceAddressField(editable);
      add(deviceAddressField);

      // UseDefaultIPField takes newNode then editable, the reverse of DeviceInstanceField above,
      // so swapping the arguments would compile but pass the wrong flags.
      useDefaultIPField = new UseDefaultIPField(newNode, editable);
      add(useDefaultIPField);

      // Runs only once all eight fields are added and works from editedNode itself.
      // errorStatusChanged follows so the reported error state matches the freshly initialized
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

   public DeviceTypeCMnetRouterField getDeviceTypeField()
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

   public UseDefaultIPField getUseDefaultIPField()
   {
      return useDefaultIPField;
   }
}
