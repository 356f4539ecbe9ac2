/*
 * Turns one bacview alarm definition into a standalone bacview_alarm element holding its alarm id,
 * display name, identifier and horn flag as attributes. A null definition yields null, and this
 * exporter writes nothing to disk.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;

import java.util.Locale;

import org.dom4j.Element;

/**
 * This class is responsible for exporting bacview alarms from the Datastore
 */
public class BacviewAlarmExporter implements DataStoreConstants {

    /**
     * Fixed to English and never changed here, so the description attribute never follows any
     * other locale.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(BacviewAlarmDef bacviewAlarmDef, ExportSettings exportSettings) {
        Element bacviewAlarmRoot = null;

        if (bacviewAlarmDef != null) {
            bacviewAlarmRoot = Dom4JUtility.createDocument("bacview_alarm");
            bacviewAlarmRoot.addAttribute("alarm_id", bacviewAlarmDef.getAlarmId());
            bacviewAlarmRoot.addAttribute("description", bacviewAlarmDef.getDisplayName(locale));
            bacviewAlarmRoot.addAttribute("identifier", bacviewAlarmDef.getIdentifier().toString());
            // String.valueOf writes the flag as the text true or false.
            bacviewAlarmRoot.addAttribute("use_horn", String.valueOf(bacviewAlarmDef.isHorn()));
        }
        return bacviewAlarmRoot;
    }
}
