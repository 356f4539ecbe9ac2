/*
 * Gathers per-controller point license requirements and applies saved device license files to
 * controllers. `generate` walks the tree from a start node and refreshes each device's licensing
 * point counts. It builds a JSON requirements object that `getRequirements` returns and that
 * `hasRequirements` and `cleanRequirementsFilename` depend on. `saveLicenses` and `saveLicense`
 * store license files, named by serial number, in a directory under the system dir.
 * `applyLicenses` later matches those files to devices by serial number and writes each file's
 * Base64 text into the device's license node. Progress and outcome go into one shared
 * `RequirementsStatus`, which `getStatus` renders as JSON, using localized text from a
 * `StaticText` `PropertyResource`.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.LicenseRequirementsUtility;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to aid in gathering point license requirements and in
 * applying saved device licenses to controllers.
 */
public class DeviceLicenseRequirements {
    /**
     * Shared by the nested classes too; errors are traced only when `trace.on` is set, and are
     * logged as faults separately.
     */
    private static final CJTrace trace = new CJTrace(DeviceLicenseRequirements.class);

    /**
     * A license file is named as a serial number plus this suffix, so `ABC123.device-license`
     * belongs to serial `ABC123`. The suffix both filters archive entries and yields serial
     * numbers.
     */
    private final static String LICENSE_EXTENTION = ".device-license";

    /**
     * Directory name under the system dir, used by both save methods and by `applyLicenses`, so
     * all three agree on where license files live.
     */
    private final static String LICENSE_DIRECTORY = "point_licenses";

    /**
     * Set only by `generate` when it scans. Until then it stays empty, and
     * `cleanRequirementsFilename` builds its name from that empty value.
     */
    private String rootName = "";

    /**
     * Stays empty until `generate` records at least one controller with a serial number. A later
     * `generate` replaces it, and a busy network leaves the previous value.
     */
    private Optional<ObjectNode> pointRequirements = Optional.empty();
    /**
     * The same instance is handed to the gatherer and the applier, so their progress messages can
     * be read through `getStatus` while they run.
     */
    private final RequirementsStatus status = new RequirementsStatus();

    /**
     * Assigned at the start of `generate` and `applyLicenses`; it is null before either runs.
     */
    private PropertyResource pr;

    /* Note: startLocationPath is looked up from the root node using evalToNode.
       When it is absent, the network tree is used as the starting point.
    */
    Optional<String> startLocationPath;

    /**
     * The path is only kept here; `getRootNode` evaluates it during `generate`. `applyLicenses`
     * always starts from the network tree whatever this holds.
     */
    public DeviceLicenseRequirements(Optional<String> startLocationPath) {
        this.startLocationPath = startLocationPath;
    }

    /**
     * Save one or more device license files to the server's filesystem
     *
     * @param tempLicense the temporary file to extract license file(s) from
     * @return true if the archive contains at least one device license, otherwise false
     * @throws IOException if the license file cannot be saved successfully
     */
    public static boolean saveLicenses(File tempLicense) throws IOException {
        File pointLicenseDir = new File(CoreProduct.getSystemDir(), LICENSE_DIRECTORY);
        // Create the point licenses directory if it doesn't exist yet
        pointLicenseDir.mkdirs();

        boolean containsDeviceLicenses = false;

        // Entries are read one after another; `getNextEntry` skips whatever is left of the
        // previous entry, so entries without the suffix need no handling.
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(tempLicense))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String name = entry.getName();
                // The suffix test uses the full entry name, so `sub/ABC123.device-license` also
                // matches. Only its last name part is then used for the output file.
                if (name.endsWith(LICENSE_EXTENTION)) {
                    // Only the file name is used so entries cannot be written outside the license directory
                    try (FileOutputStream licenseOutput = new FileOutputStream(new File(pointLicenseDir, new File(name).getName()))) {

                        // `transferTo` stops at the end of the current entry because the zip
                        // stream reports end of data at each entry boundary. An existing license
                        // with the same name is truncated and overwritten.
                        zipIn.transferTo(licenseOutput);
                    }
                    // The flag becomes true at the first written license. An archive with no
                    // matching entry is still read to the end, writes nothing and returns false.
                    containsDeviceLicenses = true;
                }
            }
        }

        return containsDeviceLicenses;
    }

    /**
     * Save a single device license file to the server's filesystem
     *
     * @param tempLicense the temporary license file to copy
     * @return true if the file is a device license and was saved, otherwise false
     * @throws IOException if the license file cannot be saved successfully
     */
    public static boolean saveLicense(File tempLicense) throws IOException {
        File pointLicenseDir = new File(CoreProduct.getSystemDir(), LICENSE_DIRECTORY);
        // Create the point licenses directory if it doesn't exist yet
        pointLicenseDir.mkdirs();

        // The temp file's own name decides, so it must already carry the serial-number-plus-suffix
        // form. A file without the suffix is neither copied nor reported as an error.
        String name = tempLicense.getName();
        if (name.endsWith(LICENSE_EXTENTION)) {
            // A license already stored for the same serial number is overwritten by this copy.
            try (FileOutputStream licenseOutput = new FileOutputStream(new File(pointLicenseDir, name))) {
                FileUtils.copyFile(tempLicense, licenseOutput);
            }

            return true;
        }

        return false;
    }

    /**
     * Calls the point license assignment process
     */
    public void applyLicenses() {
        // Check to see that PointLicenses directory exists -- if not, create it
        File pointLicenseDir = new File(CoreProduct.getSystemDir(), LICENSE_DIRECTORY);
        // Ensures the directory exists so that listing it for serial numbers below works on a
        // first run.
        pointLicenseDir.mkdirs();

        // The session is closed by try-with-resources. `commit` is reached only if every step
        // before it succeeds, so any exception skips it.
        try (CoreDataSession session = CoreDataSession.open(9)) {
            pr = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");

            CoreNode rootNode = session.getRoot().getExpectedChild("trees").getExpectedChild("network");
            LicenseApplier applier = new LicenseApplier(pr, status);
            // Serial numbers come from file names alone; the collector then finds only devices
            // under the network tree whose serial number is in this set.
            Set<String> serialNumberSet = applier.getLicenseSerialNumbers(pointLicenseDir);
            LicenseRequirementsUtility.DevicesForSerialNumbersCollector pointCollector = new LicenseRequirementsUtility.DevicesForSerialNumbersCollector(rootNode, serialNumberSet);
            pointCollector.start();
            List<CoreHWDevice> devices = pointCollector.getDevices();
            // The applier removes each matched serial from this set, so the set is changed by the
            // call, and what remains becomes the unused-licenses list.
            applier.applyLicensesToDevices(pointLicenseDir, serialNumberSet, devices);
            // Committing before `updateStatusResponse` means the final report is only written once
            // the license writes have been committed.
            session.commit();
            applier.updateStatusResponse();
        } catch (Exception e) {
            // Any exception, including parse or IO failures, replaces the status text with the
            // generic message; details go only to the trace and fault log.
            status.hasError = true;
            String logMsg = "Failed to apply point licenses.";
            status.statusMsg = logMsg + " See logs for details.";
            if (trace.on) trace.error(logMsg, e);
            CJProduct.logFault(logMsg, e);
        }
    }

    public void generateSimpleReport() {

    }

    /**
     * Runs tree-walk and controller query to get requirements
     */
    public void generate() {
        try (CoreDataSession session = CoreDataSession.open()){
            pr = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");

            // When anything on the network is busy, no scan runs. `isComplete` stays false and
            // `pointRequirements` keeps its earlier value.
            if (isNetworkBusy()) {
                status.isNetworkBusy = true;
                status.statusMsg = pr.lookup("Network_Busy");
            } else {
                status.statusMsg = pr.lookup("Scanning_Controllers");
                // The collector walks from the chosen start node before its devices and root node
                // are read on the next lines.
                LicenseRequirementsUtility.IntegrationPointCollector pointCollector = initializePointCollector(session);
                rootName = pointCollector.getRootNode().getDisplayName();
                RequirementsGatherer requirementsGatherer = new RequirementsGatherer(pr, status, pointCollector.getRootNode());
                // An empty result here means no controller with a serial number was found, and
                // `hasRequirements` then reports false.
                pointRequirements = requirementsGatherer.gatherLicenseRequirements(pointCollector.getDevices());
                requirementsGatherer.updateStatusResponse();
            }
        } catch (CJException | JSONException e) {
            status.hasError = true;
            String logMsg = "Failed to gather point license requirements.";
            status.statusMsg = logMsg + " See logs for details.";
            if (trace.on) trace.error(logMsg, e);
            CJProduct.logFault(logMsg, e);
        }
    }

    @NotNull
    private LicenseRequirementsUtility.IntegrationPointCollector initializePointCollector(CoreDataSession session) throws CoreExpressionException, TreeWalkerException {
        CoreNode rootNode = getRootNode(session);
        LicenseRequirementsUtility.IntegrationPointCollector pointCollector = new LicenseRequirementsUtility.IntegrationPointCollector(rootNode);
        pointCollector.start();
        return pointCollector;
    }

    private CoreNode getRootNode(CoreDataSession session) throws CoreExpressionException {
        // With a path present, the node is found by evaluating the path from the session root.
        // Otherwise it is the `network` child of `trees`, the same node `applyLicenses` uses.
        return startLocationPath.isPresent() ? session.getRoot().evalToNode(startLocationPath.get()) : session.getRoot().getExpectedChild("trees").getExpectedChild("network");
    }

    /**
     * @return true if license requirements were gathered, otherwise false
     */
    public boolean hasRequirements() {
        return pointRequirements.isPresent();
    }

    /**
     * Get the JSON-formatted license requirements
     *
     * @return the license requirements in JSON format as a String
     */
    public String getRequirements() {
        // Callers receive an empty string, not null, when nothing was gathered.
        if (hasRequirements()) {
            if (pointRequirements.isPresent()) {
                return LicenseRequirementsUtility.getLicenseOutput(pointRequirements.get());
            } else {
                CJProduct.logFault("Failed to get point license requirements.");
                return "";
            }
        }

        return "";
    }

    /**
     * @return the status of the license gathering process
     */
    public String getStatus() {
        return status.toString();
    }

    /**
     * Cleans the root node name for use in a filename
     *
     * @return a name string to be used in a filename
     */
    public String cleanRequirementsFilename() {
        return LicenseRequirementsUtility.getCleanRequirementsFilename(rootName);
    }

    /**
     * Utility to return the status of the network (if it is busy or not)
     *
     * @return true if the network is busy, false if it isn't
     */
    public boolean isNetworkBusy() {
        // A new `NetworkStatus` is built on each call, so the answer reflects the moment of the
        // call.
        NetworkStatus networkStatus = new NetworkStatus();
        return networkStatus.isAnythingBusy();
    }

    /**
     * Visits devices in list order, turns each device's licensing nodes into a controller entry,
     * and records display paths as successful or failed. Its progress text is written into the
     * shared status while it runs.
     */
    private static class RequirementsGatherer {
        private final List<String> successfulDevices = new ArrayList<>();
        private final List<String> failedDevices = new ArrayList<>();
        private final PropertyResource pr;
        private final RequirementsStatus status;
        private final CoreNode rootNode;
        private final Locale locale;

        public RequirementsGatherer(PropertyResource pr, RequirementsStatus status, CoreNode rootNode) {
            this.pr = pr;
            this.status = status;
            this.rootNode = rootNode;
            // Taken once so the display name and path written into the requirements use the
            // operator's locale.
            this.locale = rootNode.getSession().getOperator().getUserLocale();
        }

        protected Optional<ObjectNode> gatherLicenseRequirements(List<CoreHWDevice> devices) throws CJException, JSONException {
            ObjectNode requirements = LicenseRequirementsUtility.createObjectNode();
            // Called on the root's session before any device licensing node below is read.
            rootNode.getSession().useFieldDataSession();
            ArrayNode controllers = LicenseRequirementsUtility.createArrayNode();
            // Counts from one, so the third of ten devices is reported as 3 of 10.
            int progress = 0;

            for (CoreHWDevice device : devices) {
                progress++;

                // Update status response message
                status.statusMsg = pr.lookup("Processing_X_of_Y_Controllers", progress, devices.size());

                String serialNumber = device.getAttribute(CoreNode.SERIAL_NUMBER, "");
                CoreNode protocolLicenses = device.evalToNode("driver/licensing/licensing_points");

                boolean valuesFresh;

                try {
                    // A `CJException` here counts the device as not fresh rather than ending the
                    // whole scan.
                    valuesFresh = protocolLicenses.makeFresh(1, 5000L); // Can throw a variety of exceptions. To avoid any exception other than CJException for higher layers, catch all CJExceptions from this layer.
                } catch (CJException e) {
                    if (trace.on) trace.error(e.getMessage(), e);
                    valuesFresh = false;
                }

                // Three outcomes. Fresh with a serial gives point counts and success. Not fresh
                // with a serial adds the controller with an empty protocol object but counts as
                // failed. No serial counts as failed and adds nothing.
                if (valuesFresh && !serialNumber.isEmpty()) {
                    List<CoreNode> protocolsList = protocolLicenses.getChildren();
                    ObjectNode protocolsNeedingPoints = LicenseRequirementsUtility.createObjectNode();

                    for (CoreNode protocolNode : protocolsList) {
                        // `parseBoolean` treats any value other than `true`, in any case, as
                        // false, so protocols with a missing or odd flag are skipped.
                        boolean isPhysicalProtocol = Boolean.parseBoolean(protocolNode.getExpectedChild("physical_protocol").getValueString());

                        if (isPhysicalProtocol) {
                            // Get count, if is above zero, then add protocol name and count to device protocol list
                            int pointCount = Integer.parseInt(protocolNode.getExpectedChild("point_count").getValueString());

                            if (pointCount > 0) {
                                // Names are upper-cased, so a `bacnet` node with 12 points is
                                // recorded as `BACNET` with 12.
                                String protocolName = protocolNode.getExpectedChild("name").getValueString().toUpperCase();
                                LicenseRequirementsUtility.addProtocolRequirement(protocolsNeedingPoints, protocolName, pointCount);
                            }
                        }
                    }

                    // Add device based on data collected above
                    LicenseRequirementsUtility.addControllerRequiringLicense(controllers, device, serialNumber, getEnabledFeatures(device), protocolsNeedingPoints);
                    successfulDevices.add(device.getDisplayPath());
                } else if (!valuesFresh && !serialNumber.isEmpty()) {
                    // If we get here, there was either a fault getting the fields data, OR the device just isn't capable of communicating.
                    LicenseRequirementsUtility.addControllerRequiringLicense(controllers, device, serialNumber, getEnabledFeatures(device), LicenseRequirementsUtility.createObjectNode());
                    failedDevices.add(device.getDisplayPath());
                } else {
                    failedDevices.add(device.getDisplayPath());
                }
            }

            // Requirements exist once any controller was added, including controllers whose values
            // were not fresh.
            if (controllers.size() > 0) {
                String displayName = rootNode.getDisplayName(locale);
                String referenceNamePath = rootNode.getLongPath();
                String displayPath = rootNode.getDisplayPath(locale);
                LicenseRequirementsUtility.addRequirements(requirements, controllers, displayName, referenceNamePath, displayPath);
                // `updateStatusResponse` reads this flag later, so it must be set before that
                // call.
                status.hasNoRequirements = false;
                return Optional.of(requirements);
            } else {
                status.hasNoRequirements = true;
                return Optional.empty();
            }
        }

        /**
         * Collects the reference names, upper-cased, of feature nodes whose `enabled` child parses
         * as true. A null result is passed on unchanged as the features argument.
         */
        private ArrayNode getEnabledFeatures(CoreHWDevice device) {
            String pathToFeatureLicenses = "driver/licensing/features";
            try {
                CoreNode featureLicenses = device.evalToNode(pathToFeatureLicenses);
                List<CoreNode> featuresList = featureLicenses.getChildren();
                ArrayNode featuresEnabled = LicenseRequirementsUtility.createArrayNode();
                for (CoreNode featureNode : featuresList) {
                    boolean isFeatureEnabled = Boolean.parseBoolean(featureNode.getExpectedChild("enabled").getValueString());

                    if (isFeatureEnabled) {
                        featuresEnabled.add(featureNode.getReferenceName().toUpperCase());
                    }
                }

                return featuresEnabled;
            } catch (CoreExpressionException e) {
                // An invalid path leaves the features out instead of failing the whole gathering.
                return null;
            }
        }

        public boolean isPartial() {
            // Partial means a mix of outcomes; all-failed or all-successful runs are not partial.
            return !failedDevices.isEmpty() && !successfulDevices.isEmpty();
        }

        /**
         * Must run after `gatherLicenseRequirements`, because it reads `hasNoRequirements` and
         * both device lists that the gathering filled.
         */
        public void updateStatusResponse() {
            this.status.isComplete = true;
            int totalProcessed = successfulDevices.size() + failedDevices.size();
            String completeMsg = pr.lookup("Processed_X_Controllers", totalProcessed);
            this.status.isPartial = isPartial();
            // For five devices with three successes and two failures, the message gives 5
            // processed, then 3 successful and 2 unsuccessful.
            completeMsg += " " + pr.lookup("X_Successful_Y_Unsuccessful", successfulDevices.size(), failedDevices.size());

            if (!failedDevices.isEmpty()) {
                this.status.errorMsg = pr.lookup("Failed_License_For_Controllers");
                for (String failedDevice : failedDevices) {
                    // Each failed device path is added on its own indented line after the heading
                    // text.
                    this.status.errorMsg += "\n   " + failedDevice;
                }
            }

            completeMsg += this.status.hasNoRequirements ? "\n" + pr.lookup("No_New_Requirements") : "";

            if (!successfulDevices.isEmpty()) {
                completeMsg += "\n\n" + pr.lookup("Successful_License_For_Controllers");
                for (String successfulDevice : successfulDevices) {
                    completeMsg += "\n   " + successfulDevice;
                }
            }

            this.status.statusMsg = completeMsg;
            this.status.isComplete = true;
        }
    }

    /**
     * Applies stored license files to the collected devices and sorts each outcome into new,
     * unchanged or unused. The lists feed the final status report.
     */
    private static class LicenseApplier {
        private final List<String> successfulDevices = new ArrayList<>();
        private final List<String> unchangedDevices = new ArrayList<>();
        private final List<String> unusedLicenses = new ArrayList<>();
        private final PropertyResource pr;
        private final RequirementsStatus status;

        public LicenseApplier(PropertyResource pr, RequirementsStatus status) {
            this.pr = pr;
            this.status = status;
        }

        public Set<String> getLicenseSerialNumbers(File pointLicenseDir) throws CoreExpressionException, IOException {
            Set<String> serialNumbers = new HashSet<>();
            // The filter collects serial numbers as a side effect and rejects every file, so the
            // array `listFiles` returns is empty and is ignored.
            pointLicenseDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(LICENSE_EXTENTION)) {
                        // Strips the suffix: `ABC123.device-license` yields `ABC123`.
                        String serialNumber = name.substring(0, name.length() - LICENSE_EXTENTION.length());
                        serialNumbers.add(serialNumber);
                    }
                    return false;
                }
            });
            return serialNumbers;
        }

        public void applyLicensesToDevices(File pointLicenseDir, Set<String> licensesAvailable, List<CoreHWDevice> devices) throws CoreExpressionException, IOException {
            int count = 0;
            for (CoreHWDevice device : devices) {
                String serialNumber = device.getAttribute(CoreNode.SERIAL_NUMBER, "");
                File licenseBySerialNumber = new File(pointLicenseDir, serialNumber + LICENSE_EXTENTION);
                count++;
                // The progress line is rewritten for each device, for example showing 2 of 7.
                status.statusMsg = pr.lookup("Applying_Licenses") + "\n" + pr.lookup("Processing_X_of_Y_Controllers", count, devices.size());

                // Evaluated before the file check, so a device lacking this node throws and stops
                // the run even when it has no license file.
                CoreNode licenseNode = device.evalToNode("driver/licensing/license");
                if (licenseBySerialNumber.exists()) {
                    setLicenseFromFile(device, serialNumber, licenseBySerialNumber, licenseNode);
                } else {
                    handleMissingLicenseFile(device, serialNumber, licenseNode);
                }

                // Removing the serial marks its license as used. A second device with the same
                // serial still gets the file, because only file existence is checked.
                licensesAvailable.remove(serialNumber);
            }

            unusedLicenses.addAll(licensesAvailable);
        }

        private void setLicenseFromFile(CoreHWDevice device, String serialNumber, File licenseBySerialNumber, CoreNode licenseNode) throws IOException {
            byte[] licenseBytes = FileUtils.readFileToByteArray(licenseBySerialNumber);
            String licenseString = Base64.getEncoder().encodeToString(licenseBytes);
            // The device is written only when its current value differs from the Base64 text of
            // the file bytes. Applying the same file again lists the device as unchanged.
            if (!licenseNode.getValueString().equals(licenseString)) {
                setLicenseOnDevice(licenseNode, licenseString);
                successfulDevices.add(serialNumber + " - " + device.getDisplayPath());
            } else {
                unchangedDevices.add(serialNumber + " - " + device.getDisplayPath());
            }
        }

        protected void setLicenseOnDevice(CoreNode licenseNode, String licenseString) {
            licenseNode.setValueString(licenseString);
        }

        private void handleMissingLicenseFile(CoreHWDevice device, String serialNumber, CoreNode licenseNode) {
            String licenseAsString = licenseNode.getValueString();
            // A device without a file is listed as unchanged only if it already holds a license
            // value or `getEquipment(false)` is empty. Otherwise it is not listed, and it is
            // missing from the processed total.
            if ((licenseAsString != null && !licenseAsString.isEmpty()) || device.getEquipment(false).isEmpty()) {
                unchangedDevices.add(serialNumber + " - " + device.getDisplayPath());
            }
        }

        public void updateStatusResponse() {
            StringBuilder statusMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            status.isPartial = true;

            // The total counts only devices that were listed. Unused licenses are reported
            // separately and are not part of this number.
            int totalProcessed = successfulDevices.size() + unchangedDevices.size();
            statusMsg.append(pr.lookup("Processed_X_Controllers", totalProcessed));

            if (!successfulDevices.isEmpty()) {
                statusMsg.append("\n").append(pr.lookup("controllers_new_licenses_applied", successfulDevices.size()));
                for (String successfulDevice : successfulDevices) {
                    statusMsg.append("\n   ").append(successfulDevice);
                }
            }

            if (!unchangedDevices.isEmpty()) {
                statusMsg.append("\n\n").append(pr.lookup("controllers_already_have_newest_licenses", unchangedDevices.size()));
                for (String unchangedDevice : unchangedDevices) {
                    statusMsg.append("\n   ").append(unchangedDevice);
                }
            }

            if (!unusedLicenses.isEmpty()) {
                statusMsg.append("\n\n").append(pr.lookup("controllers_unused_licenses", unusedLicenses.size()));
                for (String unused : unusedLicenses) {
                    statusMsg.append("\n   ").append(unused);
                }
            }

            status.statusMsg = statusMsg.toString();
            status.errorMsg = errorMsg.toString();
            status.isComplete = true;
            status.hasNoRequirements = true;
        }
    }

    /**
     * A mutable holder shared by the outer class and both helpers. The flags start false and the
     * messages start empty until a run sets them.
     */
    private static class RequirementsStatus {
        String statusMsg = "";
        String errorMsg = "";
        boolean isNetworkBusy, isComplete, isPartial, hasError, hasNoRequirements;

        @Override
        public String toString() {
            // Serializes all seven fields, for example `isComplete` true with a `statusMsg`
            // string. If building the JSON fails, the error is logged and `{}` is returned
            // instead.
            JSONObject obj = new JSONObject();

            try {
                obj.put("isNetworkBusy", isNetworkBusy);
                obj.put("isComplete", isComplete);
                obj.put("isPartial", isPartial);
                obj.put("hasError", hasError);
                obj.put("hasNoRequirements", hasNoRequirements);
                obj.put("statusMsg", statusMsg);
                obj.put("errorMsg", errorMsg);

                return obj.toString();
            } catch (JSONException e) {
                if (trace.on) trace.error(e.getMessage(), e);
                CJProduct.logFault(e.getMessage(), e);

                return "{}";
            }
        }
    }
}
