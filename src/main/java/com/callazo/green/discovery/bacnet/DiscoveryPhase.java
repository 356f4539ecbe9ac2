/*
 * Tracks which discovery phase is running and which device is being worked on, and returns the
 * progress object for the current phase. Upload, download and deep scan each keep their own
 * progress object for the life of this instance.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.core.bacnet.discovery.PhaseProgress;
import com.callazo.green.core.bacnet.discovery.UploadPhaseProgress;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.SimpleProgress;

public class DiscoveryPhase {

    private Phase currentPhase = Phase.NORMAL;

    protected UploadPhaseProgress uploadProgress = new UploadPhaseProgress();
    protected PhaseProgress downloadProgress = new PhaseProgress();
    protected PhaseProgress deepScanProgress = new PhaseProgress();

    private Long currentDeviceDbid;

    /**
     * NORMAL and any phase without its own branch fall back to upload progress.
     */
    SimpleProgress getProgress() {
        if (currentPhase == Phase.UPLOAD)
            return uploadProgress;
        if (currentPhase == Phase.DOWNLOAD)
            return downloadProgress;
        if (currentPhase == Phase.DEEP_SCAN)
            return deepScanProgress;
        return uploadProgress;
    }

    protected Phase getCurrentPhase() {
        return currentPhase;
    }

    protected void setCurrentPhase(Phase phase) {
        // Changing phase clears the current device, so an id from the previous phase is not
        // carried over; setting the same phase keeps it.
        if (phase != currentPhase) setCurrentDevice(null);
        currentPhase = phase;
    }

    protected void setCurrentDevice(Long dbid) {
        currentDeviceDbid = dbid;
    }

    protected Long getCurrentDevice() {
        return currentDeviceDbid;
    }

    protected boolean isBusy() {
        // Any phase other than NORMAL counts as busy.
        return currentPhase != Phase.NORMAL;
    }

    protected PhaseProgress getDeepScanProgress() {
        return deepScanProgress;
    }

    protected PhaseProgress getDownloadProgress() {
        return downloadProgress;
    }

    protected UploadPhaseProgress getUploadProgress() {
        return uploadProgress;
    }
}
