package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.permissions.FilePermissions;
import com.callazo.salamander.api.permissions.FilePermissionsGroup;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.factory.database.DbICEFactory;
import com.callazo.salamander.foundation.datastore.factory.database.DbSelectionMappingFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlICEFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlSelectionMappingFactory;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.BacviewText;
import com.callazo.salamander.foundation.project.CustomEquipment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.SelectionMappingManager;
import com.callazo.salamander.foundation.project.SupportedLocale;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.types.EquipmentClassification;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;
import com.callazo.salamander.utility.LocaleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Factory for creating Equipment objects from the SAL database or from XML definitions.
 */
public class EquipmentFactory implements PDDConstants {

    /**
     * Creates an Equipment object of the given type and version from the SAL database. The corresponding EquipmentDef
     * object is retrieved from the database and then the properties of the EquipmentDef are copied to the new Equipment object.
     * This is essentially a deep copy of the persistent Equipment data.
     * <p>
     * NOTE: The ICECategory and ICE objects under Equipment will be created but their property values will not be populated.
     * This method should be used to create an Equipment object for the purpose of passing to
     * the EquipmentReader() when parsing an XML file. This will ensure that only the property values specified in the
     * XML file are modified.
     *
     * @param type - the reference name of the Equipment to be created
     * @param versionInfo - the versionInfo of the Equipment
     * @param salPreferences - the user preferences to use when creating the Equipment
     * @param connection - a connection to the SAL database
     * @return The new Equipment object or null if type/version cannot be found in the database.
     * @throws Exception on error
     */
    public static Equipment createEquipment(String type, EquipmentVersion versionInfo,
                                            SalPreferences salPreferences, DBConnection connection, Locale locale)
            throws Exception {
        // special handling for custom equipment
        if (type.equalsIgnoreCase("custom")) {
            // Any casing of "custom" short-circuits here, before any database lookup. The version,
            // preferences, connection and locale are ignored, and a CustomEquipment with default
            // state is returned.
            return new CustomEquipment();
        }

        return createEquipmentFromDB(type, versionInfo, salPreferences, connection, locale);
    }

        public static Equipment createEquipment(String type, SalPreferences salPreferences,
                        DBConnection connection, Locale locale) throws Exception {
             // special handling for custom equipment
            if (type.equalsIgnoreCase("custom")) {
                // The custom check is repeated here so that "custom" never reaches
                // getLatestVersionInfo, which would look the type up in the database.
                return new CustomEquipment();
            }
            // The newest version stored for the type is resolved first, then the versioned
            // overload does the build. It returns null if no EquipmentDef matches.
            EquipmentVersion versionInfo = connection.getLatestVersionInfo(type);
            return createEquipment(type, versionInfo, salPreferences, connection, locale);
    }

    /**
     * Creates an Equipment object from a xml-definition of an equipment. The Equipment object will be created
     * and its properties populated with the property values in the xml-definition.
     * @param equipmentDefXML - the XML data to be parsed that defines the Equipment object to be created
     * @param salPreferences - the preferences to use when creating the Equipment object
     * @param connection - a connection to the SAL database
     * @return The new Equipment object.
     * @throws Exception on error
     */
    public static Equipment createEquipment(Element equipmentDefXML, SalPreferences salPreferences,
                        DBConnection connection, Locale locale) throws Exception {
        String type = equipmentDefXML.attributeValue("type");
        EquipmentVersion equipmentVersion = Dom4JUtility.getVersionFromPddElement(equipmentDefXML);

        Equipment equipment = EquipmentFactory.createEquipment(type, equipmentVersion, salPreferences,
                connection, locale);
        // The reader overlays only the values present in the XML onto the database-built
        // equipment. ICE property values were left unpopulated so that anything the XML omits
        // stays unset rather than taking a database value.
        EquipmentReader reader = new EquipmentReader(equipmentDefXML, equipment);
        reader.execute();
        return equipment;
    }

    /**
     * Creates an Equipment object of a given type and version from the Sal database
     * @param type - the reference name of the Equipment to be created
     * @param salPreferences - the preferences to use in creating the Equipment object
     * @param connection - the connection to the database to use for creating the Equipment object
     * @return The new Equipment object or null if the EquipmentDef identified by type/versionInfo does not exist
     * @throws Exception on error
     */
    private static Equipment createEquipmentFromDB(String type, EquipmentVersion versionInfo,
                                                   SalPreferences salPreferences,
                                                   DBConnection connection, Locale locale) throws Exception {
        // This stays null when no EquipmentDef matches type and version, which is the documented
        // "not found" result.
        Equipment equipment = null;

        // use the EquipmentMapper to get the EquipmentDef object
        SALCrossDatabase salDB = connection.getSalCrossDatabase();
        // Lookup is by reference name plus both the major and minor version parts, so a matching
        // name with a different minor version is not found.
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(salDB, type,
                versionInfo.getMajorVersion(), versionInfo.getMinorVersion());

        // ICE categories and global ICE are created only after the equipment is populated, and
        // initialize runs last because it walks the children those steps add.
        if (equipmentDef != null) {
            // populate the new Equipment object
            equipment = populateEquipmentInstance(equipmentDef, locale, connection);

            // create the ICECategory and ICE objects under the new equipment
            // The ICECategoryDef list is requested for the user's preferences, so no filtering is needed here.
            createIceCategories(equipmentDef, equipment, salPreferences);

            // create the Global ICE objects under the new equipment
            createGlobalIce(equipmentDef.getGlobalICEReferences(), equipment, salPreferences);

            // once all the child ICECategory & ICE objects have been created, iterate through them and
            // initialize them
            equipment.initialize();
        }

        return equipment;
    }

    /**
     * Populates a new Equipment instance with values of an EquipmentDef object
     * @param equipmentDef - the EquipmentDef object from which this Equipment is being created
     * @param connection - a connection to the SAL database
     * @param locale - the locale value to use for the Equipment object
     * @return - the new Equipment instance that has been populated with values of the EquipmentDef
     */
    private static Equipment populateEquipmentInstance(EquipmentDef equipmentDef, Locale locale, DBConnection connection) {

        // create a version object from the EquipmentDef object
        EquipmentVersion equipmentVersion = new EquipmentVersion(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());

        // The display name is always taken in English, whatever the locale argument is. The locale
        // is only stored on the equipment below.
        Equipment equipment = new Equipment(equipmentDef.getDisplayName(Locale.ENGLISH), equipmentDef.getReferenceName(),
                equipmentVersion.getFullVersion());

        // create additional properties on the equipment
        equipment.setConnection(connection);
        equipment.setSortOrder(equipmentDef.getSortOrder());
        equipment.setEquipmentClassification(equipmentDef.getEquipmentClassification());
        equipment.setUseUnitaryNaming(equipmentDef.isUseUnitaryNaming());
        equipment.setEquipmentCategoryReferenceName(equipmentDef.getEquipmentCategoryReferenceName());
        equipment.setIcon(equipmentDef.getIcon());
        equipment.setRestriction(equipmentDef.getRestriction());
        equipment.setLocale(locale);
        equipment.setSalID(connection.getSal());

        // get DriverUsageDef objects from the EquipmentDef
        // these are used to set the Equipment's "hasDriver" attribute and the List<String> of valid driver names and
        // the driver name for the default DriverDef.
        List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();
        // A null or empty usage list both mean "no driver". In either case the valid-driver list
        // and selected driver are not set from this definition.
        equipment.setHasDriver(driverUsageDefs != null && !driverUsageDefs.isEmpty());

        if (driverUsageDefs != null) {
            List<String> validDriverNames = new ArrayList<String>();

            for (DriverUsageDef driverUsageDef : driverUsageDefs) {
                // populate the list of valid driver names for the equipment
                DriverDef driverDef = driverUsageDef.getDriverDef();
                // Names are added in usage order, and duplicates are kept as they appear.
                validDriverNames.add(driverDef.getName());
                // if the current DriverDef is flagged as the default driver for the equipment, then set the Equipment's
                // selected driver name attribute to the current DriverDef's name
                if (driverUsageDef.isDefault()) {
                    // If several usages are flagged default, the last one wins. If none is
                    // flagged, the selected driver name is not set here.
                    equipment.setSelectedDriverName(driverDef.getName());
                }
            }

            // set the Equipment's valid driver names attribute
            equipment.setValidDriverNames(validDriverNames);
        }

        // populate the FilePermissionsGroup for the equipment
        createPermissionsFromDB(equipmentDef, equipment);

        // populate the SelectionMappingManager for the equipment
        createSelectionMappingManagerFromDB(equipmentDef, equipment);

        // populate the List<LogicType> for the equipment
        List<LogicIdentifier> logicIdentifiers = new ArrayList<LogicIdentifier>();
        // Identifiers keep the order returned by the EquipmentDef. The same pattern repeats for
        // graphics, bacviews, bacview files, touches, schematics and parse files below.
        List<LogicDef> reservedLogicDef = equipmentDef.getLogics();
        for (LogicDef logicDef : reservedLogicDef) {
            logicIdentifiers.add(logicDef.getIdentifier());
        }
        equipment.addLogicTypes(logicIdentifiers);

        // populate the List<GraphicType> for the equipment
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<GraphicIdentifier>();
        List<GraphicDef> reservedGraphicDef = equipmentDef.getGraphics();
        for (GraphicDef graphicDef : reservedGraphicDef) {
            graphicIdentifiers.add(graphicDef.getIdentifier());
        }
        equipment.addGraphicTypes(graphicIdentifiers);

        // populate the List<BacviewType> for the equipment
        List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<BacviewIdentifier>();
        List<BacviewTextDef> reservedBacviewDef = equipmentDef.getBacviews();
        for (BacviewTextDef bacviewTextDef : reservedBacviewDef) {
            bacviewIdentifiers.add(bacviewTextDef.getIdentifier());
        }
        equipment.addBacviewTypes(bacviewIdentifiers);

        // populate the List<BacviewFileType> for the equipment
        List<BacviewFileIdentifier> bacviewFileIdentifiers = new ArrayList<BacviewFileIdentifier>();
        List<BacviewFileDef> reservedBacviewFileDef = equipmentDef.getBacviewFiles();
        for (BacviewFileDef bacviewFileDef : reservedBacviewFileDef) {
            bacviewFileIdentifiers.add(bacviewFileDef.getIdentifier());
        }
        equipment.addBacviewFileTypes(bacviewFileIdentifiers);

        // populate the List<EquipmentTouchType> for the equipment
        List<EquipmentTouchIdentifier> equipmentTouchIdentifiers = new ArrayList<EquipmentTouchIdentifier>();
        List<EquipmentTouchDef> reservedEquipmentTouchDef = equipmentDef.getEquipmentTouches();
        for (EquipmentTouchDef equipmentTouchDef : reservedEquipmentTouchDef) {
            equipmentTouchIdentifiers.add(equipmentTouchDef.getIdentifier());
        }
        equipment.addEquipmentTouchTypes(equipmentTouchIdentifiers);

        // populate the List<SchematicType> for the equipment
        List<SchematicIdentifier> schematicIdentifiers = new ArrayList<SchematicIdentifier>();
        List<SchematicDef> reservedSchematicDef = equipmentDef.getSchematics();
        for (SchematicDef schematicDef : reservedSchematicDef) {
            schematicIdentifiers.add(schematicDef.getIdentifier());
        }
        equipment.addSchematicTypes(schematicIdentifiers);

        // populate the List<ParseFileType> for the equipment
        List<ParseFileIdentifier> parseFileIdentifiers = new ArrayList<ParseFileIdentifier>();
        List<ParseFileDef> reservedParseFileDef = equipmentDef.getParseFiles();
        for (ParseFileDef parseFileDef : reservedParseFileDef) {
            parseFileIdentifiers.add(parseFileDef.getIdentifier());
        }
        equipment.addParseFileTypes(parseFileIdentifiers);

        return equipment;
    }

    /**
     * Creates a FilePermissionsGroup on an Equipment object from the Permissions data in an EquipmentDef. FilePermissions
     * define whether a an item of equipment can have an associated file uploaded, downloaded, edited and/or viewed using
     * the Logics tab of the Prop Sheet.
     * @param equipmentDef the data representation of the Equipment object from which this FilePermissionsGroup is created.
     * @param equipment the Equipment object getting this FilePermissionsGroup.
     */
    private static void createPermissionsFromDB(EquipmentDef equipmentDef, Equipment equipment) {
        FilePermissionsGroup filePermissionsGroup = new FilePermissionsGroup();

        List<PermissionsDef> permissionsDefs = equipmentDef.getAllPermissions();
        for (PermissionsDef permissionsDef : permissionsDefs) {
            // The argument order is file type, upload, download, view logic, edit. It must match
            // the FilePermissions constructor, since the four booleans are not distinguished by
            // type.
            filePermissionsGroup.addPermissions(new FilePermissions(permissionsDef.getFileType(), permissionsDef.isPermitUpload(),
                    permissionsDef.isPermitDownload(), permissionsDef.isPermitViewLogic(), permissionsDef.isPermitEdit()));
        }

        // The database path always sets a group, possibly empty. The XML path sets one only when a
        // file_permissions element exists.
        equipment.setPermissionsGroup(filePermissionsGroup);

    }

    /**
     * Creates a SelectionMappingManager on an Equipment object from the SelectionMapping data in an EquipmentDef
     * @param equipmentDef the Equipment data object from which the SelectionMappingManager is being created
     * @param equipment the Equipment object for which the SelectionMappingManager is being created
     */
    private static void createSelectionMappingManagerFromDB(EquipmentDef equipmentDef, Equipment equipment) {
        SelectionMappingManager selectionMappingManager = DbSelectionMappingFactory.createSelectionMappingManager(equipmentDef);
        // This is set unconditionally, unlike the XML path, which leaves the manager untouched
        // when there is no selection_mappings element.
        equipment.setSelectionMappingManager(selectionMappingManager);
    }

    /**
     * Creates the ICECategory objects on an Equipment object from the ICECategoryDefs in an EquipmentDef
     * @param equipmentDef the Equipment data object from which the ICECategory objects are being created
     * @param equipment the Equipment for which the ICECategory objects are being created
     * @param salPreferences the user's preferences
     */
    private static void createIceCategories(EquipmentDef equipmentDef, Equipment equipment, SalPreferences salPreferences)
            throws Exception {
        // The list is already restricted to the user's preferences, so every returned category is
        // added without the UI-type check used for XML definitions.
        List<ICECategoryDef> iceCategoryDefs = equipmentDef.getICECategories(salPreferences);

        for (ICECategoryDef iceCategoryDef : iceCategoryDefs) {
                    // The reference name is derived from the English display name, so it does not
                    // vary with the user's locale.
                    String displayName = iceCategoryDef.getDisplayName(Locale.ENGLISH);
                    // generating the reference_name attribute by concatenating the display_name with the text "_category".
                    // eg, if display_name = "Reserved", then reference_name will be "Reserved_category"
                    String referenceName = generateIceCategoryReferenceName(displayName);
                    boolean isMultiSelect = iceCategoryDef.isMultiSelect();
                    boolean isUseInCtrlSpecBuilder = iceCategoryDef.isShowInSpec();
                    boolean isUseInEngineering = iceCategoryDef.isShowInEngineering();
                    ICECategory iceCategory = equipment.addIceCategory(referenceName, displayName, isMultiSelect,
                            isUseInCtrlSpecBuilder, isUseInEngineering);

                    // create the child ICE under the ICECategory
                    List<ICEDef> iceDefs = iceCategoryDef.getICE(salPreferences);
                    // Child ICE are created against the category just added, so the category must
                    // exist on the equipment before this call.
                    createIce(iceDefs, iceCategory, salPreferences);
        }
    }

    /**
     * Creates ICE objects under an ICECategory object
     * @param iceDefs - the List<ICEDef> for the ICE objects to be created under the parent ICECategory.
     * @param parentInstance - the parent ICECategory object that will be the parent of the ICE objects being created
     * @param salPreferences - the user's preferences
     */
    private static void createIce(List<ICEDef> iceDefs, ICECategory parentInstance, SalPreferences salPreferences)
            throws Exception {

        for (ICEDef iceDef : iceDefs) {
            DbICEFactory.createICE(iceDef, parentInstance, salPreferences);
        }
    }

    /**
     * Creates Global ICE objects under an Equipment object.
     * @param globalICERefDefs - the List<GlobalICEReferenceDef> objects containing the ICEDef objects for the global ICE
     *  objects being created
     * @param equipment - the parent Equipment object for the Global ICE being created
     * @param salPreferences - the user's preferences
     */
    private static void createGlobalIce(List<GlobalICEReferenceDef> globalICERefDefs, Equipment equipment, SalPreferences salPreferences) {
        for (GlobalICEReferenceDef globalICERefDef : globalICERefDefs) {

            ICEDef iceDef = globalICERefDef.getICEDef();

            // Global ICE are parented directly to the equipment rather than to a category, and
            // each is also registered as a valid global ICE.
            ICE globalICE = DbICEFactory.createICE(iceDef, equipment, salPreferences);

            equipment.addValidGlobalICE(globalICE);
        }

    }


    /**
     * Creates an Equipment object from the XML definition found in a Point Definition Designer File
     * @param equipmentDefXML - the xml data of the PDD's <equipment> element
     * @param connection - a connection to the SAL database
     * @param salPreferences - the user's preferences
     * @param locale - the locale value to be assigned to the the Equipment object and the Equipment's child objects (ICE/Points)
     * @return The new Equipment created from the definition in the PDD file or null if the equipment element is null
     * @throws Exception on error
     */
    public static Equipment createEquipmentFromDefinition(Element equipmentDefXML, SalConnection connection, SalPreferences salPreferences, Locale locale) throws Exception {

        Equipment equipment = null;

        // A null element yields null rather than an exception.
        if (equipmentDefXML != null) {
            // populate the new equipment with the values from the xml-define equipment
            String displayName = equipmentDefXML.attributeValue("display_name");
            String type = equipmentDefXML.attributeValue("reference_name");
            String equipmentCategoryDisplayName = equipmentDefXML.attributeValue("equipment_category");
            // Boolean.parseBoolean gives true only for "true" in any casing. A missing attribute
            // or any other text is false, and the same holds for every parseBoolean in this file.
            boolean showInSpec = Boolean.parseBoolean(equipmentDefXML.attributeValue("show_in_spec"));
            boolean showInEngineering = Boolean.parseBoolean(equipmentDefXML.attributeValue("show_in_engineering"));
            int equipmentClassification = getEquipmentClassification(equipmentDefXML, connection);
            boolean useUnitaryNaming = Boolean.parseBoolean(equipmentDefXML.attributeValue("use_unitary_naming"));
            String sortOrder = equipmentDefXML.attributeValue("sort_order");
            String icon = equipmentDefXML.attributeValue("icon");
            // A missing restriction becomes an empty string here, whereas a missing icon or sort
            // order stays null.
            String restriction = equipmentDefXML.attributeValue("restriction", "");
            // create a version object from the version attributes of the equipment element
            EquipmentVersion equipmentVersion = new EquipmentVersion(equipmentDefXML.attributeValue("major_version", ""), equipmentDefXML.attributeValue("version"));
            String version = equipmentVersion.getFullVersion();

            equipment = new Equipment(displayName, type, version);
            equipment.setConnection(connection);
            // Every equipment built from a definition gets the same unique reference name,
            // "equipment".
            equipment.setUniqueReferenceName("equipment"); // the equipment's unique reference name is always "equipment"
            // set the properties on the new Equipment
            equipment.setEquipmentCategoryReferenceName(equipmentCategoryDisplayName);
            // Long.parseLong throws NumberFormatException when sort_order is missing or not a
            // whole number, which aborts the whole build.
            equipment.setSortOrder(Long.parseLong(sortOrder));
            equipment.setUseInCtrlSpecBuilder(showInSpec);
            equipment.setUseInEngineering(showInEngineering);
            equipment.setEquipmentClassification(equipmentClassification);
            equipment.setUseUnitaryNaming(useUnitaryNaming);
            equipment.setIcon(icon);
            equipment.setRestriction(restriction);
            equipment.setSalID(connection.getSal());

            // populate the FilePermissionsGroup for the equipment
            createPermissionsFromDefinition(equipmentDefXML, equipment);

            // populate the SelectionMappingManager for the equipment
            createSelectionMappingManagerFromDefinition(equipmentDefXML, equipment);


            // get DriverElement objects from the Equipment definition
            // these are used to set the Equipment's "hasDriver" attribute and the List<String> of valid driver names and
            // the driver name for the selected DriverDef.
            List<Element> driverElements = Dom4jHelper.selectElementNodes(equipmentDefXML, "descendant::driver");
            // set the Equipment's has_driver attribute.
            equipment.setHasDriver(driverElements != null && !driverElements.isEmpty());

            if (driverElements != null) {
                List<String> validDriverNames = new ArrayList<String>();

                for (Element driverElement : driverElements) {

                    // populate the list of valid driver names for the equipment
                    validDriverNames.add(driverElement.attributeValue("name"));
                    // if the current driver element is flagged as the default driver for the equipment OR there is only
                    // one "driver" element, then set the Equipment's selected driver name attribute
                    // to the current "driver" element's "name" attribute value
                    if (Boolean.parseBoolean(driverElement.attributeValue("is_default")) || driverElements.size() == 1) {
                        equipment.setSelectedDriverName(driverElement.attributeValue("name"));
                    }
                }

                // set the Equipment's valid driver names attribute
                equipment.setValidDriverNames(validDriverNames);
            }

            // A null locale leaves whatever locale the Equipment has by default, instead of
            // overwriting it with null.
            if (locale != null) {
                equipment.setLocale(locale);
            }

            // create the List<LogicType> for the equipment
            Element logicsElement = equipmentDefXML.element("logics");

            // A missing container element adds nothing. Inside it, identifiers that are not
            // supported are dropped rather than failing.
            if (logicsElement != null) {
                equipment.addLogicTypes(getLogicTypes(logicsElement));
            }

            // create the List<GraphicType> for the equipment
            Element graphicsElement = equipmentDefXML.element("graphics");

            if (graphicsElement != null) {
                equipment.addGraphicTypes(getGraphicTypes(graphicsElement));
            }

            // create the List<BacviewFileType> for the equipment
            Element bacviewFilesElement = equipmentDefXML.element("bacview_files");

            if (bacviewFilesElement != null) {
                equipment.addBacviewFileTypes(getBacviewFileTypes(bacviewFilesElement));
            }

            // create the List<EquipmentTouchType> for the equipment
            Element equipmentTouchesElement = equipmentDefXML.element("equipment_touches");

            if (equipmentTouchesElement != null) {
                equipment.addEquipmentTouchTypes(getEquipmentTouchTypes(equipmentTouchesElement));
            }

            // create the List<SchematicType> for the equipment
            Element schematicsElement = equipmentDefXML.element("schematics");

            if (schematicsElement != null) {
                equipment.addSchematicTypes(getSchematicTypes(schematicsElement));
            }

            // create the List<ParseFileType> for the equipment
            Element parseFilesElement = equipmentDefXML.element("parse_files");

            if (parseFilesElement != null) {
                equipment.addParseFileTypes(getParseFileTypes(parseFilesElement));
            }


            // create the BacviewText objects under the new equipment
            createBacviewsFromDefinition(equipmentDefXML, equipment);

            // create the ICECategory and ICE objects under the new equipment
            createIceCategoriesFromDefinition(equipmentDefXML, equipment, salPreferences);

            // create the Global ICE objects under the new equipment
            createGlobalIcesFromDefinition(equipmentDefXML, equipment, salPreferences);

            // Links must be created after all ICE exist, because each link looks up its source ICE
            // by reference name. Any link whose ICE was not created is skipped.
            createLinksFromDefinition(equipmentDefXML, equipment);

            createSupportedLocalesFromDefinition(equipmentDefXML, equipment);

            // once all the child ICECategory & ICE objects have been created, iterate through them and
            // initialize them
            equipment.initialize();

        }

        return equipment;
    }

    private static int getEquipmentClassification(Element equipmentDefXML, SalConnection connection) {

        // Integer.parseInt throws NumberFormatException for a non-numeric attribute. When the
        // attribute is missing, "-1" is parsed instead.
        int equipmentClassificationAttrValue = Integer.parseInt(equipmentDefXML.attributeValue("equipment_classification", "-1"));

        // if no classification is given and the vendor is ALC, derive the classification from the "mark_for_zn"
        // attribute: 2 if it is true, otherwise 0
        if (equipmentClassificationAttrValue == EquipmentClassification.NONE.getValue() &&
                Vendor.ALC == connection.getSal().getVendor()) {
            boolean markedForZn = Boolean.parseBoolean(equipmentDefXML.attributeValue("mark_for_zn"));
            if (markedForZn) {
                return 2;
            }
            return 0;
        }

        return equipmentClassificationAttrValue;

    }

    /**
     *
     * @param logicsElement - the logics xml-update for the equipment
     * @return the List<LogicType> identifying all the LogicTypes supported by the equipment
     */
    private static List<LogicIdentifier> getLogicTypes(Element logicsElement) {
        List<LogicIdentifier> logicIdentifiers = new ArrayList<LogicIdentifier>();

        // Only direct "logic" children are read, and their document order is kept.
        List<Element> logicElements = logicsElement.elements("logic");

        if (logicElements != null) {
            // create the logic types
            for (Element logicElement : logicElements) {
                String identifierAsString = logicElement.attributeValue("identifier");
                // The support check keeps valueOf from ever seeing an unknown or missing
                // identifier. Such entries are silently omitted from the result, and the same
                // guard appears in each get*Types method below.
                if (LogicIdentifier.isIdentifierSupported(identifierAsString)) {
                    logicIdentifiers.add(LogicIdentifier.valueOf(logicElement.attributeValue("identifier")));
                }
            }
        }

        return logicIdentifiers;
    }

    /**
     *
     * @param graphicsElement - the graphics xml-update for the equipment
     * @return the List<GraphicType> identifying all the GraphicTypes supported by the equipment
     */
    private static List<GraphicIdentifier> getGraphicTypes(Element graphicsElement) {
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<GraphicIdentifier>();

        List<Element> graphicElements = graphicsElement.elements("graphic");

        if (graphicElements != null) {
            // create the graphic types
            for (Element graphicElement : graphicElements) {
                String identifierAsString = graphicElement.attributeValue("identifier");
                if (GraphicIdentifier.isIdentifierSupported(identifierAsString)) {
                    graphicIdentifiers.add(GraphicIdentifier.valueOf(graphicElement.attributeValue("identifier")));
                }
            }
        }

        return graphicIdentifiers;
    }

    /**
     *
     * @param bacviewFilesElement - the bacview_files xml-update for the equipment
     * @return the List<BacviewFileType> identifying all the BacviewFileTypes supported by the equipment
     */
    private static List<BacviewFileIdentifier> getBacviewFileTypes(Element bacviewFilesElement) {
        List<BacviewFileIdentifier> bacviewFileIdentifiers = new ArrayList<BacviewFileIdentifier>();

        List<Element> bacviewFileElements = bacviewFilesElement.elements("bacview_file");

        if (bacviewFileElements != null) {
            // create the bacview file types
            for (Element bacviewFileElement : bacviewFileElements) {
                String identifierAsString = bacviewFileElement.attributeValue("identifier");
                if (BacviewFileIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewFileIdentifiers.add(BacviewFileIdentifier.valueOf(bacviewFileElement.attributeValue("identifier")));
                }
            }
        }

        return bacviewFileIdentifiers;
    }

    /**
     *
     * @param equipmentTouchesElement - the equipment_touches xml-update for the equipment
     * @return the List<EquipmentTouchType> identifying all the Equipment TouchTypes supported by the equipment
     */
    private static List<EquipmentTouchIdentifier> getEquipmentTouchTypes(Element equipmentTouchesElement) {
        List<EquipmentTouchIdentifier> equipmentTouchIdentifiers = new ArrayList<EquipmentTouchIdentifier>();

        List<Element> equipmentTouchElements = equipmentTouchesElement.elements("equipment_touch");

        if (equipmentTouchElements != null) {
            // create the equipmentTouch types
            for (Element equipmentTouchElement : equipmentTouchElements) {
                String identifierAsString = equipmentTouchElement.attributeValue("identifier");
                if (EquipmentTouchIdentifier.isIdentifierSupported(identifierAsString)) {
                    equipmentTouchIdentifiers.add(EquipmentTouchIdentifier.valueOf(equipmentTouchElement.attributeValue("identifier")));
                }
            }
        }

        return equipmentTouchIdentifiers;
    }

    /**
     *
     * @param bacviewsElement - the bacviews xml-update for the equipment
     * @return the List<BacviewType> identifying all the BacviewTypes supported by the equipment
     */
    private static List<BacviewIdentifier> getBacviewTypes(Element bacviewsElement) {
        List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<BacviewIdentifier>();

        List<Element> bacviewElements = bacviewsElement.elements("bacview");

        if (bacviewElements != null) {
            // create the bacview types
            for (Element bacviewElement : bacviewElements) {
                String identifierAsString = bacviewElement.attributeValue("identifier");
                if (BacviewIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewIdentifiers.add(BacviewIdentifier.valueOf(bacviewElement.attributeValue("identifier")));
                }
            }
        }

        return bacviewIdentifiers;
    }

    /**
     *
     * @param schematicsElement - the schematics xml-update for the equipment
     * @return the List<SchematicType> identifying all the SchematicTypes supported by the equipment
     */
    private static List<SchematicIdentifier> getSchematicTypes(Element schematicsElement) {
        List<SchematicIdentifier> schematicIdentifiers = new ArrayList<SchematicIdentifier>();

        List<Element> schematicElements = schematicsElement.elements("schematic");

        if (schematicElements != null) {
            // create the schematic types
            for (Element schematicElement : schematicElements) {
                String identifierAsString = schematicElement.attributeValue("identifier");
                if (SchematicIdentifier.isIdentifierSupported(identifierAsString)) {
                    schematicIdentifiers.add(SchematicIdentifier.valueOf(schematicElement.attributeValue("identifier")));
                }
            }
        }

        return schematicIdentifiers;
    }

     /**
     *
     * @param parseFilesElement - the parse_files xml-update for the equipment
     * @return the List<ParseFileType> identifying all the ParseFileTypes supported by the equipment
     */
    private static List<ParseFileIdentifier> getParseFileTypes(Element parseFilesElement) {
        List<ParseFileIdentifier> parseFileIdentifiers = new ArrayList<ParseFileIdentifier>();

        List<Element> parseFileElements = parseFilesElement.elements("parse_file");

        if (parseFileElements != null) {
            // create the parse_file types
            for (Element parseFileElement : parseFileElements) {
                String identifierAsString = parseFileElement.attributeValue("identifier");
                if (ParseFileIdentifier.isIdentifierSupported(identifierAsString)) {
                    parseFileIdentifiers.add(ParseFileIdentifier.valueOf(parseFileElement.attributeValue("identifier")));
                }
            }
        }

        return parseFileIdentifiers;
    }

    /**
     * Creates ICECategory objects under an Equipment object. Only the ICECategories for the user's preferences will be
     * created.
     * @param equipmentDefXML - the equipment element from the xml-definition of the equipment being created
     * @param equipment - the equipment object for which the ICECategories are being created.
     * @param salPreferences - the user's setting
     */
    private static void createIceCategoriesFromDefinition(Element equipmentDefXML, Equipment equipment, SalPreferences salPreferences) {

        // iterate through any ICECategory elements under the equipment and add them to the equipment
        Iterator iceCategoryNodes = equipmentDefXML.elementIterator("ice_category");

        // Categories are read only from direct ice_category children of the equipment element.
        while (iceCategoryNodes.hasNext()) {
            Element iceCategoryElement = (Element) iceCategoryNodes.next();
            String displayName = iceCategoryElement.attributeValue("display_name");
              // generating the reference_name attribute by concatenating the display_name with the text "_category".
            // eg, if display_name = "Reserved", then reference_name will be "Reserved_category"
            String referenceName = generateIceCategoryReferenceName(displayName);
            // This uses StringUtility.stringToBoolean rather than Boolean.parseBoolean, so
            // accepted spellings may differ from the equipment-level flags.
            boolean isMultiSelect = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("is_multiselect"));
            boolean showInSpec = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("show_in_spec"));
            boolean showInEngineering = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("show_in_engineering"));

            // do not create the ICECategory if the current equipment being created is not generic equipment and the criteria
            // for any of the user's preferences is not met. checks for each criteria based on the user's preference so that only the ICECategory that is needed will be created
            boolean addIceCategory = true;

            // Generic equipment keeps every category regardless of UI type. For other equipment,
            // ADMIN keeps all, ENGINEERING and SPEC keep only categories flagged for them, and any
            // other UI type keeps all.
            if (!equipment.isGeneric()) {
                switch (salPreferences.getUiType()) {
                    case ADMIN:
                        addIceCategory = true;
                        break;
                    case ENGINEERING:
                        addIceCategory = showInEngineering;
                        break;
                    case SPEC:
                        addIceCategory = showInSpec;
                        break;
                    default:
                        break;
                }


            }

            if (addIceCategory) {
                // The stored spec and engineering flags come straight from the XML, even when the
                // category was kept only because of ADMIN or generic status.
                ICECategory iceCategory = equipment.addIceCategory(referenceName, displayName, isMultiSelect, showInSpec, showInEngineering);

                // get the child ICE elements (if any) under the ICECategory and add them to the ICECategory
                List<Element> iceElements = iceCategoryElement.elements("ice");
                createIceFromDefinition(iceElements, iceCategory, salPreferences);

            }
        }
    }

    /**
     * Creates ICE objects under the ICECategory or Equipment object
     * @param parentInstance - the Object (either ICECategory or Equipment) that is the parent of the ICE being created. Currently,
     * only ICECategory or Equipment objects are supported.
     * @param salPreferences - the user's preferences
     */
    private static void createIceFromDefinition(List<Element> iceElements, Object parentInstance, SalPreferences salPreferences) {
        // The parent is typed as Object because categories and equipment share this path. Which
        // parent types are accepted is decided in XmlICEFactory.
        for (Element iceElement : iceElements) {
            ICE ice = XmlICEFactory.createICE(iceElement, parentInstance, salPreferences);

            // if this is a global ICE, then the parent instance is the Equipment object and the ICECategory will be null.
            // therefore, add it to Equipment's list of valid global ICE
            if (parentInstance instanceof Equipment) {
                ((Equipment) parentInstance).addValidGlobalICE(ice);
            }
        }
    }

    /**
     * Creates the Global ICE for an Equipment object
     * @param equipmentDefElement - the equipment element of the XML definition being parsed
     * @param equipment - the equipment object for which the Global ICE are being created.
     * @param salPreferences - the user's setting
     */
    private static void createGlobalIcesFromDefinition(Element equipmentDefElement, Equipment equipment, SalPreferences salPreferences) {

        // get any global ICE reference elements under the equipment
        Element globalICERefsElement = equipmentDefElement.element("global_ice_references");

        // create the global ICE if they exist
        if (globalICERefsElement != null) {
            // get the child ICE elements under the "global_ice_references" element and create the ICE
            List<Element> globalIceElements = globalICERefsElement.elements("ice");
            createIceFromDefinition(globalIceElements, equipment, salPreferences);
        }

    }

    /**
     * Creates links for an Equipment object
     * @param equipmentElement - the equipment element from the XML definition
     * @param equipment - the Equipment object being parsed
     */
    private static void createLinksFromDefinition(Element equipmentElement, Equipment equipment) {

        // Any exception while building links is printed and swallowed. Links added before the
        // failure stay in place, and the rest of the build continues.
        try {
            // get any links
            String xPathToLinks = "descendant::links";
            List<Element> linksList = Dom4jHelper.selectElementNodes(equipmentElement, xPathToLinks);

            for (Element linksElement : linksList) {
                // The parent element's reference_name identifies the source ICE. A links block
                // whose parent has no matching ICE on the equipment is ignored.
                Element iceElement = linksElement.getParent();
                String iceFromReferenceName = iceElement.attributeValue("reference_name");
                ICE iceLinkFrom = equipment.getIceByReferenceName(iceFromReferenceName);
                if (iceLinkFrom != null) {
                    // Every child element is treated as a link, whatever its tag name.
                    Iterator linkIterator = linksElement.elementIterator();
                    while (linkIterator.hasNext()) {
                        Element linkElement = (Element) linkIterator.next();
                        String iceToReferenceName = linkElement.attributeValue("reference_name");
                        String type = linkElement.attributeValue("type");
                        Link link = new Link(type, iceFromReferenceName, iceToReferenceName);
                        iceLinkFrom.addLink(link);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates supported locales for an Equipment object
     * @param equipmentElement - the equipment element from the XML definition
     * @param equipment - the Equipment object being parsed
     */
    private static void createSupportedLocalesFromDefinition(Element equipmentElement, Equipment equipment) {
        //get any supported locales
        Element supportedLocalesElement = equipmentElement.element("supported_locales");

        // Without a supported_locales element, the equipment's supported locales are left
        // untouched. With an empty one, an empty list is set.
        if (supportedLocalesElement != null) {
            // get the child <supported_locale> elements and create the SupportedLocale objects
            List<Element> supportedLocaleElements = Dom4jHelper.selectElementNodes(supportedLocalesElement, "supported_locale");

            if (supportedLocaleElements != null) {

                LocaleUtility localeUtility = new LocaleUtility();
                List<SupportedLocale> supportedLocales = new ArrayList<SupportedLocale>();

                for (Element supportedLocaleElement : supportedLocaleElements) {
                    boolean isCompleteTranslation = Boolean.parseBoolean(supportedLocaleElement.attributeValue("is_complete_translation"));
                    // The locale string is converted by LocaleUtility. The result is used exactly
                    // as returned.
                    Locale locale = localeUtility.toLocale(supportedLocaleElement.attributeValue("locale"));

                    SupportedLocale supportedLocale = new SupportedLocale(locale, isCompleteTranslation);

                    supportedLocales.add(supportedLocale);
                }

                // add the supported locales to the equipment object
                equipment.setSupportedLocales(supportedLocales);
            }

        }
    }

     /**
     * Creates some of the BacviewType objects for an Equipment object.
     * @param equipmentElement - the equipment element of the PDD being parsed
     * @param equipment - the Equipment object under which the BacviewType objects are being created
     */
    private static void createBacviewsFromDefinition(Element equipmentElement, Equipment equipment) {
        // get bacviews element
        Element bacviewsElement = equipmentElement.element("bacviews");

        if (bacviewsElement != null) {
            // get any bacview elements with an "identifier" attribute value = BacviewIdentifier.base
            String matchBacviewAttValue = "bacview[@identifier='" + BacviewIdentifier.base + "']"; // xpath expression to find BASE bacview element
            List<Element> bacviewNodes = Dom4jHelper.selectElementNodes(bacviewsElement, matchBacviewAttValue);

            if (bacviewNodes != null) {
                // create the BacviewText objects
                for (Element bacviewElement : bacviewNodes) {
                    String screenName = bacviewElement.attributeValue("screen_name");
                    // The div element is handed over as-is, so the BacviewText keeps a reference
                    // into this document rather than a parsed copy.
                    Element div = bacviewElement.element("div");
                    BacviewText bacview = new BacviewText(screenName, div);
                    equipment.addBacviewText(bacview);
                }
            }
            // add the List<BacviewTypes> to the Equipment
            equipment.addBacviewTypes(getBacviewTypes(bacviewsElement));
        }
    }

    /**
     * Creates a FilePermissionsGroup on an Equipment object from the Permissions data in the equipment element of a PDD.
     * FilePermissions define whether a an item of equipment can have an associated file uploaded, downloaded, edited and/or viewed using
     * the Logics tab of the Prop Sheet.
     * @param equipmentElement equipment element of the PDD being parsed.
     * @param equipment the Equipment object getting this FilePermissionsGroup.
     */
    private static void createPermissionsFromDefinition(Element equipmentElement, Equipment equipment) {
          // get the <file_permissions> element
        Element filePermissionsElement = equipmentElement.element("file_permissions");

        // A missing file_permissions element leaves the equipment's permissions group unset,
        // whereas the database path always sets one.
        if (filePermissionsElement != null) {
            FilePermissionsGroup filePermissionsGroup = new FilePermissionsGroup();

            // iterate through the <permissions> elements under <file_permissions>
            List<Element> permissionsElements = filePermissionsElement.elements("permissions");

            for (Element permissionsElement : permissionsElements) {
                // valueOf throws for a file_type name that PermissionsFileType does not define,
                // which aborts the whole equipment build.
                PermissionsFileType fileType = PermissionsFileType.valueOf(permissionsElement.attributeValue("file_type"));
                boolean permitUpload = Boolean.parseBoolean(permissionsElement.attributeValue("permit_upload"));
                boolean permitDownload = Boolean.parseBoolean(permissionsElement.attributeValue("permit_download"));
                boolean permitViewLogic = Boolean.parseBoolean(permissionsElement.attributeValue("permit_view_logic"));
                boolean permitEdit = Boolean.parseBoolean(permissionsElement.attributeValue("permit_edit"));

                filePermissionsGroup.addPermissions(new FilePermissions(fileType, permitUpload, permitDownload,
                        permitViewLogic, permitEdit));
            }

            equipment.setPermissionsGroup(filePermissionsGroup);

        }

    }

    /**
      * Creates a SelectionMappingManager on an Equipment object from the SelectionMapping data in an equipment element of a PDD.
      * @param equipmentElement the equipment element of the PDD being parsed.
      * @param equipment the Equipment object for which the SelectionMappingManager is being created.
      */
    private static void createSelectionMappingManagerFromDefinition(Element equipmentElement, Equipment equipment) {
        Element selectionMappingsElement = equipmentElement.element("selection_mappings");

        // A missing selection_mappings element leaves the manager unset, unlike the database path.
        if (selectionMappingsElement != null) {
            SelectionMappingManager selectionMappingManager = XmlSelectionMappingFactory.createSelectionMappingManager(selectionMappingsElement);
            equipment.setSelectionMappingManager(selectionMappingManager);
        }
    }

    /**
     * Generates reference names for the ICECategory(s). The logic for generating reference names is that the
     * reference name must be the result of concatenating the ICECategory's display_name with the text "_category".
     * eg, if display_name = "Reserved", then reference_name will be "Reserved_category".
     * @param iceCategoryDisplayName the display name of the ICECategory object for which the reference name is being generated.
     * @return The generated reference name for the ICECategory.
     */
    private static String generateIceCategoryReferenceName(String iceCategoryDisplayName) {

        // The display name is first converted to a valid reference name and then suffixed, so
        // "Reserved" becomes "Reserved_category". Names that need conversion may not appear
        // verbatim before the suffix.
        return StringUtility.convertStringValueToValidReferenceName(iceCategoryDisplayName) + "_category";
    }

}
