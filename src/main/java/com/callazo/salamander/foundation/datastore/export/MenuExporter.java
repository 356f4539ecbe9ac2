/*
 * Builds the menu document from the cross database: each published equipment category, in the
 * mapper's sorted order, becomes a menugroup whose menuitem children are that category's published
 * equipment. Display names come from the locale field. export returns the tree, and exportToFile
 * renders it, passes the text through stringToNumericEntity and saves it as menu.xml under the
 * base path.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class MenuExporter implements DataStoreConstants {
    /**
     * Fixed locale used for every display_name attribute; nothing in this class changes it.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(String directoryPath, ExportSettings exportSettings) {
        SALCrossDatabase salCrossDatabase = exportSettings.getSalCrossDatabase();

        Element menuRoot = Dom4JUtility.createDocument("menu");
        List<EquipmentCategoryDef> equipmentCategoryDefs = EquipmentCategoryMapper.findAllPublishedSorted(salCrossDatabase);
        for (EquipmentCategoryDef equipmentCategoryDef : equipmentCategoryDefs) {

            // The group is appended before its items are known, so an empty one has to be removed
            // afterward.
            Element groupElement = addCategoryToXML(equipmentCategoryDef, menuRoot);

            // One query per category, so a menu with 5 categories issues 6 lookups in total.
            List<EquipmentDef> equipmentDefs = EquipmentMapper.findByEquipmentCategoryAndPublished(salCrossDatabase,
                    equipmentCategoryDef.getID());

            for (EquipmentDef equipmentDef : equipmentDefs) {
                addEquipmentToXML(equipmentDef, groupElement);
            }
            // if the group has no menu items under it, remove it from the xml.
            if (groupElement.elements().size() == 0) {
                menuRoot.remove(groupElement);
            }
        }

        return menuRoot;
    }

    public void exportToFile(String basePath, ExportSettings exportSettings) {
        try {
            // export is rerun here with basePath as its directory argument, so the file holds the
            // same tree export would return.
            String xmlString = StringUtility.stringToNumericEntity(export(basePath, exportSettings).asXML());
            StringUtility.saveString(xmlString, new File(basePath), "menu.xml");
        } catch (IOException e) {
            // Only IOException is wrapped, and the message names the file so callers can see which
            // write failed.
            throw new RuntimeException("Could not write menu.xml", e);
        }
    }

    private Element addCategoryToXML(EquipmentCategoryDef equipmentCategoryDef, Element menuRoot) {
        Element menuGroupElement = menuRoot.addElement("menugroup");
        menuGroupElement.addAttribute("display_name", equipmentCategoryDef.getDisplayName(locale));
        menuGroupElement.addAttribute("reference_name", equipmentCategoryDef.getReferenceName());
        return menuGroupElement;
    }

    /**
     * Public, unlike addCategoryToXML, so callers can add a single menuitem to any group element;
     * it returns the new element.
     */
    public Element addEquipmentToXML(EquipmentDef equipmentDef, Element groupElement) {
        Element menuItemElement = groupElement.addElement("menuitem");
        menuItemElement.addAttribute("reference_name", equipmentDef.getReferenceName());
        menuItemElement.addAttribute("display_name", equipmentDef.getDisplayName(locale));
        menuItemElement.addAttribute("show_in_spec", Boolean.toString(equipmentDef.isShowInSpec()));
        menuItemElement.addAttribute("show_in_engineering", Boolean.toString(equipmentDef.isShowInEngineering()));
        menuItemElement.addAttribute("major_version", equipmentDef.getMajorVersion());
        // The minor version is written under the attribute name version, next to major_version.
        menuItemElement.addAttribute("version", equipmentDef.getMinorVersion());
        menuItemElement.addAttribute("restriction", equipmentDef.getRestriction());
        return menuItemElement;
    }
}
