/*
 * Declares a paste into a given view, with a flag for context-sensitive pasting and a descriptor
 * resource key.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public interface PasteActuator {
    static final String descriptorKey = "event-descriptor.paste";

    public void paste(View view, ViewDirector viewDirector, LanguageInfo languageInfo, boolean contextSensitive);
}
