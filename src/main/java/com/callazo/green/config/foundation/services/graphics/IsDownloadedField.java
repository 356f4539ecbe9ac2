/*
 * A boolean editor field showing whether a view is marked for download. It counts as enabled only
 * when the view supports marking for download and the base field is also enabled, so a view that
 * cannot change its download state keeps the field disabled.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

public class IsDownloadedField extends BasicBooleanEditorField {
    private boolean supportsMarkingForDownload;

    public IsDownloadedField(boolean value, boolean supportsMarkingForDownload)
    {
        super(value);
        this.supportsMarkingForDownload = supportsMarkingForDownload;
    }


    @Override
    public boolean isEnabled() {
        return supportsMarkingForDownload && super.isEnabled();
    }

    public boolean supportsMarkingForDownload()
    {
        return supportsMarkingForDownload;
    }
}
