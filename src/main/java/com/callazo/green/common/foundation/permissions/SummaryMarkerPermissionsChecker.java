package com.callazo.green.common.foundation.permissions;

import com.callazo.green.builderutils.foundation.serialize.SourceType;

import java.util.List;

/**
 * Combines the permission checks of a device-side and a download-side summary marker into one
 * answer; either marker may be null but not both.
 */
public class SummaryMarkerPermissionsChecker {
    /**
     * Determine if this request is allowed.
     *
     *
     * @param authority authority to be used in determining permission
     * @param desc descriptor of SummaryMarker request
     * @param downloadDesc descriptor of the download SummaryMarker request
     * @param type type of permission to check
     * @param keys keys to use for permission check
     *
     * @return the result of the permissions test
     */
    boolean isPermitted(Authority authority, FromDeviceSummaryMarker desc, ForDownloadSummaryMarker downloadDesc, PermissionsType type, List<Key> keys) {
        // At least one marker must be present, otherwise there would be nothing to judge.
        if (desc == null && downloadDesc == null) throw new RuntimeException("Both summary markers can not be null!");
        // A missing marker counts as passing, so only the markers supplied can deny.
        boolean deviceCheck = true;
        boolean downloadCheck = true;
        
        if (desc != null) {
            deviceCheck = doesSummaryMarkerPermit(authority, desc, type, keys);
        }

        if (downloadDesc != null) {
            downloadCheck = doesSummaryMarkerPermit(authority, downloadDesc, type, keys);
        }

        if (deviceCheck && downloadCheck) {
            return true;
        }
        
        // Fallback when only the download side passes; desc is dereferenced here, so reaching this
        // with a null desc throws NullPointerException.
        if (downloadCheck && downloadDesc != null) {
            if (!desc.isDerivedFromSourceMarkers() && desc.areSourceAndDriverForSameVendorFamily()) {
                return true;
            }
        }

        return false;
    }

       /**
     * Determine whether a given summary marker permits the requested operation.
     *
     * @param authority authority to be used in determining permission
     * @param desc descriptor of SummaryMarker request
     * @param type type of permission to check
     * @param keys keys to use for permission check
     *
     * @return the result of the permissions test
     */
    private boolean doesSummaryMarkerPermit(Authority authority, SummaryMarker desc, PermissionsType type, List<Key> keys) {
        final Marker[] permissions = desc.getMarkers();

        final PermissionResponse driversVendorIdPermissionResponse = isDriversVendorIdPermitted(authority, type, desc, keys);
        boolean driversAreOk = driversVendorIdPermissionResponse.isPermitted();
        boolean usedSuperKey = driversVendorIdPermissionResponse.isSuperKey();
        // A marker derived from source markers does not need its driver vendors permitted; every
        // individual marker must still pass.
        boolean ok = driversAreOk || desc.isDerivedFromSourceMarkers();
        for (Marker marker : permissions) {
            PermissionResponse permissionResponse = authority.isPermitted(type, marker, keys);
            // Remember whether any check needed a super key, since that can override a vendor
            // family mismatch below.
            usedSuperKey |= permissionResponse.isSuperKey();
            ok &= permissionResponse.isPermitted();
        }

        boolean driversAndSourcesAreFromTheSameFamily = desc.areSourceAndDriverForSameVendorFamily();

        // Drivers that were not permitted directly are accepted when all markers pass and source
        // and driver share a vendor family.
        if (!driversAreOk) {
            driversAreOk = ok && driversAndSourcesAreFromTheSameFamily;
        }

        // Final rule: all markers pass, drivers are acceptable, and either the families match or a
        // super key was used.
        ok = ok && driversAreOk && (driversAndSourcesAreFromTheSameFamily || usedSuperKey);

        return ok;
    }

    /**
     * Builds a throwaway marker whose author and vendors are the descriptor's driver vendors, so
     * the authority can judge those vendors like any other marker.
     */
    private PermissionResponse isDriversVendorIdPermitted(Authority authority, PermissionsType permissionsType, SummaryMarker desc, List<Key> keys) {
        TemplateMarker stubTemplate = Manager.createMarker(ProcessIdentity.General);
        stubTemplate.setAuthorId(new PermissionsId(desc.getSupportedDriverVendors().toString()));
        stubTemplate.setSupportedVendors(desc.getSupportedDriverVendors());
        Marker stubMarker = stubTemplate.getMarkerInstance(SourceType.Unknown);

        return authority.isPermitted(permissionsType, stubMarker, keys);
    }
}
