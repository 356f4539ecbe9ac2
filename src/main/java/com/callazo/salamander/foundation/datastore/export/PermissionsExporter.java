package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;

import org.dom4j.Element;

/**
 * Writes the permission flags of a file type as one "permissions" element.
 */
public class PermissionsExporter implements DataStoreConstants {
    /**
     * Exports a permissions def.
     * If no permissions def is given, this method returns null.
     *
     * @param permissionsDef The permissions to be exported.
     * @param exportSettings The ExportSettings to be used when exporting.
     * @return The element representing the exported permissions, or null.
     */
    public Element export(PermissionsDef permissionsDef, ExportSettings exportSettings) {
        Element propertiesRoot = null;
        if (permissionsDef != null) {
            propertiesRoot = Dom4JUtility.createDocument("permissions");
            // getFileType must be non-null here; toString is called on it directly.
            propertiesRoot.addAttribute("file_type", permissionsDef.getFileType().toString());
            // Flags are written as "true"/"false" text through String.valueOf.
            propertiesRoot.addAttribute("permit_upload", String.valueOf(permissionsDef.isPermitUpload()));
            propertiesRoot.addAttribute("permit_download", String.valueOf(permissionsDef.isPermitDownload()));
            propertiesRoot.addAttribute("permit_view_logic", String.valueOf(permissionsDef.isPermitViewLogic()));
            propertiesRoot.addAttribute("permit_edit", String.valueOf(permissionsDef.isPermitEdit()));
        }
        return propertiesRoot;
    }

}
