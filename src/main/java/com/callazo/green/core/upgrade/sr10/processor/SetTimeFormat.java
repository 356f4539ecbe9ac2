/*
 * Sets the node's integer value to the time format that LocaleSpecificInfo gives for the system
 * locale, so the result depends on the system locale at the moment this runs.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

import java.util.Locale;

public class SetTimeFormat implements Processor {
    @Override
    public void execute(CoreNode node) {
        CoreLanguageManager clm = CoreLanguageManager.getCoreLanguageManager();
        Locale systemLocale = clm.getSystemLocale();
        LocaleSpecificInfo info = new LocaleSpecificInfo(systemLocale);
        node.asInteger().setValue(info.getTimeFormat());
    }
}
