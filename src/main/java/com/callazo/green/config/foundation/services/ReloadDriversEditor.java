package com.callazo.green.config.foundation.services;

import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreStatistics;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.utility.DriverNameComparator;
import com.callazo.green.sourcetree.SourceTreeCoreHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the model for the "Reload Drivers Editor".
 */
public class ReloadDriversEditor {
    private List<DriverInfo> drivers = new ArrayList<DriverInfo>();
    private int totalOccurences = 0;
    private ConfigUserSession userSession;
    private ReloadDriversEditorInteraction interaction;
    private boolean hasInitialized = false;
    private CoreDataSession coreDataSession;

    public ReloadDriversEditor(ConfigUserSession userSession, CoreDataSession coreDataSession) {
        this.userSession = userSession;
        this.coreDataSession = coreDataSession;
    }

    /**
     * Initializes the criteria for the "Reload Drivers Editor". After calling this method, {@link #getSize()}
     * will return the number of drivers found which are eligible for the reload operation.
     */
    public void preInitialize() {
        hasInitialized = true;
        updateDriverInfo();
    }

    /**
     * Initializes the Reload Drivers Editor state for user interaction. If {@link #preInitialize()} has not
     * been called yet, it is called first.
     *
     * @param interaction user interaction callback
     */
    public void initialize(ReloadDriversEditorInteraction interaction) {
        // preInitialize runs only when it has not run before, so a caller that needs fresh data
        // after a change must call preInitialize again itself.
        if (!hasInitialized)
            preInitialize();
        this.interaction = interaction;
    }

    /**
     * Returns the number of drivers found which are eligible for the reload operation.
     * @return the number of drivers found which are eligible for the reload operation.
     */
    public int getSize() {
        return drivers.size();
    }

    /**
     * Returns an instance of a {@link DriverInfo} object corresponding to the driver at the specified index.
     * Valid index values are in the range of 0 - (getSize() -1).
     * @param index index
     * @return an instance of a {@link DriverInfo} object corresponding to the driver at the specified index.
     */
    public DriverInfo getDriverInfo(int index) {
        return drivers.get(index);
    }

    private void updateDriverInfo() {
        totalOccurences = 0;
        CoreDataSession session = null;
        List<DriverInfo> updateDriverInfoList = new ArrayList<DriverInfo>();
        try {
            session = DatabaseLord.open(userSession);
            // The counts and the device list are read from a short-lived session of their own, not
            // from the session passed to the constructor, and that session is closed in finally.
            Map<CoreEquipmentNode, Integer> deviceDefinitionInstanceCountMap = CoreStatistics.countDeviceInstances(session);
            List<CoreHWDevice> devices = (List<CoreHWDevice>)(List<?>)CoreHWDevice.getAllDevices(session);
            List<CoreEquipmentNode> alreadyProcessedEquipment = new ArrayList<CoreEquipmentNode>();
            for (CoreHWDevice device : devices) {
                CoreNode driver = device.getDriver();
                CoreEquipmentNode driverDef = (CoreEquipmentNode) driver.getCoreNodeAttribute(CoreNode.DEFINITION);

                // Don't process a driver definition more than once, so that each driver is listed
                // as viable for upgrade at most once.
                if (alreadyProcessedEquipment.contains(driverDef)) {
                    continue;
                }

                String newDriverName = device.getLatestDriverDefinition();
                if (newDriverName != null) {
                    String defaultDriverDefinitionPattern = device.getDefaultDriverDefinitionPattern();
                    boolean hasNewer;
                    if (defaultDriverDefinitionPattern != null) {
                        DriverNameComparator driverNameComparator = new DriverNameComparator(defaultDriverDefinitionPattern);
                        // With a pattern, only a strictly newer name counts; an equal or older
                        // latest name leaves the driver out. Without a pattern, any name that
                        // differs ignoring case counts as newer, even one that would sort lower.
                        hasNewer = driverNameComparator.compare(newDriverName, driverDef.getReferenceName()) > 0;
                    }
                    else {
                        hasNewer = !newDriverName.equalsIgnoreCase(driverDef.getReferenceName());
                    }

                    if (hasNewer) {
                        // The count comes from the map of definition instances built once per
                        // refresh, so it reflects all instances of that definition and not just
                        // the device that found it.
                        int driverOccurences = getDriverOccurences(driverDef, deviceDefinitionInstanceCountMap);
                        totalOccurences += driverOccurences;
                        DriverInfo driverInfo = new DriverInfo(driverDef, newDriverName, driver.getNodeType(), driverOccurences);
                        updateDriverInfoList.add(driverInfo);
                    }
                }
                alreadyProcessedEquipment.add(driverDef);
            }
        }
        catch (CoreDatabaseException cde) {
            // A database error is only printed, and the list is then replaced with whatever was
            // collected before the failure, so the editor can show a partial or empty list.
            // totalOccurences then covers only those entries.
            cde.printStackTrace();
        }
        finally {
            if (session != null)
                session.close();
        }
        // The list is cleared and refilled in place rather than reassigned, so any holder of this
        // list instance sees the new contents.
        drivers.clear();
        drivers.addAll(updateDriverInfoList);
    }

    private int getDriverOccurences(CoreEquipmentNode oldDriverDefinition, Map<CoreEquipmentNode, Integer> deviceDefinitionInstanceCountMap) {
        // A definition absent from the instance count map reports zero occurrences rather than
        // failing.
        Integer driverOccurences = deviceDefinitionInstanceCountMap.get(oldDriverDefinition);
        if (driverOccurences == null)
            return 0;
        return driverOccurences;
    }

    /**
     * Marks all drivers as "isMarkedForReload()" = true.
     */
     public void selectAll() {
        // markForReload already calls checkedStateChanged for each driver, so listeners get one
        // call per driver plus this final one. The interaction must be set through initialize
        // before this is called.
        for (DriverInfo driverInfo : drivers)
            driverInfo.markForReload(true);
        interaction.checkedStateChanged();
    }

     /**
      * Marks all drivers as "isMarkedForReload()" = false.
      */
    public void deselectAll() {
        for (DriverInfo driverInfo : drivers)
            driverInfo.markForReload(false);
        interaction.checkedStateChanged();
    }

    /**
     * Gets the count of how many drivers are marked for reload. This is a convenience method that is computed
     * based on the current state of the model.
     * @return The count of how many drivers are marked for reload.
     */
    public int getCountOfDriversMarkedForReload() {
        return getDriversMarkedForReload().size();
    }

    /**
     * Returns a list of all updated equipment instances as a "parallel" structure of CoreNodes that is useful
     * in display of the reloaded instances.
     * @param interaction interface to the caller
     * @return list containing all equipment instances touched by the update
     */
    public List<CoreNode> updateDrivers(UpdateDriverInteraction interaction) {
        List<CoreNode> allUpdatedEquipmentInstances = new ArrayList<CoreNode>();
        List<DriverInfo> driversThatFailedToUpgrade = new ArrayList<DriverInfo>();
        CoreDataSession session = null;
        interaction.startOfUpdate();
        // The marked drivers are copied to a new list before the loop, so marking or unmarking
        // during the callbacks does not change which drivers this run reloads. index counts
        // positions in this copied list, from 0 up to its size minus one.
        List<DriverInfo> driversMarkedForReload = getDriversMarkedForReload();
        int index = 0;
        for (DriverInfo driverInfo : driversMarkedForReload) {
            String oldDriverName = driverInfo.getOldDriverName();
            String newDriverName = driverInfo.getNewDriverName();
            boolean canCommit = true;
            try {
                // Each driver gets its own session, so a failure rolls back only that driver's
                // definition change while earlier drivers stay committed. The second argument is
                // passed through as given; its meaning is not visible here.
                session = DatabaseLord.open(userSession, 5);
                interaction.aboutToReload(newDriverName, index, driversMarkedForReload.size());
                CoreEquipmentNode driverDefinition = EquipmentDefinitionBuilder.findEquipmentDefinition(oldDriverName, session);
                driverDefinition.changeDefinitionForAll(newDriverName, null);
                List<CoreNode> equipmentInstances = SiteBuilderUtility.getAllEquipmentInstancesAndReferences(newDriverName, session);
                interaction.definitionReloaded(oldDriverName, newDriverName, equipmentInstances);
                // The instances are mapped into the caller's session only when one was supplied to
                // the constructor; with a null session the returned list is always empty even
                // though the reload itself still runs.
                if (coreDataSession != null) {
                    List<CoreNode> equipmentInstances2 = SourceTreeCoreHelper.getCorrespondingCoreNodes(coreDataSession, equipmentInstances);
                    allUpdatedEquipmentInstances.addAll(equipmentInstances2);
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
                canCommit = false;
                driversThatFailedToUpgrade.add(driverInfo);
            }
            finally {
                // The commit happens in finally only when no exception was thrown; a failed
                // driver's session is closed without commit, which discards its partial changes.
                // The root session is committed to the database after every successful driver, not
                // once at the end.
                if (session != null) {
                    if (canCommit) {
                        session.commit();
                        CoreDataSession.getRootSession().commitRootToDB();
                    }
                    session.close();
                }
            }
            index++;
        }
        interaction.endOfUpdate();

        // The error message is shown only after endOfUpdate and lists every failed driver at once;
        // successful drivers stay reloaded.
        if (!driversThatFailedToUpgrade.isEmpty()) {
            interaction.showErrorMessage(formatDriverUpgradeErrorMessage(driversThatFailedToUpgrade));
        }
        return allUpdatedEquipmentInstances;
    }

    private String formatDriverUpgradeErrorMessage(List<DriverInfo> failedDriversList) {
        // Uses the platform line separator, unlike toString, which always uses "\n".
        String newline = String.format("%n");
        StringBuilder builder = new StringBuilder("A failure occurred while attempting to upgrade the following drivers:").append(newline);
        for (DriverInfo driverInfo : failedDriversList) {
            builder.append(driverInfo.getOldDriverName()).append(newline);
        }
        builder.append(newline).append("Driver upgrade complete.");
        return builder.toString();
    }


    private List<DriverInfo> getDriversMarkedForReload() {
        List<DriverInfo> driversMarkedForReload = new ArrayList<DriverInfo>();
        for (DriverInfo driverInfo : drivers) {
            if (driverInfo.isMarkedForReload())
                driversMarkedForReload.add(driverInfo);
        }
        return driversMarkedForReload;
    }

    /**
     *  This interface allows the caller to receive UI notifications from the "Reload Drivers Editor".
     */
    public interface ReloadDriversEditorInteraction {
        /**
         * Invoked when the checked state of one of the drivers in the list has changed.
         */
        public void checkedStateChanged();

        /**
         * Invoked when the sort order of the driver information list has changed.
         */
        public void sortOrderChanged();
    }

    public interface UpdateDriverInteraction {
        /**
         * Invoked to notify the start of the reload operation.
         */
        public void startOfUpdate();

        /**
         * Invoked immediately before the definition of one of the drivers is about to be reloaded.
         * @param newDriverName name of the newly computed driver
         * @param index index of the registered drivers
         * @param maxIndex the number of drivers
         */
        public void aboutToReload(String newDriverName, int index, int maxIndex);

        /**
         * Invoked immediately after the definition of one of the drivers has been reloaded.
         * @param oldDriverName old driver name
         * @param newDriverName new driver name
         * @param equipmentInstances equipment instances and references that now use the definition of the
         * new driver name
         */
        public void definitionReloaded(String oldDriverName, String newDriverName, List<CoreNode> equipmentInstances);

        /**
         * Invoked to notify the end of the reload operation.
         */
        public void endOfUpdate();

        /**
         * Displays an error message in the context of the update operation.
         * @param message message to display
         */
        public void showErrorMessage(String message);
    }

    /**
     * This class serves as the container model for displaying information about the drivers found by the
     * "Reload Drivers Editor". When the "marked for reload" status is set to "true" the driver is reloaded when
     * the update method is invoked. When it is set to "false", the driver will not be reloaded.
     */
    public class DriverInfo {
        private boolean isMarkedForReload = false;
        private String driverOldName = null;
        private String driverNewName = null;
        private short driverNodeType = 0;
        private int driverOccurences = 0;
        private String driverOccurencesText;

        public DriverInfo(CoreEquipmentNode oldDriverDefinition, String newDriverName, short nodeType, int driverOccurences) {
            this.driverOldName = oldDriverDefinition.getReferenceName();
            this.driverNewName = newDriverName;
            this.driverNodeType = nodeType;
            this.driverOccurences = driverOccurences;
            // The text form is fixed at construction and is not updated later.
            this.driverOccurencesText = Integer.toString(driverOccurences);
        }

        public int getDriverOccurences() {
            return driverOccurences;
        }

        public String getDriverOccurencesString() {
            return driverOccurencesText;
        }

        public String toString() {
            return driverOldName;
        }

        /**
         * Returns true if the user has selected this definition to be reloaded or false if not.
         * @return true if the user has selected this definition to be reloaded
         */
        public boolean isMarkedForReload() {
            return isMarkedForReload;
        }

        /**
         * Programmatically sets the check mark in the selection list.
         * @param isSelected selected state
         */
        public void markForReload(boolean isSelected) {
            this.isMarkedForReload = isSelected;
            // Uses the editor's interaction, so marking a driver before initialize has set it
            // fails.
            interaction.checkedStateChanged();
        }

        /**
         * Used to toggle the check box state "as is". This is a convenience method for user interfaces that want
         * to bind a button to this class to toggle its state in the UI.
         */
        public void toggleMarkForReload() {
            markForReload(!isMarkedForReload);
        }

        /**
         * Returns the driver name currently installed into the system.
         * @return driver name currently installed into the system
         */
        public String getOldDriverName() {
            return driverOldName;
        }

        public void setNewDriverName(String newDriverName) {
            driverNewName = newDriverName;
        }

        /**
         * The driver name that is used when committing to change.
         * @return driver name that is used when committing to change
         */
        public String getNewDriverName() {
            return driverNewName;
        }

        public void setNodeType(short nodeType) {
            this.driverNodeType = nodeType;
        }

        public short getNodeType() {
            return driverNodeType;
        }
    }

    /**
     * Returns the total number of driver equipment instances found by the "Reload Drivers Editor", summed over
     * all drivers eligible for the reload operation.
     * @return the total number of driver equipment instances found by the "Reload Drivers Editor"
     */
    public int getTotalNumberOfDriverInstances() {
        return totalOccurences;
    }

    public void sortByOldDriverName() {
        Collections.sort(drivers, new Comparator<DriverInfo>(){
            public int compare(DriverInfo o1, DriverInfo o2) {
                return o1.getOldDriverName().compareToIgnoreCase(o2.getOldDriverName());
            }
        });
        interaction.sortOrderChanged();
    }

    public void sortByNewDriverName() {
        Collections.sort(drivers, new Comparator<DriverInfo>(){
            public int compare(DriverInfo o1, DriverInfo o2) {
                // The new name may have been changed through setNewDriverName; a null new name
                // would make this comparison fail.
                return o1.getNewDriverName().compareToIgnoreCase(o2.getNewDriverName());
            }
        });
        interaction.sortOrderChanged();
    }

    public void sortByOccurences() {
        Collections.sort(drivers, new Comparator<DriverInfo>(){
            public int compare(DriverInfo o1, DriverInfo o2) {
                // Sorts ascending by occurrence count; ties fall back to old driver name, ignoring
                // case, so the order is stable for equal counts. Example: counts 3, 1, 3 for names
                // "b", "a", "A" give "a"(1), then "A" and "b" with 3.
                int occurences1 = o1.getDriverOccurences();
                int occurences2 = o2.getDriverOccurences();
                if (occurences1 == occurences2)
                    return o1.getOldDriverName().compareToIgnoreCase(o2.getOldDriverName());
                else if (occurences1 < occurences2)
                    return -1;
                else
                    return 1;
            }
        });
        interaction.sortOrderChanged();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("Reload Drivers Editor contents:\n");
        for (DriverInfo driverInfo : drivers) {
            builder.append("Old Driver: '").append(driverInfo.getOldDriverName());
            builder.append("'. New Driver: '").append(driverInfo.getNewDriverName());
            builder.append("' Occurences: ").append(driverInfo.getDriverOccurencesString());
            builder.append(" Is Marked for reload: ").append(driverInfo.isMarkedForReload());
            builder.append("\n");
        }
        return builder.toString();
    }

    public DriverInfo getDriverInfoByOldDriver(String oldDriver) {
        // Matching is exact and case-sensitive, unlike the sorts, and returns the first match or
        // null when none is found.
        for (DriverInfo driverInfo : drivers)
            if (oldDriver.equals(driverInfo.getOldDriverName()))
                return driverInfo;
        return null;
    }
}
