/*
 * Opens a library archive on disk and serves its contents as DOM4J elements, streams or byte
 * arrays: file info, menus, equipment definitions, templates and engineering files. A connection
 * is built on an existing file. initializeConnection then attaches a SalArchiveDataFormat and
 * reads file_info.xml into a FileInfo. It rejects the library if its version date is before the
 * minimum, if no licensed library name from the preferences appears in the file's license list, or
 * if the file name differs from the stored one. Most lookups load the equipment definition entry
 * for a type and version, run an XPath on it, then read the path-plus-name entry that the matched
 * element points to. dataFormat, salPreferences and fileInfo are set during initialization and
 * shared by all lookups, so initializeConnection must run first; many lookups print a stack trace
 * and return null or an empty list on failure rather than throwing.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.factory.BacviewAlarmFactory;
import com.callazo.salamander.foundation.datastore.factory.EquipmentFactory;
import com.callazo.salamander.foundation.datastore.factory.MenuFactory;
import com.callazo.salamander.foundation.datastore.factory.ProjectFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlICEFactory;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewScreen;
import com.callazo.salamander.foundation.project.CustomEquipment;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.ParseFile;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.types.Protocol;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;
import com.callazo.salamander.logging.SalamanderLogger;
import com.callazo.salamander.utility.LocaleUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class FileConnection implements SalConnection, DataStoreConstants{

	public static final String SAL_FILE_EXTENSION = ".sal";
	/**
	 * Parsed with the yyyyMMdd pattern in initializeFileInfo. A library is refused only when its
	 * version date is strictly earlier, so a library whose version equals this date is still
	 * accepted.
	 */
	public static final String MINIMUM_SUPPORTED_VERSION = "20080102";
    /**
     * Null until initializeConnection attaches the archive. Every entry read goes through it, so
     * the lookup methods need initialization first; close checks it for null and can therefore run
     * before then.
     */
    private SalFileDataFormat dataFormat = null;
    private File salFile = null;
    private SalPreferences salPreferences;
    /**
     * Built once from file_info.xml. initializeConnection rebuilds it only while it is null, so a
     * later initialization reuses the info read the first time.
     */
    private FileInfo fileInfo;
    /**
     * Becomes true only after every check in initializeConnection has passed. Once set, later
     * initializeConnection calls return at once and do not pick up new preferences.
     */
    private boolean initialized = false;
    private static final SalamanderLogger trace = new SalamanderLogger(FileConnection.class);
    /**
     * Resolved from the sal_id attribute in initializeFileInfo and used by
     * getEquipmentFromUserData to reject equipment saved from another library.
     */
    private Sal sal;
    private LocaleUtility localeUtility = new LocaleUtility();

    /**
     * Only checks that the file exists; nothing is read from it until initializeConnection
     * attaches the archive.
     */
    public FileConnection(File file) throws SalConnectionException{
        salFile = file;
		if(!salFile.exists()){ throw new SalConnectionException("Unable to establish a connection. Sal file "+salFile.getAbsolutePath()+" does not exist.");};
    }

	/**
	 * Must run after dataFormat is attached, because every value is read from the file_info.xml
	 * entry. The version is validated before anything else is read, so an old or unreadable
	 * library fails with a version message. A failure there also closes the archive first.
	 */
	private void initializeFileInfo() throws SalConnectionException {
		// getSalFileInfoValue throws when the version element is missing, so a library without one
		// never reaches the date check.
		String version = getSalFileInfoValue("version");
		DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date versionDate;
		try {
			versionDate = sdf.parse(version);
		} catch (ParseException e) {
			throw new SalConnectionException("The version for library - " + salFile.getName() + " could not be determined.");
		}
		try {
			// The same formatter parses the constant. For example, a library version of 20071231
			// gives a date before 20080102, so the archive is closed and the older-version
			// exception is raised.
			Date currentVersion = sdf.parse(MINIMUM_SUPPORTED_VERSION);
			if (versionDate.before(currentVersion)) {
				try {
					close();
				} catch (SalConnectionException e) {
					//ignore
				}
				throw new SalConnectionException("The library, " + salFile.getName()
						+ ", is an older version and does not meet the minimum requirements.");
			}
		} catch (Exception e) {
			// The outer catch also traps the older-version exception thrown inside the try.
			// Rethrowing it unchanged keeps that message, while any other failure closes the
			// archive and is reported as an undetermined version.
			if (e instanceof SalConnectionException) {
				//rethrow
				throw (SalConnectionException)e;
			} else {
				try {
					close();
				} catch (SalConnectionException e2) {
					//ignore
				}
				throw new SalConnectionException("The version for library - " + salFile.getName() + " could not be determined.");
			}
		}
		
		// The timestamp is read as epoch milliseconds by Long.parseLong when FileInfo is built
		// below.
		String timestampAsString = getSalFileInfoValue("timestamp");
		String sal_file_name = getSalFileInfoValue("sal_file_name");
		String user_appended = getSalFileInfoValue("appended_text");
		// These come from the sal_attributes list, and getSalAttributeValue returns null for an
		// absent attribute, whereas the file info values above throw when missing.
		String sal_id = getSalAttributeValue("sal_id");
		String sal_name = getSalAttributeValue("sal_name");
		String vendor = getSalAttributeValue("vendor_name");
		String view_type = getSalAttributeValue("preferred_view_type");
		sal = Sal.getSalFromId(sal_id);
		Protocol supported_protocol = Protocol.fromString(getSalAttributeValue("supported_protocol"));  			
		// Boolean.parseBoolean gives false for null or for any text other than true in any case,
		// so each flag of this kind is off when its attribute is absent.
		boolean support_bacview_html = Boolean.parseBoolean(getSalAttributeValue("support_bacview_html"));
		boolean remove_equipment_preview = Boolean.parseBoolean(getSalAttributeValue("remove_equipment_preview"));
		boolean lock_view = Boolean.parseBoolean(getSalAttributeValue("lock_view"));		
		boolean size_graphic_on_background = Boolean.parseBoolean(getSalAttributeValue("size_graphic_on_background"));
		boolean does_not_allow_custom_points = Boolean.parseBoolean(getSalAttributeValue("does_not_allow_custom_points"));
		boolean enable_trend_historian = Boolean.parseBoolean(getSalAttributeValue("enable_trend_historian"));
		boolean save_as_pre_five_zero_version = Boolean.parseBoolean(getSalAttributeValue("save_as_pre_five_zero_version"));
		boolean show_equipment_version_in_menu = Boolean.parseBoolean(getSalAttributeValue("show_equipment_version_in_menu"));
		boolean show_restriction_levels = Boolean.parseBoolean(getSalAttributeValue("should_show_restriction_levels"));
		boolean include_version_in_file_names = Boolean.parseBoolean(getSalAttributeValue("add_version_to_filenames"));
        boolean is_post_mixed_systems = Boolean.parseBoolean(getSalAttributeValue("is_post_mixed_systems"));
		boolean supports_unit_conversion = Boolean.parseBoolean(getSalAttributeValue("supports_unit_conversion"));
        boolean supports_eq_class_selection = Boolean.parseBoolean(getSalAttributeValue("supports_eq_class_selection"));
		String lockEquipmentString = getSalAttributeValue("lock_equipment");
		// Unlike the plain flags, lock_equipment keeps three states. It is null when the attribute
		// is absent, and true or false otherwise, so callers can tell unset from false.
		Boolean lock_equipment = lockEquipmentString != null ? Boolean.valueOf(Boolean.parseBoolean(lockEquipmentString)) : null;
		String supportedVendors = getSalAttributeValue("permissions_vendor_id");
		// When no permissions vendor list is given, the library's own vendor name is used, so
		// FileInfo.getSupportedVendors is never null merely because this attribute is missing.
		if(supportedVendors==null){supportedVendors= vendor;}
		String permissionsIdAsString = getSalAttributeValue("permissions_id");
				
		List<String> licenses = getSupportedLicenses();
		
		fileInfo = new FileInfo(versionDate, new Date(Long.parseLong(timestampAsString)), sal_id, sal_name, sal_file_name, vendor, view_type, user_appended, licenses, supported_protocol, support_bacview_html, remove_equipment_preview, lock_view, lock_equipment, size_graphic_on_background, does_not_allow_custom_points, enable_trend_historian, save_as_pre_five_zero_version, show_equipment_version_in_menu, show_restriction_levels,include_version_in_file_names, is_post_mixed_systems, supports_unit_conversion, supportedVendors, permissionsIdAsString, supports_eq_class_selection);
	}

	/**
	 * Collects the value attribute of each license child of supported_licenses, in document order
	 * and keeping duplicates. The list is empty when that element is absent, and a license without
	 * a value adds null.
	 */
	private List<String> getSupportedLicenses() throws SalConnectionException {
		List<String> supportedLicenses = new ArrayList<>();
		// getNamedElement returns null when no direct child of the file info root has this name,
		// which the check below turns into an empty list.
		Element supportedLicensesElement = getNamedElement("supported_licenses");
		if (supportedLicensesElement != null) {
			List<Element> licenses = supportedLicensesElement.elements("license");
			for (Element element : licenses) {
				 String license = element.attributeValue("value");
				 supportedLicenses.add(license);
			}
		}
		return supportedLicenses;
	}

    /**
     * The steps run in a fixed order. Any earlier archive is closed, then preferences are stored
     * and the new archive is attached, because the file info read and the license check both
     * depend on them. Each rejection closes the archive again before throwing, and initialized
     * stays false so a later call retries from the start.
     */
    public void initializeConnection(SalPreferences salPreferences) throws SalConnectionException {
		if (initialized) {return;}
		try {
			// A failure to close the previous archive is only logged when tracing is on, so it
			// never blocks a new attachment.
			close();
		} catch (SalConnectionException e) {
			if (trace.on) {
				trace.error(e.getMessage());
			}
		}
        // Stored before the checks because salFileNotSupported reads the license preferences from
        // this field.
        this.salPreferences = salPreferences;
		dataFormat = new SalArchiveDataFormat();
		dataFormat.attachFile(salFile);
		//check the connection info
		if (fileInfo == null) {
			// fileInfo is read only while null, so the version and license data come from the
			// first successful read of this file.
			initializeFileInfo();
		}
		// The license check needs both the preferences stored above and the license list from
		// fileInfo.
		if (salFileNotSupported()) {
			try {
				close();
			} catch (SalConnectionException e) {
				if (trace.on) {
					trace.error(e.getMessage());
				}
			}
			throw new SalConnectionException("This SAL library is NOT supported by the current license! : "+salFile.getAbsolutePath());
		}

		// The comparison ignores case, so a file stored as Lib.sal and named LIB.SAL on disk
		// passes, while any other name is refused.
		if (salFileNameChanged()) {
			try {
				close();
			} catch (SalConnectionException e) {
				if (trace.on) {
					trace.error(e.getMessage());
				}
			}
			throw new SalConnectionException("ERROR: The file name for the SAL library should be '"
											+ fileInfo.getUniqueSalIdentifier()
											+ "' but it has been changed to '" + salFile.getName() + "'");
		}
		if (trace.verbose) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS");
			String timeStamp = sdf.format(new Date());
			trace.info("CONNECTION:  "+ salFile.getName() + " established a successful connection at " + timeStamp);
		}
		initialized = true;
    }

	/**
	 * Returns true if the name of the sal file has been changed
	 * @return true if the name of the sal file has been changed
	 */
	private boolean salFileNameChanged() {
		return !fileInfo.getUniqueSalIdentifier().equalsIgnoreCase(salFile.getName());
	}

	/**
	 * Returns false as soon as any library name from the license preferences appears in the file's
	 * supported licenses. It returns true when none matches, including when the preference list is
	 * empty.
	 */
	private boolean salFileNotSupported() throws SalConnectionException {
		List<String> supportedList = salPreferences.getLicensePreferences().getSupportedLibraries();
		for (String supported: supportedList) {
			if (fileInfo.isSupported(supported)) {return false;}
		}
		return true;
	}

    public SalConnectionType getConnectionType() {
        return SalConnectionType.FILE;
    }

    /**
     * A missing element makes getNamedElement return null, so attributeValue raises a
     * NullPointerException. The catch turns that and any parse failure into a
     * SalConnectionException naming the element.
     */
    private String getSalFileInfoValue(String elementName) throws SalConnectionException{
		try {
			Element element = getNamedElement(elementName);
			String value = element.attributeValue("value");
			return value;
		} catch (Exception e) {
			throw new SalConnectionException("Element ["+elementName+"] does not exist for SAL - "+salFile.getName());
		}
    }

	/**
	 * Re-reads and re-parses file_info.xml on every call. The path ./name matches only direct
	 * children of the root, and the first match is returned, or null when there is none.
	 */
	private Element getNamedElement(String elementName) throws SalConnectionException {
		InputStream fileInfoStream = getEntryAsStream("file_info.xml", false);
		Element fileInfoRoot = Dom4JUtility.loadXMLDocument(fileInfoStream);
		String xpath = "./" + elementName;
		try {
			return (Element) fileInfoRoot.selectSingleNode(xpath);
		} catch (Exception e) {
			throw new SalConnectionException("Library info object ["+elementName+"] is malformed or does not exist for file - "+salFile.getName());
		}
	}

	public ConnectionInfo getConnectionInfo() {
		return fileInfo;
	}

    /**
     * Searches the whole definition of the equipment's type and version for a global ICE with the
     * given reference name. It returns null when none matches or when loading or building fails;
     * the failure is only printed.
     */
    public ICE createGlobalIceFromDefinition(Equipment equipment, String globalICEReferenceName){
        ICE ice = null;
        try {
           Element equipmentDefElement = getEquipmentAsElement(equipment.getType(), equipment.getVersion());
           String xpath = "descendant::global_ice_references/ice[@reference_name='"+globalICEReferenceName+"']";
           Element iceElement = (Element) equipmentDefElement.selectSingleNode(xpath);
           if(iceElement!=null){
               ice = XmlICEFactory.createICE(iceElement, equipment, salPreferences);
           }
        } catch (Exception e) {
            e.printStackTrace();  
        }
        return ice;
    }

	public SalPreferences getSalPreferences(){
		return salPreferences;
	}

	/**
	 * Also re-parses file_info.xml on each call. It returns null when the entry cannot be opened
	 * or no sal_attribute has this name, and never throws for a missing attribute.
	 */
	public String getSalAttributeValue(String attributeName){
		String value = null;
		InputStream fileInfoStream = getEntryAsStream("file_info.xml", false);
		if(fileInfoStream!=null){
			Element fileInfoRoot = Dom4JUtility.loadXMLDocument(fileInfoStream);
			String xpath = "./sal_attributes/sal_attribute[@name='"+attributeName+"']";
			Node node = fileInfoRoot.selectSingleNode(xpath);
			if(node!=null){
				Element salAttributeElement = (Element)node;
				value = salAttributeElement.attributeValue("value");
			}
		}
		return value;
	}

	/**
	 * Reports the file the data format is attached to, so it needs initializeConnection first.
	 */
	public String getDataSource() {
		return dataFormat.getSalFile().getAbsolutePath();
	}

	public Sal getSal() {
		return sal;
	}

	@Override
    public Project newProject(String name) throws Exception {
        // The template entry name is built from the format's XML extension. The project's temp
        // folder is created only after the XML has been turned into a Project.
        InputStream xmlStream = getEntryAsStream("template/specproject"+dataFormat.getXMLExtension(), false);
        Project project = ProjectFactory.createProjectFromXML(name, xmlStream, this);
		project.createTempFolder();
        return project;
    }

    @Override
    public Project createProjectFromXML(String name, InputStream xmlStream) throws Exception {
        return ProjectFactory.createProjectFromXML(name, xmlStream, this);
    }

    /**
     * Builds the menu for the current UI type. Custom equipment is appended only for the SPEC UI,
     * so other UI types never offer it here.
     */
    public List<SalamanderEquipmentGroup> getEquipmentGroups() {
        InputStream xmlMenuStream = getEquipmentGroupsAsStream();
        Element menuElement = Dom4JUtility.loadXMLDocument(xmlMenuStream);
		List<SalamanderEquipmentGroup> equipmentGroupList = MenuFactory.getEquipmentMenuFromDefinition(this, menuElement, salPreferences.getUiType());
		if(salPreferences.getUiType() == SalPreferences.UiType.SPEC){
			MenuFactory.addCustomEquipment(equipmentGroupList);
		}
		return equipmentGroupList;
    }

    @Override
    public List<SalamanderEquipmentGroup> getEquipmentGroups(ClassificationSet classificationSet, Locale locale) throws Exception {
        InputStream xmlMenuStream = getEquipmentGroupsAsStream();
        Element menuElement = Dom4JUtility.loadXMLDocument(xmlMenuStream);
        List<SalamanderEquipmentGroup> equipmentGroupList = MenuFactory.getEquipmentMenuFromDefinition(this, menuElement, classificationSet, locale, salPreferences.getUiType());
        if(salPreferences.getUiType() == SalPreferences.UiType.SPEC){
            MenuFactory.addCustomEquipment(equipmentGroupList);
        }
        return equipmentGroupList;
    }

	public InputStream getEquipmentGroupsAsStream() {
		String entryName = "menu" + dataFormat.getXMLExtension();
		return getEntryAsStream(entryName, false);
	}

	public InputStream getDriverListAsStream() throws Exception{
		String entryName = "driver"+ dataFormat.getXMLExtension();
		return getEntryAsStream(entryName, false);
	}

	/**
	 * Builds the newest version of a type listed in the menu. The name custom, in any case, yields
	 * a CustomEquipment without reading the archive. Otherwise every menu item with a matching
	 * reference name is scanned, and the highest version is loaded through the versioned overload.
	 */
	public Equipment getEquipment(String type, Locale locale) throws Exception {
        Equipment equipment;
        if("custom".equalsIgnoreCase(type)){
            equipment = new CustomEquipment();
        }else{
            Element menuElement = Dom4JUtility.loadXMLDocument(getEquipmentGroupsAsStream());
            String xpath = "descendant::menuitem[@reference_name='"+type+"']";
            List<Element> menuItemElements = Dom4jHelper.selectElementNodes(menuElement, xpath);
            Element latestEquipmentElement = getLatestVersionMenuItem(menuItemElements);

            // The reference name comes from the chosen menu item, which matched the requested type
            // through the XPath above, and its version attributes are read through Dom4JUtility.
            equipment = getEquipment(latestEquipmentElement.attributeValue("reference_name"),
                    Dom4JUtility.getVersionFromSalElement(latestEquipmentElement), locale);
            if(equipment == null){
                throw new Exception("Unable to create equipment " +type + ". Equipment not in sal file "+getDataSource());
            }
        }
        return equipment;
    }

    /**
     * Linear scan that keeps the first element and replaces it only when compareTo returns exactly
     * -1 against a later one. Ties therefore keep the earlier element, and an empty list returns
     * null. For versions 1.0, 2.1 and 2.0 in that order, the scan ends on 2.1.
     */
    private Element getLatestVersionMenuItem(List<Element> menuElements) {
        Element latestMenuElement = null;
        for(Element menuElement:menuElements){
            if(latestMenuElement == null){
                latestMenuElement = menuElement;
            }else{
                EquipmentVersion latestVersion = Dom4JUtility.getVersionFromSalElement(latestMenuElement);
                EquipmentVersion thisVersion = Dom4JUtility.getVersionFromSalElement(menuElement);
                if(latestVersion.compareTo(thisVersion) == -1){
                    latestMenuElement = menuElement;
                }
            }
        }
        return latestMenuElement;
    }

    /**
     * Passes the full version string down, but getEquipmentAsStream reduces it to the minor
     * version when naming the entry.
     */
    public Equipment getEquipment(String type, EquipmentVersion versionHandler, Locale locale) throws Exception{
        Equipment equipment;
        if ("custom".equalsIgnoreCase(type)) {
            equipment = new CustomEquipment();
        } else {
            Element equipmentDefElement = getEquipmentAsElement(type, versionHandler.getFullVersion());
            equipment = EquipmentFactory.createEquipmentFromDefinition(equipmentDefElement, this, salPreferences, locale);
        }
        return equipment;
    }

    /**
     * The entry is named type, underscore, minor version and the format's XML extension. Every
     * full version with the same minor version maps to the same entry.
     */
    public InputStream getEquipmentAsStream(String type, String version) throws Exception {
		String minorVersion = new EquipmentVersion(version).getMinorVersion();
		return getEntryAsStream(type + "_" + minorVersion + dataFormat.getXMLExtension(), false);
	}

    /**
     * Rebuilds saved equipment. The element's sal_id must equal this library's id, or a
     * SalException is thrown. A missing locale attribute falls back to English. A fresh instance
     * is created, either the newest version or the saved one, and EquipmentReader then applies the
     * saved data onto it.
     */
    public Equipment getEquipmentFromUserData(Element equipmentElement, boolean getLatestVersion) throws Exception{
        String type = equipmentElement.attributeValue("type");
        String salId = equipmentElement.attributeValue("sal_id");
		if(!salId.equals(getSal().getId())){
			throw new SalException("Equipment was not created from this sal file.");
		}
		EquipmentVersion versionHandler = Dom4JUtility.getVersionFromSalElement(equipmentElement);
        Locale locale = localeUtility.toLocale(equipmentElement.attributeValue("locale", Locale.ENGLISH.toString()));		
		Equipment equipmentInstance = getLatestVersion ? getEquipment(type, locale)
                								: getEquipment(type, versionHandler, locale);
		EquipmentReader reader = new EquipmentReader(equipmentElement, equipmentInstance);
		reader.execute();
		return equipmentInstance;
	}

	/**
	 * Loads and parses the definition entry named by getEquipmentAsStream.
	 */
	public Element getEquipmentAsElement(String type, String version) throws Exception{
		InputStream equipmentStream = getEquipmentAsStream(type, version);
		return  Dom4JUtility.loadXMLDocument(equipmentStream);
	}
	
	/**
	 * Returns the newest menu version of a type by the same scan as getEquipment. It returns null
	 * for custom, which has no menu versions.
	 */
	public EquipmentVersion getLatestVersionInfo(String equipmentType) throws Exception {
       EquipmentVersion versionHandler = null;
       if(!"custom".equalsIgnoreCase(equipmentType)){
           Element menuElement = Dom4JUtility.loadXMLDocument(getEquipmentGroupsAsStream());
           String xpath = "descendant::menuitem[@reference_name='"+equipmentType+"']";
           List<Element> menuItemElements = Dom4jHelper.selectElementNodes(menuElement, xpath);
           Element latestEquipmentElement = getLatestVersionMenuItem(menuItemElements);
           versionHandler = Dom4JUtility.getVersionFromSalElement(latestEquipmentElement);
       }
       return versionHandler;
    }

	public PointList getPointList(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
		return null;
	}

	public String getSequenceText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName,	String optionReferenceName) {
		return null;
	}

	public String getConfigurationText(String equipmentReferenceName,String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
		return null;
	}

	public String getHelpText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
		return null;
	}

	public String getProgramSpecText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
		return null;
	}

	public String getBacviewText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, String screenName) {
		return null;
	}

	/**
	 * Returns an empty list rather than null when the definition has no bacview_alarms element, no
	 * alarm children, or fails to load.
	 */
	public List<BacviewAlarm> getBacviewAlarms(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
        List<BacviewAlarm> bacviewAlarms = new ArrayList<>();
        try{
			Element equipmentDefElement = getEquipmentAsElement(equipmentReferenceName, equipmentVersion);
			Element alarmsElement = equipmentDefElement.element("bacview_alarms");
			if(alarmsElement!=null){
				List<Element> bacviewAlarmElements = Dom4jHelper.selectElementNodes(alarmsElement, "bacview_alarm");
				if(bacviewAlarmElements!=null){
					bacviewAlarms = BacviewAlarmFactory.createBacviewAlarmsFromXML(bacviewAlarmElements);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();   
        }
        return bacviewAlarms;
	}

	/**
	 * Collects the screens from the definition's bacview_screens element, skipping names already
	 * present. A missing container or a load failure yields an empty list.
	 */
	public List<BacviewScreen> getBacviewScreens(String equipmentReferenceName, String version) {
        List<BacviewScreen> bacviewScreens = new ArrayList<>();
		try{
			Element equipmentDefElement = getEquipmentAsElement(equipmentReferenceName, version);
            Element screensElement = equipmentDefElement.element("bacview_screens");
            if(screensElement!=null){
                List<Element> bacviewScreenElements = Dom4jHelper.selectElementNodes(screensElement, "bacview_screen");
                for(Element bacviewScreenElement:bacviewScreenElements){
                    String screenName = bacviewScreenElement.attributeValue("screen_name");
                    boolean isSytemScreen = StringUtility.stringToBoolean(bacviewScreenElement.attributeValue("is_system_screen"));
                    // Duplicates are found ignoring case and the first one wins with its own
                    // system flag. A system screen Main followed by a non-system MAIN leaves only
                    // the system Main.
                    if(!isScreenNamePresent(screenName, bacviewScreens)){
                        bacviewScreens.add(new BacviewScreen(screenName, isSytemScreen));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return bacviewScreens;
	}

    /**
     * Case-insensitive linear search by screen name over the screens gathered so far.
     */
    private boolean isScreenNamePresent(String screenName, List<BacviewScreen> bacviewScreens) {
        for(BacviewScreen bacviewScreen:bacviewScreens){
            if(screenName.equalsIgnoreCase(bacviewScreen.getName())){
                return true;
            }
        }
        return false;
    }

    public List<EngineeringOption> getEngineeringOptions(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
		return null;
	}

	public List<Link> getLinks(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
		return null;
	}

	/**
	 * Parses a template stored as XML under template/ with the format's XML extension.
	 */
	public Element getXmlTemplate(String templateName) {
        String resourceName = "template/"+templateName+dataFormat.getXMLExtension();
        InputStream xmlStream = getEntryAsStream(resourceName, false);
        return Dom4JUtility.loadXMLDocument(xmlStream);
	}

	/**
	 * Unlike getXmlTemplate, the extension is the template type's text after a dot, and the raw
	 * stream is returned. The stream is null when the entry is not in the archive, which
	 * supportsOdtFileGeneration relies on.
	 */
	public InputStream getTemplate(String templateName, TemplateDef.Type type) {
		String resourceName = "template/"+templateName+"."+type;
		return getEntryAsStream(resourceName, false);
	}

	/**
	 * Looks only at schematics with the base identifier and the requested type, and opens the
	 * entry the match points to as an engineering file. It returns null when the definition has no
	 * schematics element; other failures are printed and also give null.
	 */
	public InputStream getSchematicAsStream(String equipmentType, String equipmentVersion, SchematicType schematicType) {
		InputStream inStream = null;
		try{
			Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			if(equipmentElement==null){return null;}
			Element schematicsElement = equipmentElement.element("schematics");
			if(schematicsElement == null){return null;}//no schematics for this equipment
			String xpath = "schematic[@identifier='"+SchematicIdentifier.base+"' and @type='"+schematicType+"']";
			Element schematicElement =  (Element)schematicsElement.selectSingleNode(xpath);
			String resourceName = schematicElement.attributeValue("path")+ schematicElement.attributeValue("name");
			inStream = getEntryAsStream(resourceName, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		return inStream;
	}

	/**
	 * Reads the whole entry into memory and closes the stream. It returns null when the definition
	 * has no bacview_file with this identifier, when the entry cannot be opened, or when reading
	 * fails.
	 */
	public byte[] getBacviewFile(String equipmentType, String equipmentVersion, BacviewFileIdentifier identifier) {
		byte[] fileBytes = null;
		try{
			Element bacviewFileElement = getBacviewFileElement(equipmentType, equipmentVersion, identifier);
			if(bacviewFileElement!=null){
				String resourceName = bacviewFileElement.attributeValue("path")+ bacviewFileElement.attributeValue("name");
				InputStream inStream = getEntryAsStream(resourceName, true);
				if(inStream!=null){
					fileBytes = StringUtility.getBytesFromInputStream(inStream);
					inStream.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileBytes;
	}

	/**
	 * Same pattern as getBacviewFile, for equipment_touch elements matched by identifier anywhere
	 * in the definition.
	 */
	public byte[] getEquipmentTouch(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier identifier) {
		byte[] fileBytes = null;
		try{
			Element equipmentTouchElement = getEquipmentTouchElement(equipmentType, equipmentVersion, identifier);
			if(equipmentTouchElement!=null){
				String resourceName = equipmentTouchElement.attributeValue("path")+ equipmentTouchElement.attributeValue("name");
				InputStream inStream = getEntryAsStream(resourceName, true);
				if(inStream!=null){
					fileBytes = StringUtility.getBytesFromInputStream(inStream);
					inStream.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileBytes;
	}

	/**
	 * Unlike most lookups here, this one has no catch. The logic_unit element is taken from the
	 * ICE found by getIceElement and handed to LogicUnit.loadLogicUnits.
	 */
	public List<LogicUnit> getLogicUnits(String equipmentType, String equipmentVersion, String iceReferenceName, boolean isGlobal) {
		Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);
		Element unitsElement = iceElement.element("logic_unit");
		return LogicUnit.loadLogicUnits(unitsElement);
	}

	/**
	 * Finds an ICE by reference name under ice_category, or under global_ice_references when
	 * isGlobal is set. Both paths are children of the definition's root. It returns null when
	 * nothing matches or loading fails.
	 */
	private Element getIceElement(String equipmentType, String equipmentVersion, String iceReferenceName, boolean isGlobal) {
		Element iceElement = null;
		try{
			Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			String xpathExpression = "ice_category/ice[@reference_name='"+iceReferenceName+"']";
			if(isGlobal){
				xpathExpression = "global_ice_references/ice[@reference_name='"+iceReferenceName+"']";
			}
			iceElement = (Element) equipmentElement.selectSingleNode(xpathExpression);
		}catch(Exception e){
			e.printStackTrace();
		}
		return iceElement;
	}

	/**
	 * Parses the logic entry chosen by getLogicSymbol, or returns null when no entry is found.
	 */
	public Element getLogicAsXML(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReference, LogicIdentifier identifier, boolean isGlobal) {
		Element logicElement = null;
		InputStream logicStream = getLogicSymbol(equipmentType, equipmentVersion, iceReferenceName, optionReference, identifier, isGlobal);
		if(logicStream!=null){
			logicElement = Dom4JUtility.loadXMLDocument(logicStream);
		}
		return logicElement;
	}

	/**
	 * Chooses a logic by priority. An option-level logic is tried first when an option name is
	 * given. If that finds nothing and an ICE name is given, the ICE's own logic is used. When
	 * both names are empty, the equipment-level logic is used. For example, an option with no
	 * logic under ICE X falls back to X's logic with the same identifier.
	 */
	public InputStream getLogicSymbol(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReferenceName, LogicIdentifier identifier, boolean isGlobal) {
		InputStream inStream = null;
		Element logicElement = null;
		try{
			Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);
            // An empty option name skips the option search entirely.
            if(optionReferenceName.length()>0){
                String optionXpath = "descendant::options/option[@reference_name='"+optionReferenceName+"']/logics/logic[@identifier='"+identifier+"']";
                logicElement = (Element)iceElement.selectSingleNode(optionXpath);
            }
			if(logicElement==null && iceReferenceName.length()>0){
				String iceXpath = "logics/logic[@identifier='"+identifier+"']";
				logicElement = (Element)iceElement.selectSingleNode(iceXpath);
			}
            // Both names being empty is the only case that reads equipment-level logic, and it
            // replaces any earlier result.
            if(iceReferenceName.length()==0 && optionReferenceName.length()==0){
                Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);               
                String equipmentXpath = "logics/logic[@identifier='"+identifier+"']";
                logicElement = (Element)equipmentElement.selectSingleNode(equipmentXpath);
            }
			if(logicElement!=null){
				String resourceName = logicElement.attributeValue("path")+ logicElement.attributeValue("name");
				// Logic entries are opened as engineering files from the element's path followed
				// by its name.
				inStream = getEntryAsStream(resourceName, true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return inStream;
	}

	/**
	 * Reports whether the equipment's base logic entry name ends in .equipment. It returns false
	 * when there is no base logic or loading fails.
	 */
	public boolean isEquipmentLogicADotEquipment(String equipmentType, String equipmentVersion) {
		try{
			LogicIdentifier identifier = LogicIdentifier.base;
			Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			String equipmentXpath = "logics/logic[@identifier='"+identifier+"']";
			Element logicElement = (Element)equipmentElement.selectSingleNode(equipmentXpath);            
			if(logicElement==null){return false;}
			return logicElement.attributeValue("name").endsWith(".equipment");
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Reports whether the equipment-level graphic with this identifier has a name ending in .view.
     * It returns false when that graphic is missing or loading fails.
     */
    public boolean isEquipmentGraphicADotView(String equipmentType, String equipmentVersion, GraphicIdentifier identifier){
        try{
            Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String equipmentXpath = "graphics/graphic[@identifier='"+identifier+"']";
            Element graphicElement = (Element)equipmentElement.selectSingleNode(equipmentXpath);
            if(graphicElement==null){return false;}
            return graphicElement.attributeValue("name").endsWith(".view");
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * Prefers the option's graphic and falls back to the ICE's own graphic with the same
	 * identifier. The option search runs whenever optionReference is non-null, including when it
	 * is empty, unlike getLogicSymbol, which skips an empty option name.
	 */
	public InputStream getViewSymbol(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReference, GraphicIdentifier identifier, boolean isGlobal) {
		InputStream inStream=null;
		Element graphicElement = null;
		try{
			Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);
			String iceXpath = "graphics/graphic[@identifier='"+identifier+"']";
			String optionXpath = "descendant::options/option[@reference_name='"+optionReference+"']/graphics/graphic[@identifier='"+identifier+"']";
			if(optionReference != null){
				graphicElement = (Element) iceElement.selectSingleNode(optionXpath);
			}
			if(graphicElement == null){
				graphicElement = (Element) iceElement.selectSingleNode(iceXpath);
			}
			if(graphicElement!=null){
				String resourceName = graphicElement.attributeValue("path")+ graphicElement.attributeValue("name");
				inStream = getEntryAsStream(resourceName, true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return inStream;
	}

    /**
     * Looks only at graphic children of the definition's own graphics element. It returns null
     * when that element or the identifier is absent.
     */
    public InputStream getBackgroundViewSymbol(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        InputStream inStream = null;
        try{
        	Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            Element graphicsElement = equipmentDefElement.element("graphics");
        	if(graphicsElement!=null){
        		String xpath = "graphic[@identifier='"+identifier+"']";
        		Element graphicElement = (Element) graphicsElement.selectSingleNode(xpath);
            	if(graphicElement!=null){
            		String resourceName = graphicElement.attributeValue("path")+ graphicElement.attributeValue("name");
            		inStream = getEntryAsStream(resourceName, true);
            	}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        return inStream;
    }

	/**
	 * Defaults to true, and returns the large_size attribute only when a matching graphic is
	 * found. The absolute path matches a graphic that is a grandchild of the root element under
	 * any child, not only under graphics, but the search runs only when a graphics element exists.
	 */
	public boolean isEquipmentViewLarge(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        boolean isLarge = true;
        try{
        	Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            Element graphicsElement = equipmentDefElement.element("graphics");
        	if(graphicsElement!=null){
        		String xpath = "/*/*/graphic[@identifier='"+identifier+"']";
        		Element graphicElement = (Element) equipmentDefElement.selectSingleNode(xpath);
            	if(graphicElement!=null){
                   isLarge = Dom4JUtility.attributeValueAsBoolean(graphicElement, "large_size");
            	}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        return isLarge;
	}

    /**
     * Reads only the equipment-level ccn_properties. A definition without that element yields
     * empty default properties, and a load failure yields null.
     */
    public CcnPicProperties getCcnProperties(Equipment equipment){
        CcnPicProperties myCCNPicProperties = null;
        try{
            Element equipmentDefElement = getEquipmentAsElement(equipment.getType(), equipment.getVersion());
            if(equipmentDefElement!=null){
                Element ccnPropertiesElement = equipmentDefElement.element("ccn_properties");
		        myCCNPicProperties = getCcnProperties(ccnPropertiesElement);
            }
        }catch(Exception e){
			e.printStackTrace();
        }
        return myCCNPicProperties;
    }

    /**
     * Merges the equipment, category and ICE levels for the given ICE.
     */
    public CcnPicProperties getCcnProperties(ICE ice) {
		String equipmentType = ice.getEquipment().getType();
        String equipmentVersion = ice.getEquipment().getVersion();
       return getCcnICEProperties(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());
	}

    /**
     * Walks up from the ICE element to its parent and then to the definition root, reading
     * ccn_properties at each level. It passes them to applyOverrides with equipment first, then
     * category, then ICE, and no option. For a global ICE the middle level is the
     * global_ice_references element.
     */
    private CcnPicProperties getCcnICEProperties(String equipmentType, String equipmentVersion, String iceReferenceName, boolean isGlobal) {
        Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);
        Element ccnPropertiesElement = iceElement.element("ccn_properties");
        CcnPicProperties iceProperties = getCcnProperties(ccnPropertiesElement);
        Element iceCategoryElement = iceElement.getParent();
        ccnPropertiesElement = iceCategoryElement.element("ccn_properties");
        CcnPicProperties iceCategoryProperties = getCcnProperties(ccnPropertiesElement);
        Element equipmentElement = iceCategoryElement.getParent();
        ccnPropertiesElement = equipmentElement.element("ccn_properties");
        CcnPicProperties equipmentProperties = getCcnProperties(ccnPropertiesElement);
        return CcnPropertiesUtility.applyOverrides(equipmentProperties, iceCategoryProperties, iceProperties, null);
    }

    /**
     * Returns null for an option with no ICE. Otherwise the option's ccn_properties are matched
     * anywhere under its ICE and layered over the fully merged ICE properties. A missing option
     * leaves the option layer null.
     */
    public CcnPicProperties getCcnProperties(EngineeringOption engineeringOption){
        CcnPicProperties myCCNPicProperties = null;
        ICE ice = engineeringOption.getIce();
        if(ice!=null){
            String equipmentType = ice.getEquipment().getType();
            String equipmentVersion = ice.getEquipment().getVersion();
            Element iceElement = getIceElement(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());
            String xpathExpression = "descendant::option[@reference_name='"+engineeringOption.getReferenceName()+"']";
            Element optionElement = (Element) iceElement.selectSingleNode(xpathExpression);
            CcnPicProperties optionProperties = null;
            if(optionElement!=null){
                Element ccnPropertiesElement = optionElement.element("ccn_properties");
	     	    optionProperties = getCcnProperties(ccnPropertiesElement);
            }
            CcnPicProperties iceProperties = getCcnICEProperties(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());
            myCCNPicProperties = CcnPropertiesUtility.applyOverrides(null,null, iceProperties, optionProperties);
        }
        return myCCNPicProperties;  
    }

    /**
     * Loads each equipment listed for the pic type at its listed version. Any exception stops the
     * loop silently, so the list holds whatever was built before the failure.
     */
    public List<Equipment> getEquipmentFromPicType(String picType, Locale locale){
        List<Equipment> equipmentList = new ArrayList<>();
        try{
            List<Element> equipmentInfoElements = getEquipmentInfoFromPicType(picType);
            if(equipmentInfoElements!=null){
                for(Element equipmentInfoElement:equipmentInfoElements){
                    String referenceName = equipmentInfoElement.attributeValue("reference_name");
                    EquipmentVersion versionHandler = Dom4JUtility.getVersionFromSalElement(equipmentInfoElement);
                    Equipment equipment = getEquipment(referenceName, versionHandler, locale);
                    if(equipment!=null){
                        equipmentList.add(equipment);
                    }
                }
            }
        }catch(Exception e){
            //do nothing
        }
        return equipmentList;
    }

    /**
     * The pic type is upper-cased before matching equipment elements anywhere in the
     * ccn_autodiscovery entry. It returns null, not an empty list, when the entry is missing or
     * any error occurs.
     */
    public List<Element> getEquipmentInfoFromPicType(String picType) {
        List<Element> equipmentElement = null;
        try{
            String ccnAutoDiscovery = "ccn_autodiscovery" + dataFormat.getXMLExtension();
            InputStream fileInfoStream = getEntryAsStream(ccnAutoDiscovery, false);
            if(fileInfoStream!=null){
                Element ccnAutoDiscoveryElement = Dom4JUtility.loadXMLDocument(fileInfoStream);
                String xpathExpression = "descendant::equipment[@pic_type='"+picType.toUpperCase()+"']";
                equipmentElement = Dom4jHelper.selectElementNodes(ccnAutoDiscoveryElement,xpathExpression);
            }
        }catch(Exception e){
            //do nothing
        }
        return equipmentElement;
    }
    
    /**
     * Returns the direct equipment children of the ccn_autodiscovery root, or null when that entry
     * is missing or fails to parse.
     */
    public List<Element> getDiscoverableEquipment() {
        List<Element> equipmentElement = null;
        try{
            String ccnAutoDiscovery = "ccn_autodiscovery" + dataFormat.getXMLExtension();
            InputStream fileInfoStream = getEntryAsStream(ccnAutoDiscovery, false);
            if(fileInfoStream!=null){
                Element ccnAutoDiscoveryElement = Dom4JUtility.loadXMLDocument(fileInfoStream);
                equipmentElement = Dom4jHelper.selectElementNodes(ccnAutoDiscoveryElement,"equipment");
            }
        }catch(Exception e){
           //do nothing
        }
        return equipmentElement;
    }

    /**
     * A null element gives default-constructed properties, so callers merging several levels
     * always get an object. Otherwise the seven attributes are copied, each null when absent.
     */
    public static CcnPicProperties getCcnProperties(Element ccnPropertiesDef) {
        CcnPicProperties myCcnPicProperties;
        if(ccnPropertiesDef==null){
           myCcnPicProperties = new CcnPicProperties();
        } else {
            String picType = ccnPropertiesDef.attributeValue("pic_type");
			String tableType = ccnPropertiesDef.attributeValue("table_type");
			String tableName = ccnPropertiesDef.attributeValue("table_name");
			String pointName = ccnPropertiesDef.attributeValue("point_name");
			String data = ccnPropertiesDef.attributeValue("data");
			String hashCode = ccnPropertiesDef.attributeValue("hash_code");
            String model = ccnPropertiesDef.attributeValue("model");
            myCcnPicProperties = new CcnPicProperties(picType, tableType, tableName, pointName, data, hashCode, model);
        }
        return myCcnPicProperties;
    }

	/**
	 * Every archive read in this class goes through here. Callers pass true for entries named by
	 * the path and name attributes in definitions, and false for the archive's own XML entries
	 * such as menus, templates and file info.
	 */
	public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile) {
		return dataFormat.getEntryAsStream(entryName, isEngineeringFile);
	}

    /**
     * Reads every attachment listed under the definition's attachments element into memory,
     * closing each stream. Entries that cannot be opened are skipped. A failure stops the loop and
     * returns the attachments read so far.
     */
    public List<Attachment> getAttachments(String equipmentType, String equipmentVersion) {
		List<Attachment> attachments = new ArrayList<>();
		try {
			List<Element> attachmentElements = getAttachmentElements(equipmentType, equipmentVersion);
			for(Element attachmentElement:attachmentElements){
				String path = attachmentElement.attributeValue("path");
				String name = attachmentElement.attributeValue("name");
				String description = attachmentElement.attributeValue("description");
				InputStream inStream = getEntryAsStream(path+name, true);
				if(inStream!=null){
					attachments.add(new Attachment(name, description, StringUtility.getBytesFromInputStream(inStream)));
					inStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attachments;
	}

    /**
     * Matches the lon_mapping name exactly and case-sensitively, searching anywhere in the
     * definition. It returns the first match whose entry opens, and throws FileNotFoundException
     * when nothing matches or no matching entry opens.
     */
    public LonMapping getLonMapping(String equipmentType, String equipmentVersion, String lonMappingFileName) throws Exception {
        List<Element> lonMappingElements = getLonMappingElements(equipmentType, equipmentVersion);
		for(Element lonMappingElement:lonMappingElements){
			String name = lonMappingElement.attributeValue("name");
            if(name.equals(lonMappingFileName)){
                String path = lonMappingElement.attributeValue("path");
                InputStream inStream = getEntryAsStream(path+name, true);
                if(inStream!=null){
                    LonMapping lonMapping = new LonMapping(name, StringUtility.getBytesFromInputStream(inStream));
                    inStream.close();
                    return lonMapping;
                }
            }
		}
        throw new FileNotFoundException("Requested LON mapping file '"+lonMappingFileName+"' does not exist in the sal");
    }

    /**
     * Matches driver elements anywhere in the definition by exact name. It returns null when none
     * matches, no matching entry opens, or any error occurs.
     */
    public Driver getDriver(String equipmentType, String equipmentVersion, String driverName){
        try {
			List<Element> driverElements = getDriverElements(equipmentType, equipmentVersion);
            for(Element driverElement:driverElements){
                String name = driverElement.attributeValue("name");
                if(name.equals(driverName)){
                    String path = driverElement.attributeValue("path");
                    InputStream inStream = getEntryAsStream(path+name, true);
                    if(inStream!=null){
                        Driver driver = new Driver(name, StringUtility.getBytesFromInputStream(inStream));
                        inStream.close();
                        return driver;
                    }
                }
            }
			return null;
        } catch (Exception e) {
			e.printStackTrace();
            return null;
        }
    }

    @Override
    public Driver getLatestDriverByName(String driverName) {
        Driver latestFound = null;
        try{
            String driverPrefix = StringUtils.substringBeforeLast(driverName, "_");
            List<Element> driverElements = getAllDriverElements();
            for(Element driverElement: driverElements){
                String driverNameToCheck = driverElement.attributeValue("name");
                String driverPathToCheck = driverElement.attributeValue("path");
                if(driverPrefix.equals(StringUtils.substringBeforeLast(driverNameToCheck, "_"))){
                    InputStream inStream = getEntryAsStream(driverPathToCheck+driverNameToCheck, true);
                    if(inStream!=null){
                        Driver thisDriver = new Driver(driverNameToCheck,  StringUtility.getBytesFromInputStream(inStream));
                        inStream.close();
                        if(latestFound == null || latestFound.compareTo(thisDriver)<0){
                            latestFound = thisDriver;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return latestFound;
    }

	@Override
	public Element getConnectionInfoAsXML() {
		// Needs fileInfo and preferences, so it is valid only after initializeConnection has
		// succeeded.
		Element connectionRoot = Dom4JUtility.createDocument("connection");
		connectionRoot.addAttribute("source", getDataSource());
		connectionRoot.addAttribute("connection_type", "file");
		connectionRoot.addAttribute("ui_type", getSalPreferences().getUiType().toString());
		// add sal_id, sal_name & vendor_name to the connection info.
		connectionRoot.addAttribute("sal_id",fileInfo.getSalID());
		connectionRoot.addAttribute("sal_name",fileInfo.getSalName());
		connectionRoot.addAttribute("vendor_name",fileInfo.getVendor());
		return connectionRoot;
	}

	/**
	 * Returns the attachment children of the definition's attachments element, or an empty list
	 * when that element is missing or loading fails.
	 */
	private List<Element> getAttachmentElements(String equipmentType, String equipmentVersion) {
		List<Element> attachmentElements = new ArrayList<>();
        try{
			Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			if(equipmentDefElement!=null){
				Element attachmentsElement = equipmentDefElement.element("attachments");
				if(attachmentsElement!=null){
					attachmentElements = attachmentsElement.elements("attachment");
				}
			}
        } catch (Exception e) {
            e.printStackTrace();   
        }
        return attachmentElements;
	}

    /**
     * Matches a bacview_file anywhere in the definition by identifier; null when absent or on a
     * load failure.
     */
    private Element getBacviewFileElement(String equipmentType, String equipmentVersion, BacviewFileIdentifier identifier) {
        Element bacviewFileElement = null;
        try{
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::bacview_file[@identifier='"+identifier+"']";
            bacviewFileElement = (Element)equipmentDefElement.selectSingleNode(xpathExpression);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bacviewFileElement;
    }

	/**
	 * Same as getBacviewFileElement, for equipment_touch elements.
	 */
	private Element getEquipmentTouchElement(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier identifier) {
		Element equipmentTouchElement = null;
		try{
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::equipment_touch[@identifier='"+identifier+"']";
			equipmentTouchElement = (Element)equipmentDefElement.selectSingleNode(xpathExpression);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return equipmentTouchElement;
	}

    /**
     * Collects every driver element anywhere in the definition, or an empty list when loading
     * fails.
     */
    private List<Element> getDriverElements(String equipmentType, String equipmentVersion){
		List<Element> driverElements = new ArrayList<>();
        try{
			Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			String xpathExpression = "descendant::driver";
            driverElements =  Dom4jHelper.selectElementNodes(equipmentDefElement, xpathExpression);

        } catch (Exception e) {
            e.printStackTrace();
        }
		return driverElements;
	}

	/**
	 * Collects every lon_mapping element anywhere in the definition, or an empty list when loading
	 * fails.
	 */
	private List<Element> getLonMappingElements(String equipmentType, String equipmentVersion){
		List<Element> lonMappings = new ArrayList<>();
        try{
			Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
			String xpathExpression = "descendant::lon_mapping";
            lonMappings =  Dom4jHelper.selectElementNodes(equipmentDefElement, xpathExpression);

        } catch (Exception e) {
            e.printStackTrace();
        }
		return lonMappings;
	}

    /**
     * Reads the library-wide driver list entry rather than one definition. A missing entry gives
     * an empty list, while parse failures propagate to the caller.
     */
    private List<Element> getAllDriverElements() throws Exception {
        List<Element> driverElements = new ArrayList<>();
        InputStream driverXmlStream = getDriverListAsStream();
        if(driverXmlStream!=null){
            Element driversElement = Dom4JUtility.loadXMLDocument(driverXmlStream);
            driverElements = driversElement.elements("driver");
        }
        return driverElements;
    }

	/**
	 * Reopens the attached archive, so it needs dataFormat to be set by initializeConnection.
	 */
	public void open() throws SalConnectionException {
		dataFormat.openFile();
	}

	/**
	 * Safe to call before initialization because it checks for a missing data format.
	 * initializeConnection calls it before attaching and on every rejection.
	 */
	public void close() throws SalConnectionException {
		if(dataFormat!=null) {
			dataFormat.closeFile();
		}
	}

	/**
	 * Before file info is read this is just the file name. Afterwards it is the library name, the
	 * timestamp in MM/dd/yy form, and the stored file name in parentheses.
	 */
	public String toString(){
		if(fileInfo!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			return fileInfo.getSalName()+" - "+sdf.format(fileInfo.getTimeStamp())+"   ("+fileInfo.getUniqueSalIdentifier()+")";
		}
		return salFile.getName();
	}

	/**
	 * Reads base-identifier parse_file children of the definition's parse_files element. When
	 * several are listed, the last readable one wins because each iteration overwrites the result.
	 * A failure is printed and leaves the last result built before it.
	 */
	public ParseFile getParseFile(String equipmentType, String equipmentVersion) {
		ParseFile parseFile = null;
		try{
			Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion );
			if(equipmentElement!=null){
				String xpathExpression = "child::parse_files/parse_file[@identifier='"+ParseFileIdentifier.base+"']";
				List<Element> parseFileElements = Dom4jHelper.selectElementNodes( equipmentElement, xpathExpression);
				for(Element parseFileElement:parseFileElements){
					String name = parseFileElement.attributeValue("name");
					String path = parseFileElement.attributeValue("path");
					InputStream inStream = getEntryAsStream(path+name, true);
					byte[] parseFileBytes = StringUtility.getBytesFromInputStream(inStream);
					if(parseFileBytes!=null){
						parseFile = new ParseFile(equipmentType, equipmentVersion, parseFileBytes);
					}
					inStream.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return parseFile;
	}

	@Override
	public List<ParseFile> getParseFiles() {
		List<ParseFile> parseFiles = new ArrayList<>();
		try{
			List<SalamanderEquipmentGroup> equipmentGroups = getEquipmentGroups();
			for(SalamanderEquipmentGroup equipmentGroup:equipmentGroups){
				List<SalamanderEquipmentItem> equipmentItems = equipmentGroup.getMenuItems();
				for(SalamanderEquipmentItem equipmentItem:equipmentItems){
					ParseFile parseFile = getParseFile(equipmentItem.getReferenceName(), equipmentItem.getVersion());
					if(parseFile!=null) {parseFiles.add(parseFile);}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return parseFiles;
	}

    /**
     * ODT generation is reported as supported exactly when the archive holds the sequence points
     * template with the odt type.
     */
    public boolean supportsOdtFileGeneration(){
        InputStream templateStream = getTemplate(TemplateName.sequence_points_template.name(), TemplateDef.Type.odt);
        return !(templateStream==null);
    }

    /**
     * Immutable record of the values read from file_info.xml during initialization. The
     * connection's version, license, naming and display checks all read from it.
     */
    public static class FileInfo implements ConnectionInfo{

		private final Date version;
		private final Date time_stamp;
		private final String sal_id;
		private final String sal_name;
		private final String sal_file_name;
		private final String user_appended;
		private final List<String> supported_licenses;
		private final boolean support_bacview_html;
		private final boolean remove_equipment_preview;
		private final String vendor;
		private final boolean lock_view;
		private final Boolean lock_equipment;
		private final boolean size_graphic_on_background;
		private final String view_type;
		private final boolean does_not_allow_custom_points;
		private final Protocol supported_protocol;
		private final boolean enable_trend_historian;
		private final boolean save_as_pre_five_zero_version;
		private final boolean show_equipment_version_in_menu;
		private final boolean show_restriction_levels;
		private final boolean include_version_in_file_names;
		private final boolean is_post_mixed_systems;
		private final boolean supports_unit_conversion;
		private final String permissionsVendorIdAsString;
		private final String permissionsIdAsString;
        private final boolean supportsEquipmentClassificationSelection;

		public FileInfo(Date version, Date time_stamp, String sal_id, String sal_name, String sal_file_name, String vendor, String view_type, String user_appended, List<String> supported_licenses, Protocol supported_protocol, boolean support_bacview_html, boolean remove_equipment_preview, boolean lock_view, Boolean lock_equipment, boolean size_graphic_on_background, boolean does_not_allow_custom_points, boolean enable_trend_historian, boolean save_as_pre_five_zero_version, boolean show_equipment_version_in_menu, boolean show_restriction_levels, boolean include_version_in_file_names, boolean is_post_mixed_systems, boolean supports_unit_conversion, String permissionsVendorIdAsString, String permissionsIdAsString, boolean supportsEquipmentClassificationSelection) {
			this.version = version;
			this.time_stamp = time_stamp;
			this.sal_id = sal_id;
			this.sal_name = sal_name;
			this.sal_file_name = sal_file_name;
			this.vendor = vendor;
			this.view_type = view_type;
			this.user_appended = user_appended;
			this.supported_licenses = supported_licenses;
			this.supported_protocol = supported_protocol;
			this.support_bacview_html = support_bacview_html;
			this.remove_equipment_preview = remove_equipment_preview;
			this.lock_view = lock_view;
			this.lock_equipment = lock_equipment;
			this.size_graphic_on_background = size_graphic_on_background;
			this.does_not_allow_custom_points = does_not_allow_custom_points;
			this.enable_trend_historian = enable_trend_historian;
			this.save_as_pre_five_zero_version = save_as_pre_five_zero_version;
			this.show_equipment_version_in_menu = show_equipment_version_in_menu;
			this.show_restriction_levels = show_restriction_levels;
			this.include_version_in_file_names = include_version_in_file_names;
			this.is_post_mixed_systems = is_post_mixed_systems;
			this.supports_unit_conversion = supports_unit_conversion;
			this.permissionsVendorIdAsString = permissionsVendorIdAsString;
			this.permissionsIdAsString = permissionsIdAsString;
            this.supportsEquipmentClassificationSelection = supportsEquipmentClassificationSelection;
		}

		public Date getVersion() { return version; }
		public Date getTimeStamp() { return time_stamp; }
		public String getSalID() { return sal_id; }
		public String getSalName() { return sal_name; }
		public String getUserAppended() { return user_appended; }
		/**
		 * Returns the stored file name, which initializeConnection compares with the real file
		 * name ignoring case.
		 */
		public String getUniqueSalIdentifier() { return sal_file_name; }
		public boolean supportsBacviewHtml() { return support_bacview_html; }
		public String getSupportedVendors() { return permissionsVendorIdAsString; }
		public String getPermissionsId() { return permissionsIdAsString; }

		public boolean shouldSaveAsPreFiveZeroVersion() {return save_as_pre_five_zero_version;}
		public boolean shouldShowEquipmentVersionInMenu() {return show_equipment_version_in_menu;}
		public boolean shouldShowRestrictionLevels() {return show_restriction_levels;}
		public boolean shouldIncludeVersionInFileNames() {return include_version_in_file_names;}
		public boolean shouldRemoveEquipmentPreview() { return remove_equipment_preview; }
		public String getVendor() { return vendor; }
		public String getPreferredViewType() { return view_type; }
		/**
		 * An exact, case-sensitive membership test against the license values read from
		 * supported_licenses.
		 */
		public boolean isSupported(String supported) { return supported_licenses.contains(supported); }
		public boolean lockView() { return lock_view; }
		/**
		 * Returns null when the library has no lock_equipment attribute, so callers must handle
		 * the unset case separately from false.
		 */
		public Boolean lockEquipment() {
			return lock_equipment;
		}
		public boolean sizeGraphicBasedOnBackground() { return size_graphic_on_background; }
		public boolean doesNotAllowCustomPoints() { return does_not_allow_custom_points; }
		public Protocol getSupportedProtocol() { return supported_protocol; }
		public boolean shouldEnableTrendHistorian() {return enable_trend_historian;}
		public boolean isPostMixedSystems() {return is_post_mixed_systems;}
		public boolean supportsUnitConversion() {return supports_unit_conversion;}

		public boolean supportsEquipmentClassificationSelection() {return supportsEquipmentClassificationSelection;}
    }
}
