/*
 * Serves library content to the rest of the program from one SALCrossDatabase by implementing
 * SalConnection. Most lookups parse an equipment version string with EquipmentVersion into major
 * and minor numbers, find the matching definition rows through the mapper classes, and turn them
 * into project objects, byte arrays, streams or dom4j elements, sometimes by handing off to a
 * factory. The database comes from the constructor, while salPreferences and dbConnectionInfo are
 * set only by initializeConnection, so any method that reads the locale, the preferences or the
 * connection info needs that call first. The inner DBConnectionInfo answers its configuration
 * questions by reading named sal attribute rows each time it is asked.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.factory.BacviewAlarmFactory;
import com.callazo.salamander.foundation.datastore.factory.ConfigurationTextFactory;
import com.callazo.salamander.foundation.datastore.factory.EngineeringOptionFactory;
import com.callazo.salamander.foundation.datastore.factory.EquipmentFactory;
import com.callazo.salamander.foundation.datastore.factory.IceHelpFactory;
import com.callazo.salamander.foundation.datastore.factory.LinkFactory;
import com.callazo.salamander.foundation.datastore.factory.MenuFactory;
import com.callazo.salamander.foundation.datastore.factory.PointListFactory;
import com.callazo.salamander.foundation.datastore.factory.ProgramSpecFactory;
import com.callazo.salamander.foundation.datastore.factory.ProjectFactory;
import com.callazo.salamander.foundation.datastore.factory.SchematicFactory;
import com.callazo.salamander.foundation.datastore.factory.SequenceFactory;
import com.callazo.salamander.foundation.datastore.factory.TemplateFactory;
import com.callazo.salamander.foundation.datastore.factory.database.DbICEFactory;
import com.callazo.salamander.foundation.datastore.query.LogicQuery;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewScreen;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.ParseFile;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.Protocol;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;
import com.callazo.salamander.foundation.units.UnitConversion;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class DBConnection implements SalConnection {
    /**
     * Source of every lookup in this class; it is set once by the constructor and closed by
     * close().
     */
    private SALCrossDatabase salCrossDatabase;
    /**
     * Null until initializeConnection runs; getLocale and every factory call that takes
     * preferences depend on it.
     */
    private SalPreferences salPreferences;
    /**
     * Null until initializeConnection runs, so getEquipmentGroups and getConnectionInfo need that
     * call first; the first would throw a NullPointerException without it.
     */
    private DBConnectionInfo dbConnectionInfo;

    /**
     * Locale used by getEquipmentAsStream and getEquipmentFromUserData in place of the locale from
     * the preferences.
     */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * Only stores the database; the connection is not usable for locale or preference-based
     * lookups until initializeConnection is called.
     */
    public DBConnection(SALCrossDatabase salCrossDatabase) {
        this.salCrossDatabase = salCrossDatabase;
    }

    /**
     * Each call replaces both the preferences and the connection info object; the new info object
     * holds no values of its own and reads attributes on demand.
     */
    public void initializeConnection(SalPreferences salPreferences) throws SalConnectionException {
        this.salPreferences = salPreferences;
        this.dbConnectionInfo = new DBConnectionInfo();
    }

    public SalConnectionType getConnectionType() {
        return SalConnectionType.DATABASE;
    }

    public Vendor getVendor() {
        return salCrossDatabase.getSal().getVendor();
    }

    public SalPreferences getSalPreferences() {
        return salPreferences;
    }

    /**
     * Returns null when no attribute row has this name, and DBConnectionInfo's boolean getters
     * then turn that null into false through Boolean.parseBoolean.
     */
    public String getSalAttributeValue(String attributeName) {
        String value = null;
        SalAttributeDef salAttributeDef = SALAttributeMapper.findByName(salCrossDatabase, attributeName);

        if (salAttributeDef != null) {
            value = salAttributeDef.getValue();
        }

        return value;
    }

    public Sal getSal() {
        return salCrossDatabase.getSal();
    }

    /**
     * The same text goes into the "source" attribute of getConnectionInfoAsXML.
     */
    public String getDataSource() {
        return salCrossDatabase.getConnectionInfo().toString();
    }

    public SALCrossDatabase getSalCrossDatabase() {
        return salCrossDatabase;
    }

    public Project newProject(String name) throws Exception {
        return ProjectFactory.createProject(name, this);
    }

    public Project createProjectFromXML(String name, InputStream xmlStream) throws Exception {
        return ProjectFactory.createProjectFromXML(name, xmlStream, this);
    }

    /**
     * Whether menu entries show versions comes from the "show_equipment_version_in_menu" sal
     * attribute, read at the time of this call.
     */
    public List<SalamanderEquipmentGroup> getEquipmentGroups() {
        return MenuFactory.getEquipmentMenu(getSalCrossDatabase(), salPreferences, dbConnectionInfo.shouldShowEquipmentVersionInMenu());
    }

    /**
     * Same menu build as the overload above, narrowed by the classification filters and localized
     * to the given locale rather than the preference locale.
     */
    public List<SalamanderEquipmentGroup> getEquipmentGroups(ClassificationSet filters, Locale locale) throws Exception {
        return MenuFactory.getEquipmentMenu(getSalCrossDatabase(), filters, locale, salPreferences, dbConnectionInfo.shouldShowEquipmentVersionInMenu());
    }

    @Override
    public InputStream getEquipmentGroupsAsStream() throws Exception {
        return null;
    }

    /**
     * Builds the equipment with the latest definition chosen by EquipmentFactory; the overload
     * below lets the caller name a version.
     */
    public Equipment getEquipment(String type, Locale locale) throws Exception {
        return EquipmentFactory.createEquipment(type, salPreferences, this, locale);
    }

    public Equipment getEquipment(String type, EquipmentVersion versionHandler, Locale locale) throws Exception {
        return EquipmentFactory.createEquipment(type, versionHandler, salPreferences, this, locale);
    }

    /**
     * Builds the equipment in English, serializes its XML tree with asXML, and encodes the text
     * with String.getBytes, which uses the platform default charset.
     */
    public InputStream getEquipmentAsStream(String type, String unused) throws Exception {
        Locale locale = DEFAULT_LOCALE;
        Equipment equipment = getEquipment(type, locale);
        Element rootEle = equipment.toXML();
        return new ByteArrayInputStream(rootEle.asXML().getBytes());
    }

    /**
     * Rebuilds equipment from a stored XML element, always in English, rather than from a type
     * name.
     */
    public Equipment getEquipmentFromUserData(Element equipElement, boolean ignored) throws Exception {
        Locale locale = DEFAULT_LOCALE;
        return EquipmentFactory.createEquipment(equipElement, salPreferences, this, locale);
    }

    /**
     * Takes the major and minor version of the first row that findByReferenceName returns, so
     * which version counts as latest depends on that mapper's ordering; returns null for a null or
     * empty result.
     */
    public EquipmentVersion getLatestVersionInfo(String equipmentType) throws Exception {
        EquipmentVersion versionHandler = null;
        List<EquipmentDef> equipmentDefs = EquipmentMapper.findByReferenceName(salCrossDatabase, equipmentType);
        if ((equipmentDefs != null) && (!equipmentDefs.isEmpty())) {
            versionHandler = new EquipmentVersion(equipmentDefs.get(0).getMajorVersion(), equipmentDefs.get(0).getMinorVersion());
        }
        return versionHandler;
    }

    /**
     * The point list is localized with the preference locale; the text lookups below receive the
     * whole preferences object instead.
     */
    public PointList getPointList(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
        return PointListFactory.getPointList(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, getLocale(), getSalCrossDatabase());
    }

    /**
     * Each of these text lookups passes its four names straight to its factory, which resolves
     * equipment, version, ICE and option on its own.
     */
    public String getSequenceText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
        return SequenceFactory.getSequenceText(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, salPreferences, getSalCrossDatabase());
    }

    /**
     * isGlobal selects a global ICE rather than one tied to this equipment type and version, as in
     * getLogicDef.
     */
    public String getConfigurationText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        return ConfigurationTextFactory.getConfigurationText(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, salPreferences, getSalCrossDatabase(), isGlobal);
    }

    public String getHelpText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        return IceHelpFactory.getHelpText(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, salPreferences, getSalCrossDatabase(), isGlobal);
    }

    public String getProgramSpecText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        return ProgramSpecFactory.getProgramSpecText(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, salPreferences, getSalCrossDatabase(), isGlobal);
    }

    /**
     * The version string is split into major and minor numbers, the same pair that getParseFiles
     * joins with a dot, before the mapper query; the text comes back in the preference locale.
     */
    public String getBacviewText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, String bacviewScreenName) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        return BACViewTextMapper.getBacviewText(getSalCrossDatabase(), equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion(), iceReferenceName, optionReferenceName, bacviewScreenName, getLocale());
    }

    /**
     * Alarm rows for the equipment, ICE and option are fetched first, then localized into
     * BacviewAlarm objects with the preference locale.
     */
    public List<BacviewAlarm> getBacviewAlarms(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        List<BacviewAlarmDef> bacviewAlarmDefs = BACViewAlarmMapper.getBacviewAlarms(getSalCrossDatabase(), equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion(), iceReferenceName, optionReferenceName);
        return BacviewAlarmFactory.createBacviewAlarmsFromDefinitions(getLocale(), bacviewAlarmDefs);
    }

    /**
     * No null check is made on the equipment definition, so the type and version must exist; each
     * screen definition becomes one BacviewScreen carrying its name and system-screen flag.
     */
    public List<BacviewScreen> getBacviewScreens(String equipmentReferenceName, String equipmentVersion) {
        List<BacviewScreen> bacviewScreens = new Vector<BacviewScreen>();
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        List<BacviewScreenDef> bacviewScreenDefs = equipmentDef.getBacviewScreens();
        for (BacviewScreenDef bacviewScreenDef : bacviewScreenDefs) {
            bacviewScreens.add(new BacviewScreen(bacviewScreenDef.getScreenName(), bacviewScreenDef.isSystemScreen()));
        }

        return bacviewScreens;
    }

    public List<EngineeringOption> getEngineeringOptions(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
        return EngineeringOptionFactory.getEngineeringOptions(equipmentReferenceName, equipmentVersion, iceReferenceName, getLocale(), getSalCrossDatabase());
    }

    public List<Link> getLinks(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
        return LinkFactory.getLinks(equipmentReferenceName, equipmentVersion, iceReferenceName, getSalCrossDatabase());
    }

    /**
     * Any failure while loading or parsing the template is printed and reported as null.
     */
    public Element getXmlTemplate(String templateName) {
        try {
            Document document = TemplateFactory.loadTemplateAsDocument(templateName, salCrossDatabase);
            return document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stream comes from TemplateFactory looked up by symbol name; supportsOdtFileGeneration
     * treats a null result as no template.
     */
    public InputStream getTemplate(String symbolName, TemplateDef.Type type) {
        return TemplateFactory.loadTemplateAsStream(symbolName, salCrossDatabase);
    }

    /**
     * Exceptions from the schematic loader are printed and turned into a null return.
     */
    public InputStream getSchematicAsStream(String equipmentType, String equipmentVersion, SchematicType schematicType) {
        try {
            return SchematicFactory.loadAsStream(equipmentType, equipmentVersion, schematicType, getSalCrossDatabase());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The equipment row must exist because its ID keys the file lookup; a missing file for the
     * identifier yields null rather than an exception.
     */
    public byte[] getBacviewFile(String equipmentType, String equipmentVersion, BacviewFileIdentifier bacviewFileIdentifier) {
        byte[] fileBytes = null;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        BacviewFileDef bacviewFileDef = BACViewFileMapper.findByEquipmentIDAndIdentifier(getSalCrossDatabase(), equipmentDef.getID(), bacviewFileIdentifier);

        if (bacviewFileDef != null) {
            fileBytes = bacviewFileDef.getData();
        }

        return fileBytes;
    }

    /**
     * Works like getBacviewFile, but reads the equipment-touch table; null when no entry matches
     * the identifier.
     */
    public byte[] getEquipmentTouch(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier equipmentTouchIdentifier) {
        byte[] fileBytes = null;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        EquipmentTouchDef equipmentTouchDef = EquipmentTouchMapper.findByEquipmentIDAndIdentifier(getSalCrossDatabase(), equipmentDef.getID(), equipmentTouchIdentifier);

        if (equipmentTouchDef != null) {
            fileBytes = equipmentTouchDef.getData();
        }

        return fileBytes;
    }

    /**
     * Global ICEs are found by reference name alone, others by name plus equipment type and
     * version; an ICE that is not found gives an empty list.
     */
    public List<LogicUnit> getLogicUnits(String equipmentType, String equipmentVersion, String iceReferenceName, boolean isGlobal) {
        List<LogicUnit> units = new Vector<LogicUnit>();
        ICEDef iceDef;
        if (isGlobal) {
            iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceReferenceName);
        } else {
            EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
            iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceReferenceName, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        }
        if (iceDef != null) {
            List<LogicUnitDef> logicUnits = iceDef.getLogicUnits();
            for (LogicUnitDef logicUnitDef : logicUnits) {
                String expression = logicUnitDef.getExpression();
                // The stored conversion method text is turned into a constant with
                // UnitConversion.valueOf, so it must be a name that method accepts.
                UnitConversion conversionMethod = UnitConversion.valueOf(logicUnitDef.getConversionMethod());
                LogicUnit logicUnit = new LogicUnit(expression, conversionMethod);
                units.add(logicUnit);
            }
        }
        return units;
    }

    /**
     * getLogicDef may return null, and LogicQuery still receives it; any exception there is
     * printed and the method returns null.
     */
    public Element getLogicAsXML(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReference, LogicIdentifier logicIdentifier, boolean isGlobal) {
        Element logicElement = null;
        LogicDef logicDef = getLogicDef(equipmentType, equipmentVersion, iceReferenceName, optionReference, logicIdentifier, isGlobal);

        try {
            logicElement = LogicQuery.getLogic(logicDef);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logicElement;
    }

    /**
     * Returns the logic definition's raw bytes as a stream, or null when getLogicDef resolves
     * nothing.
     */
    public InputStream getLogicSymbol(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReference, LogicIdentifier logicIdentifier, boolean isGlobal) {
        InputStream logicStream = null;
        LogicDef logicDef = getLogicDef(equipmentType, equipmentVersion, iceReferenceName, optionReference, logicIdentifier, isGlobal);
        if (logicDef != null) {
            logicStream = new ByteArrayInputStream(logicDef.getData());
        }
        return logicStream;
    }

    /**
     * True only when the equipment's base logic exists and its symbol name ends in ".equipment";
     * the equipment row must exist.
     */
    public boolean isEquipmentLogicADotEquipment(String equipmentType, String equipmentVersion) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        LogicDef logicDef = equipmentDef.getLogic(LogicIdentifier.base);
        return (logicDef != null) && (logicDef.getSymbolName().endsWith(".equipment"));
    }

    /**
     * True only when the graphic for the identifier exists and its symbol name ends in ".view";
     * the equipment row must exist.
     */
    public boolean isEquipmentGraphicADotView(String equipmentType, String equipmentVersion, GraphicIdentifier graphicIdentifier) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        GraphicDef graphicDef = equipmentDef.getGraphic(graphicIdentifier);
        return (graphicDef != null) && (graphicDef.getSymbolName().endsWith(".view"));
    }

    /**
     * Resolves logic by precedence: an option's logic beats its ICE's logic, and only the
     * equipment-level fallback uses logicIdentifier.
     */
    private LogicDef getLogicDef(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReferenceName, LogicIdentifier logicIdentifier, boolean isGlobal) {
        LogicDef logicDef = null;
        // In the global branch the ICE must exist, since its ID scopes the option lookup.
        if (isGlobal) {
            ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceReferenceName);
            OptionDef optionDef = OptionMapper.findGlobalIceOptionByReferenceName(getSalCrossDatabase(), optionReferenceName, iceDef.getID());
            if (optionDef != null) {
                logicDef = optionDef.getLogicDef();
            } else {
                logicDef = iceDef.getLogic();
            }
        } else {
            EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
            // Both lookups run up front even though the ICE is only needed when no option matches.
            OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), optionReferenceName, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceReferenceName, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            if (optionDef != null) {
                logicDef = optionDef.getLogicDef();
            } else {
                if (iceDef != null) {
                    logicDef = iceDef.getLogic();
                } else {
                    // The equipment fallback applies only when both names are empty strings, so
                    // neither may be null; for example "" and "" return the equipment's logic for
                    // the identifier, while an ICE name "fan" that matches nothing returns null.
                    if (iceReferenceName.length() == 0 && optionReferenceName.length() == 0) {
                        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
                        logicDef = equipmentDef.getLogic(logicIdentifier);
                    }
                }
            }
        }
        return logicDef;
    }

    /**
     * Returns null when no graphic definition is resolved; otherwise its bytes are wrapped without
     * a null check on the data.
     */
    public InputStream getViewSymbol(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReference, GraphicIdentifier graphicIdentifier, boolean isGlobal) {
        InputStream byteStream = null;
        GraphicDef graphicDef = getGraphicDef(equipmentType, equipmentVersion, iceReferenceName, optionReference, graphicIdentifier, isGlobal);
        if (graphicDef != null) {
            byte[] bytes = graphicDef.getData();
            byteStream = new ByteArrayInputStream(bytes);
        }
        return byteStream;
    }

    @Override
    public InputStream getBackgroundViewSymbol(String equipmentType, String equipmentVersion, GraphicIdentifier graphicIdentifier) {
        ByteArrayInputStream byteStream = null;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        if (equipmentDef != null) {
            GraphicDef graphicDef = equipmentDef.getGraphic(graphicIdentifier);
            if (graphicDef != null) {
                byte[] data = graphicDef.getData();
                if (data != null) {
                    byteStream = new ByteArrayInputStream(data);
                }
            }
        }

        return byteStream;
    }

    @Override
    public boolean isEquipmentViewLarge(String equipmentType, String equipmentVersion, GraphicIdentifier graphicIdentifier) {
        boolean isLarge = true;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        if (equipmentDef != null) {
            GraphicDef graphicDef = equipmentDef.getGraphic(graphicIdentifier);
            if (graphicDef != null) {
                isLarge = graphicDef.isLargeSize();
            }
        }
        return isLarge;
    }

    /**
     * Same precedence as getLogicDef, option before ICE, but with no equipment-level fallback; the
     * ICE must exist whenever no option matches.
     */
    private GraphicDef getGraphicDef(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReferenceName, GraphicIdentifier graphicIdentifier, boolean isGlobal) {
        GraphicDef graphicDef;
        if (isGlobal) {
            ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceReferenceName);
            OptionDef optionDef = OptionMapper.findGlobalIceOptionByReferenceName(getSalCrossDatabase(), optionReferenceName, iceDef.getID());
            if (optionDef != null) {
                graphicDef = optionDef.getGraphicDef(graphicIdentifier);
            } else {
                graphicDef = iceDef.getGraphicDef(graphicIdentifier);
            }
        } else {
            EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
            OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), optionReferenceName, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            if (optionDef != null) {
                graphicDef = optionDef.getGraphicDef(graphicIdentifier);
            } else {
                // In this branch the ICE is looked up only after the option lookup fails.
                ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceReferenceName, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
                graphicDef = iceDef.getGraphicDef(graphicIdentifier);
            }
        }
        return graphicDef;
    }

    /**
     * Equipment-level properties, found from the equipment's type and version string.
     */
    public CcnPicProperties getCcnProperties(Equipment equipment) {
        return getCcnEquipmentProperties(equipment.getType(), equipment.getVersion());
    }

    /**
     * A null definition yields a default CcnPicProperties, so callers always get an object;
     * otherwise the seven fields are copied across unchanged.
     */
    public static CcnPicProperties getCcnProperties(CcnPropertiesDef ccnPropertiesDef) {
        CcnPicProperties myCcnPicProperties;

        if (ccnPropertiesDef == null) {
            myCcnPicProperties = new CcnPicProperties();
        } else {
            String picType = ccnPropertiesDef.getPicType();
            String tableType = ccnPropertiesDef.getTableType();
            String tableName = ccnPropertiesDef.getTableName();
            String pointName = ccnPropertiesDef.getPointName();
            String data = ccnPropertiesDef.getData();
            String hashCode = ccnPropertiesDef.getHashCode();
            String model = ccnPropertiesDef.getModel();

            myCcnPicProperties = new CcnPicProperties(picType, tableType, tableName, pointName, data, hashCode, model);
        }
        return myCcnPicProperties;
    }

    /**
     * The equipment definition itself is the related object that keys the properties row.
     */
    private CcnPicProperties getCcnEquipmentProperties(String equipmentType, String equipmentVersion) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef CcnPropertyDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), equipmentDef);
        return getCcnProperties(CcnPropertyDef);
    }

    public CcnPicProperties getCcnProperties(ICE ice) {
        return getCCNICEProperties(ice.getEquipment().getType(), ice.getEquipment().getVersion(), ice.getReferenceName());
    }

    /**
     * Collects properties at three levels, the ICE, its category and its equipment, each
     * defaulting to an empty object when no row exists, and merges them.
     */
    private CcnPicProperties getCCNICEProperties(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceReferenceName, equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), iceDef);
        CcnPicProperties iceProperties = getCcnProperties(ccnPropertiesDef);

        // The ICE must exist here because its category is read without a check.
        ICECategoryDef iceCategoryDef = iceDef.getICECategory();
        ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), iceCategoryDef);
        CcnPicProperties iceCategoryProperties = getCcnProperties(ccnPropertiesDef);

        CcnPicProperties equipmentProperties = getCcnEquipmentProperties(equipmentReferenceName, equipmentVersion);

        // Arguments go in the order equipment, category, ICE, option; no option level exists for
        // an ICE, so that slot is null.
        return CcnPropertiesUtility.applyOverrides(equipmentProperties, iceCategoryProperties, iceProperties, null);
    }

    /**
     * Combines the option's own properties with the ICE-level result, which already merges the
     * equipment and category levels.
     */
    public CcnPicProperties getCcnProperties(EngineeringOption engineeringOption) {
        Equipment equipment = engineeringOption.getIce().getEquipment();
        String equipmentType = equipment.getType();
        EquipmentVersion versionHandler = new EquipmentVersion(equipment.getVersion());
        OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), engineeringOption.getReferenceName(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), optionDef);
        CcnPicProperties optionProperties = getCcnProperties(ccnPropertiesDef);

        CcnPicProperties iceProperties = getCCNICEProperties(equipmentType, equipment.getVersion(), engineeringOption.getIceReferenceName());

        // The first two slots are null because getCCNICEProperties has already folded the
        // equipment and category levels into iceProperties.
        return CcnPropertiesUtility.applyOverrides(null, null, iceProperties, optionProperties);
    }

    @Override
    public List<Equipment> getEquipmentFromPicType(String picType, Locale locale) {
        return null;
    }

    @Override
    public List<Element> getEquipmentInfoFromPicType(String picType) {
        return null;
    }

    @Override
    public List<Element> getDiscoverableEquipment() {
        return null;
    }

    /**
     * The equipment must exist because its ID keys the attachment query; each definition becomes
     * one Attachment with its name, description and data.
     */
    public List<Attachment> getAttachments(String equipmentType, String equipmentVersion) {
        List<Attachment> attachments = new ArrayList<Attachment>(); 
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());

        List<AttachmentDef> attachmentDefs = AttachmentMapper.findByEquipment(getSalCrossDatabase(), equipmentDef.getID());

        for (AttachmentDef attachmentDef : attachmentDefs) {
            attachments.add(new Attachment(attachmentDef.getName(), attachmentDef.getDescription(), attachmentDef.getData()));
        }
        return attachments;
    }

    /**
     * Scans the equipment's mappings for an exact, case-sensitive file name match and returns the
     * first one found.
     */
    public LonMapping getLonMapping(String equipmentType, String equipmentVersion, String lonMappingFileName) throws Exception {
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        List<LonMappingDef> lonMappingDefs = LonMappingMapper.findByEquipment(salCrossDatabase, equipmentDef.getID());

        for (LonMappingDef lonMappingDef : lonMappingDefs) {
            if (lonMappingDef.getFileName().equals(lonMappingFileName)) {
                return new LonMapping(lonMappingDef.getFileName(), lonMappingDef.getData());
            }
        }

        // Reached only when no mapping name matches, including when the equipment has no mappings.
        throw new FileNotFoundException("Requested LON mapping file '" + lonMappingFileName + "' does not exist in the sal");
    }
    
  	/**
  	 * Searches only the drivers this equipment uses, matching the name exactly; returns null when
  	 * none match.
  	 */
  	public Driver getDriver(String equipmentType, String equipmentVersion, String driverName)
	{
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();

        for (DriverUsageDef driverUsageDef : driverUsageDefs) {
        	DriverDef driverDef = driverUsageDef.getDriverDef();
        	
            if (driverDef.getName().equals(driverName)) {
                return new Driver(driverDef.getName(), driverDef.getData());
            }
        }

        return null;
	}

    /**
     * Searches every driver in the database; a candidate replaces the current best only when
     * Driver.compareTo ranks it higher, so ties keep the earlier one.
     */
    public Driver getLatestDriverByName(String driverName) {
        Driver latestFound = null;
        // drivers are matched on the part of the name before the last underscore, or on the whole name if it has none
        String driverPrefix = StringUtils.substringBeforeLast(driverName, "_");
        List<DriverDef> driverDefs = DriverMapper.findAll(getSalCrossDatabase());
        for (DriverDef driverDef : driverDefs) {
            String driverNameToCheck = driverDef.getName();
            // For example "pump_3" gives the prefix "pump", which matches "pump_2" and "pump_10"
            // but not "pumpx"; compareTo then decides between the matches, and null is returned if
            // none match.
            if (driverPrefix.equals(StringUtils.substringBeforeLast(driverNameToCheck, "_"))) {
                Driver thisDriver = new Driver(driverDef.getName(), driverDef.getData());
                if (latestFound == null || latestFound.compareTo(thisDriver) < 0) {
                    latestFound = thisDriver;
                }
            }
        }
        return latestFound;
    }

    /**
     * Does nothing; the database arrives already built through the constructor.
     */
    public void open() throws SalConnectionException {

    }

    /**
     * Closes the shared database that every lookup in this class reads.
     */
    public void close() throws SalConnectionException {
        salCrossDatabase.closeDatabase();
    }

    /**
     * Needs initializeConnection to have set the preferences, or it throws a NullPointerException.
     */
    private Locale getLocale() {
        return salPreferences.getLocale();
    }

    public String toString() {
        return salCrossDatabase.getSal().getDisplayName();
    }

    /**
     * Builds a standalone "connection" element describing this source; ui_type comes from the
     * preferences, so initializeConnection must already have run.
     */
    public Element getConnectionInfoAsXML() {
        Element connectionRoot = Dom4JUtility.createDocument("connection");
        connectionRoot.addAttribute("source", getDataSource());
        connectionRoot.addAttribute("connection_type", "database");
        connectionRoot.addAttribute("ui_type", getSalPreferences().getUiType().toString());
        connectionRoot.addAttribute("sal_id", getSal().getId());
        connectionRoot.addAttribute("sal_name", getSal().getDisplayName());
        connectionRoot.addAttribute("vendor_name", getVendor().getDisplayName());
        return connectionRoot;
    }

    /**
     * The global ICE definition is found by name only and attached to the given equipment.
     */
    public ICE createGlobalIceFromDefinition(Equipment equipment, String globalICEReferenceName) {
        ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), globalICEReferenceName);
        return DbICEFactory.createICE(iceDef, equipment, getSalPreferences());
    }

    /**
     * The object created by initializeConnection; null before that call.
     */
    public ConnectionInfo getConnectionInfo() {
        return dbConnectionInfo;
    }

    /**
     * Returns null when the equipment is unknown; a known equipment must have a base parse file,
     * whose data is read without a check.
     */
    public ParseFile getParseFile(String equipmentReferenceName, String equipmentVersion) {
        ParseFile parseFile = null;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());

        if (equipmentDef != null) {
            ParseFileDef parseFileDef = equipmentDef.getParseFile(ParseFileIdentifier.base);
            // The caller's version string is stored as given rather than rebuilt from the
            // definition.
            parseFile = new ParseFile(equipmentReferenceName, equipmentVersion, parseFileDef.getData());
        }

        return parseFile;
    }

    /**
     * Lists parse files across all equipment in the database, each labelled with its owning
     * equipment.
     */
    public List<ParseFile> getParseFiles() {
        List<ParseFile> parseFiles = new ArrayList<ParseFile>();
        List<ParseFileDef> parseFileDefs = ParseFileMapper.findAll(getSalCrossDatabase());

        for (ParseFileDef parseFileDef : parseFileDefs) {
            ParseFile parseFile = new ParseFile(parseFileDef.getEquipment().getReferenceName(),
                    parseFileDef.getEquipment().getMajorVersion() + "." + parseFileDef.getEquipment().getMinorVersion(),
                    parseFileDef.getData());
            parseFiles.add(parseFile);
        }

        return parseFiles;
    }

    /**
     * True when the sequence points template named for ODT output can be loaded as a stream.
     */
    public boolean supportsOdtFileGeneration() {
        InputStream templateStream = getTemplate(TemplateName.sequence_points_template.name(), TemplateDef.Type.odt);
        return templateStream != null;
    }

    /**
     * Inner class that reads the outer database on each call and caches nothing, so attribute
     * changes show up at once.
     */
    private class DBConnectionInfo implements ConnectionInfo {
        public Date getVersion() {
            // No version date is available from a database source.
            return null;
        }

        public Date getTimeStamp() {
            // Returns the current time on each call, not a stored time.
            return new Date();
        }

        public String getSalID() {
            return salCrossDatabase.getSal().getId();
        }

        public String getSalName() {
            return salCrossDatabase.getSal().getDisplayName();
        }

        public String getUserAppended() {
            return null;
        }

        public String getUniqueSalIdentifier() {
            return null;
        }

        @Override
        public boolean isSupported(String unused) {
            return true;
        }

        @Override
        public String getVendor() {
            return salCrossDatabase.getSal().getVendor().getDisplayName();
        }

        @Override
        public String getPreferredViewType() {
            // Returns the raw attribute text, or null when the attribute is absent.
            return getSalAttributeValue("preferred_view_type");
        }

        @Override
        public boolean supportsBacviewHtml() {
            // Each boolean flag below is true only when its attribute text equals "true" ignoring
            // case; a missing attribute reads as false.
            return Boolean.parseBoolean(getSalAttributeValue("support_bacview_html"));
        }

        @Override
        public String getSupportedVendors() {
            return getSalAttributeValue("permissions_vendor_id");
        }

        @Override
        public String getPermissionsId() {
            return getSalAttributeValue("permissions_id");
        }

        @Override
        public boolean shouldSaveAsPreFiveZeroVersion() {
            return Boolean.parseBoolean(getSalAttributeValue("save_as_pre_five_zero_version"));
        }

        @Override
        public boolean shouldShowEquipmentVersionInMenu() {
            return Boolean.parseBoolean(getSalAttributeValue("show_equipment_version_in_menu"));
        }

        @Override
        public boolean shouldShowRestrictionLevels() {
            return Boolean.parseBoolean(getSalAttributeValue("should_show_restriction_levels"));
        }

        @Override
        public boolean shouldIncludeVersionInFileNames() {
            return Boolean.parseBoolean(getSalAttributeValue("add_version_to_filenames"));
        }

        @Override
        public boolean shouldRemoveEquipmentPreview() {
            return Boolean.parseBoolean(getSalAttributeValue("remove_equipment_preview"));
        }

        @Override
        public boolean lockView() {
            return Boolean.parseBoolean(getSalAttributeValue("lock_view"));
        }

        @Override
        public Boolean lockEquipment() {
            // Returns a boxed value built from parseBoolean, so it is never null.
            return Boolean.parseBoolean(getSalAttributeValue("lock_equipment"));
        }

        @Override
        public boolean sizeGraphicBasedOnBackground() {
            return Boolean.parseBoolean(getSalAttributeValue("size_graphic_on_background"));
        }

        @Override
        public boolean doesNotAllowCustomPoints() {
            return Boolean.parseBoolean(getSalAttributeValue("does_not_allow_custom_points"));
        }

        @Override
        public Protocol getSupportedProtocol() {
            // A missing attribute passes null to Protocol.fromString, so its handling of null
            // decides the result.
            return Protocol.fromString(getSalAttributeValue("supported_protocol"));
        }

        @Override
        public boolean shouldEnableTrendHistorian() {
            return Boolean.parseBoolean(getSalAttributeValue("enable_trend_historian"));
        }

        @Override
        public boolean isPostMixedSystems() {
            return Boolean.parseBoolean(getSalAttributeValue("is_post_mixed_systems"));
        }

        @Override
        public boolean supportsUnitConversion() {
            return Boolean.parseBoolean(getSalAttributeValue("supports_unit_conversion"));
        }

        @Override
        public boolean supportsEquipmentClassificationSelection() {
            // Same boolean rule as the flags above, read from "supports_eq_class_selection".
            return Boolean.parseBoolean(getSalAttributeValue("supports_eq_class_selection"));
        }
    }
}
