package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

/**
 * Writes one Equipment Touch entry: an XML element describing it and its data saved as a file in a
 * folder named by its identifier.
 */
public class EquipmentTouchExporter implements DataStoreConstants {

    /**
     * Exports the given Equipment Touch
     *
     * @param equipmentTouchDef the equipment touch to be exported.
     * @param directory         the directory where the equipment touch will be exported to.
     * @param exportSettings a set of export settings
     * @return an XML element that represents the equipment touch that is exported.
     */
    public Element export(EquipmentTouchDef equipmentTouchDef, String directory, ExportSettings exportSettings) {
        // Stays null for a null definition, so the caller skips it.
        Element equipmentTouchRoot = null;

        if (equipmentTouchDef != null) {
            // Each touch gets a subfolder named by its identifier, so touches with the same file
            // name do not overwrite each other.
            directory = directory + File.separator + equipmentTouchDef.getIdentifier();
            equipmentTouchRoot = Dom4JUtility.createDocument("equipment_touch");
            String fileName = equipmentTouchDef.getFileName();
            equipmentTouchRoot.addAttribute("name", fileName);
            // The path attribute is taken from the identifier subfolder, the same folder the file
            // is written into.
            equipmentTouchRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));
            equipmentTouchRoot.addAttribute("identifier", equipmentTouchDef.getIdentifier().toString());

            // The file is written after the element is built; a write failure aborts the export.
            exportEquipmentTouchFile(fileName, equipmentTouchDef, directory);
        }
        return equipmentTouchRoot;
    }

    private void exportEquipmentTouchFile(String fileName, EquipmentTouchDef equipmentTouchDef, String directory) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(equipmentTouchDef.getData());
            StringUtility.saveToFolder(byteStream, directory + File.separator + fileName, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
