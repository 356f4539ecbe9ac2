package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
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
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * This is an implementation-neutral interface to a Sal.
 */
public interface SalConnection
{
	/* attributs */
	// in XML tree
	String TAG_CONNECTION = "connection";
	/**
	 * Attribute names that are read from the connection element in the XML tree.
	 */
	String ATTRIBUTE_SOURCE = "source";
	String ATTRIBUTE_CONNECTION_TYPE = "connection_type";
	String ATTRIBUTE_UI_TYPE = "ui_type";
	// in Salamander Attributes
	String ATTRIBUTE_SAL_ID = "sal_id";
	/**
	 * These two match DataStoreConstants.SAL_ATTRIBUTE_SAL_NAME and SAL_ATTRIBUTE_VENDOR_NAME, so
	 * a value changed here has to be changed there as well.
	 */
	String ATTRIBUTE_SAL_NAME = "sal_name";
	String ATTRIBUTE_VENDOR = "vendor_name";

	/**
	 * will get/configure Sal-specific preferences using the prefs tree of the connection
	 */
	void initializeConnection(SalPreferences salPrefs) throws SalConnectionException;

	/**
	 * Returns information on the protocol connection type used by this sal
	 */
	public SalConnectionType getConnectionType();
	
	/**
	 * method to get an Attribute value of the Sal
	 */
	public String getSalAttributeValue(final String attributeTag);
	
	/**
	 * Method to get a reference to the sal-specific prefs in the prefs tree
	 * @return prefs or null if there are none
	 */
	public SalPreferences getSalPreferences();

	/**
	 * Returns the *simple* name of the datasource.
	 * <br>For a FileConnection, this is an XML filename (no path);
	 * <br>For a CcnConnection, this is the name of the database;
	 * <br>For a JacisConnection, this is the name of the PropertiesFile.
	 */
	public String getDataSource();


	/**
	 * Returns the Sal this connection reads from.
	 */
	Sal getSal();

	/**
	 * Method to create a Project. 
	 */
	Project newProject(String user) throws Exception;
	
	/**
	 * Builds a Project for the given user from an XML stream. The caller owns the stream and is
	 * responsible for closing it.
	 */
	Project createProjectFromXML(String user, InputStream projectInputStream) throws Exception;
	
	/**
	 * Returns the equipment groups without filtering by classification set or locale.
	 */
	List<SalamanderEquipmentGroup> getEquipmentGroups();
	
	/**
	 * Get a list of SalamanderEquipmentGroups for the given classification set and locale.
	 */
	List<SalamanderEquipmentGroup> getEquipmentGroups(ClassificationSet classificationSet, Locale usersLocale) throws Exception;
	
	/**
	 * Get an InputStream to the XML file or database record containing
	 * a list of all the equipment groups.
	 */
	InputStream getEquipmentGroupsAsStream() throws Exception;
	
	/**
	 * Use this method to build an Equipment object rather than directly creating one.
	 */
	
	Equipment getEquipment(String equipmentID, Locale usersLocale) throws Exception;
	
	/**
	 * Like the locale-only overload, but it resolves the equipment against the given target
	 * version instead of the default.
	 */
	Equipment getEquipment(String equipmentID, EquipmentVersion targetVersion, Locale usersLocale) throws Exception;
	
	/**
	 * Returns the raw equipment data for a reference name and version. The caller must close the
	 * stream.
	 */
	InputStream getEquipmentAsStream(String refName, String version) throws Exception;
	
	/**
	 * Builds an Equipment from the user data representation of an equipment and its sub-elements.
	 */
	Equipment getEquipmentFromUserData(Element equipmentElement, boolean update) throws Exception;
	
	/**
	 * For use by the AttachmentBrowser, determines more detailed version information for a file, such
	 * that the Attachment Browser can indicate if a newer version of an attachment is available beyond
	 * the major version that is in a user's catalog.
	 */
	EquipmentVersion getLatestVersionInfo(String equipmentReferenceName) throws Exception;

	 /**
     * Returns the {@link com.callazo.salamander.foundation.project.PointList} for the
     * Sal-file's Salamander Equipment.
     */
	PointList getPointList(String refName, String version, String pointListType, String identifier);
	
	/**
	 * Returns the sequence of operation text for the equipment identified by reference name,
	 * version, image tag and identifier.
	 */
	String getSequenceText(String refName, String version, String imageTag, String identifier);

	/**	
	* Returns the Configuration Text for the Sal-file's Salamander Equipment.
	*/
	public String getConfigurationText(String refName, String version, String imageTag, String identifier, boolean sub);
	
	 /**
     * Returns the ICE Help Text for the Sal-file's Salamander Equipment.
     */
	String getHelpText(String refName, String version, String imageTag, String identifier, boolean template);

	/**
	 * returns the program specs, as a String, for an Equipment
	 */
	String getProgramSpecText(String refName, String version, String imageTag, String identifier, boolean isNew);
	
	/**
	 * returns the BACview info, as a String, for an Equipment
	 */
	String getBacviewText(String refName, String version, String screen_name, String imageTag, String attributeTag);
	
	/**
	 * Returns the BACview alarms for the equipment. Note that here the image tag comes first,
	 * before the reference name.
	 */
	List<BacviewAlarm> getBacviewAlarms(String imageTag, String refName, String version, String identifier);

	/**
	 * Returns the BACview screens for an equipment reference name, with no version argument.
	 */
	List<BacviewScreen> getBacviewScreens(String imageTag, String equipmentReferenceName);

	/**
     * Returns the EngineeringOptions for the
     * Sal-file's Salamander Equipment.
     */
	List<EngineeringOption> getEngineeringOptions(String refName, String disp_name, String verStrng);
	
	/**
	 * Method to get the list of Links for an Equipment.
	 */
	List<Link> getLinks(String refName, String dispName, String minVer);
	
	/**
	 * Returns the XML template element for the reference name.
	 */
	Element getXmlTemplate(String refName) throws Exception;

	/**
	 * Returns the template stream of the requested TemplateDef type for the reference name.
	 */
	public InputStream getTemplate(String refName, TemplateDef.Type templateType);

	/** 
	* returns the equipment image, as an InputStream, for an Equipment
	*/
	InputStream getSchematicAsStream(String refName, String version, SchematicType schematicType);
	
	/**
	 * Returns the raw bytes of the selected BACview file for the given equipment version.
	 */
	byte[] getBacviewFile(String refName, String version, BacviewFileIdentifier bacviewFile);
	
	/**
	 * Returns the raw bytes of the selected equipment touch file for the given equipment version.
	 */
	byte[] getEquipmentTouch(String refName, String version, EquipmentTouchIdentifier equipmentTouch);
	
	/**
	 * The create flag is passed through to the implementation along with the equipment and image
	 * coordinates.
	 */
	List<LogicUnit> getLogicUnits(String refName, String version, String imageTag, boolean create) ;
	
	/**
	 * Returns the logic for one image and identifier as an XML element, in the requested logic
	 * layout.
	 */
	Element getLogicAsXML(String refName, String version, String imageTag, String identifier, LogicIdentifier logicLayout, boolean create);
	
	/**
	 * Returns the stream for a logic symbol tag in the requested layout. The caller must close it.
	 */
	InputStream getLogicSymbol(String refName, String version, String symbolTag, String identifier, LogicIdentifier logicLayout, boolean create);

	/**
	 * Reports whether the equipment logic for this version is in the dot-equipment form.
	 */
	boolean isEquipmentLogicADotEquipment(String refName, String version);
	
	/**
	 * Indicates that an package contains a graphic with layout that matches the parameter
	 */
	boolean isEquipmentGraphicADotView(String equipmentId, String version, GraphicIdentifier graphicLayout);
	
	/**
	 * Returns the stream for a view symbol tag in the given graphic layout. The caller must close
	 * it.
	 */
	InputStream getViewSymbol(String refName, String version, String symbolTag, String identifier, GraphicIdentifier graphicLayout, boolean create);

	/**
	 * Returns the background view symbol, selected by attribute tag and graphic layout. It takes
	 * no version argument.
	 */
	InputStream getBackgroundViewSymbol(String equipmentId, String attributeTag, GraphicIdentifier graphicLayout);
	
	/**
	 * Reports whether the equipment view in this layout is the large variant.
	 */
	boolean isEquipmentViewLarge(String equipmentId, String version, GraphicIdentifier graphicLayout);
		
	/**
	 * There are three overloads, and each returns the CCN PIC properties of a different project
	 * object.
	 */
	CcnPicProperties getCcnProperties(Equipment equipment);
	
	CcnPicProperties getCcnProperties(ICE ice);
	
	CcnPicProperties getCcnProperties(EngineeringOption engOption);
	
	/**
	 * Returns the Equipment objects that match a PIC type, built for the user's locale.
	 */
	List<Equipment> getEquipmentFromPicType(String picType, Locale usersLocale);
	
	/**
	 * Returns raw XML info elements for a PIC type rather than built Equipment objects.
	 */
	List<Element> getEquipmentInfoFromPicType(String picType);
	
	/**
	 * returns an Element for discoverable equipment
	 */
	List<Element> getDiscoverableEquipment();

	/**
	 * open and close bracket access to the data source, and both report failure as
	 * SalConnectionException.
	 */
	void open() throws SalConnectionException;
	
	void close() throws SalConnectionException;
	
	/**
	 * Returns the attachments for one equipment reference name and version.
	 */
	List<Attachment> getAttachments(String refName, String version);
	
	/**
	 * The language argument selects which LON mapping is returned.
	 */
	LonMapping getLonMapping(String refName, String version, String language) throws Exception;

	/**
	 * Looks up a driver by equipment reference name, version and identifier.
	 */
	Driver getDriver(String refName, String version, String identifier);

	/**
	 * Looks up a driver by name alone and returns the latest one.
	 */
	Driver getLatestDriverByName(String name);
		
	/**
	 * generates an Element fragment with information about the connection
	 */
	Element getConnectionInfoAsXML();
	
	/**
	 * Returns a typed counterpart of getConnectionInfoAsXML.
	 */
	ConnectionInfo getConnectionInfo();
	
	/**
	 * Builds a global ICE for the given equipment from its ICE reference name.
	 */
	public ICE createGlobalIceFromDefinition(Equipment equipment, String iceReferenceName);
	
	/**
	 * Returns one parse file, looked up by equipment name and file name.
	 */
	ParseFile getParseFile(String equipmentName, String filename);
	
	List<ParseFile> getParseFiles();
	
	/**
	 * Whether the connection supports generation of ODT files.
	 *
	 * @return true if it can generate ODT files for this particular connection
	 */
	public boolean supportsOdtFileGeneration();
}
