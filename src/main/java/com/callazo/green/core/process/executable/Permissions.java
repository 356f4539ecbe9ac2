/*
 * Shows the permission markers stored in the device that owns the working node, and reports
 * whether a download to that device would pass the permission check. The encrypted summary marker
 * is first taken by uploading the device's index source file. If that fails and the device is a
 * BACnet device, the marker the download handler holds is used instead. That marker is decrypted
 * and its vendors and first marker are printed. Then come license and key details when "v" is
 * given, and finally a download permission check.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.Key;
import com.callazo.green.common.foundation.permissions.Keys;
import com.callazo.green.common.foundation.permissions.LicenseInstance;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Permissions extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv    = 212;
        info.description = "Retrieves and displays permissions from a module.";
        info.usage       =
              "permissions [v]  \r\n"
            ;
    }

    public static final CoreProcInfo getProcInfo() { return info; }


    public int builtinMain()
    {
        boolean verbose = nextStringArgIs("v");

        try{

            // Any exception that escapes the outer try prints an error and returns -1. This
            // includes a failed device lookup or cast.
            CoreHWDevice device = (CoreHWDevice) currentNode.findMyDevice();

            String cipheredSummaryMarker = null;

            stdout.println("-------------------------------------------------");
            stdout.println("Device = " + device);
            stdout.println("Model Name = " + device.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN"));


            // A CJException from the upload is reported as no communication with the device and
            // starts the fallback below.
            try {
                IndexSourceFile sourceFile = SourceFile.createIndexSourceFile(device);
                sourceFile.uploadFileContents(null, null);
                cipheredSummaryMarker = sourceFile.getSummaryMarker();
            } catch (CJException ex) {
                stdout.println("---- NOT COMMUNICATING WITH DEVICE ------");
                if(device instanceof CoreBACnetHWDevice) {

                    MpxPermissionHandler downloadPermissionHandler = new MpxPermissionHandler();
                    // If the handler rejects the download, the MpxException is swallowed. The
                    // marker then stays null, which leads to the no-permissions message.
                    try {
                        downloadPermissionHandler.checkIsDownloadable((CoreBACnetHWDevice) device);
                        cipheredSummaryMarker = downloadPermissionHandler.getCipherdSummaryMarker();
                        stdout.println("---- SHOWING WHAT WOULD BE DOWNLOADED ------");

                    } catch (MpxException e) {
                    }
                }
            }


            if(cipheredSummaryMarker != null) {
                // The decrypted marker supplies the supported vendor channels and the marker
                // array. When several markers exist, only the first is printed.
                FromDeviceSummaryMarker deviceSummaryMarker = Manager.getFromDeviceSummaryMarkerFromEncryptedString(cipheredSummaryMarker);

                SupportedVendors supportedVendors = deviceSummaryMarker.getSupportedDriverVendors();
                Marker[] markers = deviceSummaryMarker.getMarkers();

                stdout.println("Channels = " + supportedVendors);
                if(markers.length == 0) {
                    stdout.println("There are no markers in this device.");
                } else {
                    Marker marker = markers[0];
                    stdout.println("Permission markers: ");
                    stdout.println("  Author Name = " + marker.getAuthorName());
                    stdout.println("  Permissions Id = " + marker.getAuthorId());
                    stdout.println("  Permit Upload = " + marker.getPermissionsValue(PermissionsType.PermitUpload));
                    stdout.println("  Permit Download = " + marker.getPermissionsValue(PermissionsType.PermitDownload));

                    stdout.println("-------------------------------------------------");
                }

            } else {
                stdout.println("No permissions found on device.");
            }




            // Verbose output adds the local side: the product's permissions id and channels, the
            // license's upload and download permits, and each key from Keys.getKeys with its owner
            // and allowed ids.
            if(verbose)  {
                stdout.println();
                stdout.println("License Information");
                stdout.println("  Permission Id       = " + CJProduct.getPermissionsId());
                stdout.println("  Supported Channels  = " + CJProduct.getSupportedChannels());
                LicenseInstance li = new LicenseInstance();
                stdout.println("  Permit Upload       = " + li.isPermitted(PermissionsType.PermitUpload));
                stdout.println("  Permit Download     = " + li.isPermitted(PermissionsType.PermitDownload));

                List<Key> keys = Keys.getKeys();
                for(Key k : keys){
                    stdout.println("Key ");
                    stdout.println("  Owner Ids     =" + k.getOwnerIds());
                    stdout.println("  Allowed Ids   =" + k.getAllowIds());
                    stdout.println("  Permit Upload =" + k.getPermissionsValue(PermissionsType.PermitUpload));
                    stdout.println("  Permit Download =" + k.getPermissionsValue(PermissionsType.PermitDownload));
                }
            }

            // This download check runs whether or not verbose output was asked for. A refusal is
            // printed as a failure and does not change the exit code of 0.
            try{
                MpxPermissionHandler downloadPermissionHandler = new MpxPermissionHandler();
                downloadPermissionHandler.checkIsDownloadable((CoreBACnetHWDevice)device);
                stdout.println("Download permissions passed.");
            }catch(MpxException ex){
                stdout.println("Permissions Failed: " + ex.getMessage());
            }

            return 0;
        }
        catch(Exception e)
        {
            stdout.println("Error getting device permissions! " + e.getMessage());

            return -1;
        }
    }



}
