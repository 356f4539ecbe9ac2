/*
 * Boolean field that turns peer caching on or off for a site, read from whether its group cache is
 * set to none. PeerCachingDeviceField reports through setHasPeerCacheDevices whether any cache
 * devices exist; for an editable field, none disables it and forces it to No. save only clears the
 * group cache when the value is false; choosing the device is left to PeerCachingDeviceField.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * EditorField that determines whether peer caching will be used. If value is set to no when saving
 * the group cache of the site is set to none.
 */
public class UsePeerCachingField extends AbstractBooleanEditorCoreNodeField<CoreSiteNode>
{
    private boolean hasPeerCacheDevices = true;
    /**
     * When false, setHasPeerCacheDevices records the flag but leaves the enabled state and the
     * value alone.
     */
    private final boolean isEditable;

    public UsePeerCachingField(boolean isEnabled, boolean isEditable)
    {
        super(isEnabled);
        this.isEditable = isEditable;
    }

    public String getFieldName()
    {
        return "Use Peer Caching";
    }

    public void initialize(CoreSiteNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        boolean cacheDisabled = coreNode.isGroupCacheSetToNone();
        // Inverted: a group cache set to none reads as No.
        initialize(!cacheDisabled, propertiesEditor);
    }

    public void setHasPeerCacheDevices(boolean hasPeerCacheDevices)
    {
        this.hasPeerCacheDevices = hasPeerCacheDevices;
        if (isEditable)
        {
            setEnabled(hasPeerCacheDevices);
            if (!hasPeerCacheDevices)
                setValue(false);
        }
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        boolean previousHadAnError = error != null;

        try
        {
            // True writes nothing here; the device field assigns the cache.
            if (!getValue())
                saveToNode.setGroupCacheToNone();
            error = null;
        } catch (CJException e)
        {
            e.printStackTrace();
            error = new BasicEditorFieldError("Unexpected error.");
        }

        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();
        return error;
    }
}
