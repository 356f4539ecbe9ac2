package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.common.SalFileUtility;
import com.callazo.salamander.common.sal.CcnPropertiesHelper;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ParseFile;
import com.callazo.salamander.logging.SalamanderLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds a file connection for each supported sal in one directory and merges queries across all of
 * them; most query methods are synchronized on the pool.
 */
public class FileConnectionPool {
    private List<SalConnection> connections;
    private SalPreferences preferences;
    /**
     * Snapshot of the directory listing used to detect added, removed or changed sal files before
     * reopening.
     */
    private File[] fileCache; //The cached version of the files in case we change directories
    private File currentSalDirectory;
    private static final SalamanderLogger trace = new SalamanderLogger(FileConnectionPool.class);

    public FileConnectionPool(SalPreferences preferences, File salDirectory) throws SalConnectionException {
        this.preferences = preferences;
        this.currentSalDirectory = salDirectory;
        initialize(salDirectory);
    }


    /**
     * Initializes the connections using the specified preferences and files
     *
     * @param salDirectory The directory to load the connections from
     * @throws SalConnectionException connection failure
     */
    private void initialize(File salDirectory) throws SalConnectionException {
        // The file snapshot and the connection list are refreshed together so salFilesChanged
        // compares against the set the connections came from.
        fileCache = SalFileUtility.getAllSalFiles(salDirectory);
        connections = SalFileUtility.getSupportedSalConnections(salDirectory, preferences, preferences.onlyLoadLatestSals());
    }


    /**
     * Opens up the connections so it is ready to relay equipment information
     *
     * @throws SalConnectionException connection failure
     */
    public synchronized void openConnections() throws SalConnectionException {
        //Close any connections if we are opening on top of other connections
        if (connections != null) {
            // Existing connections are closed first so reopening never leaves two live handles on
            // the same file.
            closeConnections();
        }

        //Init the caches
        updateConnectionsIfNeeded(currentSalDirectory);

        //Open up the connections after we've established them
        for (SalConnection connection : connections) {
            connection.open();
        }
    }


    /**
     * Updates the cache so there are less calls to the file system to refresh models please
     *
     * @throws SalConnectionException Invalid connections loaded in
     */
    private void updateConnectionsIfNeeded(File salDirectory) throws SalConnectionException {
        //Init the caches if we aren't the same. Otherwise don't do anything
        if (SalFileUtility.salFilesChanged(salDirectory, fileCache)) {
            initialize(salDirectory);
        }
    }


    /**
     * Closes the connections
     */
    public synchronized void closeConnections() {

        // One failing close is logged and the rest are still closed.
        for (SalConnection connection : connections) {
            try {
                connection.close();
            }catch (Exception e) {
                if (trace.on) {
                    trace.error(e.getMessage());
                }
            }
        }

    }


    /**
     * Collects the parse file from every connection
     * @return The parse files of all connections
     */
    public List<ParseFile> getParseFiles() {
        List<ParseFile> parseFiles = new ArrayList<>();
        for (SalConnection connection : connections) {
            parseFiles.addAll(connection.getParseFiles());
        }

        return parseFiles;
    }


    /**
     * Collects the equipment groups of every connection
     *
     * @return The equipment groups; connections that fail are skipped
     */
    public List<SalamanderEquipmentGroup> getEquipmentMenu() {
        List<SalamanderEquipmentGroup> equipmentGroups = new Vector<>();
        // Locks a list that no other thread can see yet; it does not serialize access to the
        // connections, unlike the synchronized methods.
        synchronized (equipmentGroups) {
            for (SalConnection connection : connections) {
                try {
                    equipmentGroups.addAll(connection.getEquipmentGroups());
                }catch (Exception e) {
                    if (trace.on) {
                        trace.error(e.getMessage());
                    }
                }
            }
        }

        return equipmentGroups;
    }


    /**
     * Retrieves the equipment names classified by the category using the declared classification set
     *
     * @param classificationSet The declared custom"ish" classification to use
     * @param locale            The user locale to use for the menu
     * @return Equipment menu
     */
    public synchronized List<SalamanderEquipmentGroup> getEquipmentMenu(ClassificationSet classificationSet, Locale locale) {
        List<SalamanderEquipmentGroup> equipmentGroups = new ArrayList<>();
        for (SalConnection connection : connections) {
            try {
                equipmentGroups.addAll(connection.getEquipmentGroups(classificationSet, locale));
            }catch (Exception e) {
                if (trace.on) {
                    trace.error(e.getMessage());
                }
            }
        }

        return equipmentGroups;
    }

    /**
     * Grabs a sample equipment from the file given its reference name blindly of its category.
     * If more than one sal holds the same reference name, the equipment matching the version is returned,
     * otherwise the latest version.
     *
     * @param referenceName The reference name to parse
     * @param version       The requested equipment version, or null for any version
     * @param locale        The user locale to use
     * @return Test equipment section object whose children contain points
     */
    public synchronized Equipment getEquipmentFromReferenceName(String referenceName, String version, Locale locale) {
        List<Equipment> equipments = new ArrayList<>();
        for (SalConnection connection : connections) {
            try {
                Equipment equipment;
                // Without a version, each connection supplies whatever equipment it holds under
                // the name; with one, the version is passed down to the lookup.
                if(version == null) {
                    equipment = connection.getEquipment(referenceName, locale);
                }else {
                    EquipmentVersion versionHandler = new EquipmentVersion(version);
                    equipment = connection.getEquipment(referenceName, versionHandler, locale);
                }

                equipments.add(equipment);
            }catch (Exception e) {
                //Skip connections that can't provide the equipment
            }
        }

        if (equipments.size() == 1) {
            //If we have just one equipment, this is the one
            return equipments.get(0);
        }else if (equipments.size() > 1) {
            //If we have more than one equipment, find the latest version
            Equipment latestVersion = null;
            for (Equipment temp : equipments) {
                try {
                    // An exact version match returns at once; otherwise the highest version seen
                    // is kept, e.g. 2.1 beats 1.9.
                    if(version != null && version.equals(temp.getVersion())) {
                        return temp;
                    }else if(latestVersion == null) {
                        latestVersion = temp;
                    }else {
                        EquipmentVersion latestVersionHandler = new EquipmentVersion(latestVersion.getVersion());
                        EquipmentVersion tempVersionHandler = new EquipmentVersion(temp.getVersion());
                        if(latestVersionHandler.compareTo(tempVersionHandler) < 0) {
                            latestVersion = temp;
                        }
                    }
                }catch (Exception e) {
                    if (trace.on) {
                        trace.error(e.getMessage());
                    }
                }
            }

            return latestVersion;
        }

        //Can't seem to grab the equipment at all
        return null;
    }

    public Equipment getEquipmentFromReferenceName(String referenceName, Locale locale) {
        return getEquipmentFromReferenceName(referenceName, null, locale);
    }

    /**
     * Returns a list of the unique properties represented by ccnPicProperties, which represent a set of pic properties in
     * the model
     *
     * @param picType The type of equipment to grab
     * @param locale The locale used by the user
     * @return The unique ccn properties of the equipment of that pic type
     */
    public synchronized List<CcnPicProperties> getCcnPropertiesFromPicType(String picType, Locale locale) {
        //Keep track of the unique ccnPicProperties
        List<CcnPicProperties> ccnPicProperties = new ArrayList<>();

        String realPicType = CcnPropertiesHelper.getRealPicType(connections, picType);
        for(SalConnection connection : connections) {
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(realPicType, locale);
            if (equipmentList != null && !equipmentList.isEmpty()) {
                List<CcnPicProperties> properties = CcnPropertiesHelper.getCcnProperties(connection, equipmentList);
                for (CcnPicProperties property : properties) {
                    CcnPropertiesHelper.addUniqueCcnProperties(property, ccnPicProperties);
                }
            }
        }

        return ccnPicProperties;
    }

    /**
     * Given a list of pic types, return the equipment with the point most closely associated
     *
     * @param ccnPicProperties The list of pic types to look at
     * @param locale           The locale used by the user
     * @return The latest version of the equipment matching all the points, or null
     */
    public synchronized Equipment getEquipmentFromCcnProperties(List<CcnPicProperties> ccnPicProperties, Locale locale) {
        Equipment bestMatch = null;
        // Assumes a non-empty list; an empty list throws IndexOutOfBoundsException. All entries
        // are assumed to share the first entry's pic type.
        String picType = ccnPicProperties.get(0).getPicType();
        String realPicType = CcnPropertiesHelper.getRealPicType(connections, picType);
        for (SalConnection connection : connections) {
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(realPicType, locale);
            for (Equipment next : equipmentList) {
                //One hundred percent match -- gets the highest version
                if (isOneHundredPercentMatch(next, ccnPicProperties.size())) {
                    bestMatch = getLatestVersion(bestMatch, next);
                }
            }
        }

        return bestMatch;
    }


    /**
     * Checks to see if the give equipment has a 100% match to all the points.  We need the number of points to find
     * as well as the equipment to check to see if it matches all the points
     *
     * @param equipment                   The equipment to check for the number of pic_types
     * @param totalNumberOfPropertiesToMatch The total number of pic_types we should be checking for
     * @return returns true iff all the pic_types listed are found in the equipment given
     */
    private boolean isOneHundredPercentMatch(Equipment equipment, int totalNumberOfPropertiesToMatch) {
        // Only properties with a non-blank point name count, and the match only compares counts,
        // not which points are present.
        List<CcnPicProperties> equipmentProperties = CcnPropertiesHelper.getCcnProperties(equipment.getConnection(), equipment);
        List<CcnPicProperties> validProperties = new ArrayList<>();

        for (CcnPicProperties ccnPicProperties : equipmentProperties) {
            String pointName = ccnPicProperties.getPointName();
            if (pointName != null && !"".equals(pointName.trim())) {
                validProperties.add(ccnPicProperties);
            }
        }

        return validProperties.size() == totalNumberOfPropertiesToMatch;
    }

    private Equipment getLatestVersion(Equipment one, Equipment two) {
        if (one == null) {
            return two;
        }else if (two == null) {
            return one;
        }else {
            //Dump that version onto an equipment version hanlder to do a comparison
            EquipmentVersion oneVersionHandler = new EquipmentVersion(one.getVersion());
            EquipmentVersion twoVersionHandler = new EquipmentVersion(two.getVersion());

            // Equal versions return the second argument, so a tie goes to the later candidate.
            if(oneVersionHandler.compareTo(twoVersionHandler) > 0) {
                return one;
            }

            return two;
        }
    }


    /**
     * Grabs the real pic type from the list of point properties we've been sent
     *
     * @param ccnPicProperties The properties we've been sent
     * @return The real pic type
     */
    public synchronized String getRealPicType(List<CcnPicProperties> ccnPicProperties) {
        /*
         * This method is sent the point properties of equipment only, so grab the first item.  Since all these pic
         * types they listed should be for equipment, it should have the real type listed
         */
        return ccnPicProperties.size() > 0 ? CcnPropertiesHelper.getRealPicType(connections, ccnPicProperties.get(0).getPicType()) :
                "ccn_generic_device";
    }


    public synchronized List<String> getDataSources() {
        List<String> dataSources = new ArrayList<>();
        for(SalConnection connection : connections) {
            String dataSource = connection.getDataSource();
            // Keeps only the file name, e.g. "dir/sub/lib.sal" becomes "lib.sal".
            int index = dataSource.lastIndexOf(File.separatorChar);
            if (index > -1) {
                dataSource = dataSource.substring(index + 1);
            }

            dataSources.add(dataSource);
        }

        return dataSources;
    }


    public synchronized List<String> getLibraryNames() {
        List<String> names = new ArrayList<>();
        for(SalConnection connection : connections) {
            // Casts every connection, so the pool must hold only FileConnection instances.
            FileConnection fileConnection = (FileConnection)connection;
            names.add(fileConnection.getConnectionInfo().getUniqueSalIdentifier());
        }

        return names;
    }


    public List<SalConnection> getConnections() {
        return connections;
    }


    /**
     * Grabs the plain equipment found on the list of pic equipment types listed
     *
     * @return The latest version of the plain equipment, or null
     */
    public Equipment getPlainEquipment(String picType, Locale locale) {
        Equipment equipment = null;
        //Iterate through the sals and compare the latest version number
        for(SalConnection connection : connections) {
            //Grab from possible equipment list and compare versions
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(picType, locale);
            for(Equipment next : equipmentList) {
                List<CcnPicProperties> properties = CcnPropertiesHelper.getCcnProperties(next.getConnection(), next);
                //If there's no points, and it's the right object, keep it as a plain equipment
                if (properties.size() == 1 && properties.get(0).getPointName().length() == 0) {
                    if (equipment == null) {
                        equipment = next;
                    }else {
                        //Grab the highest version
                        equipment = getLatestVersion(equipment, next);
                    }
                }
            }
        }

        return equipment;
    }


    /**
     * Grabs the latest version of the driver with the matching name
     *
     * @param driverName The driver name to match the latest version to
     * @return The latest version driver object
     */
    public Driver getLatestDriverByFileName(String driverName) {
        Driver latestDriver = null;

        //Go through all the connections and grab the highest driver version
        for(SalConnection connection : connections) {
            Driver driver = connection.getLatestDriverByName(driverName);
            // Keeps a driver only when it compares higher, so on a tie the one from the earlier
            // connection stays.
            if (driver != null && (latestDriver == null || (latestDriver.compareTo(driver)) < 0)) {
                    latestDriver = driver;
            }
        }

        return latestDriver;
    }

}
