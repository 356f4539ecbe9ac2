/*
 * Text-list value whose data source is a BACnet path, serialized under the BACP and BACP.index
 * JSON properties.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BACnetTextListValue extends TextListValueBase {

    @Override
    @JsonProperty("BACP")
    public Path getPath() {
        return path;
    }

    @Override
    @JsonProperty("BACP.index")
    public int getPathIndex() {
        // A missing path is reported as index -1 instead of failing.
        if (this.path != null) {
            return path.getIndex();
        }
        return -1;
    }

    @Override
    public Path.Type getPathType() {
        return Path.Type.BACnet;
    }

    @Override
    public BACnetTextListValue copy() {
        BACnetTextListValue copyValue = new BACnetTextListValue();

        copyValue.type = getType();

        // Builds a new BACnetPath from the current one; languageValueKey must be non-null since
        // its key is read directly.
        copyValue.path = new BACnetPath(getPath());
        copyValue.languageValueKey = new LanguageValueKey(this.languageValueKey.getKey());

        return copyValue;
    }
}
