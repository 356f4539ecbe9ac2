/*
 * Decides whether programs may be downloaded to or uploaded from a BACnet device, and whether an
 * equipment's logic may be viewed, by building permission markers and asking Manager whether a
 * permission type is granted. For downloads, initializeDownloadSummaryMarker builds a marker from
 * the device's protected resources and supported vendors and stores it in
 * forDownloadSummaryMarker. isDownloadable checks that marker alone, while checkIsDownloadable
 * also compares it with a marker read from the device and reports refusal as an MpxException.
 * getCipherdSummaryMarker reads the stored marker, so one of those checks must run first on the
 * same instance.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.permissions.ForDownloadSummaryMarker;
import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.MessageManager;
import com.callazo.green.common.foundation.permissions.PermissionsConflict;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProtectedResource;
import com.callazo.green.common.foundation.permissions.SummaryMarker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.PermissionsHandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Each download check overwrites the stored download marker of its instance.
 */
public class MpxPermissionHandler
{
    private static final CJTrace trace = new CJTrace(MpxPermissionHandler.class);
    /**
     * Null until initializeDownloadSummaryMarker has run.
     */
    private ForDownloadSummaryMarker forDownloadSummaryMarker;
    /**
     * Maps a hardware device to the vendors it supports; every marker built here is tied to that
     * vendor list.
     */
    private DeviceToVendorId deviceToVendorId;
    private final PermissionsHandlerHelper permissionsHandlerHelper = new PermissionsHandlerHelper();

    public MpxPermissionHandler() {
        this.deviceToVendorId = new DeviceToVendorId();
    }

    //Returns the reason the node's device may not be downloaded, or empty if it may
    public Optional<String> checkPermissionsForDevice(CoreNode device){

        // A fresh handler does the check, so this instance's stored marker is left untouched.
        // Devices that are not BACnet hardware devices, and nodes with no device, give empty;
        // other failures give their message, or the cause's message when the cause is a
        // PermissionsException.
        try {
            CoreNode myDevice = device.findMyDevice();
            if (myDevice instanceof CoreBACnetHWDevice) {

                MpxPermissionHandler mpxPermissionHandler = new MpxPermissionHandler();
                mpxPermissionHandler.checkIsDownloadable((CoreBACnetHWDevice) myDevice);
            }

            return Optional.empty();
        }
        catch (CoreNotFoundException ignored){}
        catch (Exception e){

            if(e.getCause() instanceof PermissionsException){

                return Optional.of(e.getCause().getMessage());

            } else {
                return Optional.of(e.getMessage());
            }
        }
        return Optional.empty();
    }

    /**
     * Matches the vendor enum's name against the device's supported vendor list.
     */
    public boolean supportsVendor(CoreHWDevice coreHWDevice, DeviceDefinition.Vendor vendor) throws CJException {
        SupportedVendors supportedVendors = deviceToVendorId.getSupportedVendors(coreHWDevice);
        return supportedVendors.inList(vendor.name());
    }

    /**
     * A missing GCP definition or marker attribute is logged and rethrown rather than treated as
     * denied.
     */
    public boolean canViewLogic(CoreEquipmentNode equipmentNode) throws CoreNotFoundException
    {
        try
        {
            boolean canViewLogic = hasPermission(equipmentNode, PermissionsType.PermitSeeLogic);
            if (trace.general)
            {
                trace.info("ViewLogic permission is " + canViewLogic + " on equipment " +
                        equipmentNode.getReferenceName() + ".");
            }
            return canViewLogic;
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Exception attempting to access permission markers to determine logic view.", e);
            throw e;
        }
    }

    /**
     * Reads the encrypted marker in the MARKERP attribute of the equipment's GCP definition,
     * decodes it as a control-program marker and asks Manager whether that single marker grants
     * the permission.
     */
    private boolean hasPermission(CoreEquipmentNode equipmentNode, PermissionsType permission) throws CoreNotFoundException
    {
        try
        {
            CoreNode gcpNode = equipmentNode.getGCPDefinition();
            String permissionMarkerStr = gcpNode.getAttribute(CoreNodeConstants.MARKERP);
            Marker locMarker = Manager.getMarkerFromEncryptedString(permissionMarkerStr, SourceType.ControlProgram);

            boolean canAttach = Manager.isPermitted(permission, locMarker);

            return canAttach;
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Exception attempting to access permission marker.", e);
            throw e;
        }
    }


    /**
     * Checks only the marker built from the device's protected resources and vendors, not any
     * marker stored in the device. A PermissionsException becomes a CJException with the same
     * message, and a null marker means not downloadable.
     */
    public boolean isDownloadable(CoreBACnetHWDevice device) throws CJException {
        SupportedVendors supportedVendors = deviceToVendorId.getSupportedVendors(device);
        try
        {
            initializeDownloadSummaryMarker(device, supportedVendors);
        }
        catch (PermissionsException e)
        {
            throw new CJException(e.getMessage());
        }

        if (forDownloadSummaryMarker == null)
            return false;

        if (forDownloadSummaryMarker.hasConflicts() && trace.detail)
        {
            //there are conflicts, log each of them
            List<PermissionsConflict> conflictList = forDownloadSummaryMarker.getConflicts();
            for (PermissionsConflict permissionsConflict : conflictList)
            {
                trace.info(MessageManager.getPermissionsErrorMessage(permissionsConflict, Locale.ENGLISH));
            }
        }

        if (trace.detail)
            trace.info("Created summary marker [" + forDownloadSummaryMarker + "] for isDownloadable check.");

        boolean canDownload = Manager.isPermitted(PermissionsType.PermitDownload, forDownloadSummaryMarker);
        if (trace.detail)
            trace.info("Permission to download to device [" + device.getReferenceName() + "] is "
                    + canDownload);
        return canDownload;
    }

    private void initializeDownloadSummaryMarker(CoreBACnetHWDevice device, SupportedVendors supportedVendors) throws CoreNotFoundException, PermissionsException {
        List<ProtectedResource> protectedResources = permissionsHandlerHelper.getProtectedResources(device);
        forDownloadSummaryMarker = Manager.createForDownloadSummaryMarker(protectedResources, supportedVendors);
    }

    /**
     * A null marker denies upload; the denial text is traced only when upload is denied and the
     * marker has conflicts.
     */
    public static boolean isUploadable(FromDeviceSummaryMarker fromDeviceSummaryMarker)
    {
        boolean canUpload = false;
        boolean hasConflicts = false;

        if (fromDeviceSummaryMarker != null) {
            canUpload = Manager.isPermitted(PermissionsType.PermitUpload, fromDeviceSummaryMarker);
            hasConflicts = fromDeviceSummaryMarker.hasConflicts();
        }
        if (!canUpload && hasConflicts && trace.detail)
        {
            trace.info(MessageManager.getPermissionDeniedMessage(fromDeviceSummaryMarker
                    , PermissionsType.PermitUpload, Locale.ENGLISH));
        }

        return canUpload;
    }

    /**
     * Encrypts the marker left by the last download check; before any check it passes null.
     */
    public String getCipherdSummaryMarker(){
        return Manager.getForDownloadSummaryMarkerAsEncryptedString(forDownloadSummaryMarker);
    }

    /**
     * Returns normally only when download is permitted. It compares the download marker with the
     * one read from the device's index source file, or with one made from the supported vendors
     * when none can be read. Every failure is thrown as an MpxException at the ValidateDownload
     * stage.
     */
    public void checkIsDownloadable(CoreBACnetHWDevice device) throws MpxException
    {
        FromDeviceSummaryMarker fromDeviceSummaryMarker;
        boolean isPermitted;

        try {

            SupportedVendors supportedVendors = deviceToVendorId.getSupportedVendors(device);

            initializeDownloadSummaryMarker(device, supportedVendors);

            String cipheredSummaryMarkerFromDeviceString = uploadCipheredSummaryMarker(device);

            if (cipheredSummaryMarkerFromDeviceString == null) {
                //No marker could be read from the device; create one from the supported vendors
                fromDeviceSummaryMarker = Manager.createFromDeviceSummaryMarker(supportedVendors);
            }
            else {
                fromDeviceSummaryMarker = Manager
                       .getFromDeviceSummaryMarkerFromEncryptedString(cipheredSummaryMarkerFromDeviceString);
            }

            isPermitted = Manager.isPermitted(PermissionsType.PermitDownload, fromDeviceSummaryMarker, forDownloadSummaryMarker);

            if (!isPermitted && fromDeviceSummaryMarker.hasConflicts() && trace.detail)
            {
                trace.info(MessageManager.getPermissionDeniedMessage
                        (fromDeviceSummaryMarker, PermissionsType.PermitDownload, Locale.ENGLISH));
            }
        }catch (PermissionsException pe)
        {
            // Two permission errors get their own failure detail; any other permission error, and
            // any CJException while gathering markers, map to NoPermissionsFound.
            if (pe.getPermissionError() == PermissionsException.PermissionsError.AllSourceNotFromSameVendor)
                throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.AllSourceNotFromSameVendor);
            if (pe.getPermissionError() == PermissionsException.PermissionsError.DownloadNotPermitted)
                throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.DownloadNotPermitted, pe);
            throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.NoPermissionsFound, pe);
        }catch (CJException e)
        {
            throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.NoPermissionsFound);
        }

        if (!isPermitted)
        {
            // When the license channel supports the device marker's driver vendors, the refusal is
            // blamed on the device and the missing authors are traced; otherwise it is blamed on
            // the license.
            if (License.channelIsSupported(fromDeviceSummaryMarker.getSupportedDriverVendors()))
            {
                String udmMessage = "Not permitted to download, permission is required from " + getFailedPermissionAuthors(forDownloadSummaryMarker, PermissionsType.PermitDownload);
                if (trace.general)
                    trace.info(udmMessage);
                throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.InvalidVendorPermissionDevice);
            }
            throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.InvalidVendorPermissionLicense);
        }
    }

    /**
     * A summary marker holding no individual markers yields its supported driver vendors, and a
     * null one yields fixed text.
     */
    public String getFailedPermissionAuthors(SummaryMarker currentSummaryMarkerInDevice, PermissionsType type)
    {
        if (currentSummaryMarkerInDevice != null)
        {
            Marker[] markers = currentSummaryMarkerInDevice.getMarkers();
            if (markers.length == 0)
            {
                return currentSummaryMarkerInDevice.getSupportedDriverVendors().toString();
            }
            return getFailedPermissionAuthors(Arrays.asList(markers), type);
        }
        else
        {
            return "Unknown summary marker.";
        }
    }

    /**
     * Builds one marker per protected resource, as the download marker does, and lists their
     * failing authors. With no protected resources it returns the supported vendors, and a
     * CJException gives an empty string.
     */
    public String getFailedPermissionAuthors(CoreBACnetHWDevice device, PermissionsType type) {
        try {
            List<ProtectedResource> protectedResources = permissionsHandlerHelper.getProtectedResources(device);

            SupportedVendors supportedVendors = this.deviceToVendorId.getSupportedVendors(device);

            if(protectedResources.isEmpty()){

                return supportedVendors.toString();
            } else {

                List<Marker> markers = new ArrayList<>();

                for (ProtectedResource protectedResource : protectedResources) {

                    markers.add(Manager.createMarker(protectedResource, supportedVendors));
                }

                return this.getFailedPermissionAuthors(markers, type);

            }
        } catch (CJException e) {
            return "";
        }
    }

    /**
     * Gathers in first-seen order, without repeats, the vendor list of each marker the license
     * channel does not support, plus the author of each marker refusing the permission, or its
     * vendor list when no author is set. Example: a granting marker with unsupported vendors V and
     * a refusing marker by author A give "V, A".
     */
    private String getFailedPermissionAuthors(List<Marker> markers, PermissionsType type)
    {
        // collect author names as strings so each one is listed only once

        Set<String> authors = new LinkedHashSet<>();

        for(Marker marker : markers)
        {
            if (!License.channelIsSupported(marker.getSupportedVendors())
                    && !authors.contains(marker.getSupportedVendors().toString()))
                authors.add(marker.getSupportedVendors().toString());

            if (!Manager.isPermitted(type, marker))
            {
                String authorName = marker.getAuthorName();
                if (authorName == null)
                    authorName = marker.getSupportedVendors().toString();
                if (!authors.contains(authorName))
                    authors.add(authorName);
            }
        }

        String detail = "";
        for (String author : authors)
        {
            if (detail.length() > 0)
                detail += ", ";
            detail += author;
        }
        return detail;
    }

    /**
     * Any failure while uploading or reading the marker gives null, which checkIsDownloadable
     * treats as no stored marker; only creating the source file object can throw.
     */
    private String uploadCipheredSummaryMarker(CoreHWDevice device) throws CJException {
        IndexSourceFile sourceFile = SourceFile.createIndexSourceFile(device);
        String cipheredSummaryMarker = null;
        try
        {
            sourceFile.uploadFileContents(null, null);
            cipheredSummaryMarker = sourceFile.getSummaryMarker();
        }
        catch (Exception ignored)
        {
        }

        return cipheredSummaryMarker;
    }
}
