/*
 * Edits an equipment node's flag that requires a reason for changes, reading it into the field on
 * initialize and writing the boolean back on save.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class RequiresChangeReasonField extends AbstractBooleanEditorCoreNodeField<CoreEquipmentNode>
{
    public RequiresChangeReasonField( boolean enabled )
    {
        super( enabled );
    }


    public String getFieldName()
    {
        return "Requires Change Reason";
    }


    public void initialize( CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor )
    {
        boolean requireChangesToBeRecorded = coreNode.getRequiresChangeReason();

        initialize( requireChangesToBeRecorded, propertiesEditor );
    }


    /**
     * Returns null every time, so saving this field never reports an error or triggers a refresh.
     */
    public EditorFieldError save( CoreEquipmentNode saveToNode )
    {
        saveToNode.setRequiresChangeReason( getValue() );

        return null;
    }

}
