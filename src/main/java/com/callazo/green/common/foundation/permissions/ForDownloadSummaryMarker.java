package com.callazo.green.common.foundation.permissions;

/**
 * Summary of the markers of the sources about to be downloaded to a device.
 */
public class ForDownloadSummaryMarker extends SummaryMarker
{
    public ForDownloadSummaryMarker(Marker[] markers, SupportedVendors supportedDriverVendors, boolean derivedFromSourceMarkers)
    {
        // Adds nothing to SummaryMarker; the type alone marks the download direction.
        super(markers, supportedDriverVendors, derivedFromSourceMarkers);
    }
}
