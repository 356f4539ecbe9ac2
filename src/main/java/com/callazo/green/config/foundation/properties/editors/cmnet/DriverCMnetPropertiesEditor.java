/*
 * Builds the properties form for a CMnet driver node, typed as CMnet equipment, with display name,
 * reference name, notations, a driver field and an FB number field. The constructor passes the
 * node and settings to the base editor, creates and adds the five fields, then initializes them
 * from the inherited editedNodeIsEphemeral and refreshes the error status. The getters return the
 * live field objects, with the driver field exposed under the name getDriverField.
 */
package com.callazo.green.config.foundation.properties.editors.cmnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.DriverField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.cmnet.DriverFBNumberField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;

public class DriverCMnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreCMnetEquipmentNode>
{
   private DisplayNameCoreNodeField displayNameField;
   private ReferenceNameCoreNodeField referenceNameField;
   private NotationsField notationsField;
   private DriverField driverCCNField;
   private DriverFBNumberField fbNumberField;

   public DriverCMnetPropertiesEditor(CoreCMnetEquipmentNode actualEditedNode,
                                      PropertiesEditorSessionManager sessionManager,
                                      boolean editable, boolean isNew,
                                      ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                      ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction,
                                      AffectedNodes affectedNodes)
   {
      super(actualEditedNode, sessionManager, editable, affectedNodes);

      displayNameField = new DisplayNameCoreNodeField(editable);
      add(displayNameField);
      // The display name field is created first because the reference name field takes it as an
      // argument.
      referenceNameField = new ReferenceNameCoreNodeField(isNew, editable, referenceNameInteraction, displayNameField);
      add(referenceNameField);

      notationsField = new NotationsField(editable);
      add(notationsField);

      // The driver field is given the session of the inherited editedNodeIsEphemeral, both flags,
      // the inherited affectedNodes and the set-control-program interaction. It therefore cannot
      // be built before the super call.
      driverCCNField = new DriverField(editedNodeIsEphemeral.getSession(), isNew, editable, this.affectedNodes, setControlProgramInteraction);
      add(driverCCNField);

      // Built with no arguments, so it receives neither the editable flag nor isNew.
      fbNumberField = new DriverFBNumberField();
      add(fbNumberField);

      // Initializes from editedNodeIsEphemeral rather than actualEditedNode, and runs only after
      // every field is added.
      initializeEditorFields(editorFields, editedNodeIsEphemeral);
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

   public DriverField getDriverField()
   {
      return driverCCNField;
   }

   public DriverFBNumberField getFbNumberField()
   {
      return fbNumberField;
   }
}
