package com.callazo.green.comm;

/**
 * What the path to a device allows: the largest APDU, whether segmented messages can be used
 * all along it, and the most segments accepted. Values worked out from a known binding are
 * "verified"; the defaults used when nothing is known (480 octets, no segmentation) are not.
 */
public class DeviceInfo
{
    public static final int DEFAULT_MAX_APDU = 480;

    private final int maxAPDU;
    private final boolean segmentationSupported;
    private final int maxSegmentsAccepted;
    private final boolean verified;

    /**
     * The defaults, not verified.
     */
    public DeviceInfo()
    {
        this.maxAPDU = DEFAULT_MAX_APDU;
        this.segmentationSupported = false;
        // With no segmentation a message must fit in one APDU, hence one segment.
        this.maxSegmentsAccepted = 1;
        this.verified = false;
    }

    /**
     * Verified values of a path.
     */
    public DeviceInfo(int maxAPDU, boolean segmentationSupported, int maxSegmentsAccepted)
    {
        this.maxAPDU = maxAPDU;
        this.segmentationSupported = segmentationSupported;
        this.maxSegmentsAccepted = maxSegmentsAccepted;
        // Any values given here count as verified, even if they equal the defaults.
        this.verified = true;
    }

    public int getMaxAPDU() { return maxAPDU; }

    public boolean isSegmentationSupported() { return segmentationSupported; }

    public int getMaxSegmentsAccepted() { return maxSegmentsAccepted; }

    public boolean isVerified() { return verified; }

    public String toString()
    {
        // Example of the default: "maxAPDU=480 segmentation=false maxSegments=1 (default)".
        return "maxAPDU=" + maxAPDU + " segmentation=" + segmentationSupported
                + " maxSegments=" + maxSegmentsAccepted + (verified ? "" : " (default)");
    }
}
