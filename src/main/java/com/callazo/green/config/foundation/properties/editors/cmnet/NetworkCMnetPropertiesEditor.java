/*
 * Builds the simplest CMnet properties form, for a network node: display name, reference name and
 * notations. The constructor passes the node and settings to the base editor, creates and adds the
 * three fields, then initializes them from the edited node and refreshes the error status. The
 * getters return the live field objects.
 */
package com.callazo.green.config.foundation.properties.editors.cmnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreCMnetNetwork;

public class NetworkCMnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreCMnetNetwork>
{
   private DisplayNameCoreNodeField displayNameField;
   private ReferenceNameCoreNodeField referenceNameField;
   private NotationsField notationsField;

   public NetworkCMnetPropertiesEditor(CoreCMnetNetwork editedNode,
                                       PropertiesEditorSessionManager sessionManager,
                                       boolean editable, boolean isNew,
                                       ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                       AffectedNodes affectedNodes)
   {
      super(editedNode, sessionManager, editable, affectedNodes);

      displayNameField = new DisplayNameCoreNodeField(editable);
      add(displayNameField);
      // Needs displayNameField to exist already, since the reference name field is built with it.
      referenceNameField = new ReferenceNameCoreNodeField(isNew, editable, referenceNameInteraction, displayNameField);
      add(referenceNameField);

      notationsField = new NotationsField(editable);
      add(notationsField);

      // Runs after all three fields are added and initializes them from editedNode, the same
      // object passed to super. errorStatusChanged follows so the error state matches the
      // initialized fields.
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
}
