/*
 * Represents one project: its settings, bidders, codes, three Products groups, related sections,
 * equipment list, version strings, history and preview manager. openProject builds an empty
 * Project, creates its temp folder, attaches the connection and an XMLDataMapper, and then lets
 * the mapper fill the project from a file or an XML element. save, saveAs and toXML write back
 * through that same mapper, so a Project made only with a constructor needs setDataMapper before
 * it can be written. Equipment is fetched through the connection and given a back-reference to the
 * project, and close deletes the temp folder.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.factory.CloneFactory;
import com.callazo.salamander.foundation.project.xml.XMLDataMapper;
import com.callazo.salamander.utility.IOUtility;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class Project extends Instance {
	private SalConnection connection;
	private Settings settings = null;
	private Bidders bidders = null;
	private BuildingCodes codes = null;
	private Products furnishedNotInstalled = null;
	private Products installedNotFurnished = null;
    private Products notFurnishedNotInstalled = null;
	private RelatedSections relatedSections = null;
    private List<EquipmentBase> equipmentList = new ArrayList<EquipmentBase>();
	/**
	 * An empty file name means none is set, and save refuses to run in that case.
	 */
	private String fileName = "";
	private XMLDataMapper mapper;

	private String documentVersion = "";
	private String salVersion = "";
	private String pddVersion = "";

	/**
	 * Cache of equipment groups that getMenu fills on first use.
	 */
	private List<SalamanderEquipmentGroup> equipmentEquipment = null;

	private File tempFolder = null;

    private History history = null;

    /**
     * Set when the object is built.
     */
    private Calendar startTime = Calendar.getInstance();
	/**
	 * Defaults to "Guest"; setUserName also copies the name into history.
	 */
	private String userName = "Guest";


    private PreviewManager previewManager = new PreviewManager();

	/**
	 * Load a project.
	 * @param pddFilePath String
	 * @return Project
	 * @throws Exception
	 */
	public static Project openProject(String pddFilePath, SalConnection cxn)
			throws Exception {
		Project aProject = new Project();
        // The folder is created before reading, so its path uses the reference name set by the
        // no-argument constructor.
        aProject.createTempFolder();
		aProject.setConnection(cxn);
		XMLDataMapper dataMapper = new XMLDataMapper();
		aProject.setDataMapper(dataMapper);
		// Set before reading so that a later save() writes back to the same path.
		aProject.setFileName(pddFilePath);
		dataMapper.read(pddFilePath, aProject);
		return(aProject);
	}

	/**
	 * Sets no file name, so save() throws until setFileName is called.
	 */
	public static Project openProject(Element element, SalConnection cxn) throws Exception{
		Project aProject = new Project();
        aProject.createTempFolder();
		aProject.setConnection(cxn);
		XMLDataMapper dataMapper = new XMLDataMapper();
		aProject.setDataMapper(dataMapper);
		dataMapper.read(element, aProject);
		return (aProject);
	}

	public Project() {
        this("Project");
    }

    /**
     * Creates a History here because setUserName writes into it without a null check.
     */
    public Project( String displayName ){
		super();
        setDisplayName( displayName );
        String reference = StringUtility.convertStringValueToValidReferenceName( displayName );
        setUniqueReferenceName( reference );

        History history = new History();
        setHistory( history );
	}

	public SalConnection getConnection() {
		return connection;
	}

	public void setConnection(SalConnection connection) {
		this.connection = connection;
	}

    /**
     * When ResourceLord gives no folder path, tempFolder stays null. close ignores any error from
     * deleting it later.
     */
    public void createTempFolder() {
        String tmpFolderPath = ResourceLord.getTemporaryFolder();
        if( tmpFolderPath!=null ) {
            setTempFolder( new File( tmpFolderPath + File.separator + getReferenceName() ) );
        }
    }

    public void setTempFolder( String tempFolder ) {
        setTempFolder( new File( tempFolder ) );
    }

    /**
     * Creates the directory and any missing parents as soon as it is assigned.
     */
    public void setTempFolder( File tempFolder ) {
        this.tempFolder = tempFolder;
        tempFolder.mkdirs();
    }

    private void removeTempFolder(){
        IOUtility utility = new IOUtility();
        utility.deleteDirectory(tempFolder);
	}

	public void setDataMapper(XMLDataMapper dataMapper){
		this.mapper = dataMapper;
	}

    public File getTempFolder(){
        return tempFolder;
    }

	/**
	 * Save the project to it's current filename.
	 * @throws Exception
	 */
	public void save()
			throws Exception {
		if (fileName.length() == 0) {
			throw new Exception("Unable to save project " + getDisplayName() +
								" because no filename has been set.");
		}
		saveAs(fileName);
	}

	/**
	 * Save the project to the specified filepath.
	 * @param pddFilePath String
	 * @throws Exception
	 */
	public void saveAs( String pddFilePath  ) throws Exception {
		if (mapper == null) {
			throw new Exception("Unable to save project " + getDisplayName() +
								" because the data mapper wasn't initialized.");
		}
		// Does not update fileName, so a later save() still writes to the earlier path.
		mapper.write(pddFilePath, this, true);
	}

    public void saveAs( OutputStream os ) throws Exception {
        if(mapper==null){
            throw new Exception( "Unable to save project " + getDisplayName() + " because the data mapper wasn't initialized." );
        }
        mapper.write( os, this, true );
    }

    /**
	 * Close the project.  This removes its temporary folder.
	 */
	public void close() {
		// Swallows every exception, so close never throws.
		try {
            removeTempFolder();
		}
		catch (Exception ex) {
		}
	}

    /**
     * Convert the project to an XML element.
     */
	public Element toXML() {
		// Needs a mapper, set by openProject or setDataMapper.
		return (mapper.write(this));
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setBidders(Bidders bidders) {
		this.bidders = bidders;
	}

	public Bidders getBidders() {
		return this.bidders;
	}

	public void setCodes(BuildingCodes codes) {
		this.codes = codes;
	}

	public BuildingCodes getCodes() {
		return this.codes;
	}

	public void setRelatedSections(RelatedSections relatedSections) {
		this.relatedSections = relatedSections;
	}

	public RelatedSections getRelatedSections() {
		return this.relatedSections;
	}

	/**
	 * Matches the type key ignoring case. A Products object with any other key is dropped without
	 * notice.
	 */
	public void setProducts(Products products) {
        if(products.getType().equalsIgnoreCase(Products.FURNISHED_NOT_INSTALLED)){
            furnishedNotInstalled = products;
        }
        else if(products.getType().equalsIgnoreCase(Products.INSTALLED_NOT_FURNISHED)){
            installedNotFurnished = products;
        }
        else if(products.getType().equalsIgnoreCase(Products.NOT_FURNISHED_NOT_INSTALLED)){
            notFurnishedNotInstalled = products;
        }
	}

	/**
	 * Returns null for an unknown key and for a group that has not been set.
	 */
	public Products getProducts(String type) {
        if(type.equalsIgnoreCase(Products.FURNISHED_NOT_INSTALLED)){
            return(furnishedNotInstalled);
        }
        else if(type.equalsIgnoreCase(Products.INSTALLED_NOT_FURNISHED)){
            return(installedNotFurnished);
        }
        else if(type.equalsIgnoreCase(Products.NOT_FURNISHED_NOT_INSTALLED)){
            return(notFurnishedNotInstalled);
        }
		return null;
	}

    public History getHistory(){
        return(history);
    }

    public void setHistory( History history ){
        this.history  = history;
    }

    public PreviewManager getPreviewManager(){
        return(previewManager);
    }

    public void setPreviewManager( PreviewManager manager  ){
        previewManager = manager;
    }

	/**
	 * An exception from the connection propagates before the list changes. This overload asks for
	 * a specific version, while the next one lets the connection choose.
	 */
	public Equipment createEquipment( String type, String version, String name, int quantity, Locale locale ) throws Exception{
		Equipment equipment = connection.getEquipment(type, new EquipmentVersion(version), locale);
		equipment.setDisplayName(name);
		equipment.setQuantity(quantity);
        equipment.setUniqueReferenceName("equipment");
		equipment.setProject(this);
		equipmentList.add( equipment );
		return( equipment );
	}

    public Equipment createEquipment( String type, String name, int quantity, Locale locale ) throws Exception{
        Equipment equipment = connection.getEquipment(type, locale);
        equipment.setDisplayName(name);
        equipment.setQuantity(quantity);
        equipment.setUniqueReferenceName("equipment");
        equipment.setProject(this);
        equipmentList.add( equipment );
        return( equipment );
    }

    /**
     * Sets the back-reference before adding, and returns List.add's result.
     */
    public boolean addEquipment( Equipment equipment  ){
        equipment.setProject(this);
        return(equipmentList.add( equipment ));
    }

	/**
	 * Each element is cast to Equipment. The first reference-name match, ignoring case, wins, and
	 * the result is null if nothing matches.
	 */
	public Equipment getEquipment( String equipmentReferenceName ){
		Equipment equipment = null;
		Iterator equipmentIt = equipmentList.iterator();
        boolean foundIt = false;
		while( equipmentIt.hasNext() && !foundIt ){
			Equipment currentEquipment = (Equipment)equipmentIt.next();
			String referenceName = currentEquipment.getReferenceName();
			if( referenceName.equalsIgnoreCase(equipmentReferenceName) ){
				foundIt = true;
                equipment = currentEquipment;
			}
		}
		return(equipment);
	}

    public List<EquipmentBase> getEquipmentList(){
        return equipmentList;
    }

    public void clearEquipmentList(){
        equipmentList.clear();
    }

    /**
     * Keeps all equipment whose type is not "custom", ignoring case.
     */
    public List getEquipmentWithSchematics() {
		List<Equipment> haveSchematics = new ArrayList<Equipment>();
		Iterator equipmentIt = getEquipmentIterator();
		while( equipmentIt.hasNext() ){
			Equipment equipment = (Equipment)equipmentIt.next();
			if( !equipment.getType().equalsIgnoreCase("custom") ){
				haveSchematics.add( equipment );
			}
		}
		return haveSchematics;
	}

	public Iterator getEquipmentIterator(){
        return equipmentList.iterator();
	}

	/**
	 * When no match exists, null goes to removeEquipment, which then returns false.
	 */
	public boolean removeEquipment( String equipmentReferenceName  ){
        Equipment equipment = findEquipment(equipmentReferenceName);
        return removeEquipment(equipment);
	}

    public Equipment findEquipment(String equipmentReferenceName) {
        Equipment found = null;
        Iterator<EquipmentBase> it = equipmentList.iterator();
        while (it.hasNext() && found == null) {
            Equipment equipment = (Equipment) it.next();
            String referenceName = equipment.getReferenceName();
            if (referenceName.equalsIgnoreCase(equipmentReferenceName)) {
                found = equipment;
            }
        }
        return found;
    }

    public boolean removeEquipment(Equipment equipment){
        return equipmentList.remove( equipment );
    }

    /**
     * Fetches on first call. On failure it prints the trace and returns null, and because the
     * cache is still null the next call tries again.
     */
    public List<SalamanderEquipmentGroup>  getMenu(Locale locale) {
		if (equipmentEquipment == null) {
			try {
				equipmentEquipment = connection.getEquipmentGroups();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(equipmentEquipment);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDocumentVersion() {
		return documentVersion;
	}
	
	public void setDocumentVersion(String version) {
		documentVersion = version;
	}
	
	public String getSalVersion() {
		return salVersion;
	}
	
	public void setSalVersion(String version) {
		salVersion = version;
	}
	
	public String getPddVersion() {
		return pddVersion;
	}
	
	public void setPddVersion(String version) {
		pddVersion = version;
	}

    public String cutEquipmentToString(Equipment equipment){
        // Serializes before removing, so the string holds the equipment as it was, even if it was
        // not in the list.
        String equipmentAsString = copyEquipmentToString(equipment);
        removeEquipment(equipment);
        return(equipmentAsString);
    }

	public String copyEquipmentToString(Equipment equipment){
		return( CloneFactory.cloneEquipmentToString(equipment) );
	}

    public Calendar getStartTime() {
		return startTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
        // Relies on history being non-null, which the constructor ensures.
        history.setUserName(userName);
	}

	/**
	 * Keeps the settings' project name in step with the display name. When the constructor calls
	 * this, settings is still null, so nothing is synced then.
	 */
	public void setDisplayName( String displayName ){
		super.setDisplayName(displayName);
		if( settings!=null ){
			settings.setProjectName(displayName);
		}
	}
}
