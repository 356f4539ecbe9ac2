package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;

/**
 * Utility class for EditNodePropertiesTask that allows us to edit the properties of any type of node.
 * Class overrides factory method for creating actual editor.
 *
 *  {@see EditNodePropertiesTask}.
 */
public class EditDebugNodePropertiesTask extends EditNodePropertiesTask
{
    /**
     * Construct a new EditDebugNodePropertiesTask.
     *
     * @param siteBuilderController a site builder controller.
     */
    public EditDebugNodePropertiesTask(SiteBuilderController siteBuilderController)
    {
        super(siteBuilderController);
    }

    /**
     * Create a debug properties editor, editable only in advanced debug mode.
     *
     * @param actualEditedNode actual node being edited.
     * @param targetCoreNode target of the node being edited.
     * @param isNewNode true if the node has addd.
     * @param sessionManager session manager for the document.
     * @param isEditable ignored; replaced by the advanced debug mode setting.
     * @param propertyEditorInteraction callback for reporting errors.
     * @param affectedNodes list of affected nodes.
     * @return the properties editor.
     */
    @Override
    protected PropertiesCoreNodeEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                                    PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction, AffectedNodes affectedNodes)
    {
        // The caller's editable flag is overwritten, so in advanced debug mode editing is allowed
        // even in read-only run mode, and without it editing is never allowed.
        isEditable = siteBuilderController.getFoundation().getDebugMode().isAdvancedDebugMode();

        // targetCoreNode, isNewNode and the UI interaction are not used by the debug editor.
        return new DebugPropertiesEditor(actualEditedNode, sessionManager, isEditable, affectedNodes);
    }
}
