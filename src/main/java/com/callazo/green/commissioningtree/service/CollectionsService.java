/*
 * Answers the commissioning tree's requests for choice lists: views, drivers, equipment
 * definitions and icons, time zones, categories, media types, network types, cache devices, port
 * info, screen files and device definitions. Methods that take a SystemConnection resolve a
 * location id inside connection.runReadAction, check the location's type and throw
 * IllegalArgumentException for unsupported types. They then hand the underlying CoreNode to a
 * helper or to one of the session-level overloads here. The file lookups getViewByFilePath,
 * getEquipmentDefinitionByName and getScreenFileByPath all go through assertDescendency, so a
 * caller-supplied relative path can only return a file that canonicalizes under an allowed
 * directory.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commissioningtree.record.DeviceSelection;
import com.callazo.green.commissioningtree.record.DeviceType;
import com.callazo.green.commissioningtree.record.EquipmentIconRecord;
import com.callazo.green.commissioningtree.record.MediaTypeRecord;
import com.callazo.green.commissioningtree.record.NetworkType;
import com.callazo.green.commissioningtree.record.PortInfoRecord;
import com.callazo.green.commissioningtree.record.SimpleChoiceRecord;
import com.callazo.green.commissioningtree.record.TimeZoneRecord;
import com.callazo.green.commissioningtree.record.ViewRecord;
import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.commissioningtree.utility.PortInfoHelper;
import com.callazo.green.commissioningtree.utility.ViewFileSetHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.core.utility.TreeValidationUtility;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CollectionsService extends BaseCommissioningService {
    private static final CJTrace trace = new CJTrace(CollectionsService.class);

    /**
     * The array order fixes the indices reported by getDefaultMediaTypes (BACNET_IP is 0, ETHERNET
     * is 5). It is also the list of candidates passed to the driver filter and the order in which
     * getPortInfoHelper probes each media type.
     */
    public static final MediaType[] allBacnetMediaTypes = new MediaType[]{
            MediaType.BACNET_IP,
            MediaType.BACNET_SC,
            MediaType.BACNET_IPV6,
            MediaType.MS_TP,
            MediaType.ARCNET,
            MediaType.ETHERNET
    };

    /**
     * Display labels for the BACnet media types; mediaTypeToLabel falls back to the enum's
     * toString for any type not listed here.
     */
    private static final Map<MediaType, String> mediaTypeLabels = Map.of(
            MediaType.BACNET_IP, "BACnet/IP",
            MediaType.BACNET_SC, "BACnet/SC",
            MediaType.BACNET_IPV6, "BACnet/IPv6",
            MediaType.MS_TP, "MS/TP",
            MediaType.ARCNET, "ARCNET",
            MediaType.ETHERNET, "Ethernet"
    );

    /**
     * Only System, Area and Equipment locations in the geographic tree are accepted. The node is
     * handed to ViewFileSetHelper, which builds the list of available views.
     */
    public List<ViewRecord> getViews(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            var loc = getGeoLocation(locId, systemAccess);
            LocationType type = loc.getType();
            if ((loc instanceof CoreNodeLocationInternal) && (type == LocationType.System || type == LocationType.Area || type == LocationType.Equipment)) {
                CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
                ViewFileSetHelper helper = new ViewFileSetHelper();
                return helper.getAvailableViews(node);
            } else {
                throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
            }
        });
    }

    /**
     * The path is resolved relative to the system views directory, and assertDescendency rejects
     * anything that canonicalizes elsewhere; for example, "../programs/x" would resolve outside
     * views and throw CJRuntimeException.
     */
    public File getViewByFilePath(String viewFilePath){
        File systemViewsDir = new File(Core.getSystemDirectory(), "views");
        File file = new File(systemViewsDir, viewFilePath);

        assertDescendency(Collections.singleton(systemViewsDir), file);
        return file;
    }

    public static String mediaTypeToLabel(MediaType mediaType) {
        return mediaTypeLabels.getOrDefault(mediaType, mediaType.toString());
    }


    /**
     * Shared by every location check in this class, so all type rejections carry the same wording
     * with the offending type and location id.
     */
    @NotNull
    private String makeInvalidTypeMsg(LocationType type, @NotNull String locId) {
        return "Invalid location type " + type + " for " + locId;
    }




    /**
     * Accepts a Device location or a Driver location; findMyDevice yields the owning hardware
     * device in both cases, and that device's helper reports the drivers it can use.
     */
    public List<String> getDrivers(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess -> {
            var loc = getNetLocation(locId, systemAccess);
            LocationType type = loc.getType();
            if ((loc instanceof CoreNodeLocationInternal) && (type == LocationType.Device || type == LocationType.Driver)) {
                CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
                CoreNode device = node.findMyDevice();
                DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) device);
                return helper.getAvailableDrivers();
            } else {
                throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
            }
        });
    }

    /**
     * Only Equipment locations are accepted; the node is passed to the CoreEquipmentNode overload,
     * which does the listing and sorting.
     */
    public List<String> getEquipmentDefinitions(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess ->{
            var loc = getGeoLocation(locId, systemAccess);
            LocationType type = loc.getType();
            if ((loc instanceof CoreNodeLocationInternal) && (type == LocationType.Equipment)) {
                CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
                return getEquipmentDefinitions((CoreEquipmentNode) node);
            } else {
                throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
            }
        });
    }

    /**
     * Starts from the definitions available to the user and may add the node's current definition
     * so the UI can still show what is assigned. The list returned by the helper is modified in
     * place by add and sort.
     */
    public  List<String> getEquipmentDefinitions(CoreEquipmentNode equipmentNode){
        EquipmentNodeHelper eqHelper = new EquipmentNodeHelper(equipmentNode);
        List<String> definitionList = eqHelper.getAvailableEquipmentForUser();
        String currentDef = eqHelper.getDefinition();
        // do NOT add missing equipment for phantom.
        // check if this equipment is not listed but still exists in the system programs folder.
        if (!definitionList.contains(currentDef) && currentDef != null && !equipmentNode.isPhantom()) {
            // The current definition is added only when it is absent from the helper's list, is
            // non-null, and the node is not a phantom. It must also have no matching program file,
            // or have been created by the user.
            File file = CJFileType.program.getHelper().createFileFromString(currentDef);
            if (!file.exists() || (eqHelper.isUserCreated()) ) {
                definitionList.add(currentDef);
            }
        }

        // Sorting comes last so a definition appended above lands in its ordered position instead
        // of at the end.
        definitionList.sort(new StringWithNumbersComparator(LanguageManager.getSystemLocale()));

        return definitionList;

    }

    /**
     * Appends the ".equipment" extension, so "AHU" maps to programs/AHU.equipment. The descendency
     * check rejects names that escape the system programs directory.
     */
    public File getEquipmentDefinitionByName(String equipmentDefinition){
        File systemProgramsDir = new File(Core.getSystemDirectory(), "programs");
        File scriptFile = new File(systemProgramsDir, equipmentDefinition + ".equipment");
        assertDescendency(Collections.singleton(systemProgramsDir), scriptFile);
        return scriptFile;
    }


    /**
     * Maps the protocol to an equipment type: ccn gives CCN, cmnet gives CMnet, and every other
     * protocol, bacnet included, falls through to BACnet.
     */
    public List<String> getEquipmentDefinitions(DeviceDefinition.Protocol protocol){
        EquipmentUtility.EQUIPMENT_TYPE type;
        if (protocol == DeviceDefinition.Protocol.ccn){
            type = EquipmentUtility.EQUIPMENT_TYPE.CCN;
        } else if (protocol == DeviceDefinition.Protocol.cmnet) {
            type = EquipmentUtility.EQUIPMENT_TYPE.CMnet;
        } else{
            type = EquipmentUtility.EQUIPMENT_TYPE.BACnet;
        }


        // The predicate keeps only the definition files that EquipmentUtility accepts as control
        // programs for the chosen equipment type.
        return CoreEquipmentNode.getAvailableDefinitions((file -> EquipmentUtility.isValidControlProgramForEquipmentType(file, type)));

    }


    /**
     * Builds one record per available icon, combining the icon list with a separate map of icon
     * URLs keyed by image name.
     */
    public List<EquipmentIconRecord> getEquipmentIcons(){


        Map<String, String> equipmentIconsUrls = EquipmentUtility.getEquipmentIconsUrls();

        List<EquipmentIconUtility.EquipmentIcon> equipmentIcons = EquipmentIconUtility.getAvailableEquipmentIcons();

        return equipmentIcons.stream()
                .map((EquipmentIconUtility.EquipmentIcon equipmentIcon) -> {
                    EquipmentIconRecord rec = new EquipmentIconRecord();
                    rec.label = equipmentIcon.getDisplayName();

                    // The raw image name is kept for the URL lookup below, even when the stored
                    // value is rewritten.
                    String imageName = equipmentIcon.getImageName();

                    // translate the generic icon name
                    rec.value = "generic_cr.gif".equals(imageName) ? "generic.gif" : imageName;

                    // get url to icon
                    String url = equipmentIconsUrls.get(imageName);
                    // Icons without an entry in the URL map fall back to the default icon URL
                    // instead of a null url.
                    rec.url = url != null ? url : Icon.getDefaultIconUrl();

                    return rec;
                })
                .collect(Collectors.toList());

    }

    /**
     * Records come back sorted case-insensitively by display name, not in the order CJTimeZone
     * lists them.
     */
    public List<TimeZoneRecord> getTimeZoneRecords() {
        // maps time zone display names to time zone IDs, flagging the enabled ones as common
        List<String> commonTimeZones = CJTimeZone.getEnabledTimeZones();
        List<String> allTimeZones = CJTimeZone.getAllTimeZones();
        return allTimeZones.stream().map(
                    timeZone -> {
                        TimeZoneRecord rec = new TimeZoneRecord();
                        rec.timeZoneDisplayName = timeZone;
                        rec.timeZoneID = CJTimeZone.getTZId(timeZone);
                        // The common flag is a list lookup by display name, so a zone counts as
                        // common only if its display name is in the enabled list.
                        rec.isCommon = commonTimeZones.contains(timeZone);
                        rec.usesDaylightSavingTime = CJTimeZone.getUsesDST(timeZone);
                        return rec;
                    })
                .sorted((rec1, rec2) -> rec1.timeZoneDisplayName.compareToIgnoreCase(rec2.timeZoneDisplayName))
                .collect(Collectors.toList());
    }



    /**
     * Casts the read-only access to SystemAccessImpl to reach its data session, then delegates to
     * the session overload.
     */
    public List<SimpleChoiceRecord> getCategoryChoices(@NotNull SystemConnection connection, @NotNull String catname) throws SystemException, ActionExecutionException {
        return connection.runReadAction((ReadActionResult<List<SimpleChoiceRecord>>) systemAccess -> getCategoryChoices(((SystemAccessImpl) systemAccess).getSession(), catname));
    }

    /**
     * Builds the category reference from the name; for example, "alarm" becomes
     * "#alarmcategories".
     */
    public List<SimpleChoiceRecord> getCategoryChoices(@NotNull CoreDataSession session, @NotNull String catname) {
        // Make sure this category is valid
        final String catRef = "#" + catname + "categories";
        try {
            CoreNode catNode = session.getNode(catRef);
            // The node must pass isInTree(8) and have a parent whose reference name is
            // "categories". Any other node found under that reference is treated like a missing
            // one.
            if (!catNode.isInTree(8) || !"categories".equals(catNode.getParent().getReferenceName())) {
                throw new CoreNotFoundException("not in CFG");
            }

            // Children are returned in the order given by getSortedChildren, each as reference
            // name (value) and display name (label).
            List<CoreNode> sortedChildren = catNode.getSortedChildren();
            return sortedChildren.stream().map(coreNode -> new SimpleChoiceRecord(coreNode.getReferenceName(), coreNode.getDisplayName())).collect(Collectors.toList());

        } catch (CoreNotFoundException e) {
            // Both a failed lookup and the parent check above end here, so callers see one
            // IllegalArgumentException naming the category.
            throw new IllegalArgumentException("Invalid system category '" + catname + "'");
        }
    }



    /**
     * Site locations get the full default list; Device locations get only the media types their
     * driver supports.
     */
    public List<MediaTypeRecord> getMediaTypeChoices(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess -> {
            var loc = getNetLocation(locId, systemAccess);
            LocationType type = loc.getType();
            if (loc instanceof CoreNodeLocationInternal) {
                // A Network location is judged by its parent's type: a network under a site gets
                // the defaults, and a network under a device follows the device branch.
                if (type == LocationType.Network) {
                    type = loc.getParent().getType();
                }
                if (type == LocationType.Site) {
                    return getDefaultMediaTypes();
                } else if (type == LocationType.Device) {
                    CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
                    // For a network location, loc's node is the network itself; findMyDevice
                    // climbs to the owning device.
                    CoreNode device = node.findMyDevice();
                    try {
                        DriverInfo driverInfo = DriverInfo.create(device);
                        String modelName = device.getAttribute(CoreNodeConstants.MODEL_NAME);
                        // All six BACnet media types are offered, and TreeValidationUtility
                        // narrows them using the driver info and the device's model name.
                        List<MediaType> driverMediaTypes = TreeValidationUtility.getDriverMediaTypes(Arrays.asList(allBacnetMediaTypes), driverInfo, modelName);
                        List<MediaTypeRecord> mediaTypeList = new ArrayList<>();
                        for (int i = 0; i < driverMediaTypes.size(); i++) {
                            // Indices are positions in the narrowed list, not in
                            // allBacnetMediaTypes. If the driver allows only BACNET_IP and MS_TP,
                            // MS_TP gets index 1 here but 3 in the default list.
                            mediaTypeList.add(new MediaTypeRecord(i, driverMediaTypes.get(i).toString(), mediaTypeToLabel(driverMediaTypes.get(i))));
                        }
                        return mediaTypeList;
                    } catch (CoreNotFoundException e) {
                        // A missing device, driver or model attribute is logged only when general
                        // tracing is on, and the request then falls back to the defaults.
                        if (trace.general) trace.info("Failed to get device or driver info; returning default media types");
                    }
                    return getDefaultMediaTypes();
                } else {
                    throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
                }
            } else {
                throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
            }
        });
    }

    /**
     * Lists every BACnet media type, using its array index, enum name and label.
     */
    @NotNull
    private static List<MediaTypeRecord> getDefaultMediaTypes() {
        List<MediaTypeRecord> mediaTypeList = new ArrayList<>();
        for (int i = 0; i < allBacnetMediaTypes.length; i++) {
            mediaTypeList.add(new MediaTypeRecord(i, allBacnetMediaTypes[i].toString(), mediaTypeToLabel(allBacnetMediaTypes[i])));
        }
        return mediaTypeList;
    }


    /**
     * Returns a fixed list in the order BACNET, CMNET, CCN, with the enum name used as both value
     * and label.
     */
    public List<SimpleChoiceRecord> getNetworkTypeChoices(){

        List<SimpleChoiceRecord> networkTypeList = new ArrayList<>();
        networkTypeList.add(new SimpleChoiceRecord(NetworkType.BACNET.name(), NetworkType.BACNET.name()));
        networkTypeList.add(new SimpleChoiceRecord(NetworkType.CMNET.name(), NetworkType.CMNET.name()));
        networkTypeList.add(new SimpleChoiceRecord(NetworkType.CCN.name(), NetworkType.CCN.name()));
        return networkTypeList;
    }


    /**
     * Plain record for one cache device choice, holding the device's tree path and display name in
     * public fields.
     */
    public static class CacheDevicesRecord{
        public CacheDevicesRecord(String cacheDevicePath, String cacheDeviceDisplayName){
            this.cacheDevicePath = cacheDevicePath;
            this.cacheDeviceDisplayName = cacheDeviceDisplayName;
        }

        public String cacheDevicePath;
        public String cacheDeviceDisplayName;
    }
    /**
     * The location is cast straight to a core site node, so the id must resolve to a site node.
     * Only the keys of the cache-device map are used; its string values are ignored.
     */
    public List<CacheDevicesRecord> getCacheDevicesForSite(@NotNull SystemConnection connection, @NotNull String siteLocId) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            List<CacheDevicesRecord> cacheDevicesRecordList = new ArrayList<>();
            var siteLocation = getSiteLocation(siteLocId, systemAccess);
            CoreSiteNode siteNode = (CoreSiteNode) ((CoreNodeLocationInternal)siteLocation).getNode();
            Map<CoreBACnetHWDevice, String> cacheDevices = siteNode.getMyCacheDevices();
            // Output order follows the map's key iteration order, and devices rejected by
            // shouldAddAsChoice are skipped.
            for(CoreBACnetHWDevice device : cacheDevices.keySet()) {
                if (shouldAddAsChoice(device)) {
                    cacheDevicesRecordList.add(new CacheDevicesRecord(device.getPath(), device.getDisplayName()));
                }
            }

            return cacheDevicesRecordList;
        });
    }

    /**
     * A device with the property unset is still offered.
     */
    private boolean shouldAddAsChoice(CoreBACnetHWDevice device){
        // skip cache devices with USB communication disabled; an unset property counts as enabled
        String val = ChangeProperty.USB_COMM_ENABLED.getProperty(device);
        if (val == null){
            return true;
        }
        // parseBoolean is case-insensitive for "true" and returns false for any other text, so a
        // value such as "yes" or "1" excludes the device.
        return Boolean.parseBoolean(val);

    }



    /**
     * Site and Network locations return an empty Optional before the core-node check, so they
     * never throw here. Device locations go to getPortInfoHelper, and every other type is
     * rejected.
     */
    public Optional<PortInfoRecord> getPortInfo(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            var loc = getNetLocation(locId, systemAccess);
            LocationType type = loc.getType();
            if (type == LocationType.Site || type == LocationType.Network) {
                return  Optional.empty();
            } else {
                if (loc instanceof CoreNodeLocationInternal) {
                    if (type == LocationType.Device) {
                        CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
                        return getPortInfoHelper((CoreHWDevice)node);

                    } else { // invalid type
                        throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
                    }

                } else { // Non-core node location
                    throw new IllegalArgumentException(makeInvalidTypeMsg(type, locId));
                }
            }
        });

    }

    /**
     * An empty Optional means the device needs no port info. A present record can still carry an
     * empty map when no media type yields choices.
     */
    private Optional<PortInfoRecord> getPortInfoHelper(CoreHWDevice device){
        PortInfoHelper portInfoHelper = new PortInfoHelper();
        if (!portInfoHelper.requiresPortInfo(device)){
            return Optional.empty();
        }
        PortInfoRecord result = new PortInfoRecord();

        //construct a portInfoList from a bacnet device
        result.portInfoList  = new HashMap<>();


        // Each media type is probed separately, so one that throws CoreNotFoundException or has no
        // choices is left out without aborting the rest. Keys are the enum's toString.
        for(MediaType mediaType : allBacnetMediaTypes){
            try {
                List<SimpleChoiceRecord> choicesForMediaType = portInfoHelper.getChoicesForMediaType(device, mediaType);
                if (!choicesForMediaType.isEmpty()){
                    result.portInfoList.put(mediaType.toString(), choicesForMediaType);
                }
            } catch (CoreNotFoundException e) {
                //skip media types without choices
            }
        }
        return Optional.of(result);
    }






    /**
     * The cmnetOnly flag chooses keypad paths instead of all screen file paths.
     */
    public List<SimpleChoiceRecord> getScreenFiles(boolean cmnetOnly){
        List<String> fileList = cmnetOnly ?  ScreenFileHelper.getAvailableKpdPaths() : ScreenFileHelper.getAvailableScreenFilePaths();

        //truncates the dirname from the path for the display name.
        return fileList.stream().map(s -> new SimpleChoiceRecord(s, s.substring(s.lastIndexOf("/") + 1))).collect(Collectors.toList());
    }

    /**
     * The path is resolved against the system directory, and the file is accepted only if it lies
     * under one of the four screen-file base directories.
     */
    public File getScreenFileByPath(String screenFilePath){
        File scriptFile = new File(Core.getSystemDirectory(), screenFilePath);

        List<File> screenFileDirs = List.of(
                ScreenFileHelper.getTouchviewBaseDirectory(),
                ScreenFileHelper.getBacviewBaseDirectory(),
                ScreenFileHelper.getS37BaseDirectory(),
                ScreenFileHelper.getKpdBaseDirectory()
        );

        assertDescendency(screenFileDirs, scriptFile);
        return scriptFile;
    }


    /**
     * A Device location is swapped for its parent before the check, so a device id lists
     * definitions for the network it sits on. Anything that is not then a core Network location is
     * rejected.
     */
    public List<DeviceSelection> getAllDeviceDefinitions(@NotNull SystemConnection connection, @NotNull String locId, @NotNull DeviceType type, @NotNull DeviceDefinition.Protocol protocol) throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess -> {
            var loc = getNetLocation(locId, systemAccess);

            if (loc instanceof CoreNodeLocationInternal && loc.getType() == LocationType.Device) {
                //use the network the device belongs to
                loc = loc.getParent();
            }
            // The error message uses the type after the swap, so a device whose parent is not a
            // network is reported with its parent's type.
            if (!(loc instanceof CoreNodeLocationInternal && loc.getType() == LocationType.Network)) {
                throw new IllegalArgumentException(makeInvalidTypeMsg(loc.getType(), locId));
            } else {
                CoreNode network = ((CoreNodeLocationInternal) loc).getNode();
                return getDeviceSelections((CoreNetwork) network, type, protocol);
            }
        });
    }

    /**
     * The location is cast to a core node without a type check. bacnet gives the recursive device
     * search, ccn gives the programmable CCN devices, and cmnet and every other protocol give an
     * empty list.
     */
    public List<SimpleChoiceRecord> getAllDevices(@NotNull SystemConnection connection, String networkLocId, @NotNull DeviceDefinition.Protocol protocol) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            var loc = getNetLocation(networkLocId, systemAccess);
            CoreNode node = ((CoreNodeLocationInternal) loc).getNode();
            if(protocol == DeviceDefinition.Protocol.bacnet){
                return getBacnetDevicesFromNode(node);
            }else if(protocol == DeviceDefinition.Protocol.ccn){
                return getIvuLink(node);
            }else if(protocol == DeviceDefinition.Protocol.cmnet){
                return Collections.emptyList();
            }
            return Collections.emptyList();
        });
    }

    /**
     * Walks the subtree depth-first, listing a node before the results of its descendants, and
     * returns path/label pairs for BACnet devices that can still take children.
     */
    private List<SimpleChoiceRecord> getBacnetDevicesFromNode(CoreNode node) throws CJException {
        List<CoreNode> children = node.getChildren();

        List<SimpleChoiceRecord> allDevices = new ArrayList<>();

        // The starting node is listed with its display path and without the capacity check applied
        // to its children.
        if (node instanceof CoreBACnetHWDevice){
            //this node itself is a device
            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice)node;
            allDevices.add(new SimpleChoiceRecord(deviceNode.getPath(), deviceNode.getDisplayPath()));
        }

        for(CoreNode child : children){
            if(child instanceof CoreBACnetHWDevice){
                // we have a device; if the device can handle more children, add it to the list
                CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice)child;
                // Capacity rule: a child device is listed only while its count of children of type
                // 2 is below the driver's getDriverMaxCps. With a maximum of 4 and 4 such
                // children, it is left out.
                int nChildren = deviceNode.getChildrenByType((short) 2).size();
                int maxChildren = deviceNode.getDriver().getDriverMaxCps();
                if (nChildren < maxChildren) {
                    allDevices.add(new SimpleChoiceRecord(deviceNode.getPath(), deviceNode.getDisplayName()));
                }
            }
            // Recursion descends only into children whose node type is 105 or 202; other children
            // contribute at most themselves.
            if (child.getNodeType() == 105 || child.getNodeType() == 202) {
                //node types it is permissible to recurse into.
                allDevices.addAll(getBacnetDevicesFromNode(child));
            }
        }
        return allDevices;
    }


    /**
     * Builds the CCN network for the node's site and lists each programmable device manager as the
     * BACnet device it maps to.
     */
    private List<SimpleChoiceRecord> getIvuLink(CoreNode networkNode) {
        List<SimpleChoiceRecord> ivuLink = new ArrayList<>();

        try{
            CoreSiteNode site = (CoreSiteNode) networkNode.findMySite();
            CcnNetwork network = CcnFactory.instance().createCcnNetwork(site);
            for (CcnDeviceManager deviceManager : network.getAllDeviceManagers()){
                if (deviceManager.isProgrammable()) {
                    CoreBACnetHWDevice device = CcnFactory.instance().createCcnCoreNodeResolver().toCoreBACnetHWDevice(deviceManager);
                    ivuLink.add(new SimpleChoiceRecord(
                            device.getPath(),
                            device.getDisplayName()
                    ));
                }
            }

            return ivuLink;
        }catch (CoreNotFoundException e){
            //return whatever was collected
        }
        return ivuLink;
    }




    /**
     * Keeps definitions matching the requested type and protocol that are not user-defined and are
     * not half routers. Each one must also pass isDeviceAllowed and be valid for this network.
     * Results are sorted by display name, and a CoreNotFoundException yields an empty list.
     */
    @NotNull
    private List<DeviceSelection> getDeviceSelections(CoreNetwork network, DeviceType type, DeviceDefinition.Protocol protocol) {
        try {
            CoreDataSession session = network.getSession();


            List<DeviceDefinition> allDefinitions = DeviceDefinition.getAllDefinitions();

            return allDefinitions.stream()
                    .filter(dd -> type.equals(getDeviceType(dd)))
                    .filter(dd -> protocol == dd.getProtocol())
                    .filter(dd -> !dd.isUserDefined())      // ignore user defined definitions.
                    .filter(dd -> !"device-half-router".equals(dd.getType()))   // ignore half routers.
                    .filter(this::isDeviceAllowed)
                    .filter((dd -> dd.isDeviceValidForNetwork(network)))
                    .map(deviceDefinition -> toDeviceSelection(deviceDefinition, session))
                    .sorted(Comparator.comparing(o -> o.displayName))
                    .collect(Collectors.toList());

        } catch (CoreNotFoundException e) {
            return Collections.emptyList();
        }



    }

    /**
     * Any type string other than "device-module" counts as a router.
     */
    private DeviceType getDeviceType(DeviceDefinition deviceDefinition) {
        return deviceDefinition.getType().equals("device-module") ? DeviceType.DEVICE_MODULE : DeviceType.DEVICE_ROUTER;
    }


    /**
     * Uses the same module-or-router rule as getDeviceType to set the type, and copies the
     * definition's attributes, with the display name localized through the session.
     */
    private DeviceSelection toDeviceSelection(DeviceDefinition deviceDefinition, CoreDataSession session){
        DeviceSelection deviceSelection = new DeviceSelection();
        deviceSelection.type = deviceDefinition.getType().equals("device-module") ? DeviceType.DEVICE_MODULE : DeviceType.DEVICE_ROUTER;
        deviceSelection.vendor = deviceDefinition.getVendor();
        deviceSelection.protocol = deviceDefinition.getProtocol();
        deviceSelection.name = deviceDefinition.getName();
        deviceSelection.modelName = deviceDefinition.getModelName();
        deviceSelection.displayName = deviceDefinition.getDisplayName(session);
        // A definition without a model name uses its name instead, so modelName is never left null
        // by this step.
        if (deviceSelection.modelName == null){
            deviceSelection.modelName = deviceSelection.name;
        }
        deviceSelection.ccnProtocolSupport = deviceDefinition.isCcnProtocolSupport();
        deviceSelection.alwaysDownloadFullSource = deviceDefinition.isAlwaysDownloadFullSource();

        return deviceSelection;

    }


    /**
     * The device must also have a non-blank driver pattern and pass CJProduct's check on its
     * vendor string and name.
     */
    private boolean isDeviceAllowed( DeviceDefinition deviceDefinition) {
        // Filter out unknown devices and modules without driver pattern.
        if (!deviceDefinition.isKnown()) return false;
        if (deviceDefinition.getDriverPattern() == null || deviceDefinition.getDriverPattern().isBlank()) return false;
        String vendor = deviceDefinition.getVendor().toString();
        String name = deviceDefinition.getName();
        // check single product restriction
        return CJProduct.allowsDevice(vendor, name);
    }




    /**
     * Compares the canonical form of the target, with ".." and similar segments resolved, against
     * each allowed directory and returns on the first match.
     */
    protected void assertDescendency(Collection<File> fromDirs, File targetFile){
        //target file must be a descendant of one of the given directories
        try{
            for(File from : fromDirs){
                if(CJFileUtils.isDescendantOfFile(from, targetFile.getCanonicalFile())){
                    return;
                }
            }
            // The same message covers no match, an empty directory collection and an IOException
            // during canonicalization, so callers cannot tell these cases apart.
            throw new CJRuntimeException("download file is invalid");
        }catch(IOException e){
            throw new CJRuntimeException("download file is invalid");
        }

    }
}
