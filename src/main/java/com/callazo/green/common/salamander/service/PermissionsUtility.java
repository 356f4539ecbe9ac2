package com.callazo.green.common.salamander.service;

import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;

public class PermissionsUtility {

    static public Permissions getPermissions() {
        // Default is the license's own permissions, kept when vendor lookup fails.
        Permissions p = License.getPermissions();

        // if the installer supports target vendors, overwrite the permissions with
        // the permissions associated with the active vendor
        if(License.supportsTargetVendors()) {
            try {
                // On failure the stack trace is printed and the license permissions are used
                // instead.
                p = Manager.getSupportedVendors().getActivePermissions();
            } catch (PermissionsException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Each flag maps to one permission type; view grants PermitSeeLogic.
     */
    static public void applySettingsFromSal(Permissions p, boolean upload, boolean download, boolean view, boolean edit) {
        Manager.setPermission(PermissionsType.PermitUpload, p, upload);
        Manager.setPermission(PermissionsType.PermitDownload, p, download);
        Manager.setPermission(PermissionsType.PermitSeeLogic, p, view);
        Manager.setPermission(PermissionsType.PermitEdit, p, edit);
    }

    /** sets all vendor id's and permissions on the given marker
     * @param marker a place holder to eventually write the values into
     * @param supportedVendors may be null
     * @param authorId may be null
     * @param permissions a set of permissions to assign to each vendor
     */
    static public void setPermissions(Marker marker, SupportedVendors supportedVendors,
                               PermissionsId authorId, Permissions permissions,
                               ProcessIdentity processIdentity) {
        // this is the installer (target vendor) id
        Manager.setTargetAuthorId(marker, License.getPermissionsId());

        // install the permissions to be applied to the installer channel
        Manager.setPermissions(marker, permissions, processIdentity);

        // if we were given a set of vendors to install, apply the permissions to each
        // vendor, then install each vendor
        if (supportedVendors != null) {
            // The same permissions are set as active for the vendor set before it is stored, so it
            // is modified in place.
            supportedVendors.setActivePermissions(permissions);
            Manager.setSupportedVendors(marker, supportedVendors);
        }

        // a non-empty author id replaces the installer id as target author
        if(null != authorId && null != authorId.getId() && authorId.getId().length() > 0) {
            Manager.setTargetAuthorId(marker, authorId);
        }
    }

}
