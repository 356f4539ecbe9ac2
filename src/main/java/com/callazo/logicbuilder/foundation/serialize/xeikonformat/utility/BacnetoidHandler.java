/*
 * Collects object IDs from the BACNETOIDS keyword text of a microblock element into a map keyed by
 * reference name, then sets them on microblocks whose reference name matches. buildObjectIDs must
 * run before applyObjectID, or no ID is found. The map only grows across calls, and a later entry
 * for the same name replaces the earlier one.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public class BacnetoidHandler {

    Map<String, String> bacnetIDMap = new HashMap<String, String>();

    /**
     * One shared empty list, passed to every displayed field editor that applyObjectID creates.
     */
    private static final LogicList EMPTY_LOGIC_LIST = new LogicListInstance();

    public void buildObjectIDs(Element microblockElement) {

        Element keywords = microblockElement.getChild("Keywords");
        Element bacnetOID = JDomUtility.getChild(keywords, "PText", "name", "BACNETOIDS");

        String ref;

        // Entries are separated by ';' and each one holds a reference and a value split by ','; an
        // entry that does not give exactly two comma tokens is skipped.
        StringTokenizer st1 = new StringTokenizer(bacnetOID.getText(), ";");
        while (st1.hasMoreTokens()) {
            String oid = st1.nextToken();
            StringTokenizer st2 = new StringTokenizer(oid, ",");
            if (st2.countTokens() == 2) {
                ref = st2.nextToken();
                String objOID = st2.nextToken();
                // Everything up to and including the first ':' is cut off; with no colon, indexOf
                // returns -1 and the whole token is kept. For "R1,x:7" the map gets R1 → 7.
                int index = objOID.indexOf(':');
                objOID = objOID.substring(index + 1, objOID.length());
                bacnetIDMap.put(ref, objOID);
            }
        }
    }

    public boolean hasObjectIDs() {
        return !bacnetIDMap.isEmpty();
    }

    public void applyObjectID(Microblock microblock, DisplayedFieldEditorInfo displayedFieldEditorInfo, ServiceDirector serviceDirector, LanguageInfo languageInfo) {

        String refenceName = microblock.getReferenceName();

        String objectID = bacnetIDMap.get(refenceName);

        // Microblocks with no entry are left unchanged.
        if (objectID != null) {
            DisplayedFieldEditor displayedFieldEditor = microblock.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, EMPTY_LOGIC_LIST, microblock, null, serviceDirector, null);
            Path objectIDPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.OBJECT_ID);
            // Path built from the object ID property's path and the is-value-user-preset name, and
            // set to "true" together with the ID.
            Path isValueUserPresetPath = new PathInstance(objectIDPath.getPath(), "is-value-user-preset");

            ((PropertyDisplayedFieldEditor) displayedFieldEditor).setPropertyValue(objectIDPath, objectID);
            ((PropertyDisplayedFieldEditor) displayedFieldEditor).setPropertyValue(isValueUserPresetPath, "true");
        }
    }

    public static final String SYMBOL_NAME = "M$FAKEMB.SYM";
}
