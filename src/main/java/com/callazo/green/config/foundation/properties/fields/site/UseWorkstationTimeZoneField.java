/*
 * Mirrors a site node's workstation time zone flag in a boolean editor field. initialize copies
 * the node's current flag into the inherited boolean state. save acts only when that state is
 * true, clearing the site's time zone by calling setTimeZone with a null zone and a true flag.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Properties field for whether site uses the workstation time zone.
 */
public class UseWorkstationTimeZoneField extends AbstractBooleanEditorCoreNodeField<CoreSiteNode>
{
    public UseWorkstationTimeZoneField(boolean fieldEnabled)
    {
        super(fieldEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "Use OS Time Zone";
    }

    @Override
    public void initialize(CoreSiteNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        // The flag is read from the site node that is being edited and is handed to the inherited
        // boolean initialize.
        boolean value = coreNode.usesWorkStationTimeZone();
        super.initialize(value, propertiesEditor);
    }

    //Note - This function is a no-op when this field's value is false.

    @Override
    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        if (getValue())
        {
            saveToNode.setTimeZone(null, true);
        }
        // No input can be invalid for this field, so save reports no error by returning null.
        return null;
    }

}
