/*
 * Extends the BACnet equipment properties editor with two more fields, an element number and a bus
 * number, and can report whether the chosen control program holds a ccn device microblock. The
 * constructor lets the superclass build its part of the form from the given CCN control program
 * field, then creates and adds the two extra fields, and only then runs field initialization and
 * the error status update. The getters return the live field objects, and the microblock check
 * works from the inherited control program field's current choice.
 */
package com.callazo.green.config.foundation.properties.editors.ccn;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractControlProgramField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.bacnet.CcnControlProgramField;
import com.callazo.green.config.foundation.properties.fields.ccn.EquipmentBusNumberField;
import com.callazo.green.config.foundation.properties.fields.ccn.EquipmentElementNumberField;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;

public class EquipmentCCNPropertiesEditor extends EquipmentBACnetPropertiesEditor
{

   private EquipmentElementNumberField elementNumberField;
   private EquipmentBusNumberField busNumberField;


   public EquipmentCCNPropertiesEditor(CcnControlProgramField controlProgramField,
                                       CoreNode actualEditedNode,
                                       CoreBACnetEquipmentNode targetCoreNode,
                                       PropertiesEditorSessionManager sessionManager,
                                       boolean editable, boolean newNode,
                                       ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                       AffectedNodes affectedNodes)
   {
      // The literal false is passed to the superclass unchanged; the remaining arguments are
      // forwarded exactly as received.
      super(controlProgramField, false, actualEditedNode, targetCoreNode, sessionManager, editable, newNode, referenceNameInteraction, affectedNodes);

      // Both extra fields take editable before newNode, which differs from the order of the
      // constructor's own parameters.
      elementNumberField = new EquipmentElementNumberField(editable, newNode);
      add(elementNumberField);
      busNumberField = new EquipmentBusNumberField(editable, newNode);
      add(busNumberField);

      // Runs only after both extra fields are added. It receives the inherited
      // editedNodeIsEphemeral, not either node parameter, and errorStatusChanged follows it so it
      // sees the fields after initialization.
      initializeEditorFields(editorFields, editedNodeIsEphemeral);
      errorStatusChanged();
   }

   public EquipmentElementNumberField getElementNumberField()
   {
      return elementNumberField;
   }

   public EquipmentBusNumberField getBusNumberField()
   {
      return busNumberField;
   }

   // Checks whether the selected (non-phantom) control program file contains a ccn device microblock.
   public boolean isCcnDeviceMicroblockAvailable()
   {
      AbstractControlProgramField.ControlProgramChoice controlProgramChoice = controlProgramField.getCurrentChoice();
      // With a null or phantom choice the method returns false without building a file or asking
      // the utility anything.
      if (controlProgramChoice != null && !controlProgramChoice.isPhantom())
      {
         // The choice's control program name becomes a File through the helper of the program file
         // type, and that File is what the utility inspects.
         String definition = controlProgramChoice.getControlProgramName();
         CJFileHelper programFileHelper = CJFileType.program.getHelper();
         File fileFromString = programFileHelper.createFileFromString(definition);

         return SiteBuilderUtility.isCcnDeviceMicroblockInEquipment(fileFromString);

      }
      return false;
   }
}
