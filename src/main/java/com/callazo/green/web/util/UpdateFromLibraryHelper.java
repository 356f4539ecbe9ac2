/*
 * Checks an equipment node's control program and its device's driver against library files, then
 * applies updates to one or many nodes, reporting through Callbacks. The check methods build a
 * candidate file set with getUpdateFiles, compare version strings cut from file names, report the
 * outcome and hand the set to recordFileSet. The update methods first ask getFileSet for a set
 * saved by an earlier check, clearing it once taken, and otherwise compute one afresh. They then
 * widen the target to the instances chosen by AffectState, refuse to proceed if any is busy on the
 * network, and apply the files with auditing suppressed.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.core.utility.EquipmentInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class UpdateFromLibraryHelper {

    /**
     * With the default methods nothing is stored between a check and an update, so each update
     * recomputes its file set and a missing update is silently ignored.
     */
    public interface Callbacks {
        void handleCheckResponse(boolean newer, File currentFile, File libraryFile, EquipmentFileSet updates);

        default void recordFileSet(EquipmentFileSet eq) {
        }

        @Nullable
        default EquipmentFileSet getFileSet() {
            return null;
        }

        default void clearFileSet() {
        }

        void handleUpdateResults(String originalDescription, EquipmentFileSet eq);

        default void handleUpdateNotAvailable() {
        }
    }

    Callbacks callbacks;

    public UpdateFromLibraryHelper(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void checkControlProgram(CoreEquipmentNode equipmentNode, CoreDataSession session) throws CJException {
        EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentNode);
        EquipmentInfo info = helper.getEquipmentInfo();

        File currentControlProgram = info.getFile();
        // The latest library driver is passed only as the fallback used when the builder cannot
        // supply a driver.
        EquipmentFileSet eq = getUpdateFiles(helper.getEquipmentFileSet(), getLatestDriverFile(helper.getDevice()));
        File newControlProgram = eq.getEquipment();
        // No regenerated control program means nothing to offer: an empty result set is reported,
        // and nothing is recorded.
        if (newControlProgram == null) {
            callbacks.handleUpdateResults(currentControlProgram.getName(), new EquipmentFileSet());
            callbacks.handleUpdateNotAvailable();
            return;
        }

        String currentControlProgramVersion = getVersion(currentControlProgram);
        String newControlProgramVersion = getVersion(newControlProgram);

        boolean needToUpdate = currentControlProgramVersion.compareTo(newControlProgramVersion) > 0;

        // When the comparison is not positive, the device driver is checked instead, which may
        // itself report and record a set.
        if (needToUpdate) {
            callbacks.handleCheckResponse(needToUpdate, currentControlProgram, newControlProgram, eq);
        } else {
            checkDevice(equipmentNode);
        }
        // This runs after checkDevice returns, so it is the last set recorded for this check.
        callbacks.recordFileSet(eq);
    }

    public void checkDevice(CoreEquipmentNode equipmentNode) throws CJException {
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) equipmentNode.findMyDevice());
        File currentCCNDvcDriver = helper.getDriverFile();
        EquipmentFileSet currentSet = new EquipmentFileSet();
        currentSet.setDriver(currentCCNDvcDriver);
        currentSet.setBacview(helper.getBacviewFile());
        EquipmentFileSet eq = getUpdateFiles(currentSet, getLatestDriverFile((CoreHWDevice) equipmentNode.findMyDevice()));
        File newCCNDvcDriver = eq.getDriver();
        // Both versions are taken before the null test below; getDriverVersion returns "" for a
        // null file.
        String currentCCNDvcDriverVersion = getDriverVersion(currentCCNDvcDriver);
        String newCCNDvcDriverVersion = getDriverVersion(newCCNDvcDriver);

        boolean needToUpdate = currentCCNDvcDriverVersion.compareTo(newCCNDvcDriverVersion) > 0;

        // A missing library driver is reported as no update; otherwise the outcome and set go to
        // the callbacks even when needToUpdate is false.
        if (newCCNDvcDriver == null) {
            callbacks.handleUpdateResults(currentCCNDvcDriver.getName(), new EquipmentFileSet());
            callbacks.handleUpdateNotAvailable();
        } else {
            callbacks.handleCheckResponse(needToUpdate, currentCCNDvcDriver, newCCNDvcDriver, eq);
            callbacks.recordFileSet(eq);
        }
    }

    public void updateDeviceFiles(CoreEquipmentNode equipNode, AffectState affectState) throws CJException {
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) equipNode.findMyDevice());
        EquipmentFileSet eq = null;
        // A set saved by a prior check wins, and is cleared so that the next update does not reuse
        // it.
        Object chkObj = callbacks.getFileSet();
        if (chkObj != null) {
            eq = (EquipmentFileSet) chkObj;
            callbacks.clearFileSet();
        } else {
            EquipmentFileSet currentFiles = new EquipmentFileSet();
            currentFiles.setDriver(helper.getDriverFile());
            currentFiles.setBacview(helper.getBacviewFile());
            eq = getUpdateFiles(currentFiles, getLatestDriverFile((CoreHWDevice) equipNode.findMyDevice()));
        }
        // An empty set ends the call without touching any device or callback.
        if (eq.hasAny()) {
            String originalDescription = helper.getDriverDefinition();
            List<CoreHWDevice> instances = getAffectedDevices((CoreHWDevice) equipNode.findMyDevice(), affectState);
            // Runs before any change, so a busy network aborts with BusyException and leaves every
            // device untouched.
            busyCheck(equipNode.getSession().getOperator().getUserLocale(), instances);
            // try-with-resources closes the suppressor even if updateFilesFor throws.
            try (AuditSuppressor ignored = new AuditSuppressor(equipNode.getSession())) {
                EquipmentFileSet results = DeviceNodeHelper.updateFilesFor(instances, eq, equipNode.getSession(), true);
                callbacks.handleUpdateResults(originalDescription, results);
            }
        }
    }

    /**
     * Throws BusyException with a message looked up in the operator's locale if NetworkStatus
     * reports any listed item busy.
     */
    protected void busyCheck(Locale locale, List locations) throws BusyException {
        NetworkStatus status = new NetworkStatus();
        if (status.isAnyBusy(locations))
            throw new BusyException(StaticTextLookup.lookup(locale, "System_Changes_in_Progress_try_later"));
    }

    public void updateFiles(CoreEquipmentNode equipNode, AffectState affectState) throws CJException {
        EquipmentNodeHelper helper = new EquipmentNodeHelper(equipNode);
        EquipmentFileSet eq = null;
        Object chkObject = callbacks.getFileSet();
        if (chkObject != null) {
            eq = (EquipmentFileSet) chkObject;
            callbacks.clearFileSet();
        } else {
            eq = getUpdateFiles(helper.getEquipmentFileSet(), getLatestDriverFile(helper.getDevice()));
        }

        if (eq.hasAny()) {
            String originalDescription = helper.getDefinition();
            // Only ALL and PEERS widen the target here; other states update just this node.
            List<CoreEquipmentNode> instances = getAffected(equipNode, affectState);
            busyCheck(equipNode.getSession().getOperator().getUserLocale(), instances);
            try (AuditSuppressor ignored = new AuditSuppressor(equipNode.getSession())) {
                EquipmentFileSet results = EquipmentNodeHelper.updateFilesFor(instances, eq, equipNode.getSession(), true);
                callbacks.handleUpdateResults(originalDescription, results);
            }
        }
    }

    /**
     * Asks the equipment builder's BACnet client to regenerate files from the current set, then
     * fills a new set from what it produced, with fallbacks where a part cannot be read.
     */
    private EquipmentFileSet getUpdateFiles(EquipmentFileSet eq, File driverFile) throws CcnDiscoveryException {
        try {
            EquipmentFileSet results = new EquipmentFileSet();
            // Proceeds when there is no equipment file, or when the equipment file carries a
            // non-empty version; an equipment file without one yields an empty set.
            boolean isEngControlProgram = eq.getEquipment() != null && EquipmentNodeHelper.getVersion(eq.getEquipment()).length() > 0;
            boolean isEngNotControlProgram = eq.getEquipment() == null;
            if (!isEngControlProgram && !isEngNotControlProgram)
                return results;
            EquipmentBuilderDelegate.BacnetClient client = EquipmentBuilderDelegate.instance().createBacnetClient();
            GeneratedEngineeringFiles files = client.updateEquipment(eq.getEquipment(), eq.getDefaultView(), eq.getBacview(), eq.getDriver());
            // The equipment entry stays unset when the builder returns a null or empty path.
            if (files.getEquipmentPath() != null && !files.getEquipmentPath().isEmpty()) {
                results.setEquipment(new File(files.getEquipmentPath()));
            }
            // If the view cannot be read, the default view is left unset.
            try {
                results.setDefaultView(files.getView().getFile());
            } catch (CJException ignore) {
            }
            // A driver that cannot be read is replaced by the latest library driver, which may be
            // null.
            try {
                results.setDriver(files.getDriver());
            } catch (CJException e) {
                results.setDriver(driverFile);
            }
            // A bacview that cannot be read keeps the current bacview.
            try {
                results.setBacview(files.getBacview());
            } catch (CJException e) {
                results.setBacview(eq.getBacview());
            }

            return results;
        } catch (CcnDiscoveryException cde) {
            throw cde;
        } catch (CJException exp) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, exp);
        } catch (IllegalStateException exp) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP, exp);
        }
    }

    /**
     * Returns null when the device has no latest driver definition; otherwise the driver file
     * type's helper builds the file from that string.
     */
    private File getLatestDriverFile(CoreHWDevice device) {
        String latestDriverDef = device.getLatestDriverDefinition();
        if (latestDriverDef != null) {
            CJFileType fileType = CJFileType.driver;
            return fileType.getHelper().createFileFromString(latestDriverDef);
        }
        return null;
    }

    // The version is the 8 characters before the '#' or, failing that, before the extension
    private String getVersion(File file) {
        if (file == null)
            return "";
        String fileName = file.getName();
        String version = null;
        int startIndex;
        // A '#' at index 0 is not used. Example: "ctrl12345678.eqp" has no '#', so the end is the
        // '.' at 12, the start is 4, and the version is "12345678". Fewer than 8 characters before
        // the end make substring throw StringIndexOutOfBoundsException.
        int lastIndex = fileName.indexOf('#') > 0 ? fileName.indexOf('#') : fileName.lastIndexOf(".");
        startIndex = lastIndex - 8;
        version = fileName.substring(startIndex, lastIndex);
        return version;
    }

    private String getDriverVersion(File file) {
        if (file == null) return "";
        String fileName = file.getName();
        String version = null;
        int startIndex;
        int lastIndex = fileName.indexOf('#') > 0 ? fileName.indexOf('#') : fileName.lastIndexOf(".");
        // The version starts after the last '_' when there is one past index 0, else 8 before the
        // end. Example: "drv_0203.dvc" has '_' at 3 and '.' at 8, giving substring(4, 8) = "0203".
        startIndex = fileName.lastIndexOf("_") > 0 ? fileName.lastIndexOf("_") + 1 : lastIndex - 8;

        version = fileName.substring(startIndex, lastIndex);
        return version;
    }

    /**
     * Driver-based states (PEERS, ALL) match devices on the same driver, type-based states (SAME,
     * SAME_PEERS) match devices of the same type, and the network variants stay within this
     * device's network. A null state throws NullPointerException at the switch.
     */
    public static List<CoreHWDevice> getAffectedDevices(CoreHWDevice deviceToBeChanged, AffectState affects) {
        List<CoreHWDevice> devices;
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceToBeChanged);
        switch (affects) {
            case PEERS:
                devices = deviceHelper.findDevicesWithMyDriverInNetwork();
                break;
            case ALL:
                devices = deviceHelper.findDevicesWithMyDriver();
                break;
            case SAME:
                devices = deviceHelper.findDevicesWithMyType();
                break;
            case SAME_PEERS:
                devices = deviceHelper.findDevicesWithMyTypeInNetwork();
                break;
            case ONE:
            default:
                // Arrays.asList gives a fixed-size list holding only the given device.
                devices = Arrays.asList(deviceToBeChanged);
                break;

        }
        return devices;
    }

    /**
     * SAME, SAME_PEERS, ONE and null all yield a one-item list of the given node, since only ALL
     * and PEERS are tested.
     */
    public static List<CoreEquipmentNode> getAffected(CoreEquipmentNode equipmentToBeChanged, AffectState affects) {
        List<CoreEquipmentNode> devices;
        EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentToBeChanged);
        if (affects == AffectState.ALL) {
            devices = helper.findEquipmentLikeMe();
        } else {
            if (affects == AffectState.PEERS) {
                devices = helper.findEquipmentLikeMeInNetwork();
            } else {
                devices = Arrays.asList(equipmentToBeChanged);
            }

        }
        return devices;
    }


    /**
     * Thrown by busyCheck; as a CJException it passes through the update methods' throws clause.
     */
    public static class BusyException extends CJException {
        public BusyException(String msg) {
            super(msg);
        }
    }
}
