/*
 * Builds an XML description of one or more equipment definitions and writes each equipment's
 * related files into a folder tree next to it. export creates the root "equipment" element and
 * writes the equipment's own attributes. It then creates the versioned equipment folder and the
 * shared driver folder, and runs a fixed sequence of private helpers. Each helper hands one kind
 * of child data to its own exporter and appends the returned element to the root. A single
 * I18nHelper is shared by the global ICE, logic and ICE category steps and is read last for
 * supported locales. exportToFile saves one equipment's element as a file, and exportAllToFile
 * feeds it every published equipment found in published categories.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.project.SupportedLocale;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Use this class to export data from Salamander equipment into XML.
 */
public class EquipmentExporter implements DataStoreConstants {

    /**
     * Locale used to pick display names for the display_name attribute and for ICE category folder
     * names; nothing in this class changes it, so both always come out in English.
     */
    private Locale locale = Locale.ENGLISH;

    /**
     * This function will export one piece of equipment.
     *
     * @param equipmentDef   the equipment to be exported.
     * @param directory      the directory where the equipment will be exported to.
     * @param exportSettings a set of export settings
     * @return an XML element that represents the equipment that is exported.
     */
    public Element export(EquipmentDef equipmentDef, String directory, ExportSettings exportSettings) throws Exception {
        // Root element of the result; every helper below adds its children to it, and it is what
        // export returns.
        Element equipmentRoot = Dom4JUtility.createDocument("equipment");

        //Write main equipment
        writeEquipmentToXML(equipmentDef, equipmentRoot);

        String equipmentDirectoryPath;
        String driverDirectoryPath;
        // The version object is built from the definition's major and minor versions; its full
        // version string names the deepest folder level below.
        EquipmentVersion equipVer = new EquipmentVersion(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());

        // Equipment files go under directory/equipment/<reference name>/<full version>, so two
        // versions of the same equipment get separate folders; for example, directory "/out" and
        // reference name "AHU" give "/out/equipment/AHU/<full version>" with Unix separators. The
        // returned path is what the file-writing helpers receive.
        equipmentDirectoryPath = ExportUtility.makeDirectory(directory, "equipment" + File.separator +
                equipmentDef.getReferenceName() + File.separator + equipVer.getFullVersion());
        // Drivers go to one "driver" folder directly under the export directory, not under the
        // version folder, so all equipment exported to the same directory share it.
        driverDirectoryPath = ExportUtility.makeDirectory(directory, "driver");
        // One helper per export call, passed to the global ICE, logic and ICE category steps;
        // exportSupportedLocales reads its supported locales at the end, so that step has to stay
        // after all three.
        I18nHelper i18nHelper = new I18nHelper();

        // The order of these calls sets the order of child elements in the XML, starting with
        // file_permissions. Helpers declared to throw let any failure end the whole export, and
        // files already written by earlier steps stay on disk.
        exportFilePermissions(equipmentDef, equipmentRoot, exportSettings);
        exportSelectionMappings(equipmentDef, equipmentRoot, exportSettings);
        // Global ICEs are written below the equipment folder in their own global_ices subfolder;
        // see exportGlobalICEReferences.
        exportGlobalICEReferences(equipmentDef, equipmentRoot, equipmentDirectoryPath, i18nHelper, exportSettings);
        exportAttachments(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        exportParseFiles(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        exportCcnProperties(equipmentDef, equipmentRoot, exportSettings);
        exportSchematic(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        exportBacviewFile(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        exportEquipmentTouch(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        // Unlike the other file-writing steps, driver usages get the shared driver folder rather
        // than the equipment folder.
        exportDriverUsages(equipmentDef, equipmentRoot, driverDirectoryPath, exportSettings);
        exportBackgroundGraphic(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        exportEquipmentLogic(equipmentDef, equipmentRoot, equipmentDirectoryPath, i18nHelper, exportSettings);
        exportICECategories(equipmentDef, equipmentRoot, equipmentDirectoryPath, i18nHelper, exportSettings);
        exportBacviewScreens(equipmentDef, equipmentRoot, exportSettings);
        exportBacviewText(equipmentDef, equipmentRoot, exportSettings);
        exportLonMappings(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);
        // Runs last because it reports the locales held by the helper that the ICE and logic steps
        // were given.
        exportSupportedLocales(i18nHelper, equipmentRoot);
        return equipmentRoot;
    }

    /**
     * This function will export one piece of equipment to an XML file.
     *
     * @param equipmentDef   the equipment to be exported.
     * @param directory      the directory where the equipment will be exported to.
     * @param exportSettings a set of export settings
     * @throws Exception if something goes wrong during export
     */
    public void exportToFile(EquipmentDef equipmentDef, String directory, ExportSettings exportSettings) throws Exception {
        // outputFileName joins the reference name and the minor version only, for example "AHU"
        // with minor version 3 gives "AHU_3". The major version is not part of it.
        String outputFileName;
        String equipmentDirectoryPath;

        EquipmentVersion equipVer = new EquipmentVersion(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
        outputFileName = equipmentDef.getReferenceName() + "_" + equipVer.getMinorVersion();
        // Despite its name, this variable holds the XML file path, directory/AHU_3.xml in the
        // example, placed directly in the export directory rather than in the equipment folder.
        equipmentDirectoryPath = directory + File.separator + outputFileName + ".xml";

        // Progress message printed to standard output before the export starts.
        System.out.println("Exporting " + outputFileName + "...");

        // Building the element also writes the equipment's related files under directory/equipment
        // and directory/driver as a side effect.
        Element equipmentElement = export(equipmentDef, directory, exportSettings);

        Dom4JUtility.saveElementAsDOMFriendlyToFile(equipmentElement, equipmentDirectoryPath, true);
    }

    /**
     * Exports all equipment to files.
     *
     * @param directory      the directory where the equipment will be exported to.
     * @param exportSettings a set of export settings
     * @throws Exception if something goes wrong during export
     */
    public void exportAllToFile(String directory, ExportSettings exportSettings) throws Exception {
        // Only published categories are read, in the order the mapper returns them, and that order
        // sets the order in which equipment files are written.
        List<EquipmentCategoryDef> equipmentCategoryDefs = EquipmentCategoryMapper
                .findAllPublishedSorted(exportSettings.getSalCrossDatabase());

        for (EquipmentCategoryDef equipmentCategoryDef : equipmentCategoryDefs) {
            // For each category, only its published equipment is fetched from the same database,
            // so equipment outside a published category is not exported here.
            List<EquipmentDef> equipmentDefs = EquipmentMapper
                    .findByEquipmentCategoryAndPublished(exportSettings.getSalCrossDatabase(), equipmentCategoryDef.getID());
            for (EquipmentDef equipmentDef : equipmentDefs) {
                // Each equipment is exported on its own; an exception from any of them ends the
                // loop, leaving the files written so far in place.
                exportToFile(equipmentDef, directory, exportSettings);
            }
        }
    }

    /**
     * Writes the equipment's scalar fields as attributes on the root. Booleans become "true" or
     * "false" through String.valueOf, the sort order becomes a decimal string, and the display
     * name follows the locale field.
     */
    private void writeEquipmentToXML(EquipmentDef equipmentDef, Element equipmentRoot) {
        equipmentRoot.addAttribute("display_name", equipmentDef.getDisplayName(locale));
        equipmentRoot.addAttribute("reference_name", equipmentDef.getReferenceName());
        equipmentRoot.addAttribute("equipment_category", equipmentDef.getEquipmentCategoryReferenceName());
        equipmentRoot.addAttribute("show_in_spec", String.valueOf(equipmentDef.isShowInSpec()));
        equipmentRoot.addAttribute("mark_for_zn", String.valueOf(equipmentDef.isMarkedForZN()));
        equipmentRoot.addAttribute("show_in_engineering", String.valueOf(equipmentDef.isShowInEngineering()));
        equipmentRoot.addAttribute("sort_order", Long.toString(equipmentDef.getSortOrder()));
        equipmentRoot.addAttribute("icon", equipmentDef.getIcon());
        equipmentRoot.addAttribute("use_unitary_naming", String.valueOf(equipmentDef.isUseUnitaryNaming()));
        equipmentRoot.addAttribute("major_version", equipmentDef.getMajorVersion());
        equipmentRoot.addAttribute("version", equipmentDef.getMinorVersion());
        equipmentRoot.addAttribute("restriction", equipmentDef.getRestriction());
        equipmentRoot.addAttribute("equipment_classification", String.valueOf(equipmentDef.getEquipmentClassification()));
    }

    /**
     * The selection mapping element is added straight to the root with no wrapper, and only when
     * the exporter returns one.
     */
    private void exportSelectionMappings(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
        SelectionMappingsExporter selectionMappingsExporter = new SelectionMappingsExporter();
        Element selectionMappingsRoot = selectionMappingsExporter.export(equipmentDef.getSelectionMapping(), exportSettings);
        if (selectionMappingsRoot != null) {
            equipmentRoot.add(selectionMappingsRoot);
        }
    }

    /**
     * The file_permissions wrapper is always added, so it stays as an empty element when none of
     * the three permission sets produce output.
     */
    private void exportFilePermissions(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
        PermissionsExporter permissionsExporter = new PermissionsExporter();
        // All three permission types are exported first, then appended in the fixed order logic,
        // graphic, bacview, skipping any that come back null.
        Element filePermissionsRoot = equipmentRoot.addElement("file_permissions");
        //export logic permissions
        Element logicPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.logic), exportSettings);
        //export graphic permissions
        Element graphicPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.graphic), exportSettings);
        //export bacview permissions
        Element bacviewPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.bacview), exportSettings);

        if (logicPermissions != null) {
            filePermissionsRoot.add(logicPermissions);
        }
        if (graphicPermissions != null) {
            filePermissionsRoot.add(graphicPermissions);
        }
        if (bacviewPermissions != null) {
            filePermissionsRoot.add(bacviewPermissions);
        }
    }

    /**
     * The attachment subfolder path is only built here by joining strings, not created;
     * AttachmentExporter receives it as its target.
     */
    private void exportAttachments(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        String attachmentDirectoryPath = directory + File.separator + "attachment";
        List<AttachmentDef> attachments = equipmentDef.getAttachments();
        // The attachments wrapper is added only for a non-null, non-empty list, so equipment
        // without attachments has no attachments element.
        if (attachments != null && attachments.size() > 0) {
            Element attachmentsElement = equipmentRoot.addElement("attachments");
            AttachmentExporter attachmentExporter = new AttachmentExporter();
            for (AttachmentDef attachmentDef : attachments) {
                Element attachmentRoot = attachmentExporter.export(attachmentDef, attachmentDirectoryPath, exportSettings);
                if (attachmentRoot != null) {
                    attachmentsElement.add(attachmentRoot);
                }
            }
        }
    }

    /**
     * Same pattern as attachments, using a parse_file subfolder; unlike attachments, this step can
     * throw and so stop the export.
     */
    private void exportParseFiles(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
        String parseFileDirectoryPath = directory + File.separator + "parse_file";
        List<ParseFileDef> parseFileDefs = equipmentDef.getParseFiles();
        if (parseFileDefs != null && parseFileDefs.size() > 0) {
            Element parseFilesElement = equipmentRoot.addElement("parse_files");
            ParseFileExporter parseFileExporter = new ParseFileExporter();
            for (ParseFileDef parseFileDef : parseFileDefs) {
                Element parseFileRoot = parseFileExporter.export(parseFileDef, parseFileDirectoryPath, exportSettings);
                if (parseFileRoot != null) {
                    parseFilesElement.add(parseFileRoot);
                }
            }
        }
    }

    /**
     * Schematics go straight into the equipment folder with no subfolder.
     */
    private void exportSchematic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        List<SchematicDef> schematicDefs = equipmentDef.getSchematics();
        // The list is used without a null check, so getSchematics must return a list; a null would
        // raise NullPointerException. The wrapper appears only when there is at least one
        // schematic.
        if (!schematicDefs.isEmpty()) {
            Element schematicsRoot = equipmentRoot.addElement("schematics");
            SchematicExporter schematicExporter = new SchematicExporter();
            for (SchematicDef schematicDef : schematicDefs) {
                Element schematicRoot = schematicExporter.export(schematicDef, directory, exportSettings);
                if (schematicRoot != null) {
                    schematicsRoot.add(schematicRoot);
                }
            }
        }
    }

    /**
     * LON mappings follow the schematic pattern: the equipment folder is passed as is, and the
     * list must be non-null.
     */
    private void exportLonMappings(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        List<LonMappingDef> lonMappingDefs = equipmentDef.getLonMappings();
        if (!lonMappingDefs.isEmpty()) {
            Element lonMappingsRoot = equipmentRoot.addElement("lon_mappings");
            LonMappingExporter lonMappingExporter = new LonMappingExporter();
            for (LonMappingDef lonMappingDef : lonMappingDefs) {
                Element lonMappingRoot = lonMappingExporter.export(lonMappingDef, directory, exportSettings);
                if (lonMappingRoot != null) {
                    lonMappingsRoot.add(lonMappingRoot);
                }
            }
        }
    }

    /**
     * Bacview files follow the same pattern: a bacview_files wrapper only for a non-empty list,
     * and a non-null list required.
     */
    private void exportBacviewFile(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        List<BacviewFileDef> bacviewFileDefs = equipmentDef.getBacviewFiles();
        if (!bacviewFileDefs.isEmpty()) {
            Element bacviewFilesRoot = equipmentRoot.addElement("bacview_files");
            BacviewFileExporter bacviewFileExporter = new BacviewFileExporter();
            for (BacviewFileDef bacviewFileDef : bacviewFileDefs) {
                Element bacviewFileRoot = bacviewFileExporter.export(bacviewFileDef, directory, exportSettings);
                if (bacviewFileRoot != null) {
                    bacviewFilesRoot.add(bacviewFileRoot);
                }
            }
        }
    }

    /**
     * Each touch exporter call writes its file into a subfolder named by the touch's identifier
     * and reports that path on the element.
     */
    private void exportEquipmentTouch(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        List<EquipmentTouchDef> equipmentTouchDefs = equipmentDef.getEquipmentTouches();
        if (!equipmentTouchDefs.isEmpty()) {
            Element equipmentTouchesRoot = equipmentRoot.addElement("equipment_touches");
            EquipmentTouchExporter equipmentTouchExporter = new EquipmentTouchExporter();
            for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs) {
                Element equipmentTouchRoot = equipmentTouchExporter.export(equipmentTouchDef, directory, exportSettings);
                if (equipmentTouchRoot != null) {
                    equipmentTouchesRoot.add(equipmentTouchRoot);
                }
            }
        }
    }

    /**
     * Driver usages use exportUsage rather than a full driver export, writing into the shared
     * driver folder passed in by export.
     */
    private void exportDriverUsages(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
        List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();
        if (driverUsageDefs != null && driverUsageDefs.size() > 0) {
            Element driversElement = equipmentRoot.addElement("drivers");
            DriverExporter driverExporter = new DriverExporter();
            for (DriverUsageDef driverUsageDef : driverUsageDefs) {
                Element driverRoot = driverExporter.exportUsage(driverUsageDef, directory, exportSettings);
                if (driverRoot != null) {
                    driversElement.add(driverRoot);
                }
            }
        }
    }

    /**
     * ICE categories are looked up in the database by the equipment's ID, not read from the
     * definition, and only published ones are returned.
     */
    private void exportICECategories(EquipmentDef equipmentDef, Element equipmentRoot, String directory, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        List<ICECategoryDef> iceCategoryDefs = ICECategoryMapper.findByEquipmentIDAndPublished(exportSettings.getSalCrossDatabase(),
                equipmentDef.getID());
        if (iceCategoryDefs != null && iceCategoryDefs.size() > 0) {
            ICECategoryExporter iceCategoryExporter = new ICECategoryExporter();
            for (ICECategoryDef iceCategoryDef : iceCategoryDefs) {
                // Each category gets its own folder named by its English display name after
                // makeSafeFilename, and that folder becomes the category exporter's target.
                String iceCategoryFolderName = StringUtility.makeSafeFilename(iceCategoryDef.getDisplayName(locale));
                String iceCategoryPath = ExportUtility.makeDirectory(directory, iceCategoryFolderName);
                Element iceCategoryRoot = iceCategoryExporter.export(iceCategoryDef, iceCategoryPath, i18nHelper, exportSettings);
                if (iceCategoryRoot != null) {
                    // Category elements are added directly to the equipment root with no wrapper
                    // element.
                    equipmentRoot.add(iceCategoryRoot);
                }
            }
        }
    }

    private void exportBackgroundGraphic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
        List<GraphicDef> graphicList = equipmentDef.getGraphics();
        // Only a null list is skipped; an empty list still adds an empty graphics element, unlike
        // the attachment or driver steps.
        if (graphicList != null) {
            Element graphicsElement = equipmentRoot.addElement("graphics");
            GraphicExporter graphicExporter = new GraphicExporter();
            for (GraphicDef graphicDef : graphicList) {
                Element graphicRoot = graphicExporter.export(graphicDef, directory, exportSettings);
                if (graphicRoot != null) {
                    graphicsElement.add(graphicRoot);
                }
            }
        }
    }

    /**
     * Same rule as graphics: a non-null but empty list still yields an empty logics element. Each
     * logic also gets the shared i18n helper.
     */
    private void exportEquipmentLogic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        List<LogicDef> logicDefs = equipmentDef.getLogics();
        if (logicDefs != null) {
            Element logicsElement = equipmentRoot.addElement("logics");
            LogicExporter logicExporter = new LogicExporter();
            for (LogicDef logicDef : logicDefs) {
                Element logicRoot = logicExporter.export(logicDef, directory, i18nHelper, exportSettings);
                if (logicRoot != null) {
                    logicsElement.add(logicRoot);
                }
            }
        }
    }

    /**
     * CCN properties are looked up in the database by the equipment itself; when none exist
     * nothing is added, and a found element goes directly on the root.
     */
    private void exportCcnProperties(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), equipmentDef);
        if (ccnPropertiesDef != null) {
            CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
            Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
            if (propertiesRoot != null) {
                equipmentRoot.add(propertiesRoot);
            }
        }
    }

    private void exportBacviewScreens(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
        List<BacviewScreenDef> bacviewScreens = equipmentDef.getBacviewScreens();
        // The bacview_screens wrapper appears only for a non-null, non-empty list.
        if (bacviewScreens != null && !bacviewScreens.isEmpty()) {
            BacviewScreenExporter bacviewScreenExporter = new BacviewScreenExporter();
            Element bacviewScreensRoot = equipmentRoot.addElement("bacview_screens");
            for (BacviewScreenDef bacviewScreenDef : bacviewScreens) {
                // Each screen's element is added without a null check, unlike most other steps
                // here.
                bacviewScreensRoot.add(bacviewScreenExporter.export(bacviewScreenDef, exportSettings));
            }
        }
    }

    /**
     * Bacview text entries follow the guarded pattern: a bacviews wrapper only for a non-empty
     * list, and null results skipped.
     */
    private void exportBacviewText(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
        List<BacviewTextDef> bacviewTextDefs = equipmentDef.getBacviews();
        if (bacviewTextDefs != null && !bacviewTextDefs.isEmpty()) {
            Element bacviewsElement = equipmentRoot.addElement("bacviews");
            BacviewTextExporter bacviewTextExporter = new BacviewTextExporter();
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                Element bacviewRoot = bacviewTextExporter.export(bacviewTextDef, exportSettings);
                if (bacviewRoot != null) {
                    bacviewsElement.add(bacviewRoot);
                }
            }
        }
    }

    private void exportGlobalICEReferences(EquipmentDef equipmentDef, Element equipmentRoot, String directoryPath, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        List<GlobalICEReferenceDef> globalIceReferences = equipmentDef.getGlobalICEReferences();
        if (globalIceReferences != null && !globalIceReferences.isEmpty()) {
            // The global_ices folder is created once, only when at least one reference exists.
            String globalICEDirectoryPath = ExportUtility.makeDirectory(directoryPath, "global_ices");

            Element globalIceReferencesElement = equipmentRoot.addElement("global_ice_references");
            ICEExporter globalICEExporter = new ICEExporter();

            for (GlobalICEReferenceDef globalIceReference : globalIceReferences) {
                // Each reference is resolved to its ICE definition, and that definition's
                // reference name names its folder under global_ices. The result is used without a
                // null check.
                ICEDef iceDef = globalIceReference.getICEDef();
                String iceFolder = ExportUtility.makeDirectory(globalICEDirectoryPath, iceDef.getReferenceName());
                // The global ICE is exported with the shared i18n helper into its own folder, and
                // its element is added under global_ice_references.
                Element iceElementRoot = globalICEExporter.export(iceDef, iceFolder, i18nHelper, exportSettings);
                if (iceElementRoot != null) {
                    globalIceReferencesElement.add(iceElementRoot);
                }
            }
        }
    }

    /**
     * Reads the locales held by the shared helper; when there are none, no supported_locales
     * element is written.
     */
    private void exportSupportedLocales(I18nHelper i18nHelper, Element equipmentRoot) {
        List<SupportedLocale> supportedLocales = i18nHelper.getSupportedLocales();
        if (supportedLocales != null && !supportedLocales.isEmpty()) {
            SupportedLocaleExporter supportedLocaleExporter = new SupportedLocaleExporter();
            Element supportedLocalesRoot = equipmentRoot.addElement("supported_locales");
            for (SupportedLocale supportedLocale : supportedLocales) {
                supportedLocalesRoot.add(supportedLocaleExporter.export(supportedLocale));
            }
        }
    }
}
