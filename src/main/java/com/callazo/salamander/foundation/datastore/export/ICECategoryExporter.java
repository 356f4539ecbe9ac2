/*
 * Turns one ICE category into an "ice_category" element: its flags and English display name become
 * attributes, then its CCN properties are added if any, then one "ice" child per published ICE of
 * the category. Each ICE gets its own folder, named by its reference name, under the category
 * directory. ICEExporter fills that folder and returns the element that is appended here.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ICECategoryExporter implements DataStoreConstants {
    /**
     * Display names are always read in English, and nothing changes this field.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(ICECategoryDef iceCategoryDef, String directory, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        Element iceCategoryRoot = Dom4JUtility.createDocument("ice_category");

        // export ICE Category
        addICECategoryToXML(iceCategoryDef, iceCategoryRoot);

        // export properties
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), iceCategoryDef);
        if (ccnPropertiesDef != null) {
            CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
            Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
            // Properties are added before the ICE children, so they come first in the element.
            if (propertiesRoot != null) iceCategoryRoot.add(propertiesRoot);
        }

        // export ICE including all descendants
        ICEExporter iceExporter = new ICEExporter();

        // fetch the published ICEs of this category
        List<ICEDef> iceDefs = ICEMapper.findByIceCategoryIDAndPublished(exportSettings.getSalCrossDatabase(), iceCategoryDef.getID());

        for(ICEDef iceDef : iceDefs) {
            // The folder is created before the ICE is exported because ICEExporter writes graphic
            // files and option folders beneath it.
            String iceFolderPath = ExportUtility.makeDirectory(directory ,iceDef.getReferenceName());
            iceCategoryRoot.add(iceExporter.export(iceDef, iceFolderPath, i18nHelper, exportSettings));
        }

        return iceCategoryRoot;
    }

    private void addICECategoryToXML(ICECategoryDef iceCategoryDef, Element iceCategoryRoot) {
        iceCategoryRoot.addAttribute("display_name", iceCategoryDef.getDisplayName(locale));
        iceCategoryRoot.addAttribute("is_multiselect", String.valueOf(iceCategoryDef.isMultiSelect()));
        iceCategoryRoot.addAttribute("show_in_spec", String.valueOf(iceCategoryDef.isShowInSpec()));
        iceCategoryRoot.addAttribute("show_in_engineering", String.valueOf(iceCategoryDef.isShowInEngineering()));
    }
}
