package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;

/**
 * Defines a safe interface for WebCTRL to call methods on a driver.
 */
public interface IFirmwareDownload {
    /**
     * Execute the firmware and driver download steps on a GCP node. If the driver file
     * is included, both the driver and firmware are downloaded as a single download.
     * Otherwise, the download includes only the firmware file.
     * @param firmwareFile The included firmware file
     * @param driverFile The optional driver file
     * @throws MpxException if the download failed.
     */
    void execute(String firmwareFile, String driverFile) throws MpxException;

    /**
     * Determines whether target module should be restarted after download.
     * @return true if the module needs to be restarted, false otherwise
     */
    boolean needsRestart();

    /**
     * Retrieve which version of the driver should be deployed on target module.
     * @return document version of the driver that should be deployed
     */
    String getDriverVersion();

    /**
     * Retrieve the firmware revision text.
     * @return the firmware revision on the controller
     * @throws MpxException if failed to retrieve firmware revision
     */
    String getFirmwareRevision() throws MpxException;

    /**
     * Determines if the given step is a critical step.
     * @param step the step to check
     * @return true if the step is critical, false otherwise
     */
    boolean isCriticalStep(String step);

    /**
     * Perform a cold start on the module. The module will be offline for a short time.
     * @param omitOperation set by the add-on, used to omit an entry in the cold start message.
     *  Pass null or an empty string to ignore.
     * @throws MpxException if the cold start fails
     */
    void coldStartModule(String omitOperation) throws MpxException;

    /**
     * Activates the latest downloaded changes to the module.
     * Activation may be needed when writing values to the command register.
     * Although it is not required to run the activate changes if there
     * is already a plan on performing a coldStart.
     *
     * @throws MpxException if an error occurs communicating with a Gen5 module
     */
    default void activateChanges() throws MpxException {
        // does nothing by default
    }

    /**
     * Get the number of driver operations that will result from the current driver file on disk.
     *
     * @return count of the total amount of steps that are required for the driver download
     */
    int getDriverOperationsCount();

    /**
     * Validate the driver storage file prior to writing any data to the target node. Verify
     * the driver.zip can be found, and verify the integrity of the content of the driver.zip.
     * @return true if the file passed preliminary validation, false otherwise
     * @throws MpxException if the file is not available or is corrupted.
     */
    boolean validateDriverFile() throws MpxException;

    /**
     * Determines if the boot image driver file version and target node's driver version match.
     *
     * @param node The CoreBACnetEquipment node associated with the target download.
     * @return true if the driver versions match, false otherwise.
     * @throws CJException exception from model layer
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean driverVersionInSync(CoreBACnetEquipmentNode node) throws CJException;

    /**
     * Should be called when we are not sure the new archive contains a driver. If this returns true, the driver
     * version in the new archive will be checked to make sure we are not downgrading with no driver update available.
     *
     * @return true if the old driver needs to be compared to the new driver.
     */
    default boolean canDowngradeWithDriver() {
        // By default the old and new driver versions are always compared before a download that
        // may lack a driver. An implementation that returns false skips that check, so a downgrade
        // with no driver update is then not caught by it.
        return true;
    }
}
