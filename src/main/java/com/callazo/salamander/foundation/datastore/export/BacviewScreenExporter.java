/*
 * Maps one bacview screen definition to a bacview_screen element holding its screen name and
 * whether it is a system screen. A null definition gives null.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;

import org.dom4j.Element;

/**
 * This class is responsible for exporting bacview screens from the Datastore.
 */
public class BacviewScreenExporter {

    public Element export(BacviewScreenDef bacviewScreenDef, ExportSettings exportSettings) {

        Element screenRoot = null;

        if (bacviewScreenDef != null) {
            screenRoot = Dom4JUtility.createDocument("bacview_screen");
            screenRoot.addAttribute("screen_name", bacviewScreenDef.getScreenName());
            // The flag is stored as the text true or false. No identifier attribute is written,
            // unlike the other bacview exporters.
            screenRoot.addAttribute("is_system_screen", String.valueOf(bacviewScreenDef.isSystemScreen()));
        }
        return screenRoot;
    }
}
