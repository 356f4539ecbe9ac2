/*
 * Runs automatic discovery over a list of CCN addresses, sending each address through a fixed
 * pipeline of six steps. The steps are inner classes that share this manager's context, retriever
 * and table flag, and they report progress, failures and skips to the context's observer. The
 * discovery context must be set before discoverDevices is called. That method first moves bus
 * routers to the front of the list, then runs the device-manager fixup to learn duplicate manager
 * addresses, and then scans each address in turn. Per-device exceptions become failure reports and
 * the loop continues; only cancellation ends the scan early.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.fixup.CcnDeviceManagerFixup;
import com.callazo.green.ccn.discovery.states.CcnFieldDataResolver;
import com.callazo.green.ccn.util.CcnDeviceDataRetriever;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderStatusObserver;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.ccn.exceptions.CcnOperationCancelledException;
import com.callazo.green.core.ccn.exceptions.NoCommDeviceStateException;
import com.callazo.green.core.ccn.exceptions.SkipDeviceDiscoveryException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryManager {
    private static final String FAIL_MSG = "Failed to complete device scan at ";
    private static final String DISCOVERY_CANCELLED = "Discovery has been cancelled by operator ";
    private static final String COMM_FAIL_MSG = "Failed to communicate to device ";
    /**
     * These are instance fields rather than static ones because each step is an inner class that
     * reads this manager's context, retriever and flags.
     */
    private final DiscoveryStep FIND_IN_FIELD = new FindInFieldStep();
    private final DiscoveryStep AUTO_RESOLVE_DEVICE_TYPE_MISMATCH = new AutoResolveDeviceTypeMismatchStep();
    private final DiscoveryStep CREATE_DEVICE = new CreateDeviceStep();
    private final DiscoveryStep DISCOVER_TABLES = new DiscoverTablesStep();
    private final DiscoveryStep GENERATE_LOGIC = new GenerateLogicStep();
    private final DiscoveryStep RESOLVE_DEVICE_STATE = new ResolveDeviceStateStep();
    private static final CcnAddress NO_ADDRESS = new CcnAddress(-1,-1);

    /**
     * The order of this list is the order in which steps run for each device. Later steps read the
     * existence state that FindInFieldStep sets, so that step must stay first.
     */
    private List<DiscoveryStep> discoverySteps = new ArrayList<DiscoveryStep>();
    /**
     * totalSteps is the number of addresses times the steps per device. totalStepsCompleted rises
     * by one for each performed step and is topped up once per device in incrementNumberOfSteps.
     */
    private int totalSteps = 0;
    private int totalStepsCompleted = 0;
    /**
     * Holds the address being scanned, read through getCurrentAttempt. It is reset to NO_ADDRESS
     * only when the loop ends normally, so after a cancellation it still holds the address that
     * was in progress.
     */
    CcnAddress currentAddress = NO_ADDRESS;
    /**
     * Filled by the fixup at the start of discoverDevices and read by ResolveDeviceStateStep to
     * trigger duplicate-manager resolution.
     */
    Set<CcnAddress> duplicateManagers = new HashSet<CcnAddress>();

    private UserSession userSession;
    private CvuDiscoveryContext context;
    private EquipmentBuilderStatusObserver discoveryClient;
    private CcnDeviceDataRetriever retriever;
    /**
     * Read each time DiscoverTablesStep performs, so changing it during a scan affects only the
     * devices that remain.
     */
    private boolean discoverTables;

    public DiscoveryManager(UserSession userSession) {
        this(userSession, new CcnDeviceDataRetriever());
    }

    public DiscoveryManager(UserSession userSession, CcnDeviceDataRetriever retriever) {
        this.userSession = userSession;
        this.retriever = retriever;

        discoverySteps.add(FIND_IN_FIELD);
        discoverySteps.add(AUTO_RESOLVE_DEVICE_TYPE_MISMATCH);
        discoverySteps.add(CREATE_DEVICE);
        discoverySteps.add(DISCOVER_TABLES);
        discoverySteps.add(GENERATE_LOGIC);
        discoverySteps.add(RESOLVE_DEVICE_STATE);
    }

    public boolean isDiscoverTables() {
        return discoverTables;
    }

    public void setDiscoverTables(boolean discoverTables) {
        this.discoverTables = discoverTables;
    }

    public void setDiscoveryObserver(EquipmentBuilderStatusObserver client) {
        discoveryClient = client;
    }

    public void setDiscoveryContext(CvuDiscoveryContext context) {
        this.context = context;
    }

    private int getNumberOfSteps() {
        return discoverySteps.size();
    }

    /**
     *
     * @param addresses A list of CcnAddresses to indicate various bus infos we might get passed
     * @return a set of potential router addresses on bus 0, one for each non-zero bus
     */
    private Set<CcnAddress> findPotentialRouterAddresses(List<CcnAddress> addresses) {
        // Example: inputs on buses 3, 3 and 0 give the single router address (0, 3). Insertion
        // order is kept, so routers are later prepended in the order their buses first appear.
        Set<CcnAddress> routers = new LinkedHashSet<CcnAddress>(); //set used to remove duplicates
        for (CcnAddress address : addresses) {
            if (!address.isBusZero()) {
                routers.add(new CcnAddress(0, address.getBus()));
            }
        }
        return routers;
    }

    /**
     *
     * @param ccnNetwork
     * @return CcnDeviceManager addresses that are duplicated
     */
    private Set<CcnAddress> fixupOutOfSyncDevices(CcnNetwork ccnNetwork) {
        // Runs before any device is scanned, so driver parameters and timesync settings are
        // refreshed first and the duplicate set is ready for ResolveDeviceStateStep.
        CcnDeviceManagerFixup fixupManager = createFixupManager(ccnNetwork);
        fixupManager.refreshDriverParameters();
        fixupManager.changeSystemTimesyncSettings();
        return fixupManager.getDuplicateDeviceManagerAddresses();
    }

    /**
     * Provide some factory method to make unit testing easier
     * @param ccnNetwork networks
     * @return a fixup manager
     */
    protected CcnDeviceManagerFixup createFixupManager(CcnNetwork ccnNetwork) {
        return new CcnDeviceManagerFixup(ccnNetwork);
    }

    void discoverDevices(List<CcnAddress> addresses) throws CJException {
        Set<CcnAddress> routerAddresses = findPotentialRouterAddresses(addresses);
        //to ensure routers are discovered first we remove them from the address list and then prepend them
        addresses.removeAll(routerAddresses);
        addresses.addAll(0, routerAddresses);
        duplicateManagers = fixupOutOfSyncDevices(context.getCcnNetwork());
        // Computed after the routers are prepended. For example, four bus-3 addresses plus router
        // (0, 3) give 5 × 6 = 30 steps.
        setTotalSteps(addresses.size() * getNumberOfSteps());

        try {
            for (CcnAddress address : addresses) {
                // Cancellation is checked between devices. A step running inside discoverDevice
                // can also throw the cancel exception, which is rethrown to here.
                context.checkCancelled();
                currentAddress = address;
                int stepsPerformed = discoverDevice(address);
                // Tops up the steps that did not run, because of a skip or a failure, so progress
                // still reaches the full count for each device.
                incrementNumberOfSteps(getNumberOfSteps(), stepsPerformed);
            }

            currentAddress = NO_ADDRESS;
        }
        catch (CcnOperationCancelledException e) {
            // Both the skipper and the external observer are told of the cancellation. The
            // remaining addresses are not scanned and their steps are never counted.
            context.getSkipper().operationHasBeenCanceled();
            discoveryClient.operationHasBeenCanceled();

            context.traceDetail(DISCOVERY_CANCELLED + userSession.getOperator().getDisplayName());
            context.getAuditLog().addDetail(DISCOVERY_CANCELLED + userSession.getOperator().getDisplayName());
        }
    }

    /**
     *
     * @param address of device
     * @return the number of steps that were performed on actual devices
     */
    private int discoverDevice(CcnAddress address) throws CcnOperationCancelledException {
        // A fresh info object is made for each address and linked to whatever device the network
        // already holds at that address.
        CcnDeviceInfo device = createCcnDeviceInfo(address, context.getCcnNetwork());

        if (!device.isInDB()) {
            context.traceDetail("Device " + address + " is not found in database");
        }

        context.getObserver().attempt(address);
        int stepsPerformed = 0;
        context.traceInfo("Discovering " + device.getCcnAddress(), true);
        context.beginTimestamp("start_dev_discovery", " to discover device " + device.getCcnAddress());
        try {
            CcnDeviceManager devManager = context.getCcnNetwork().findDeviceManagerFor(device.getCcnAddress());
            // A device manager affected by a download is reported as failed without running any
            // step; the caller then counts all six of its steps as done.
            if (devManager != null && devManager.isAffectedByDownload()) {
                notifyUser("Skipping device " +  device.getCcnAddress() + ": integrator is downloading");
                failed(device.getCcnAddress(), "Failed_to_complete_device_scan");
            }
            else {
                for (DiscoveryStep step : discoverySteps) {
                    // Checked before every step. A skip of this bus requested during a step
                    // therefore stops this device's remaining steps, and later devices on the same
                    // bus are reported skipped before their first step.
                    if (shouldSkipDevice(device.getCcnAddress())) {
                        context.getObserver().skipped(device.getCcnAddress());
                        break;
                    }

                    context.beginTimestamp(device.getCcnAddress() + step.name, " to " + step.name +
                                                                               " at address " + device.getCcnAddress());
                    step.perform(device);
                    // Only completed steps are counted here. A step that throws is not counted,
                    // and the caller adds the rest.
                    stepsPerformed += 1;
                    context.endTimestamp(device.getCcnAddress() + step.name);
                    incrementTotalSteps();
                }
            }
        }
        catch (SkipDeviceDiscoveryException e) {
            context.getObserver().skipped(device.getCcnAddress());
            notifyUser("Skipping device " + device.getCcnAddress());
        }
        catch (CcnOperationCancelledException e) {
            device.setErrorMsg(FAIL_MSG + device.getCcnAddress());
            throw e;  //handle elsewhere
        }
        catch (NoCommDeviceStateException e) {
            processNoCommException(e, device);
        }
        catch (CJException e) {
            processCJException(e, device);
        }

        // Reached after success, a skip or a handled failure, but not after cancellation.
        context.endTimestamp("start_dev_discovery");
        return stepsPerformed;
     }

    private void processCJException(CJException e, CcnDeviceInfo device) {
        // The default key for the failure report; only the 9012 branch replaces it.
        String msgKey = "Failed_to_complete_device_scan";
        String msg;
        // The error number picks the message. The two specific numbers get their own messages and
        // no user-session error notice. Every other error goes to notifyUserOfError with the
        // device's bus and element.
        if (e.getErrorNumber() == 9012) {
            msgKey = "point_limit_exceeded";
            msg = "Failed to instantiate device at " + device.getCcnAddress() + ": limit exceeded";
        }
        else if (e.getErrorNumber() == 9013) {
            // For a device that is not on bus 0, the integrator is reported at its router address;
            // for example, device (3, 10) gives (0, 3). A bus-0 device keeps its own address.
            CcnAddress oldIntegratorAddr = device.getCcnAddress();
            if (!oldIntegratorAddr.isBusZero()) {
                oldIntegratorAddr = new CcnAddress(0, device.getCcnAddress().getBus());
            }
            notifyUser("Creating_old_integrator_is_not_supported",
                       new String[]{oldIntegratorAddr.getUIString()});
            msg = "Failed to instantiate device at " + device.getCcnAddress() + ": Old style iVu Integrator at " + oldIntegratorAddr.getUIString() +
                  " cannot be created using auto discovery";
        }
        else {
            msg = FAIL_MSG + device.getCcnAddress() + ".  " + e.getMessage();
            userSession.notifyUserOfError(3053,
                                          msg,
                                          device.getCcnAddress().getBus(),
                                          device.getCcnAddress().getElement());
        }

        // Every branch then reports the failure, stores the message on the device, traces it, and
        // resets the context session before the next device.
        failed(device.getCcnAddress(), msgKey);
        device.setErrorMsg(msg);
        context.traceError(msg, e);
        context.resetSession();
    }

    private void processNoCommException(NoCommDeviceStateException e, CcnDeviceInfo device) {
        String msg = COMM_FAIL_MSG + device.getCcnAddress() + " " + e.getMessage();
        // Unlike processCJException, this sets the device state to NO_COMM and shows the message
        // text to the user directly.
        device.setState(CcnDeviceInfo.NO_COMM);
        device.setErrorMsg(msg);
        notifyUser(msg);
        failed(device.getCcnAddress(), "Failed_to_complete_device_scan");
        context.traceError(msg, e);
        context.resetSession();
    }

    private void incrementNumberOfSteps(int totalStepsPerDevice, int stepsPerformed) {
        // Example: with six steps per device and two performed before a skip, four are left and
        // added. When all six ran, nothing is added and no extra report is sent.
        int stepsLeft = totalStepsPerDevice - stepsPerformed;
        if (stepsLeft > 0) {
            totalStepsCompleted += stepsLeft;
            context.getObserver().reportProgress(getTotalSteps(), getTotalStepsCompleted());
        }
    }

    private boolean shouldSkipDevice(CcnAddress address) {
        // A device is skipped when its bus equals the bus the skipper currently marks as skipped.
        int skippedBus = context.getSkipper().getSkippedBus();
        return address.getBus() == skippedBus;
    }

    private void failed(CcnAddress addr, String message) {
        context.getObserver().failure(addr, message, null);
    }

    private void notifyUser(String message, String[] parameters) {
        // This form passes the parameters with a true flag, while the plain overload below passes
        // null parameters with a false flag.
        context.getObserver().notifyUser(message, parameters, true);
    }

    private void notifyUser(String message) {
        context.getObserver().notifyUser(message, null, false);
    }

    /**
     * resolves a mismatch in the database with the CcnDeviceInfo in the front end.
     * <p/>
     * the bean should have already been changed from what is in the db and this will pick up those differences
     * and apply them to the field data object
     * @param bean with the new resolution data
     * @throws CJException
     */
    public void resolveMismatches(CcnDiscoveredDevice bean) throws CJException {
        // No discovery steps run here. A resolver built over an info object made from the edited
        // bean applies the manual resolution and then saves it.
        CcnDeviceInfo device = createCcnDeviceInfo(bean);
        CcnFieldDataResolver resolver = createResolver(device);
        resolver.doManualResolve(bean);
        resolver.saveChanges();
    }

    public CcnAddress getCurrentAttempt() {
        return currentAddress;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /**
     * sets the total number of steps.  Should be called by discoverDevices.
     * @param totalSteps - then new totalSteps number
     */
    private void setTotalSteps(int totalSteps) {
        // Also resets the completed count to zero and reports it, so progress restarts with each
        // discoverDevices call.
        this.totalSteps = totalSteps;
        this.totalStepsCompleted = 0;
        context.getObserver().reportProgress(getTotalSteps(), getTotalStepsCompleted());
    }

    public int getTotalStepsCompleted() {
        return totalStepsCompleted;
    }

    /**
     * increments total steps by one.  should be called once for every step applied against each device
     */
    private void incrementTotalSteps() {
        // Called after each performed step in discoverDevice; incrementNumberOfSteps adds the
        // steps that did not run.
        totalStepsCompleted += 1;
        context.getObserver().reportProgress(getTotalSteps(), getTotalStepsCompleted());
    }

    /**
     * Since the resolver is stateful and depends on external data, it should be created by the DiscoveryManager
     * which is preferred to having a different class create it.  Provide a protected factory method to make
     * unit testing a bit easier.
     *
     * @param device The device info for which the resolver will operator
     * @return a new resolver
     */
    protected CcnFieldDataResolver createResolver(CcnDeviceInfo device) {
        return new CcnFieldDataResolver(device, context);
    }

    private CcnDeviceInfo createCcnDeviceInfo(CcnAddress address, CcnNetwork ccnNetwork) {
        // A subclass that overrides the single-argument factory still gets the network's device
        // attached here.
        CcnDevice ccnDevice = ccnNetwork.findDeviceFor(address);
        CcnDeviceInfo device = createCcnDeviceInfo(address);
        device.setCcnDevice(ccnDevice);
        return device;
    }

    protected CcnDeviceInfo createCcnDeviceInfo(CcnAddress address) {
        return new CcnDeviceInfo(address);
    }

    protected CcnDeviceInfo createCcnDeviceInfo(CcnDiscoveredDevice discoveredDevice) {
        return new CcnDeviceInfo(discoveredDevice);
    }

    /**
     * Each step receives the same device info for one address and may read state that earlier
     * steps set. The name labels the timestamps.
     */
    private abstract class DiscoveryStep {

        private final String name;

        DiscoveryStep(String name) {
            this.name = name;
        }

        abstract public void perform(CcnDeviceInfo device) throws CJException;

        @Override
        public String toString() {
            return name;
        }
    }

    private class FindInFieldStep extends DiscoveryStep {

        FindInFieldStep() {
            super("Find Device In Field");
        }

        @Override
        public void perform(CcnDeviceInfo device) throws CJException {
            CcnNetwork ccnNetwork = context.getCcnNetwork();
            CcnConnection ccnConnection = ccnNetwork.getCcnConnection();
            String msgKey;
            String msg;

            try {
                CcnFieldData fieldData = retriever.fetchFieldData(device.getCcnAddress(),
                                                                  ccnNetwork.getCcnConnection());
                context.getAuditLog().addDetail("Found device " + device.getCcnAddress() + " in the field");
                device.setFieldData(fieldData);
            }
            catch (CJException e) {
                msgKey = "Failed_to_complete_device_scan";
                device.setState(CcnDeviceInfo.NO_COMM);
                failed(device.getCcnAddress(), msgKey);
                context.traceDetail("Read device table failed for " + device.getCcnAddress(), e);
                // The device error message is set only when the connection itself is down;
                // otherwise only the trace records the cause.
                if (!ccnConnection.isConnected()) { //if CCN connection is not established report the connection failure
                    Object[] msgArguments = {ccnNetwork.getCcnConnection().getIpAddress()};
                    msg = FAIL_MSG + device.getCcnAddress() + ".  " + ErrorNumber.numberToText(
                            9004, false, msgArguments);
                    device.setErrorMsg(msg);
                    context.traceError(msg, e);
                } 
            }
            finally {
                // Runs on success and on failure alike, so the existence state that later steps
                // check is always set.
                device.determineExistenceState();
            }
            // Only devices found in the field are validated. An exception from validation ends
            // this device's remaining steps.
            if (device.isInField()) {
                validateCcnDiscoveryAllowed(device, ccnNetwork);
            }
        }
    }

    private void validateCcnDiscoveryAllowed(CcnDeviceInfo device, CcnNetwork ccnNetwork) throws CcnDiscoveryException {
        String model = device.getFieldData().getModel();
        CcnDeviceType deviceType = CcnDeviceType.valueOfCcnModel(model);
        // Types that are discoverable when a device manager already exists are rejected only when
        // their BACnet part is missing. All other types are rejected when they are not
        // discoverable at all.
        if (deviceType.isCcnDiscoverableIfDeviceManagerAlreadyExists()) {
            //This is for iVu device discovery.
            if (device.isBACnetPartMissing(ccnNetwork)) {
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.DISCOVERY_CREATION_IS_NOT_SUPPORTED_USE_OPEN_DISCOVERY,
                                                null, null,
                                                new String[]{getCcnDeviceTypeName(deviceType, model)});
            }
        }
        else if (!deviceType.isCcnDiscoverable()) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.DISCOVERY_CREATION_IS_NOT_SUPPORTED,
                                            null, null,
                                            new String[]{getCcnDeviceTypeName(deviceType, model)});
        }
    }

    private String getCcnDeviceTypeName(CcnDeviceType ccnDeviceType, String fieldModel){
        // The name falls back in order: first the CCN pic; for device managers, the definition's
        // display name, or the BACnet model name if no definition is found; and finally the field
        // model if the name is still empty.
        String name = ccnDeviceType.getCcnPic();
        if(ccnDeviceType.isIvuDeviceManager()) {
            try {
                DeviceDefinition deviceDefinition = DeviceDefinition.getDefinition((short) 233, DeviceDefinition.Vendor.carrier.toString(), ccnDeviceType.getBacnetDefinitionName());
                name = deviceDefinition.getDisplayName(context.getSession());
            }catch (CoreNotFoundException ignored){
                name = ccnDeviceType.getBacnetModelName(); //very unlikely to happen, but if it does resort to the static type.
            }
        }
        if (name.isEmpty()) {//modelNames should be present in the database but we need to make sure we have something to print at least
            name = fieldModel;
        }
        return name;
    }

    /**
     * Discovers the tables of the given device.  Errors are reported to the user and traced.
     *
     * @param device the device for which tables are discovered
     */
    private void discoverTables(CcnDeviceInfo device) {
        context.beginTimestamp(device.getCcnAddress() + DISCOVER_TABLES.name, " to " + DISCOVER_TABLES.name +
                                                                              " at address " + device.getCcnAddress());
        try {
            CcnDevice ccnDevice = device.getCcnDevice(context.getSession());
            CcnTableDiscoveryObserver tableObserver = context.getTableObserver();
            retriever.loadTables(ccnDevice, tableObserver);
        }
        catch (CJException e) {
            String msg = "Error discovering tables for device " + device.getCcnAddress();
            notifyUser(msg + " : " + e.getMessage());
            context.traceError(msg, e);
        }
        context.endTimestamp(device.getCcnAddress() + DISCOVER_TABLES.name);
    }

    private class ResolveDeviceStateStep extends DiscoveryStep {

        ResolveDeviceStateStep() {
            super("Resolve device state");
        }

        @Override
        public void perform(CcnDeviceInfo device) throws CJException {
            CcnFieldDataResolver resolver = createResolver(device);
            // Only addresses the fixup flagged as duplicate managers get duplicate resolution.
            if (duplicateManagers.contains(device.getCcnAddress())) {
                resolver.resolveDuplicateDeviceManagerAddress();
            }
            // Integrator element mismatch detection is skipped for devices that FindInFieldStep
            // marked NO_COMM.
            if (device.getState() != CcnDeviceInfo.NO_COMM) {
                resolver.detectIntegratorElementMismatch();
            }
            resolver.doAutomaticResolve();

            // The needs-discovery flag is cleared only for EXISTING or VERSION_MISMATCH devices,
            // and it is saved along with the other changes.
            if (shouldClearFlagNeedsDiscovery(device)) {
                resolver.resetNeedsDiscoveryFlag(context.getSession());
            }
            resolver.saveChanges();
        }

        private boolean shouldClearFlagNeedsDiscovery(CcnDeviceInfo device) {
            return device.getState() == CcnDeviceInfo.EXISTING ||
                   device.getState() == CcnDeviceInfo.VERSION_MISMATCH;
        }
    }

    private class DiscoverTablesStep extends DiscoveryStep {

        DiscoverTablesStep() {
            super("Start table discovery");
        }

        @Override
        public void perform(CcnDeviceInfo device) {
            // Tables are loaded only when table discovery is enabled and the device was found in
            // the field.
            if (discoverTables && device.isInField()) {
                discoverTables(device);
            }
        }
    }

    private class GenerateLogicStep extends DiscoveryStep {

        GenerateLogicStep() {
            super("Generate Logic through Equipment Builder");
        }

        @Override
        public void perform(CcnDeviceInfo device) throws CJException {
            // Equipment builder data is fetched only for devices in the field that must have
            // equipment generated; the skipper is passed along with the request.
            if (device.isInField() && device.mustGenerateEquipment()) {
                CcnConnection ccnConnection = context.getCcnNetwork().getCcnConnection();
                CcnEquipmentBuilderData ebData = retriever.fetchEquipmentBuilderData(device.getFieldData(), ccnConnection,
                                                                                     context.getSkipper());
                device.setEquipmentBuilderData(ebData);
            }
        }
    }

    private class CreateDeviceStep extends DiscoveryStep {

        CreateDeviceStep() {
            super("Create device in database");
        }

        @Override
        public void perform(CcnDeviceInfo device) throws CJException {
            // Only NEW devices are created. This step runs after the type-mismatch step, which
            // acts only on EXISTING devices.
            if (device.getState() == CcnDeviceInfo.NEW) {
                CcnFieldDataResolver resolver = createResolver(device);
                resolver.findOrCreateCcnDevice();
                resolver.saveChanges();
            }
        }
    }

    private class AutoResolveDeviceTypeMismatchStep extends DiscoveryStep {

        AutoResolveDeviceTypeMismatchStep() {
            super("Detect and auto-resolve device type mismatch");
        }

        @Override
        public void perform(CcnDeviceInfo device) throws CJException {
            // A type change is auto-resolved only for an existing device that has no descendant
            // devices in the network.
            if (device.getState() == CcnDeviceInfo.EXISTING && device.hasDifferentType()
                    && !device.hasDescendantDevices(context.getCcnNetwork())) {
                CcnFieldDataResolver resolver = createResolver(device);
                resolver.resolveTypeMismatch();
                resolver.saveChanges();
            }
        }
    }
}
