/*
 * Exports drivers in two ways. exportUsage builds a driver element for a single usage, recording
 * the driver name, the entry path of the given directory and whether the usage is the default, and
 * writes no file. exportAllToFile walks every driver usage in the cross database. It writes each
 * driver that is used by published equipment once into a shared driver subdirectory and lists
 * those drivers in driver.xml beside that subdirectory.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * This class is responsible for exporting driver files and associated XML from the Datastore.
 */
public class DriverExporter implements DataStoreConstants {

    public Element exportUsage(DriverUsageDef driverUsageDef, String directory, ExportSettings exportSettings) {
        Element driverRoot = null;

        if (driverUsageDef != null) {
            driverRoot = Dom4JUtility.createDocument("driver");

            // The directory is used as given, with no driver subfolder appended, unlike in the
            // bulk export.
            String fileName = driverUsageDef.getDriverDef().getName();
            driverRoot.addAttribute("name", fileName);
            driverRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));
            driverRoot.addAttribute("is_default", String.valueOf(driverUsageDef.isDefault()));
        }
        return driverRoot;
    }

    public void exportAllToFile(String directory, ExportSettings exportSettings) throws Exception {
        List<DriverUsageDef> driverUsageDefs = DriverUsageMapper.findAll(exportSettings.getSalCrossDatabase());
        // With no usages at all, nothing is written.
        if (!driverUsageDefs.isEmpty()) {
            // Tracks the drivers already written. contains relies on DriverDef equality, so a
            // driver shared by several usages is exported only once, by its first usage whose
            // equipment is published.
            List<DriverDef> exportedDriverDefs = new ArrayList<DriverDef>();
            Element driversRoot = Dom4JUtility.createDocument("drivers");
            String driverDirectory = directory + File.separator + "driver";

            for (DriverUsageDef driverUsageDef : driverUsageDefs) {
                DriverDef driverDef = driverUsageDef.getDriverDef();
                // Example: take two usages of one driver, the first under unpublished equipment
                // and the second under published equipment. The driver gets one element and one
                // file, both produced while handling the second usage.
                if (!exportedDriverDefs.contains(driverDef) && isParentEquipmentPublished(driverUsageDef)) {
                    Element driverElement = driversRoot.addElement("driver");
                    driverElement.addAttribute("name", driverDef.getName());
                    driverElement.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(driverDirectory));

                    exportDriverFile(driverDef.getName(), driverDef, driverDirectory);
                    exportedDriverDefs.add(driverDef);
                }
            }
            // If every usage was skipped, driver.xml is not saved even though usages exist.
            if (!driversRoot.elements().isEmpty()) {
                Dom4JUtility.saveElementToFile(driversRoot, directory + File.separator + "driver.xml", false);
            }
        }
    }

    private boolean isParentEquipmentPublished(DriverUsageDef driverUsageDef) {
        EquipmentDef equipmentDef = driverUsageDef.getEquipment();
        // Both the equipment and its category must be published, so published equipment in an
        // unpublished category is skipped.
        return equipmentDef.isPublish() && equipmentDef.getEquipmentCategory().isPublish();
    }

    private void exportDriverFile(String fileName, DriverDef driverDef, String directory) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(driverDef.getData());
            // Because drivers share one directory, two distinct drivers with the same name write
            // to the same path. A write failure aborts the export.
            StringUtility.saveToFolder(byteStream, directory + File.separator + fileName, true);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
