/*
 * Equipment wraps a CoreNode, treated as a CoreEquipmentNode, and maps it to and from
 * EquipmentRecord: its definition, program number, icon, views, change-reason flag and the debug
 * mode of the device that holds it. applyValues writes the record field by field, and asRecord and
 * getTraits read the same values back for display. Changes to the definition and views are refused
 * while the attached Device prevents downloads. updateFromSal starts the equipment builder, checks
 * the library through UpdataCallbacks, and updates files only when an update exists and the
 * controller is not newer, unless forced. Each call also schedules a delayed builder shutdown on
 * one shared executor.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.commissioningtree.record.CcnAddressRecord;
import com.callazo.green.commissioningtree.record.EquipmentAssociationRecord;
import com.callazo.green.commissioningtree.record.EquipmentRecord;
import com.callazo.green.commissioningtree.record.EquipmentResponseRecord;
import com.callazo.green.commissioningtree.record.UpdateStatusRecord;
import com.callazo.green.commissioningtree.record.ViewRecord;
import com.callazo.green.commissioningtree.service.DeviceCrudService;
import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.commissioningtree.utility.ViewFileSetHelper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderManager;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.UpdateFromLibraryHelper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Equipment extends BaseNodeWithDisplayName {
    /**
     * Single-thread scheduler shared by every Equipment; each updateFromSal call queues one
     * builder shutdown on it. Once the static listener shuts it down on database close, further
     * schedule calls are rejected by the executor.
     */
    private static final ScheduledThreadPoolExecutor shutdownSalExecutor = new ScheduledThreadPoolExecutor(1, new NamedDefaultThreadFactory("EQB_Delay_Shutdown"));
    private static final int SHUTDOWN_EQB_DELAY_MINUTES = 5;
    static {
        // Registered once, at class load, so the scheduler thread stops together with the
        // database.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            public void databaseClose() {
                shutdownSalExecutor.shutdown();
            }
        });
    }

    public Equipment(CoreNode node) {
        super(node);
    }

    /**
     * Creates new equipment under the given parent.
     * @param parent CoreNode where to clone the new equipment to
     * @param definition the equipment definition name
     * @return the new Equipment
     */
    public static Equipment createEquipment(CoreNode parent, String definition) throws CJException {
        // The parent must be in tree 1 and have node type 9 or 5. Any other type throws
        // IllegalArgumentException naming the type, before any node is cloned.
        short nodeType = parent.getNodeType();
        if (!parent.isInTree(1))
            throw new IllegalArgumentException("Equipment parent must be in GEO tree");
        if (nodeType != 9 && nodeType != 5)
            throw new IllegalArgumentException("Invalid parent type '" + NodeType.toString(nodeType) + "' for Equipment");

        /* default node type */
        CoreNode eqNode = cloneNoAudit(parent, "/defs/master/bacnet/new_equipment");
        Equipment equipment = new Equipment(eqNode);
        // The clone is made without an audit entry, and the audit is recorded here once the new
        // node is wrapped, before its definition is set.
        equipment.auditHere();

        ((CoreEquipmentNode) eqNode).setDefinitionNoPhantom(definition);

        return equipment;
    }

    /**
     * Each setErrorField call names the field about to be written, so the last name set at the
     * time of a throw is the failing field. deviceDebugMode and requireChangeReason both come
     * after the "requireChangeReason" marker. A null instance, deviceDebugMode or
     * requireChangeReason leaves the stored value unchanged, and setDefinition and setAltIcon
     * ignore null too.
     */
    public void applyValues(EquipmentRecord equipmentRecord) throws CJException
    {
        setErrorField("refName");
        setReferenceName(equipmentRecord.refName);
        setErrorField("displayName");
        setDisplayName(equipmentRecord.displayName);
        setErrorField("definition");
        setDefinition(equipmentRecord.definition);
        setErrorField("instance");
        if (equipmentRecord.instance!=null)
            setInstance(equipmentRecord.instance);
        setErrorField("notations");
        setNotations(equipmentRecord.notations);
        setErrorField("altIcon");
        setAltIcon(equipmentRecord.altIcon);
        setErrorField("views");
        setViews(equipmentRecord.views);
        setErrorField("requireChangeReason");
        if (equipmentRecord.deviceDebugMode != null)
            setDeviceDebugMode(equipmentRecord.deviceDebugMode);
        if (equipmentRecord.requireChangeReason != null)
            setRequiresChangeReason(equipmentRecord.requireChangeReason);
    }

    /**
     * Returns the equipment definition name.
     * @return the equipment definition name
     */
    @NotNull
    public String getDefinition() {
        return ((CoreEquipmentNode) node).getDefinitionName();
    }

    /**
     * Sets the equipment definition. This method will not actually change the
     * definition if the provided value is the same as the existing definition.
     *
     * @param definition the new definition
     * @throws CJException any exception during change
     */
    public void setDefinition(@Nullable String definition) throws CJException {
        // A null or unchanged definition returns before the download check, so a record that
        // repeats the current definition passes even on a device that prevents downloads.
        if (definition == null || definition.equals(getDefinition()))
            return;

        if (isDownloadPrevented()) {
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads", getAuthorsPreventingDownload()));
        }
        ((CoreEquipmentNode) node).changeDefinition(definition, null);
    }

    public int getInstance() {
        return ((CoreEquipmentNode) node).getProgramNumber();
    }

    /**
     * Validation runs only when the number changes, so re-applying the current instance never
     * fails validation.
     */
    public void setInstance(int value) throws CJException {
        if (value != getInstance()) {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
            EquipmentUtility.validateInstanceNumber(eqNode, value);
            eqNode.setProgramNumber(value);
        }
    }

    /**
     * Writes only on a real change, avoiding a needless node update when a record repeats the
     * current flag.
     */
    public void setRequiresChangeReason(boolean value) {
        if (value != getRequiresChangeReason())
           ((CoreEquipmentNode)node).setRequiresChangeReason(value);
    }

    public boolean getRequiresChangeReason() {
        return node.getRequiresChangeReason();
    }

    @NotNull
    public List<ViewRecord> getViews() {
        // Rebuilt from the node on every call; it is not cached.
        return new ViewFileSetHelper().getAttachedViews(node);
    }

    public void setViews(List<ViewRecord> views) throws CJException{
        // The download check runs before any comparison, so this throws on a download-preventing
        // device even when the list is unchanged.
        if (isDownloadPrevented()) {
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads", getAuthorsPreventingDownload()));
        }
        new ViewFileSetHelper().setAttachedViews(node, views);
    }

    @NotNull
    public String getAltIcon() {
        // Falls back to "generic.gif" when no icon is stored. The CCN name "generic_cr.gif" is
        // reported as "generic.gif", so a CCN node set to "generic.gif" reads back the same value.
        // Setting it again then returns early in setAltIcon.
        String altIcon = node.getAttribute(CoreNodeConstants.ALT_ICON, "generic.gif");
        if ("generic_cr.gif".equals(altIcon)) {
            altIcon = "generic.gif";
        }
        return altIcon;
    }

    public void setAltIcon(@Nullable String value) throws CJDataValueException {
        // Compared against the normalized getter, so "generic.gif" counts as unchanged on a CCN
        // node that stores "generic_cr.gif".
        if (value == null || value.equals(getAltIcon()))
            return;
        // A blank value or disabled alternate icons fall back to the definition's icon.
        if (value.isBlank() || !showAlternateIcon()) {
            // The icon is copied from the definition node. If that node is not found, the fault is
            // logged and the stored icon stays as it was, with no exception to the caller.
            try {
                CoreNode eqDef = node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                node.setAttribute(CoreNodeConstants.ALT_ICON, eqDef.getAttribute(CoreNodeConstants.ALT_ICON));
            }catch (CoreNotFoundException e) {
                CJProduct.logFault("Cannot find definition", e);
            }
            return;
        }

        List<EquipmentIconUtility.EquipmentIcon> equipmentIcons  = EquipmentIconUtility.getAvailableEquipmentIcons();
        // Takes the first available icon whose image name equals the value exactly, case included.
        Optional<EquipmentIconUtility.EquipmentIcon> match  = equipmentIcons.stream().filter(equipmentIcon -> value.equals(
            equipmentIcon.getImageName())).findFirst();
        // "generic.gif" is accepted even without a matching entry in the available icons.
        boolean isGeneric = "generic.gif".equals(value);
        // For example, "pump.gif" with no matching entry throws CJDataValueException, while
        // "generic.gif" passes even when the list is empty.
        if (!match.isPresent() && !isGeneric) {
            throw new CJDataValueException("'" + value + "' is not a valid equipment icon name");
        }
        String useValue = value;
        // CCN equipment stores its generic icon under a different name.
        if (isGeneric && ((CoreEquipmentNode)node).isCcn()) {
            useValue = "generic_cr.gif";
        }
        node.setAttribute(CoreNodeConstants.ALT_ICON, useValue);
    }

    /**
     * ALL returns all equipment like this one, and PEERS limits that to its network. ONE or any
     * other value returns an immutable one-element list holding this node.
     */
    public List<CoreEquipmentNode> getAllAffected(AffectState affectState) {
        EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreEquipmentNode)node);
        if (affectState == AffectState.ALL)
            return helper.findEquipmentLikeMe();
        if (affectState == AffectState.PEERS)
            return helper.findEquipmentLikeMeInNetwork();
        return List.of((CoreEquipmentNode)node);
    }

    /**
     * The first field is TRUE for CCN equipment. The bus and element address is included only when
     * a CCN control device is found. A CcnException, including the one raised here for a null
     * device, still yields a CCN record without an address. A CoreNotFoundException from getDevice
     * propagates to the caller.
     */
    public EquipmentAssociationRecord getAssociatedDevice() throws CoreNotFoundException, CcnException {
        EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreEquipmentNode)node);
        if (helper.isCcnEquipment()) {
            try {
                CcnDevice ccnDevice = CcnFactory.instance().createCcnEquipment((CoreEquipmentNode)node).getCcnDevice();
                if (ccnDevice == null)
                    throw new CcnException("No CCN control device for this equipment");
                return new EquipmentAssociationRecord(Boolean.TRUE, helper.getDevice().getDisplayName(), new CcnAddressRecord(ccnDevice.getCcnAddress().getBus(), ccnDevice.getCcnAddress().getElement()));
            }
            catch (CcnException e) {
                return new EquipmentAssociationRecord(Boolean.TRUE, helper.getDevice().getDisplayName(), null);
            }
        }
        return new EquipmentAssociationRecord(Boolean.FALSE, helper.getDevice().getDisplayName(), null);
    }

    /**
     * Gives a blank form for a new equipment: empty strings, instance 0, no views, affect states
     * ONE, user-created set and debug mode off. Traits come only from getTemplateTraits, because
     * no node exists yet, and the id is empty.
     */
    public static EquipmentResponseRecord getNewTemplateRecord(CoreNode parent) {
        EquipmentRecord rec = new EquipmentRecord();
        rec.refName = "";
        rec.displayName = "";
        rec.notations = "";
        rec.definition = "";
        rec.instance = 0;
        rec.altIcon = "";
        rec.views = Collections.emptyList();
        rec.requireChangeReason = false;

        rec.definitionAffectState = AffectState.ONE;
        rec.viewsAffectState = rec.definitionAffectState;
        rec.isUserCreated = true;
        rec.deviceDebugMode = Boolean.FALSE;

        EquipmentResponseRecord equipmentResponseRecord = new EquipmentResponseRecord();
        equipmentResponseRecord.id = "";
        equipmentResponseRecord.properties = rec;
        equipmentResponseRecord.traits = getTemplateTraits();

        return equipmentResponseRecord;
    }

    /**
     * The reverse of applyValues. definitionAffectState is ALL when the helper reports multiple
     * instances and ONE otherwise, and viewsAffectState always copies it.
     */
    public EquipmentRecord asRecord() {
        EquipmentRecord rec = new EquipmentRecord();
        rec.refName = getReferenceName();
        rec.displayName = getDisplayName();
        rec.notations = getNotations();
        rec.definition = getDefinition();
        rec.instance = getInstance();
        rec.altIcon = getAltIcon();
        rec.views = getViews();
        rec.requireChangeReason = getRequiresChangeReason();

        rec.definitionAffectState = new EquipmentNodeHelper((CoreEquipmentNode)node).isMultipleInstances() ? AffectState.ALL : AffectState.ONE;
        rec.viewsAffectState = rec.definitionAffectState;
        rec.isUserCreated = new EquipmentNodeHelper((CoreEquipmentNode)node).isUserCreated();
        rec.deviceDebugMode = getDeviceDebugMode();
        return rec;
    }

    /**
     * Reports false when the equipment's device node cannot be found; the found node is cast to
     * CoreHWDevice.
     */
    private boolean isDebugModeSupportedByDevice() {
        try {
            CoreNode deviceNode = node.findMyDevice();
            return new OptimizeDownloadSettings().isDebugModeSupported((CoreHWDevice)deviceNode);
        } catch (CoreNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Reads whether debug mode is enabled on the device, and reports false when there is no
     * device.
     */
    public boolean getDeviceDebugMode() {
        try {
            CoreNode deviceNode = node.findMyDevice();
            return new OptimizeDownloadSettings().isDebugModeSupportedEnabled((CoreHWDevice)deviceNode);
        } catch (CoreNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Writes only when the value differs and the device supports debug mode. A device lost between
     * the checks and the write is ignored silently.
     */
    public void setDeviceDebugMode(boolean value) {
        if (value != getDeviceDebugMode() && isDebugModeSupportedByDevice()) {
            try {
                CoreNode deviceNode = node.findMyDevice();
                new OptimizeDownloadSettings().setDebugMode((CoreHWDevice)deviceNode, value);
            }catch (CoreNotFoundException ignored) { }
        }
    }

    /**
     * The download check box is offered only when SingleViewAssignment is unsupported, the
     * equipment is not CCN and its device is not a programmable controller.
     */
    private boolean showDownloadCheckOption() {
        EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreEquipmentNode)node);
        return !Feature.SingleViewAssignment.isSupported() && !helper.isCcnEquipment() && !isProgrammableController();
    }

    /**
     * Stays false when the device cannot be found.
     */
    private boolean isProgrammableController() {
        boolean isProgrammableController = false;
        try {
            CoreNode deviceNode = node.findMyDevice();
            isProgrammableController = new OptimizeDownloadSettings().isProgrammableController((CoreHWDevice)deviceNode);
        } catch (CoreNotFoundException ignored) {
        }
        return isProgrammableController;
    }

    @Override
    public Map<String, Object> getTraits() {
        // Starts from the template traits and overwrites hasDebugMode, supportsDownloadCheckBox,
        // supportsLON, dbid and enableAlternateIcon with live values. The LinkedHashMap keeps the
        // template's key order and adds the remaining keys at the end; changeReasonSupported keeps
        // its template value.
        Map<String, Object> traits = getTemplateTraits();
        traits.put("hasDebugMode", isDebugModeSupportedByDevice());
        traits.put("supportsDownloadCheckBox", showDownloadCheckOption());
        traits.put("supportsLibraryUpdate", supportLibraryUpdate());
        traits.put("supportsLON", supportsLON());
        traits.put("dbid", node.getDbidObject());
        traits.put("enableAlternateIcon", showAlternateIcon());
        traits.put("preventsDownloads", isDownloadPrevented());
        traits.put("authorPreventingDownload", getAuthorsPreventingDownload());

        return traits;
    }

    /**
     * Library update is offered only when the helper reports the equipment updateable and its
     * device does not prevent downloads.
     */
    private boolean supportLibraryUpdate() {
        return new EquipmentNodeHelper((CoreEquipmentNode)node).isUpdateable() && !isDownloadPrevented();
    }

    /**
     * True only for a BACnet device that supports LON, with PointConfiguration supported and
     * user-created equipment. A missing device gives false.
     */
    private boolean supportsLON() {
        try {
            CoreNode deviceNode = node.findMyDevice();
            return (deviceNode instanceof CoreBACnetHWDevice &&
                    Feature.PointConfiguration.isSupported() &&
                    ((CoreBACnetHWDevice) deviceNode).supportsLON()) &&
                    new EquipmentNodeHelper((CoreEquipmentNode)node).isUserCreated();
        } catch (CoreNotFoundException ignored) {
        }
        return false;
    }

    /**
     * A new mutable map on each call, so getTraits can add to it without affecting other callers.
     */
    private static Map<String, Object> getTemplateTraits() {
        Map<String, Object> traits = new LinkedHashMap<>();
        traits.put("changeReasonSupported", Feature.SecurityDomains.isSupported());
        traits.put("hasDebugMode", Boolean.FALSE);
        traits.put("supportsDownloadCheckBox", Boolean.TRUE);
        traits.put("supportsLON", Boolean.FALSE);
        traits.put("dbid", 0L);
        traits.put("enableAlternateIcon", showAlternateIcon());
        return traits;
    }

    /**
     * Captures whichever outcome UpdateFromLibraryHelper reports. Every callback overwrites all
     * five fields, so the record holds the last call, and each updateFromSal call uses a fresh
     * instance.
     */
    private static class UpdataCallbacks implements UpdateFromLibraryHelper.Callbacks {
        UpdateStatusRecord updateStatusRecord = new UpdateStatusRecord();

        @Override
        public void handleCheckResponse(boolean controllerIsNewerFlag, File currentFile, File salFile, EquipmentFileSet updatedFileSet) {
            updateStatusRecord.notAvailable = Boolean.FALSE;
            updateStatusRecord.controllerIsNewer = controllerIsNewerFlag;
            // A null library file is stored as an empty name; currentFile and updatedFileSet are
            // dereferenced without a null check.
            updateStatusRecord.salFile = salFile != null ? salFile.getName() : "";
            updateStatusRecord.controllerFile = currentFile.getName();
            updateStatusRecord.newFiles = updatedFileSet.getFileNames();
        }

        @Override
        public void handleUpdateResults(String name, EquipmentFileSet equipmentFileSet) {
            updateStatusRecord.notAvailable = Boolean.FALSE;
            updateStatusRecord.controllerIsNewer = Boolean.FALSE;
            updateStatusRecord.salFile = "";
            updateStatusRecord.controllerFile = name;
            updateStatusRecord.newFiles = equipmentFileSet.getFileNames();
        }

        @Override
        public void handleUpdateNotAvailable() {
            updateStatusRecord.notAvailable = Boolean.TRUE;
            updateStatusRecord.controllerIsNewer = Boolean.FALSE;
            updateStatusRecord.salFile = "";
            updateStatusRecord.controllerFile = "";
            updateStatusRecord.newFiles = Collections.emptyList();
        }
    }

    /**
     * The outcome decides whether files change. notAvailable TRUE returns at once.
     * controllerIsNewer TRUE with force false returns the check result without updating. With
     * force true the update runs and the record is overwritten by handleUpdateResults if the
     * helper calls it. Nodes in category 8192 use the control-program check and update, and others
     * use the device ones.
     */
    public UpdateStatusRecord updateFromSal(@NotNull AffectState affects, boolean force) throws CJException {
        EquipmentBuilderManager.instance().startUpEquipmentBuilder();
        // The shutdown is queued before the check, so it runs five minutes later whether the
        // update succeeds, returns early or throws. Each call queues its own shutdown.
        shutdownSalExecutor.schedule(this::shutdownEquipmentBuilder, SHUTDOWN_EQB_DELAY_MINUTES, TimeUnit.MINUTES);

        UpdataCallbacks uploadCallbacks = new UpdataCallbacks();
        UpdateFromLibraryHelper updateFromLibraryHelper = new UpdateFromLibraryHelper(uploadCallbacks);
        boolean isEquipment = node.isInCategory(8192);
        if (isEquipment)
            updateFromLibraryHelper.checkControlProgram((CoreEquipmentNode)node, node.getSession());
        else
            updateFromLibraryHelper.checkDevice((CoreEquipmentNode)node);
        if (Boolean.TRUE.equals(uploadCallbacks.updateStatusRecord.notAvailable))
            return uploadCallbacks.updateStatusRecord;
        if (Boolean.TRUE.equals(uploadCallbacks.updateStatusRecord.controllerIsNewer) && !force)
            return uploadCallbacks.updateStatusRecord;;
        if (isEquipment)
            updateFromLibraryHelper.updateFiles((CoreEquipmentNode)node, affects);
        else
            updateFromLibraryHelper.updateDeviceFiles((CoreEquipmentNode)node, affects);
        return uploadCallbacks.updateStatusRecord;
    }

    private void shutdownEquipmentBuilder() {
        EquipmentBuilderManager.instance().shutdownEquipmentBuilder();
    }

    /**
     * @return true if equipment icons are supported and generic equipment icons are not.
     */
    private static boolean showAlternateIcon() {
        return (Feature.EquipmentIcons.isSupported() && !Feature.GenericEquipmentIcons.isSupported());
    }

    /**
     * Returns null when the device node cannot be found, and every caller treats that as no
     * restriction.
     */
    @Nullable
    private Device getAttachedDevice() {
        try {
            return DeviceCrudService.getDevice(node.findMyDevice());
        } catch (CoreNotFoundException e) {
            return null; // thrown when controller no longer exist
        }
    }

    /**
     * Without an attached device, downloads count as allowed.
     */
    public boolean isDownloadPrevented() {
        Device device = getAttachedDevice();
        if (device != null) {
            return device.isDownloadPrevented();
        }
        return false;
    }

    /**
     * Gives an empty string when there is no device; the value feeds the error message lookup and
     * the authorPreventingDownload trait.
     */
    private String getAuthorsPreventingDownload() {
        Device device = getAttachedDevice();
        if (device != null) {
            return device.getAuthorsPreventingDownload();
        }
        return "";
    }
}
