/*
 * Input-side serializer interaction whose error handling and language come from
 * BasicSerializeErrorInteraction; it adds only a showEiwImportWarning that does nothing.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;

public class BasicFileInSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction {

    public BasicFileInSerializerInteraction(LanguageInfo languageInfo) {
        super(languageInfo);
    }

    /**
     * Override this to surface the warning; this base class shows nothing.
     */
    public void showEiwImportWarning() {
        // by default, do nothing
    }
}
