package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * A properties editor whose editing is ended by OK (save) or Cancel.
 */
public interface CancelablePropertiesEditor<F extends EditorField> extends PropertiesEditor<F>
{
    /**
     * Ends editing, saving the settings or not.
     *
     * @return false if saving failed (editing goes on), else true
     */
    boolean editingComplete(boolean saveSettings);
}
