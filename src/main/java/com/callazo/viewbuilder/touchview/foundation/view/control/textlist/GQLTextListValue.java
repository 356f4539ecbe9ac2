/*
 * Text-list value whose data source is a GQL path, serialized under the GQLP and GQLP.index JSON
 * properties.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GQLTextListValue extends TextListValueBase {

    @Override
    @JsonProperty("GQLP")
    public Path getPath() {
        return path;
    }

    @Override
    @JsonProperty("GQLP.index")
    public int getPathIndex() {
        // A missing path is reported as index -1 instead of failing.
        if (this.path != null) {
            return path.getIndex();
        }
        return -1;
    }

    @Override
    public Path.Type getPathType() {
        return Path.Type.GQL;
    }


    @Override
    public GQLTextListValue copy() {
        GQLTextListValue copyValue = new GQLTextListValue();

        copyValue.type = getType();
        // Builds a new GQLPath from the current one; languageValueKey must be non-null since its
        // key is read directly.
        copyValue.path = new GQLPath(getPath());
        copyValue.languageValueKey = new LanguageValueKey(this.languageValueKey.getKey());

        return copyValue;
    }
}
