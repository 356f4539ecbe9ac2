/*
 * Builds a single ccn_autodiscovery XML file describing every published equipment in the cross
 * database. exportAllToFile creates the root, calls the private export once per equipment to
 * append an equipment child, and then saves the whole tree under XML_FILENAME in the given
 * directory. Each child carries naming, version and restriction attributes. When CCN properties
 * are linked to that equipment, the child also gets an upper-cased PIC type.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * This class is responsible for exporting XML that lists the published equipment
 * together with its CCN PIC type.
 */
public class CcnAutoDiscoveryExporter implements DataStoreConstants {

    /**
     * Because the name is fixed, every call with the same directory targets the same path.
     */
    public static final String XML_FILENAME = "ccn_autodiscovery.xml";

    /**
     * Writes one file listing every published equipment. An empty database still produces the file
     * with only the root element. A save failure aborts the export.
     */
    public void exportAllToFile(String directory, ExportSettings exportSettings) {
        Element ccnAutoDiscoveryRoot = Dom4JUtility.createDocument("ccn_autodiscovery");
        List<EquipmentDef> equipmentDefs = EquipmentMapper.findAllPublished(exportSettings.getSalCrossDatabase());
        for (EquipmentDef equipmentDef : equipmentDefs) {
            export(equipmentDef, ccnAutoDiscoveryRoot, exportSettings.getSalCrossDatabase());
        }
        try {
            String path = directory + File.separator + XML_FILENAME;
            Dom4JUtility.saveElementAsDOMFriendlyToFile(ccnAutoDiscoveryRoot, path, true);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends to the shared root instead of returning an element, so the children keep the order
     * in which findAllPublished returned the equipment.
     */
    private void export(EquipmentDef equipmentDef, Element ccnAutoDiscoveryRoot, SALCrossDatabase salCrossDatabase) {
        Element equipmentElement = ccnAutoDiscoveryRoot.addElement("equipment");
        equipmentElement.addAttribute("reference_name", equipmentDef.getReferenceName());
        equipmentElement.addAttribute("display_name", equipmentDef.getDisplayName(Locale.ENGLISH));
        equipmentElement.addAttribute("major_version", equipmentDef.getMajorVersion());
        // The minor version goes into an attribute named version, next to major_version.
        equipmentElement.addAttribute("version", equipmentDef.getMinorVersion());
        equipmentElement.addAttribute("restriction", equipmentDef.getRestriction());

        /* Find the PIC type if it exists */
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(salCrossDatabase, equipmentDef);
        // Equipment with no linked properties gets no pic_type attribute. Upper-casing normalises
        // the value, so a stored pic6 is written as PIC6.
        if (ccnPropertiesDef != null) {
            String picType = ccnPropertiesDef.getPicType().toUpperCase();
            equipmentElement.addAttribute("pic_type", picType);
        }
    }
}
