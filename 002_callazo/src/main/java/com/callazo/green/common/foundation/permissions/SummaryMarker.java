package com.callazo.green.common.foundation.permissions;

/**
 * The markers of all sources that go into one device (controller), with the vendors of the
 * device's drivers.
 */
public abstract class SummaryMarker
{
    private final Marker[] markers;
    private final SupportedVendors supportedDriverVendors;
    private final boolean derivedFromSourceMarkers;

    /**
     * @param derivedFromSourceMarkers whether the driver vendors were taken from the source
     *        markers rather than from the drivers themselves
     */
    protected SummaryMarker(Marker[] markers, SupportedVendors supportedDriverVendors, boolean derivedFromSourceMarkers)
    {
        this.markers = markers == null ? new Marker[0] : markers.clone();
        this.supportedDriverVendors = supportedDriverVendors == null ? new SupportedVendors() : supportedDriverVendors;
        this.derivedFromSourceMarkers = derivedFromSourceMarkers;
    }

    public Marker[] getMarkers()
    {
        return markers.clone();
    }

    public SupportedVendors getSupportedDriverVendors()
    {
        return supportedDriverVendors;
    }

    public boolean isDerivedFromSourceMarkers()
    {
        return derivedFromSourceMarkers;
    }

    /**
     * @return whether every source marker shares a vendor with the drivers
     */
    public boolean areSourceAndDriverForSameVendorFamily()
    {
        for (Marker marker : markers)
        {
            SupportedVendors vendors = marker.getSupportedVendors();
            if (vendors == null || !vendors.sharesVendorWith(supportedDriverVendors))
            {
                return false;
            }
        }
        return true;
    }
}
