package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.serialize.FormatVersion;

/**
 * Modify permissions, supported vendors and format version for a view.
 *
 */

public class FilePermissionsActuator extends ActuatorAbstract {
    private ModificationObservable modificationObservable;

    /**
     * Construct a new FilePermissionsActuator with the specified modification observable.
     *
     * @param modificationObservable
     */
    public FilePermissionsActuator(ModificationObservable modificationObservable) {
        this.modificationObservable = modificationObservable;
    }

    /**
     * Set permissions and supported vendors to the currently active values in the specified view.
     * Set the specified format version. Set the permissions and supported vendors into the
     * permissions protected view file marker.
     *
     * @param view
     * @param supportedVendors
     * @param formatVersion
     * @return true if the view was changed
     */
    public boolean setMarkerAndFormatVersion(View view, SupportedVendors supportedVendors, FormatVersion formatVersion) {
        // A marker that cannot be modified leaves the view unchanged and returns false.
        if (view.getPermissionsMarker().canModify()) {
            try {
                Permissions activePermissions = supportedVendors.getActivePermissions();
                // If nothing differs, return before writing so the view is not marked modified.
                if (activePermissions.equals(view.getPermissionsMarker()) &&
                        supportedVendors.equals(view.getPermissionsMarker().getSupportedVendors()) &&
                        formatVersion.equals(view.getViewInfo().getFormatVersion())) {
                    return false;
                }
                // Vendors are set before permissions, and both are set before the change notice
                // fires, so listeners see the final state.
                Manager.setSupportedVendors(view.getPermissionsMarker(), supportedVendors);
                Manager.setPermissions(view.getPermissionsMarker(), activePermissions);
                view.getViewInfo().setFormatVersion(formatVersion);
                view.getPermissionsMarker().manualNotifyChange();
                modificationObservable.setModifiedFlagIfNecessary(view);
                return true;
            } catch (PermissionsException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void setEncryptedFileFormat(View view, boolean selected) {
        view.setPermissionsProtected(selected);
    }
}
