/*
 * Immutable holder for one device's communication parameters, filled once by the constructor and
 * read back through getters, as returned by DiagnosticInfo.determineMaxPath.
 */
package com.callazo.green.addonsupport.bacnet.api;

/**
 * Debugging only structure for holding information communication parameters
 * for a specific BACnet Device.
 */
public class DeviceCommInfo {
    private final int network;
    private final int maxAPDU;
    private final int maxPath;
    private final int maxSegmentsSupported;
    private final boolean segmentationSupported;
    /**
     * Values are stored exactly as given with no range checks, so callers must pass numbers that
     * are already valid.
     */
    public DeviceCommInfo(int network,
                          int maxAPDU,
                          int maxPath,
                          int maxSegmentsSupported,
                          boolean segmentationSupported)
    {
        this.network = network;
        this.maxAPDU = maxAPDU;
        this.maxPath = maxPath;
        this.maxSegmentsSupported = maxSegmentsSupported;
        this.segmentationSupported = segmentationSupported;
    }
    public int getNetwork() { return network; }
    public int getMaxApdu() { return maxAPDU; }
    public int getMaxPath() { return maxPath; }
    public int getMaxSegmentsSupported() { return maxSegmentsSupported; }
    /**
     * Kept separate from maxSegmentsSupported, and the two are never checked against each other.
     */
    public boolean isSegmentationSupported() { return segmentationSupported; }
}
