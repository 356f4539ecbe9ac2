/*
 * Builds the properties form for CMnet equipment: control program, display name, reference name,
 * FB number, graphics, notations and a requires-change-reason field. It takes two nodes. The base
 * editor works on targetCoreNode, while actualEditedNode is kept in a field of its own. The
 * constructor creates and adds the seven fields, then initializes them from the inherited
 * editedNodeIsEphemeral and refreshes the error status. The getters return the live field objects,
 * and the control program getter widens its result to ControlProgramField.
 */
package com.callazo.green.config.foundation.properties.editors.cmnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.RequiresChangeReasonField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ControlProgramField;
import com.callazo.green.config.foundation.properties.fields.cmnet.CMnetControlProgramField;
import com.callazo.green.config.foundation.properties.fields.cmnet.FBNumberField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

public class EquipmentCMnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreCMnetEquipmentNode>
{

   /**
    * Holds the actualEditedNode parameter as received; the base editor never sees this node, only
    * targetCoreNode.
    */
   private CoreNode actualEditedNode;

   private DisplayNameCoreNodeField displayNameField;
   private ReferenceNameCoreNodeField referenceNameField;
   private FBNumberField fbNumberField;

   private GraphicsField graphicsField;
   private NotationsField notationsField;

   private CMnetControlProgramField controlProgramField;
   private RequiresChangeReasonField requiresChangeReasonField;

   public EquipmentCMnetPropertiesEditor(CoreNode actualEditedNode,
                                         CoreCMnetEquipmentNode targetCoreNode,
                                         ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction,
                                         PropertiesEditorSessionManager sessionManager,
                                         boolean editable, boolean isNewNode,
                                         ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                         AffectedNodes affectedNodes)
   {

      // The base editor is given targetCoreNode, not actualEditedNode, so everything it does works
      // on the target node.
      super(targetCoreNode, sessionManager, editable, affectedNodes);

      this.actualEditedNode = actualEditedNode;

      // Created and added before every other field. It takes the session of the inherited
      // editedNodeIsEphemeral, both flags, the inherited affectedNodes and the set-control-program
      // interaction, so it needs the super call to have run.
      controlProgramField = new CMnetControlProgramField(editedNodeIsEphemeral.getSession(), isNewNode, editable, this.affectedNodes, setControlProgramInteraction);
      add(controlProgramField);
      displayNameField = new DisplayNameCoreNodeField(editable);

      add(displayNameField);
      // Must follow the creation of displayNameField, which it receives as an argument.
      referenceNameField = new ReferenceNameCoreNodeField(isNewNode, editable, referenceNameInteraction, displayNameField);
      add(referenceNameField);

      // This FBNumberField takes only the editable flag, unlike the driver editor's
      // DriverFBNumberField, which takes none.
      fbNumberField = new FBNumberField(editable);
      add(fbNumberField);

      // GraphicsField takes editable before isNewNode.
      graphicsField = new GraphicsField(editable, isNewNode);
      add(graphicsField);

      notationsField = new NotationsField(editable);
      add(notationsField);

      requiresChangeReasonField = new RequiresChangeReasonField(editable);
      add(requiresChangeReasonField);

      // Runs only after all seven fields are added. errorStatusChanged follows so the error state
      // reflects the initialized fields.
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

   public GraphicsField getGraphicsField()
   {
      return graphicsField;
   }

   public NotationsField getNotationsField()
   {
      return notationsField;
   }

   /**
    * Returns the CMnetControlProgramField under its wider ControlProgramField type, so callers
    * that need CMnet-specific members must cast it.
    */
   public ControlProgramField getControlProgramField()
   {
      return controlProgramField;
   }

   public RequiresChangeReasonField getRequiresChangeReasonField()
   {
      return requiresChangeReasonField;
   }

   public FBNumberField getFbNumberField()
   {
      return fbNumberField;
   }
}
