package com.callazo.green.core.data;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueLengthException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.configurable.ConfigurableBase;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.gcp.GcpWalker;
import com.callazo.green.core.gen5.driverupgrade.Gen5DriverUpgradeDowngradeFactory;
import com.callazo.green.core.gen5.driverupgrade.Gen5DriverUpgradeDowngradeHandler;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.DriverModelInfo;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class CoreEquipmentNode extends WeakNode{
    /**
     * Registers a change callback for when equipment is attached, detached,
     * deleted or has its definition set, changed or reloaded.
     */
    public static void registerChangeCallback(EqChangeCallback cb){
        eqChangeCallbacks.add(cb);
    }


    /**
     * Unregisters a change callback
     */
    public static void unregisterChangeCallback(EqChangeCallback cb){
        // Only one registration is removed, so a callback added twice stays registered once.
        if(eqChangeCallbacks.contains(cb)){
            eqChangeCallbacks.remove(cb);
        }
    }

    /**
     * Interface for a change callback;
     */
    public interface EqChangeCallback{
        void attached(CoreEquipmentNode equipment);
        void detached(CoreEquipmentNode equipment,CoreHWDevice device);
        void reloaded(CoreEquipmentNode equipment,String originalDefinition);
        void deleted(CoreEquipmentNode equipment,String originalDefinition);
        void definitionChanged(CoreEquipmentNode equipment,String originalDefinition);
        void definitionSet(CoreEquipmentNode equipment);
    }
    /**
     * List of all change callbacks
     */
    private static List<EqChangeCallback> eqChangeCallbacks = new ArrayList<EqChangeCallback>();

    private final static CJTrace trace = new CJTrace(CoreEquipmentNode.class);

    public enum DownloadOption{
        MARKER,
        SOURCE
    }

    private CoreNode myDeviceCache = null;

    protected boolean dontSetParstamp = false;
    protected boolean ignoreDownloadMark = false;

    private boolean isInDeviceUploadMode = false;

    public void setInDeviceUploadMode(boolean value){
        isInDeviceUploadMode = value;
    }

    public boolean isInDeviceUploadMode(){
        return isInDeviceUploadMode;
    }

    protected CoreEquipmentNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    @Override
    protected void handleChange(DirtyData dirtyData){
        // The cached device is dropped only when the DEVICE attribute itself changes.
        if(myDeviceCache != null){
            if(dirtyData.hasAttrChanged(DEVICE)) {
                myDeviceCache = null;
            }
        }
    }

    public static List<CoreEquipmentNode> getAllEquipmentInstances(CoreDataSession session){
        return getAllInstances(session, 2105344);
    }

    public static List<CoreEquipmentNode> getAllDeviceInstances(CoreDataSession session){
        return getAllInstances(session,3145728);
    }

    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceInstances(CoreDataSession session){
        return getAllInstances(session, -1);
    }

    private static synchronized List<CoreEquipmentNode> getAllInstances(CoreDataSession session, int category) {

        List<CoreEquipmentNode> allInstances = session.eqAndDeviceCache.getAllInstances();

        // -1 means no category filter; otherwise non-matching nodes are removed from the list
        // returned by the cache.
        if (category != -1) {
            Iterator<CoreEquipmentNode> it = allInstances.iterator();

            while (it.hasNext()) {
                CoreEquipmentNode instNode = it.next();

                if(! instNode.isInCategory(category)){
                    it.remove();
                }
            }
        }

        return allInstances;
    }

    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceDefinitions(CoreDataSession session){
        return (List)EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session).getChildren();
    }

    public static List<CoreEquipmentNode> getEquipmentInstances(CoreNode eqDefNode) {
        return eqDefNode.getSession().eqAndDeviceCache.getInstances(eqDefNode);
    }

    public boolean hasInstances() {
        return getSession().eqAndDeviceCache.hasInstances(this);
    }

    public void setRequiresChangeReason(boolean requiresChange) {
        if(requiresChange)
            setBooleanAttribute(REQUIRES_CHANGE_REASON, true);
        else
            clearAttribute(REQUIRES_CHANGE_REASON);
    }

    @Override
    public boolean getRequiresChangeReason() {
        return getBooleanAttribute(REQUIRES_CHANGE_REASON, false);
    }

    public boolean isMixedEquipment() {
        return getBooleanAttribute(CoreNodeConstants.MIXED, false);
    }

    public boolean isModeled() {
        return isModeled(false);
    }

    public boolean isProgramModeled() {
        if(isInCategory(1048576)){
            // check the device object, if present; Gen5 devices are skipped
            if(! isGen5Device() && hasChild("device")) {
                CoreNode device = getExpectedChild("device");
                if(device.getNodeType() == 259) {
                        return true;
                }
            }
        }else if(hasChild(RefName.PROGRAM)) {
            // See if this is a regular CP or a modeled program
            CoreNode program = getExpectedChild(RefName.PROGRAM);
            if(program.getNodeType() == 265) {
                return true;
            }
        }
        return false;
    }

    /**
      * Returns "true" if the device this node is attached to uses the Gen5 access type.
      *
      * @return true if the attached device is a Gen5 device
      */
     public boolean isGen5Device() {
        try {
            return ((CoreHWDevice)findMyDevice()).isAccessTypeGen5();
        } catch (CoreNotFoundException e) {
            // device not found so it cannot be a Gen5 device
        }
        return false;
    }


    /**
     * Returns true if this node is an equipment whose equipment classification
     * is ALC modeled, or a driver whose driver classification is ALC modeled.
     * <p>
     * This should be used sparingly as usually the intent is to ask whether or not
     * any equipment or device is default modeled, which in the case of gen5 devices
     * is not what this method will do.
     *
     * @return true if this node is ALC modeled
     */
    public boolean isALCModeled() {
        if (isInCategory(256)) {
            if(isInCategory(8192)) {
                try {
                    return getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ALC_MODELED;
                }catch(CJException ex){
                    // classification cannot be determined
                }
                return false;
            }else if (isInCategory(3145728)) {
                try {
                    return getDriverClassification() == DriverClassification.DRIVER_CLASSIFICATION_ALC_MODELED;
                } catch (CJException ex) {
                    return false;
                }
            }else{
                throw new UnsupportedOperationException("isALCModeled for driver definitions not supported");
            }
        }
        return false;
    }

    public boolean isModeled(boolean checkEquipSignature) {
        if (isInCategory(256)) {
            if(isInCategory(8192)) {
                try {
                    return getEquipmentClassification(checkEquipSignature) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED;
                }catch(CJException ex){
                    // classification cannot be determined
                }
                return false;
            }else if (isInCategory(3145728)) {
                CoreNode device = getParent();
                // A driver must sit directly under a device; anything else is an integrity error.
                if(! device.isInCategory(4096)){
                    throw new CoreIntegrityException("Parent of driver is not a device");
                }
                return ((CoreHWDevice)device).isModeledDevice();
            }else{
                throw new UnsupportedOperationException("isModeled for driver definitions not supported");
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------


    public boolean supportsDownloads() {
        try {
            // Nodes outside this category always support downloads.
            if(! isInCategory(256))
                return true;

            CoreNode device = findMyDevice();
            CoreHWDevice hwDevice = ((CoreHWDevice)device);
            return hwDevice.supportsDownloads();

        } catch (CoreNotFoundException x) {
            // Without a device, downloads are supported unless the equipment is modeled.
            return !isModeled();
        }
    }

    public boolean isAttached() {
        return isInTree(2);
    }

    /**
     * Returns true iff this node has a device attribute set.
     * (It does not return true if this node is attached to a control device instead)
     */
    public boolean isAttachedToDevice(){
        return hasAttribute(DEVICE);
    }

    /**
     * Returns true iff this node has a control device attribute set.
     */
    public boolean isAttachedToControlDevice(){
       return hasAttribute(CONTROL_DEVICE);
    }

    public boolean isToolLocked(){
        try {
            return getEquipmentInfoNode("tool_locked").asBoolean().getValue(false);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public boolean isAutoDiscovered(){
        if(isToolLocked()) {
            try {
                String lastEditedBy = getEquipmentInfoNode("last-edited-by").getValueString();
                return "CcnAutoDiscover".equals(lastEditedBy);
            } catch (CoreNotFoundException e){
                //do nothing and fall through
            }
        }
        return false;        
    }

    public CoreNode getEquipmentInfoNode(String item) throws CoreNotFoundException {
        return getGCPDefinition().getChild("equipment_info").getChild(item);
    }

    public CoreNode getGCPDefinition() throws CoreNotFoundException{
        // Phantom equips reference a "phantom" GCP definition node
        String gcpName = isPhantom() ? "phantom" : getDefinitionName();
        return EquipmentDefinitionBuilder.getGcpDefinitionBase(session).getChild(gcpName);
    }

    public abstract void validateAttachment(CoreEquipmentNode driverNode, String path) throws EquipmentValidationException;

    public abstract void updateAccess(MicroblockOrderHelper mbOrderHelper);

    public void setDownloadId(String downloadid) {
        
    }

    public abstract ParSyncStatus areParametersInSync(CoreNode srcParFile);

    public abstract boolean isMyParStamp(CoreNode parStampNode);

    @Override
    public abstract void setParStamp(BaseNode parStampNode);

    public abstract String getParStampValue();

    /**
	 * @return The "sync_parstamp" attribute for those nodes that can have one.
	 */
    public String getSyncParStampValue(){
        //plain simple nodes do not have a sync_parstamp
        return null;
    }

    public abstract void setParStampValue(String stamp);

    /**
     * Gets the CoreEquipmentNode that is this microblock's parent and calls getAdapters() on that node.
     * @param mb the MB node to look at
     * @return a List of MicroblockAdapters
     * @throws CoreIllegalOperationException if the MB is not under an equipment
     */
    public static List<MicroblockAdapter> getMicroblockAdapters(CoreNode mb) throws CoreIllegalOperationException {
        try {
            return ((CoreEquipmentNode)mb.findMyEquipment()).getAdapters(mb);
        } catch (CoreNotFoundException e) {
            throw new CoreIllegalOperationException(mb + " in not under an equipment", e);
        }
    }

    /**
     * Gets a list of adapters that are correlated with the provided microblock
     * @param mb the MB node to look at
     * @return a List of MicroblockAdapters
     */
    protected abstract List<MicroblockAdapter> getAdapters(CoreNode mb) throws CoreIllegalOperationException;

    /**
     * Gets a list of all microblocks accociated with this node
     * @return a list of all associated microblock adapters
     */
    public abstract List<MicroblockAdapter> getAllMicroblocks();

    /**
     * Build a Map of all Point names to their displayable form.  The key in the Map is the Point name.  The
     * value is the displayable name.<br>
     * WARNING: This may not resolve embedded expressions
     *
     * @return a Map such as defined above
     */
    public abstract Map getPointDisplayNames() throws CJException;

    /**
     * Build a Map of all enabled Trend names to the displayable form.  The key in the Map is the point name.  The
     * value is the displayable name.  If there are no enabled trends with displayable names, or if trending is disabled,
     * the returned Map will be empty.
     *
     * @return a Map such as defined above
     */
    public abstract Map getEnabledTrendDisplayNames() throws CJException;

    public abstract int getDriverMaxCps() throws CJException;

    public void canAttachToDriver(CoreEquipmentNode driverNode, int numEquips) throws EquipmentValidationException, CJException {
        // Drivers are never limited here.
        if(isInCategory(1048576))
            return;

        int maxNumCps = driverNode.getDriverMaxCps();
        // A maximum of 0 means the device takes no equipment at all, checked before validation.
        if(maxNumCps == 0){
            throw new EquipmentValidationException(1029,
                    "Device does not support equipment");
        }

        validateAttachment(driverNode, getPath());

        CoreHWDevice device = (CoreHWDevice)driverNode.findMyDevice();
        int curNumCps = device.getEquipment(false).size();
        // numEquips is the number being added; checkReclassification passes 0 to check only the
        // current count.
        if(curNumCps + numEquips > maxNumCps){
            String driverString = driverNode.getGCPDefinition().getReferenceName();
            String deviceLabel;
            if(device.isInCategory(524288)){
                deviceLabel = device.getDisplayName();
            }else{
                deviceLabel = device.getCoreNodeAttribute(DEFINITION).getDisplayName();
            }
            throw new EquipmentValidationException(1016,
                    deviceLabel + " (" + driverString + ") allows only " + maxNumCps + " equipment(s)");
        }
    }

    public void canAttachToControlDriver(CoreEquipmentNode driverNode, int numEquips) throws EquipmentValidationException, CJException {
        EquipmentClassification cls = getEquipmentClassification();
        DriverClassification dls = driverNode.getDriverClassification();

        boolean ok = false; //the match is exact on the classifications, but CR equipment also needs a CR driver

        //check for exact matches first
        if(isCREquipment() && driverNode.isInCategory(134217728)){
            ok = true;
        }else if(cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ALC_MODELED &&
                dls == DriverClassification.DRIVER_CLASSIFICATION_ALC_MODELED) {
            ok = true;
        } else if(cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED &&
                   driverNode.isInCategory(256) &&
                   driverNode.isModeled() && !driverNode.isALCModeled()){
            ok = true;
        }

        if(!ok){
            throw new EquipmentValidationException(1012,
                                                   "Equipment failed to attach to this device");
        }

        CoreHWDevice device = (CoreHWDevice)driverNode.findMyDevice();
        int curNumCps = device.getEquipment(false).size();

        int maxNumCps = driverNode.getDriverMaxCps();

        if(curNumCps + numEquips > maxNumCps){
            throw new EquipmentValidationException(1016,
                    device.getDisplayName() + " (" + driverNode.getGCPDefinition().getReferenceName() + ") allows only " + maxNumCps + " equipment(s)");
        }
    }

    public String getEquipmentClassifications() throws CJException {

        checkDriverSignature();

        if((getNodeType() != 253) && (getNodeType() != 306) && (getNodeType() != 603)) {
            String msg = "Equipment Classifications are in the driver node. " + toString() + " is not a driver node. ";

            if(trace.on) trace.error(msg);
            getSession().logError(1000, msg);
            return "";
        }

        try{
            return DriverInfo.create(this).getEquipmentClassifications();
        } catch(CJException e){
            String msg = "Equipment Classifications for " + toString() + " cannot be determined: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            getSession().logError(1006, msg);
        }
        return "";
    }

    public String getDriverClassifications() throws CJException{
        assertIsEquipment("Driver Classifications are in an equipment node.");

        checkSignature();

        try{
            return getEquipmentInfoNode("driver_classifications").getValueString();
        }catch(CJException e){
            String msg = "Driver Classifications for " + toString() + " cannot be determined: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            return "";
        }
    }

    public boolean supportsDriverCpDownloadCpt22Notification() {
        try {
            return DriverInfo.create(this).supportsDriverCpDownloadCpt22Notification();
        } catch(CoreNotFoundException x) {
            return false;
        } catch(CJDataValueException cde) {
            return false;
        }
    }

    /**
     * @return true if an integration level flag is set on the driver
     * @throws com.callazo.green.common.CJException if "this" is not a driver
     */
     public boolean hasDriverIntegrationLimit() throws CJException {
        assertIsDriver("Product Integration Limit is found on driver node");

        return DriverInfo.create(this).hasDriverIntegrationLimit();
    }

    public int getSourceFileOverhead() throws CJException {
        assertIsDriver("User file download flag is found on driver node");
        try {
            return DriverInfo.create(this).getSourceFileOverhead();
        } catch (CJException e) {
            return 0;
        }
    }

    public int getSourceFileAlignment() throws CJException {
        assertIsDriver("User file download flag is found on driver node");
        try {
            return DriverInfo.create(this).getSourceFileAlignment();
        } catch (CJException e) {
            return 0;
        }
    }

    public DriverClassification getDriverClassification() throws CJException {
        assertIsDriver("Driver classification is found on the driver node. ");
        checkDriverSignature();

        try{
            int classification = DriverInfo.create(this).getDriverClassification();
            return DriverClassification.findConstant(classification);
        }catch(CJException e){
            String msg = "Driver Classification for " + toString() + " cannot be determined: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    private void assertIsEquipment(String reason) throws CJException {
        if(! isInCategory(8192)) {
            String msg = reason + " " + toString() + " is not an equipment. ";
            if(trace.on) trace.error(msg);
            throw new CJException(msg);
        }
    }

    protected void assertIsDriver(String reason) throws CJException {
        if(! isInCategory(1048576)) {
            String msg = reason + " " + toString() + " is not a driver. ";
            if(trace.on) trace.error(msg);
            throw new CJException(msg);
        }

    }

    protected String getDriverSupportMbString() throws CJException {
        assertIsDriver("Supported MBs is found on the driver node. ");

        checkDriverSignature();

        try{
            return DriverInfo.create(this).getSupportedMbs();
        }catch(CJException e){
            String msg = "Supported MB codes for " + toString() + " cannot be determined: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    public String getAccessType() {
        return getAttribute(ACCESS_TYPE);
    }


    public EquipmentClassification getEquipmentClassification() throws CJException {
        return getEquipmentClassification(true);
    }

    public EquipmentClassification getEquipmentClassification(boolean checkSignature) throws CJException {
        assertIsEquipment("Equipment Classification on an equipment node. ");

        // Phantom equipment always reports NORMAL and skips the signature check, because it has no
        // real GCP definition to validate.
        if(isPhantom()){
            return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        }

        if(checkSignature)
            checkSignature();

        try{
            CoreEnumeratedNode classificationNode = (CoreEnumeratedNode)getEquipmentInfoNode("equipment_classification");

            int classification = classificationNode.getValue();
            return EquipmentClassification.findConstant(classification);
        }catch(CJException e){
            String msg = "Equipment Classification for " + toString() + " cannot be determined: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    public boolean controlsModeledDevice(){
        if(hasAttribute(DEFINITION)){
            try {
                // Configuration errors are logged and treated as false.
                return isPhantom() || (isCREquipment() && ServerSettings.isUseCcn(getSession()));
            }catch(CJException ex){
                CJProduct.logFault(ex.getMessage(), ex);
            }
        }
        return false;
    }

    public int getEquipmentAutoversion() throws CJException {

            checkSignature();

            try{
                IntegerData autoverIntNode = getEquipmentInfoNode("auto_version").asInteger();
                return autoverIntNode.getValue();
            }catch(Exception e){
                String msg = "Equipment Autoversion for " + toString() + "cannot be determined: " + e.getMessage();
                if(trace.on) trace.error(msg, e);
                throw new CJException(msg + e.getMessage(),e);
            }


    }

    // -----------
    // Signature checking
    // -----------


    private void checkDriverSignature() throws EquipmentValidationException {

        if(isInCategory(524288))
            return;           // no check on this type

        int driverInfoExpectedSignature;
        int modelsExpectedSignature = 0;
        boolean hasModels;

        CoreNode gcpDef;
        try {
            gcpDef = getGCPDefinition();
            DriverInfo driverInfo = DriverInfo.create(gcpDef);
            driverInfoExpectedSignature = driverInfo.getAutoVersion();
            hasModels = driverInfo.hasModels();
            if(hasModels) {
                modelsExpectedSignature = driverInfo.getModelsAutoVersion();
            }
        } catch (CoreNotFoundException e) {
            String msg = "Cannot determine \"auto_version\" for " + toString() + ". The file may have been edited or otherwise corrupted.";
            if(trace.general) trace.info(msg + " " + e.getMessage());
            // A definition with no readable auto_version is only traced and accepted, while a
            // malformed value throws below.
            return;
        } catch(CJDataValueException e){
            String msg = "Error computing signature of the driver.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg,e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }

        int driverInfoSignature = computeDriverSectionSignature(gcpDef, RefName.DRIVER_INFO);
        assertDriverSignature(driverInfoExpectedSignature, driverInfoSignature);

        if(hasModels) {
            int modelsSignature = computeDriverSectionSignature(gcpDef, RefName.MODELS);
            assertDriverSignature(modelsExpectedSignature, modelsSignature);
        }


    }

    private void assertDriverSignature(int expected, int computed) throws EquipmentValidationException {
        if(expected != computed){
            // An expected value of 0 is only tolerated in developer or driver-developer mode;
            // everywhere else any mismatch throws.
            if((expected == 0) && (CJProduct.isDeveloper() || CJProduct.isDriverDeveloper())){
                System.out.println("0 signature ignored in developer mode for " + this);
            }else{
                String msg = "Signature of the driver is bad.  The file may have been edited or otherwise corrupted.";
                String traceMsg = msg;
                if(CJProduct.isDeveloper()){
                    traceMsg += ": " + computed;
                }
                if(trace.on) trace.error(traceMsg);
                throw new EquipmentValidationException(msg);
            }
        }
    }

    /**
     * Both signature computations reset this shared field to 0 and then build on it, including
     * from inside walker callbacks, so two computations on one node must not run at the same time.
     */
    private int signature;
    private int computeDriverSectionSignature(CoreNode gcpDef, Constant section) throws EquipmentValidationException {
        try{
            // Resetting here is required because the field keeps the result of any earlier
            // computation.
            signature = 0;

            String refName = gcpDef.getReferenceName();

            // A leading "%" is dropped so a temporary definition built by remakeDefinition (named
            // "%" + name) produces the same signature as the permanent one.
            if(refName.startsWith("%")){
                addToSignature(stripDiscoveredDriverSuffix(refName.substring(1)));
            }else{
                addToSignature(stripDiscoveredDriverSuffix(refName));
            }
            addToSignature(gcpDef.getAttribute(CoreNode.MIN_SERVER_REVISION));

            TreeWalker myWalker = new TreeWalker(){
                @Override
                public void process(CoreNode node) throws CJException {

                    if (node.hasAttribute(CoreNode.VALUE)
                            && !node.getReferenceName().equals("auto_version")){
                        addToSignature(node.getValueString());
                    }

                    // Sorted children make the walk order, and so the order-sensitive hash, the
                    // same on every run.
                    walkChildrenList(node.getSortedChildren());
                }
            };
            myWalker.start(gcpDef.getChild(section));

        }catch(Exception e){
            String msg = "Error computing signature of the driver.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg,e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }

        return signature;
    }

    public static String stripDiscoveredDriverSuffix(String discoveredDriverName){
        int index = discoveredDriverName.indexOf(RefName.DISCOVERED_DRIVER_SUFFIX.toString());
        if(index != -1){
            return discoveredDriverName.substring(0, index);
        }else{
            return discoveredDriverName;
        }
    }


    public void checkSignature() throws EquipmentValidationException {
        if(isInCategory(524288))
            return;           // no check on this type

        if(isInCategory(8192)) {
            checkEquipmentSignature();
        } else if(isInCategory(1048576)) {
            checkDriverSignature();
        }
    }

    private void checkEquipmentSignature() throws EquipmentValidationException {
        if(isPhantom() || isInCategory(524288))
            return;

        int autoVer;
        int c = -1;

        try {
            IntegerData autoverIntNode = getEquipmentInfoNode("auto_version").asInteger();
            autoVer = autoverIntNode.getValue();

        } catch (CoreNotFoundException e) {
            String msg = "Cannot determine \"auto_version\": ";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg + e.getMessage());
        } catch (CJDataValueException e) {
            String msg = "Error computing signature of the equipment.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg,e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }

        try {
            String encodeString = null;

            // compute the expected signature

            signature = 0;

            try {  // first try the 'original' classification
                CoreEnumeratedNode originalClassificationNode = (CoreEnumeratedNode)getEquipmentInfoNode("equipment_classification_original");

                // c is kept outside the try so the "Unsupported equipment classification" message
                // can report the raw value.
                c = originalClassificationNode.getValue();
                EquipmentClassification classification = EquipmentClassification.findConstant(c);
                encodeString = classification.toString();
                // carrier classifications are encoded as normal
                if(classification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER
                        || classification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR){
                    encodeString = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.toString();
                }
            } catch(CJException e) { // no original classification; use the current one
                CoreEnumeratedNode classificationNode = (CoreEnumeratedNode)getEquipmentInfoNode("equipment_classification");

                c = classificationNode.getValue();
                EquipmentClassification classification = EquipmentClassification.findConstant(c);
                // This path encodes every classification in encodeAsNormalList as "normal", so
                // those classifications all hash the same as normal equipment.
                encodeString = EquipmentClassification.encodeAsNormalList.contains(classification) ?
                        "normal" :
                        classification.toString();

            }

            // The classification string goes in first, then the microblock names, inputs and xdata
            // in walk order; a change in any of these changes the signature.
            addToSignature(encodeString);

            // traverse microblocks
            GcpWalker.walkDefinitionMicroblocks(this, new GcpWalker.NodeCallback() {
                @Override
                public void gcpNodeCallback(CoreNode node) throws CJException {
                    //Ignore the 'program' node which does not exist in controlsoft definitions
                    if(node.getReferenceName().equals(RefName.PROGRAM.toString()))
                        return;

                    // Add refName, inputs, and extended data values if present
                    addToSignature(node.getReferenceName());

                    if(node.hasChild("inputs")) {
                        addToSignature(node.getChild("inputs").getValueString());
                    }
                    if(node.hasChild("xdata")) {
                        addToSignature(node.getChild("xdata").getValueString());
                    }
                }
            });


        } catch(CJDataValueException dj) {
            String msg = "Unsupported equipment classification " + c + " found in equipment.";
            if(trace.on) trace.error(msg,dj);
            throw new EquipmentValidationException(msg + dj.getMessage(), dj);

        }catch(Exception e){
            String msg = "Error computing signature of the equipment.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg,e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }

        // compare expected signature to value from file
        if(autoVer != signature){
            // Unlike the driver check, only developer mode (not driver-developer mode) tolerates a
            // 0 auto_version here.
            if((autoVer == 0) && CJProduct.isDeveloper()){
                System.out.println("0 signature ignored in developer mode");
            }else{
                String msg = "Signature of the equipment is bad.  The file may have been edited or otherwise corrupted.";
                if(trace.on) trace.error(msg);
                throw new EquipmentValidationException(msg);
            }
        }
    }

    /**
     * add a string (most commonly a refName) to the signature.
     * @param s String to add to signature
     */
    private void addToSignature(String s) {
        // Empty strings are skipped, so an empty value leaves the signature unchanged rather than
        // failing.
        if(s.length() == 0){
            return;
        }
        // Lowercasing first makes the signature ignore case, so "AB" and "ab" add the same amount.
        s = s.toLowerCase();
        for(int i=0; i<s.length(); i++){
            // Each character folds in as signature*13 + char with int arithmetic, so long inputs
            // wrap silently. The result depends on character order and on the order of calls.
            // Example: "ab" gives 97, then 97*13 + 98 = 1359.
            signature = signature*13 + s.charAt(i);
        }
    }

    // -----------
    // End signature checking
    // -----------

    @Override
    public void setAttribute(NodeAttribute attr,
                             String value)
            throws CJDataValueException {
        super.setAttribute(attr,value);
        if(attr == TREES || attr == PHANTOM)
            ((BaseNode)getParent()).refreshChildrenCats();
    }


    @Override
    public void setParNeedsWriting(boolean flag) {
        // Par-needs-writing is only tracked for access types that support individual parameter
        // downloads; for others the call does nothing.
        if(supportsIndividualParDownload())
            super.setParNeedsWriting(flag);
    }

    public boolean supportsIndividualParDownload(){
        String accessType = getAccessType();

        return CommUtility.ACCESS_TYPE_GEN5.toString().equals(accessType) ||
               CommUtility.ACCESS_TYPE_MPX_1.toString().equals(accessType);
    }

    /**
    * For internal use only.
    *
    * Used internally to set the definition (handles GCPs and driver definition this way)
    * @param eqDefName the name of the definition to set
    * @throws com.callazo.green.common.CJException if a definition cannot be set
     */
    public void setDefinition(String eqDefName) throws CJException {
        setDefinition(eqDefName, null);
    }

    /**
     * For internal use only.
     *
     * Used internally to set the definition (handles GCPs and driver definition this way)
     * Does not create a phantom definition on failure.
     *
     * @param eqDefName the name of the definition to set
     * @throws com.callazo.green.common.CJException if a definition cannot be set
     */
    public void setDefinitionNoPhantom(String eqDefName) throws CJException {
        setDefinition(eqDefName, null, false);
    }


    public void setDefinition(String eqDefName, String valueSet) throws CJException {
        setDefinition(eqDefName, valueSet, true);
    }

    private void setDefinition(String eqDefName, String valueSet, boolean createPhantom) throws CJException {
        // A definition can be set only once; changing it goes through changeDefinition.
        if(hasAttribute(DEFINITION))
            throw new CJException("Equipment already has a definition");

        BaseNode newDef;
        try{
            newDef = EquipmentDefinitionBuilder.findEquipmentDefinition(eqDefName, session);
            EquipmentDefinitionBuilder.validateDefinitionType(newDef, getNodeType(), true);

        }catch(CoreNotFoundException e){

            // if we can't find it , it needs to be loaded!
            newDef = buildDefinition(eqDefName, eqDefName, false, createPhantom, CJProduct.getServerRevision());
        }

        // Empty delta info is installed before the value set and merge so no stale overrides from
        // earlier carry over.
        setDeltaInfo(new DeltaInfo(), newDef);

        if(valueSet != null) {
            setValueSet(newDef.getValueSet(valueSet));
        }
        setDefinitionHelper(newDef);

        fixupNavigationalOptions(null);
        fixupFeatureOverrides();

        // For device-category nodes, object ids are made unique on the device before listeners get
        // definitionSet.
        if(isInCategory(3145728)){
            CoreHWDevice hwDevice = (CoreHWDevice)findMyDevice();
            hwDevice.makeUniqueObjectIds(this);
            for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
                cb.definitionSet(this);
            }
        }

        if(isInCategory(2105344)){
            findAndFixLinksForUrls(this);
        }
        // Goes through the override, so the flag is set only for Gen5 or MPX_1 access types.
        setParNeedsWriting(true);
    }

    public ValueSetMap getValueSet() {
        return getValueSetInternal(ensureLocalDeltaInfo());
    }

    private ValueSetMap getValueSetInternal(DeltaInfo deltaInfo) {
        ValueSetMap map = deltaInfo.getValueSetMap();

        try {
            // With no explicit map the default value set is used; a missing default is treated as
            // an integrity error, not a checked failure.
            return (map != null) ? map : getValueSet(null);
        } catch (CoreNotFoundException ex) {
            throw new CoreIntegrityException("Cannot find default value set", ex);
        }
    }
    
    public void setValueSet(String valueSetRefName) throws CoreNotFoundException {
        setValueSet(getValueSet(valueSetRefName));
    }

    public void setValueSet(ValueSetMap valueSetMap) {
        // The map must come from this node's own definition; one from another definition throws
        // IllegalArgumentException.
        if(! valueSetMap.getDefinitionRefName().equals(getDefinitionName())){
            throw new IllegalArgumentException("ValueSetMap not found in this control program's definition");
        }

        //reset the parent of this node so children updates are propagated to the client views
        session.modifyCoreNode(this, CHILD);
        session.modifyCoreNode(this, DEFINITION);

        DeltaInfo deltaInfo = ensureLocalDeltaInfo();

        // Any current value set is cleared and the delta tree fixed up before a non-default one is
        // applied. Choosing the default set only clears.
        if(getValueSetInternal(deltaInfo) != null) {
            deltaInfo.setValueSetMap(null);
            fixupDeltaTreeForInfo(deltaInfo, null, false, true);
        }

        if(! valueSetMap.isDefault()){
            deltaInfo.setValueSetMap(valueSetMap);
            fixupDeltaTreeForInfo(deltaInfo, null, false, true);
        }

    }

    private void resetChildren(NodeAttribute reasonAttr){
        // delete current delta tree
        session.resetDeltaMasterChildren(getDbid());
        session.modifyCoreNode(this, CHILD);
        session.addToDirtyDataList(this, reasonAttr, false);
        // HAS_CHILDREN stays true so the application still allows expansion before the reload.
        setFlag(HAS_CHILDREN, true);      // needed for app to allow for expansion
        setHasAllChildren(false);         // load children on next access
        // Clearing the flag, the has-all-children state and the memory cache together forces the
        // next access to rebuild the children from the new definition.
        children = null;                  // forget what memory cache may contain
    }

    private void setDefinitionHelper(CoreNode eqDefNode) {
        CoreNode oldDefNode=null;
        try {
            if(hasAttribute(DEFINITION)) {
                oldDefNode = getCoreNodeAttribute(DEFINITION);
                // The node is taken out of the cache under the old definition before the merge and
                // put back under the new one at the end, so the cache never lists it under both.
                session.eqAndDeviceCache.removeFromCache(this,oldDefNode);
            }
        } catch (CoreNotFoundException e) {
            CJProduct.logFault(e.getMessage(),e);
        }

        if(hasAttribute(STAGED_DEFINITION)) {
            clearAttribute(STAGED_DEFINITION);
        }
        // Some root attributes should be skipped during merge.
        NodeAttribute[] skipRootAttrs = {NODE_TYPE,DISPLAY_NAME,VALUE,SORT,REFERENCE_NAME,INSTANCE_NUMBER,TREES,
                DEFINITION,NEXT_BLOB_DBID, HAS_SECURITY, HAS_SCHEDULE};

        skipRootAttrs = NodeAttribute.expandListByExtensions(skipRootAttrs);

        // testRootAttrs is list of attributes we should test and augment the default value
        NodeAttribute[] testRootAttrs = {ALT_ICON};

        testRootAttrs = NodeAttribute.expandListByExtensions(testRootAttrs);

        // Turn off auditing while copying the definition - no need to log this action
        // - we already audit change definition or reload definition.
        try (AuditSuppressor ignored = new AuditSuppressor(parent.getSession())) {
            mergeNodeData(this, oldDefNode, eqDefNode, skipRootAttrs, testRootAttrs);
            // The version-mismatch flag is always set after a merge, whatever the definitions
            // contain.
            setBooleanAttribute(VERSION_MISMATCH, true);
        }

        setCoreNodeAttribute(DEFINITION, eqDefNode);
        session.eqAndDeviceCache.addToCache(this,eqDefNode);
        // Children categories are copied from the definition so category filters on this node
        // match the new children.
        setIntAttribute(CHILDREN_CATS, eqDefNode.getChildrenCats());

    }

    private void fixupNavigationalOptions(CoreNode oldDef) {

        // Navigation options only apply to nodes in both categories; everything else returns at
        // once.
        if(! (isInCategory(1048576) && isInCategory(256))) return;

        try {
            DriverInfo di = DriverInfo.create(this);
            List<CoreNode> navOptions = di.getNavigationOptions();

            CoreHWDevice device = (CoreHWDevice)findMyDevice();
            for(CoreNode no : navOptions){
                String expr = no.getAttribute(CoreNode.EXPRESSION).toLowerCase();

                // conditionally skip some nav options
                if(shouldSkipNavOption(oldDef, expr)){continue;}

                String value = no.getValueString();
                try {
                    try {
                        device.evalAndSet(expr, value);
                    } catch (CJDataValueLengthException e) {
                        String msg = "Truncating default value - attempted to set: \"" + expr + "\" to \"" + value + "\" on \"" + device.getReferenceName() + "\" ";
                        if(trace.on)
                            trace.error(msg, e);
                        session.logError(1006, msg + " - " + e.getMessage());
                        // The retry truncates to the maximum length reported by the exception.
                        // Example: max 8 turns "ABCDEFGHIJ" into "ABCDEFGH".
                        String retryVal = value.substring(0, e.getMaxLen());
                        device.evalAndSet(expr, retryVal);
                    }
                } catch(CoreExpressionException e) {
                    String msg = "Invalid expression \"" + expr + "\" for \"" + device.getReferenceName();
                    if(trace.on) trace.error(msg, e);
                    session.logError(1006, msg + " - " + e.getMessage());
                } catch (CJDataValueException e) {

                    String msg = "Problem setting \"" + expr + "\" to \"" + value + "\" on \"" + device.getReferenceName() + "\" ";
                    if(trace.on) trace.error(msg, e);
                    session.logError(1006, msg + " - " + e.getMessage());
                }
            }
        }catch(CoreNotFoundException e){
            // Something is not found. It is likely that the driver def for this
            // controller does not contain the navigation_options element.
            // All we can do is dump a debug level trace.
            String msg = "Problem getting navigation_options from \"" + getReferenceName() + "\".  Older drivers do not have this option so this may not be an error. ";
            if(trace.on) trace.error(msg, e);
        }
    }

    private boolean shouldSkipNavOption(CoreNode oldDef, String expr) {
        // skip setting rts/is-invisible if user configuration already has an RTS
        //   If defaults set rts/is-invisible = false and then user edit defaults and reverts to definition,
        //   the RTS MB will be removed, but the Navigation is still visible. If we skip setting it if there is
        //   already an RTS MB in the tree, then the revert will work correctly with respect to the navigation visibility setting.
        return ((oldDef != null) &&
                "driver/rts.is-invisible".equals(expr) &&
                oldDef.hasChild("rts"));
    }

    public void fixupFeatureOverrides()
    {
        if(! (isInCategory(1048576) && isInCategory(256))) return;

        try {
            CoreEquipmentNode driverNode = this;

            DriverInfo driverInfo = DriverInfo.create(driverNode);
            List<CoreNode> featureOverrides = driverInfo.getFeatureOverrides();

            // Feature overrides are written to the parent node, which is the device for a driver.
            CoreNode deviceNode = driverNode.getParent();
            for(CoreNode overrideNode : featureOverrides){
                String expression = overrideNode.getAttribute(CoreNodeConstants.EXPRESSION, "");
                String value = overrideNode.getValueString();
                try {
                    deviceNode.evalAndSet(expression, value);
                    if(trace.detail) trace.info("Setting " + expression + " to " + value);
                }catch(CoreExpressionException e){
                    String msg = "Invalid expression \"" + expression + "\" for \"" + deviceNode.getReferenceName();
                    if(trace.on) trace.error(msg, e);
                    session.logError(1006, msg + " - " + e.getMessage());
                } catch (CJDataValueException e) {

                    String msg = "Problem setting \"" + expression + "\" to \"" + value + "\" on \"" + deviceNode.getReferenceName() + "\" ";
                    if(trace.on) trace.error(msg, e);
                    session.logError(1006, msg + " - " + e.getMessage());
                }
            }
        }catch(CoreNotFoundException e) {
            // Something is not found. It is likely that the driver def for this
            // controller does not contain the feature overrides element.
            // All we can do is dump a debug level trace.
            String msg = "Problem getting navigation_options from \"" + getReferenceName() + "\".  Older drivers do not have this option so this may not be an error. ";
            if(trace.on) trace.error(msg, e);
        }


    }


    /**
     * Changes the equipment definition associated with this equipment node and
     * all related equipment (dealing with gcps).
     */
    public void changeDefinition(String newDefName, AttributeMergeRule mergeRules) throws CJException{
        if(!hasAttribute(DEFINITION))
            throw new CJException("Equipment does not have a definition");

        CoreEquipmentNode oldDef = (CoreEquipmentNode)getCoreNodeAttribute(DEFINITION);

        oldDef.changeDefinitionHelper(Collections.singletonList(this),
                 newDefName,
                 mergeRules);


        // The old definition is only removed once no instance refers to it.
        EquipmentDefinitionBuilder.removeDefinitionIfUnused(oldDef);
    }

    private void assertDriverSupportsModel(String newDefName) throws CJException{
        if(isInCategory(1048576)){
            if(! newUserDefinedDriverSupportsMyModel(newDefName, null)){
                throw new CJException("Driver does not support current controller");
            }
        }
    }

    public boolean assertStagedDriverIsSupported(String newDefName, DriverModelInfo driverInfoXml) {
        try {
            if(!isInCategory(1048576)) return true;
            if(newUserDefinedDriverSupportsMyModel(newDefName, driverInfoXml)) {
                return true;
            }
        } catch (CoreNotFoundException e) {
            // fall through; default to false on errors
        }
        return false;
    }

    private boolean newUserDefinedDriverSupportsMyModel(String newDefName, DriverModelInfo driverInfoXml)
            throws CoreNotFoundException {
        CoreNode myDevice = findMyDevice();
        DeviceDefinition definition = DeviceDefinition.getDefinitionByPath(myDevice.getAttribute(CoreNode.DEFINITION));
        // Only user-defined device definitions are checked; all others always accept the new
        // driver.
        if(!definition.isUserDefined()) return true;

        boolean currentDriverHasModels = DriverInfo.create(myDevice).hasModels();
        String currentModelName =  myDevice.getAttribute(CoreNode.MODEL_NAME);
        String deviceType = myDevice.getNodeType() == 233?"router":"device";

        Map<String,String> modelNames = null;
        if(driverInfoXml == null) {
            // The model names are read in a temporary session that is closed on exit.
            try (CoreDataSession tempSession = CoreDataSession.open(5)) {
                modelNames = ConfigurableBase.getDriverModelNames(tempSession, newDefName, deviceType).modelNames;
            } catch (CoreDatabaseException e) {
                trace.error("newUserDefinedDriverSupportsMyModel failed unexpectedly", e);
                return false;
            }
        } else {
            modelNames = driverInfoXml.getModelNamesByChannelAndType(deviceType);
        }

        // true if neither the new driver or the current model has models
        if(!currentDriverHasModels && modelNames.isEmpty()) return true;

        // otherwise, you can only use this driver if the current model is defined in its list of models
        return modelNames.keySet().contains(currentModelName);
    }

    /**
     * Changes the equipment definition associated with this equipment node and
     * all related equipment (dealing with gcps).  This method applies to ALL equipment
     * instances in the database that share the same definition.  Use with care.
     */
    public void changeDefinitionForAll(String newDefName, AttributeMergeRule mergeRules) throws CJException{
        // Called on a definition node, this node is the old definition itself; on an instance, its
        // definition is used.
        CoreEquipmentNode oldDef = (isInCategory(4194304)) ? this : (CoreEquipmentNode)getCoreNodeAttribute(DEFINITION);

        oldDef.changeDefinitionHelper(getEquipmentInstances(oldDef),
                 newDefName,
                 mergeRules);

        // All instances now use the new definition, so remove the old control program from the tree
        EquipmentDefinitionBuilder.removeDefinition(oldDef);
    }

    public static void changeDefinitionFor(List<CoreEquipmentNode> equipments, String newDefName, AttributeMergeRule mergeRules) throws CJException{
        // An empty list returns at once; changeDefinitionHelper needs at least one instance.
        if(equipments.isEmpty()) return;

        // Get definition from the first equipment, that is the one to be replaced by the new one
        CoreEquipmentNode oldDef = (CoreEquipmentNode)equipments.get(0).getCoreNodeAttribute(DEFINITION);

        // additional checks (assigned control program / definition must match)
        for(CoreEquipmentNode equipment : equipments){
            // Every instance must point to the same definition path as the first, or nothing is
            // changed.
            String eqDefPath = equipment.getAttribute(DEFINITION);
            if(!oldDef.getPath().equals(eqDefPath))
                throw new CJException("Cannot reload - the list of equipment must all share the same definition");
        }

        oldDef.changeDefinitionHelper(equipments,
                 newDefName,
                 mergeRules);

        // If this is the only reference remove this control program from the tree
        // because it is potentially obsolete
        EquipmentDefinitionBuilder.removeDefinitionIfUnused(oldDef);
    }

    /**
     * Switches the given equipment instances from this definition to the named new definition,
     * carrying over their overrides and marking them for download as needed.
     *
     * @param eqInstances - a list of equipment needing to be updated (reloaded definition on)
     * @param newDefName - the definition to change to
     * @param mergeRules - any mergeRules
     * @throws CJException if an error occurs
     */
    private void changeDefinitionHelper(List<CoreEquipmentNode> eqInstances, String newDefName, AttributeMergeRule mergeRules) throws CJException{

        // Callers must pass a non-empty list; the first instance is used for the model check and,
        // below, for the upload-mode check.
        CoreEquipmentNode myRootEquipment = eqInstances.get(0);
        myRootEquipment.assertDriverSupportsModel(newDefName);

        // Get a lock on all old equipments included in the change
        try {
            // All instances are locked before any change, so a lock conflict leaves every instance
            // untouched.
            EquipmentDefinitionBuilder.lockAllEquipmentInstances(eqInstances);
        }catch(CoreNodeLockedException ex){
            throw new CoreNodeLockedException("Cannot remake control program because one or more instances are currently being changed.", ex);
        }

        CoreEquipmentNode newDef;
        try{

            // Find new definition or build it from file if not already there
            newDef = EquipmentDefinitionBuilder.findEquipmentDefinition(newDefName, session);
            EquipmentDefinitionBuilder.validateDefinitionType(newDef, getNodeType(), false);
        }catch(CoreNotFoundException e){

            //build and keep this GCP
            newDef = (CoreEquipmentNode)buildDefinition(newDefName, newDefName, false, false, CJProduct.getServerRevision());
        }

        // Drivers always count as the same classification; other definitions must also add no new
        // microblocks.
        boolean sameClassification = isInCategory(1048576) || (areSameClassification(this, newDef)
                                                                          && hasNoNewMicroblocks(this, newDef));

        boolean sameVersion = areDefinitionsSameVersion(this, newDef);
        boolean sameStructure = false;
        boolean hasParDifferences = true; // have to assume there is a difference unless both definitions are Gen5 and can be compared
        boolean isCurrentJ5 = CommUtility.ACCESS_TYPE_GEN5.toString().equals(getAccessType());
        boolean isNewJ5 = CommUtility.ACCESS_TYPE_GEN5.toString().equals(newDef.getAccessType());
        EquipmentDefinitionParComparer comparer = null;
        // The model-name cache is cleared before comparing or switching definitions.
        clearGen5DeviceModelNameCache();

        //only do this expensive check when dealing with old and new both Gen5
        if(isCurrentJ5 & isNewJ5) {
            comparer = new EquipmentDefinitionParComparer(this, newDef);
            sameStructure = comparer.areSameStructure();
            if(sameStructure){
                boolean oldUseUnitaryName = getUnitaryForDev(this);
                boolean newUseUnitaryName = getUnitaryForDev(newDef);
                // A change in use_unitary_naming alone counts as a parameter difference.
                hasParDifferences = !comparer.compareDefinitions().isEmpty() || oldUseUnitaryName != newUseUnitaryName;
            }
        }

        // The handler is made once for the old/new pair, then prepare and restore wrap each
        // instance's switch.
        Gen5DriverUpgradeDowngradeHandler gen5DriverUpgradeDowngradeHandler = Gen5DriverUpgradeDowngradeFactory.getHandler(this, newDef);  // must call handler in this pass

        for(CoreEquipmentNode eqInst : eqInstances) {

            // Handler class provides an object to compare the driver config
            // and allowables before and after downgrade/upgrade has been executed.
            gen5DriverUpgradeDowngradeHandler.prepare(eqInst); // call for each eq needing to be converted

            String originalDefinition = eqInst.getDefinitionName();

            // Children are reset before the new definition is merged in, so the next load rebuilds
            // them from the new definition.
            eqInst.resetChildren(EQUIP_CHANGEDEF);
            eqInst.setDefinitionHelper(newDef);
            // Overrides are remapped from this (the old definition) to newDef after the merge and
            // before restore.
            eqInst.updateOverrides(newDef, this, mergeRules);

            gen5DriverUpgradeDowngradeHandler.restore(eqInst);

            // change state to reflect the new definition
            eqInst.fixupNavigationalOptions(this);
            eqInst.fixupFeatureOverrides();


            // Changing from a non-Gen5 to a Gen5 driver marks the driver as unsynchronized
            if(isNewJ5 && ! isCurrentJ5) {
                if(trace.detail) trace.info("Changing to new Gen5 driver, marking as unsynchronized.");
                eqInst.setDriverUnsynchronized();
            }


            if(eqInst.isAttached()) {
                // The return value tells whether a memory download was marked; if so, no
                // per-parameter marking is needed.
                boolean markedForMem = eqInst.markEquipmentForDownload(sameVersion, sameStructure, hasParDifferences);

               if(hasParDifferences && !eqInst.isInDeviceUploadMode()){
                   eqInst.fixupObjectNames(this.getPath());
               }

                // Notify anyone listening to definition change and reload:
                for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
                    cb.definitionChanged(eqInst, originalDefinition);
                }

                if(!sameClassification){
                    CoreEquipmentNode.checkReclassification(eqInst);
                }

                // Parameters are marked individually only when there are differences and no memory
                // download covers them.
                if(hasParDifferences && !markedForMem){
                    markParsNeedingWriting(eqInst, comparer);
                }
            }
             refreshControlDeviceInfo(eqInst);
        }
        // Object ids are updated for all instances at once, based on the first instance's upload
        // mode.
        if(!eqInstances.get(0).isInDeviceUploadMode() && EquipmentDefinitionBuilder.definitionsDifferInObjectIds(newDef, this)){
            EquipmentDefinitionBuilder.updateObjectIDsForEquipments(eqInstances);
        }
        for(CoreEquipmentNode equipmentInstance : eqInstances)
            findAndFixLinksForUrls(equipmentInstance);

          // reset cached data on the next commit
          Core.ensureResetCacheOnCommitHandler(session);

    }

    protected void findAndFixLinksForUrls(CoreEquipmentNode equipmentInstance) {
        List<CoreNode> lpoints = equipmentInstance.getChildrenByType((short)506);
        for(CoreNode lpoint : lpoints) {
            CoreNode url;
            try {
                url = lpoint.getChildByType((short) 7);
                fixLinkForUrlNode(url);
            } catch (CoreNotFoundException e) {
                // no URL child; fall back to the primary and secondary address nodes
                try {
                    CoreNode urlPrimary = lpoint.getChild("primary").getChild("address");
                    fixLinkForUrlNode(urlPrimary);
                    CoreNode urlSecondary = lpoint.getChild("secondary").getChild("address");
                    fixLinkForUrlNode(urlSecondary);
                } catch (CoreNotFoundException e2){
                    // url child node not found, move on
                }
            }
        }
    }

    private void fixLinkForUrlNode(CoreNode url) {
        LinkTable.LinkData linkFor = session.linkTable.getLinkFor(url, CoreNodeConstants.VALUE);
        if(linkFor == null){
            // no existing link, try to find an orphaned one to replace
            String newLink = session.linkTable.findAndUpdateLink(url, CoreNodeConstants.VALUE, url.getValueString(), url.getValueString(), null);
            session.modifyCoreNode(url, VALUE);
            url.getDbNodeData().setString(VALUE, newLink);
            LinkTable.LinkData linkAgain = session.linkTable.getLinkFor(url, CoreNodeConstants.VALUE);
            if(linkAgain != null){
                if(trace.detail) trace.info("refreshed the link for " + url + " to link to " + url.getValueString());
                // set the value again to refresh the linked node
                url.setValueString(url.getValueString(), 64);
            }
        }
    }

    private void refreshControlDeviceInfo(CoreEquipmentNode eqInst) {
        if (eqInst instanceof CoreBACnetEquipmentNode) {
            CcnCoreHelper.getCleanupHandler().cleanupAfterReload((CoreBACnetEquipmentNode)eqInst);
        }
    }

    private static void checkReclassification(CoreEquipmentNode eqInst) throws CJException {

        // Equipment may have changed classifications,
        // try to attach to device and if we can't then complain
        // but user can't do anything about it except assign to different device

        CoreEquipmentNode driver;
        try{
            driver = ((CoreHWDevice)eqInst.findMyDevice()).getDriver();
        }catch(CoreNotFoundException e){
            // no devices have been assigned to the controller
            // thus we don't care about reclassification
            return;
        }
        // A failed attachment check is only logged, with the equipment left attached; other errors
        // propagate.
        try{
            // If attachment is ok this will silently complete
            // but if it can't attach it will throw an exception
            eqInst.canAttachToDriver(driver, 0);
        }catch(EquipmentValidationException e){
            e.addInfo("Classification has changed for equipment \"" + eqInst.getDisplayName() +
                            "\" and can no longer be attached to device \"" + driver.getParent().getDisplayName() + "\".");
            eqInst.getSession().logError(4919, e.getMessage());
        }catch(CJException e){
            throw e;
        }
    }

    private BaseNode buildDefinition(String realDefName, String logicalDefName, boolean reuseExistingGcp, boolean createPhantom, int serverRevisionOfFixups) throws CJException{
        // Audit and auto-marking of parameters are turned off while the definition builds and are
        // restored in finally, even on failure.
        boolean auditWasEnabled = session.isAuditEnabled();
        session.setAuditEnabled(false);

        boolean savedAutoMarkPars = session.autoMarkPars;
        session.setAutoMarkPars(false);

        try{
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
            CoreNode eqDefNode;

            // Find new definition or build it from file if not already there
            if(reuseExistingGcp){
                // build a GCP for this definition again
                eqDefNode = edb.recreateEquipmentDefinition(realDefName, logicalDefName, serverRevisionOfFixups);

            }else{
                try{
                    eqDefNode = edb.loadEquipmentDefinition(getNodeType(), realDefName, logicalDefName, serverRevisionOfFixups);
                }catch (FileNotFoundException e){
                    // A missing file produces a phantom definition only when asked and only for
                    // one node type; otherwise it becomes a CJException.
                    if(createPhantom && (getNodeType() == 207)){
                        eqDefNode = edb.makePhantomDefinition(realDefName);
                    }else{
                        throw new CJException(e.getMessage(), e);
                    }
                }
            }

            return (BaseNode)eqDefNode;
       }finally {
            session.setAuditEnabled(auditWasEnabled);
            session.setAutoMarkPars(savedAutoMarkPars);
        }
    }

    /**
     * This method reverts an equipment node to its definition but
     * takes the current instance value sets and tieness over the defaults.
     */
    public void revertToDefinition(){

        if(!hasAttribute(DEFINITION))
            throw new CJRuntimeException("Equipment does not have a definition");

        // Reverting applies to instances only; calling it on a definition node throws.
        if(isInCategory(4194304)){
            throw new CJRuntimeException("Must revert instance and not definition");
        }

        RevertToDefinitionHelper helper;
        try{
            helper = new RevertToDefinitionHelper(this);
            // The state is saved before audit is turned off; a save failure is logged and the
            // revert is abandoned with nothing changed.
            helper.saveState();	        	
        }catch(CJException ex){
            String msg = "Cannot revert to definition - ";
            CJProduct.logFault(msg, ex);
            getSession().logError(1002, msg, ex);
            return;
        }

        //We will handle auditing of the change definition event ourselves
        boolean wasAuditEnabled = session.isAuditEnabled();
        session.setAuditEnabled(false);

        setParNeedsWriting(true);
        setDriverUnsynchronized();

        try {

            helper.doRevert();

            // delete current tree and allow for next load to rebuild.
            resetChildren(EQUIP_REVERTDEF);

            // State is restored only after the children reset, so the rebuilt tree gets the saved
            // value sets back.
            helper.restoreState(false);

        } finally {

            // Audit is only turned back on when it was on before.
            if(wasAuditEnabled)
                session.setAuditEnabled(true);
        }
    }

    @Override
    public int getCategories(){
        int rval = NodeType.getCategories(getNodeType());
        // Phantom or unattached equipment never reports the 0x30 category bits, whatever its node
        // type allows.
        if(isPhantom() || (!isAttached())) rval &= ~0x30;
        return rval;
    }

    public void reloadDefinition(AttributeMergeRule mergeRules) throws CoreNodeLockedException, EquipmentValidationException,
            CoreDatabaseException, CJException{
        remakeDefinition(mergeRules, false, CJProduct.getServerRevision(), true);
    }

    public void rebuildDefinition() throws CJException {
        remakeDefinition(null, true, CJProduct.getServerRevision(), true);
    }

    public void rebuildDefinitionForUpgrade() throws CJException {
        remakeDefinition(null, true, CJProduct.getServerRevision(), false);
    }

    public void rebuildDefinition(int serverRevisionOfFixups) throws CJException {
        remakeDefinition(null, true, serverRevisionOfFixups, true);
    }

    public void rebuildDefinitionForUpgrade(int serverRevisionOfFixups) throws CJException {
        remakeDefinition(null, true, serverRevisionOfFixups, false);
    }

    private void remakeDefinition(AttributeMergeRule mergeRules, boolean reuseExistingGcps, int serverRevisionOfFixups, boolean markForDownload) throws CoreNodeLockedException, EquipmentValidationException,
            CoreDatabaseException, CJException{

        CoreEquipmentNode oldDef = (isInCategory(4194304)) ? this : (CoreEquipmentNode)getCoreNodeAttribute(DEFINITION);

        // get an unmodifiable list of all equipments using this definition
        // and get a lock on each of these equipments
        List<CoreEquipmentNode> eqList;
        try{
            eqList = Collections.unmodifiableList(getEquipmentInstances(oldDef));
            EquipmentDefinitionBuilder.lockAllEquipmentInstances(eqList);
        }catch(CoreNodeLockedException ex){
            throw new CoreNodeLockedException("Cannot remake control program because one or more instances are currently being changed.", ex);
        }

        // if the reference name does not start with a letter then use '_' instead
        String newTempName = oldDef.getReferenceName();

        // The temporary name must start with a letter, so a leading non-letter is replaced.
        // Example: "9abc" becomes "%_abc". An empty reference name would fail at charAt(0).
        if(!Character.isLetter(newTempName.charAt(0))){
            newTempName = "_" + newTempName.substring(1);
        }
        // The "%" prefix keeps the temporary definition apart from oldDef while both exist; the
        // signature code strips it again.
        newTempName = "%" + newTempName;

        // The real name is passed separately so the file is still loaded by the original
        // definition name.
        CoreEquipmentNode newDef = (CoreEquipmentNode)buildDefinition(oldDef.getReferenceName(), newTempName, reuseExistingGcps, false, serverRevisionOfFixups);

        boolean sameClassification = areSameClassification(oldDef, newDef) && hasNoNewMicroblocks(this, newDef);
            boolean sameVersion = areDefinitionsSameVersion(oldDef, newDef);
            boolean sameStructure = false;
            boolean hasParDifferences = true; // have to assume there is a difference unless we can compare for actual difference
            EquipmentDefinitionParComparer comparer = null;

            // don't do a sub comparison on a controller that does not have sub param files
            if(!sameVersion && !reuseExistingGcps && oldDef.supportsIndividualParDownload() && newDef.supportsIndividualParDownload()){
                comparer = new EquipmentDefinitionParComparer(oldDef, newDef);
                sameStructure = comparer.areSameStructure();
                if(sameStructure){
                     boolean oldUseUnitaryName = getUnitaryForDev(oldDef);
                     boolean newUseUnitaryName = getUnitaryForDev(newDef);
                     hasParDifferences = !comparer.compareDefinitions().isEmpty() || oldUseUnitaryName != newUseUnitaryName;
                }
            }

        // Turn off auditing while copying the definitions
            boolean wasAuditEnabled = session.isAuditEnabled();
            session.setAuditEnabled(false);

        try{
            Iterator it = eqList.iterator();
            while(it.hasNext()) {
                CoreEquipmentNode eqInst = (CoreEquipmentNode)it.next();

                String originalDefinition = eqInst.getDefinitionName();

                // this merge will potentially make removals
                // and relinks children to new def children
                eqInst.resetChildren(EQUIP_RELOADDEF);

                eqInst.setDefinitionHelper(newDef);

                eqInst.updateOverrides(newDef, oldDef, mergeRules);

                eqInst.fixupNavigationalOptions(oldDef);
                eqInst.fixupFeatureOverrides();

                boolean markedForMem = false;
                // A rebuild that reuses GCPs, or an upgrade without marking, never marks
                // downloads.
                if(!reuseExistingGcps && markForDownload){
                    markedForMem = eqInst.markEquipmentForDownload(sameVersion, sameStructure, hasParDifferences);
                }
                if((!reuseExistingGcps) && eqInst.isAttached() && hasParDifferences){
                    eqInst.fixupObjectNames(oldDef.getPath());
                }

                if(eqInst.isAttached()){
                    // Notify anyone listening to definition change and reload:
                    for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
                        cb.reloaded(eqInst, originalDefinition);
                    }
                    if(!sameClassification){
                        CoreEquipmentNode.checkReclassification(eqInst);
                    }

                    if(!reuseExistingGcps && hasParDifferences && !markedForMem){
                        markParsNeedingWriting(eqInst, comparer);
                    }
                }

                if(!reuseExistingGcps) {
                    refreshControlDeviceInfo(eqInst);
                }

                if(eqInst.isInCategory(2105344)){
                    findAndFixLinksForUrls(eqInst);
                }

            }
            // now reassign the object indicies and names
            if(!reuseExistingGcps && EquipmentDefinitionBuilder.definitionsDifferInObjectIds(newDef, oldDef)){
                EquipmentDefinitionBuilder.updateObjectIDsForEquipments(eqList);
            }
            // reset cached data on the next commit
            Core.ensureResetCacheOnCommitHandler(session);
            // delete the old definition
            oldDef.delete();
            // The old definition is deleted first and its reference name is passed on, so the new
            // definition can take the old name.
            new EquipmentDefinitionBuilder(session).updateDefinitionForEquipment(eqList, newDef, oldDef.getReferenceName());

        } finally {
            session.setAuditEnabled(wasAuditEnabled);
        }
    }

    public boolean getUnitaryForDev(CoreEquipmentNode def){
        try{
             CoreNode use_unitary_naming = def.getEquipmentInfoNode("use_unitary_naming");
             return use_unitary_naming.asBoolean().getValue();
        }catch (Exception e){
            return false;
        }
    }

    private void markParsNeedingWriting(CoreEquipmentNode eqInst, EquipmentDefinitionParComparer comparer) {
        if(comparer != null){
            comparer.markParNodes(eqInst);
        }else{
            eqInst.setParNeedsWriting(true);
        }
    }

    private boolean areSameClassification(CoreEquipmentNode oldDef, CoreEquipmentNode newDef) throws CJException {
        if(oldDef.isInCategory(1048576))
            return true;

        EquipmentClassification oldClassification = oldDef.getEquipmentClassification(false);
        EquipmentClassification newClassification = newDef.getEquipmentClassification(false);

        return (oldClassification == newClassification);
    }

    private boolean hasNoNewMicroblocks(CoreEquipmentNode oldDef, CoreEquipmentNode newDef) {
        Set oldTypes = oldDef.getMicroblockPathSet();
        Set newTypes = newDef.getMicroblockPathSet();
        return oldTypes.containsAll(newTypes);
    }

    // Overridable by subclasses
    protected Set getMicroblockPathSet() {
        return Collections.emptySet();
    }


    private void updateOverrides(CoreNode newDefinition,
                                 CoreNode originalDefinition,
                                 AttributeMergeRule mergeRules)
            throws CJException {

        // A newly created node without delta info has no overrides to carry, so there is nothing
        // to remap.
        if(getNewlyCreated() && (getDeltaInfo() == null)) {
            return;
        }

        session.modifyCoreNode(this, CHILD);

        CoreDataSession rootSession = CoreDataSession.getRootSession();

        // These nodes exist in the rootSession, which is NOT an edit session.
        // The automerge code looks at a lot of OTHER nodes from the root session
        // and it does so without first loading those other nodes.
        // So... until the automerge code is better, load the originalDefinition
        // here and let the automerge code do its best with it.
        CoreNode workingOldDef = originalDefinition.getNewlyCreated() ? originalDefinition :
                rootSession.getCorrespondingCoreNode(originalDefinition);
        // Existing nodes are taken from the root session (not this edit session) because the merge
        // code looks up other root-session nodes without loading them; newly created nodes exist
        // only here.
        CoreNode workingEqNode = getNewlyCreated() ? this : rootSession.getCorrespondingCoreNode(this);

        workingOldDef.getSession().loadChildren(workingOldDef);
        workingEqNode.getSession().loadChildren(workingEqNode);

        DeltaInfo oldDeltaInfo = ((BaseNode)workingEqNode).getDeltaInfo();
        DeltaInfo newDeltaInfo;

        // Null merge rules mean a full override conversion with link cleanup; non-null rules keep
        // only display names or point terminations.
        if(mergeRules == null){
            newDeltaInfo = updateOverridesForRealHelper(workingOldDef, newDefinition, oldDeltaInfo);
        }else{
            newDeltaInfo = updateOverridesForPhantomHelper(mergeRules, workingOldDef, newDefinition, oldDeltaInfo);
        }

        setDeltaInfo(newDeltaInfo, (BaseNode)newDefinition);
    }

    private DeltaInfo updateOverridesForPhantomHelper(final AttributeMergeRule mergeRules,
                                                      final CoreNode rootSessionOldDef,
                                                      final CoreNode rootSessionNewDef,
                                                      final DeltaInfo oldDeltaInfo) throws TreeWalkerException, CoreNotFoundException {
        NodeAttribute[] dispNameAttrs = NodeAttribute.expandListByExtensions(new NodeAttribute[]{DISPLAY_NAME});
        final NodeAttribute[] valueAttr = new NodeAttribute[]{VALUE};

        final DeltaInfo newDeltaInfo = new DeltaInfo();

        TreeWalker walker = new TreeWalker(){
                @Override
                protected void process(CoreNode oldDefChild) throws Exception {

                    NodeAttribute[] encodeAttrs = null;
                    if(mergeRules.shouldKeepDisplayName(oldDefChild)){
                        encodeAttrs = dispNameAttrs;
                    }else if(mergeRules.shouldKeepPointTerminations(oldDefChild)){
                        encodeAttrs = valueAttr;
                    }

                    if(encodeAttrs != null){

                        CoreNode newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);
                        if(newDefChild != null){

                            // apply overrides relative to old definition
                            DbNodeData tmp = (DbNodeData)oldDefChild.getDbNodeData().clone();

                            long oldUniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                            // The value-set override is applied before the instance override, so
                            // instance overrides win where both set an attribute.
                            tmp.applyOverrides(oldDeltaInfo.getValueSetOverride(oldUniquePart));
                            tmp.applyOverrides(oldDeltaInfo.getOverride(oldUniquePart));

                            // now reencode new delta info relative to new definition
                            OverrideString newOverride = tmp.encodeOverrides(encodeAttrs);
                            if(newOverride != null){
                                long uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                                newDeltaInfo.putOverride(uniquePart, newOverride);
                            }

                        }
                    }
                    walkChildrenList(oldDefChild.getChildren());
                }
            };
        walker.start(rootSessionOldDef);


        moveSubTreesToNewDeltaInfo(oldDeltaInfo.getSubtreesMap(), newDeltaInfo, rootSessionOldDef, rootSessionNewDef, false, null);

        return newDeltaInfo;
    }



    // for real conversion not preserve otions
    private DeltaInfo updateOverridesForRealHelper(CoreNode rootSessionOldDef,
                                                   CoreNode rootSessionNewDef,
                                                   DeltaInfo oldDeltaInfo) throws CoreNotFoundException, CoreDatabaseException {

        DeltaInfo newDeltaInfo = new DeltaInfo();
        Set<Long> mbsWithLinksCleaned = new TreeSet<Long>();

        for(TLongObjectIterator it = oldDeltaInfo.getOverridesMap().iterator(); it.hasNext();) {
            it.advance();
            long dbidObj = (Long) it.key();
            OverrideString oldOverride = (OverrideString) it.value();

            Long oldDefChildDbid = CoreDbid.getComputedDbidFromParts(dbidObj, rootSessionOldDef.getDbid());
            CoreNode oldDefChild = rootSessionOldDef.getSession().getNode(oldDefChildDbid);

            CoreNode newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);
            if(newDefChild != null){
                // if it can be found in new definition, the create
                // overrides in delta info for new definition
                DbNodeData newDefChildDbnd = newDefChild.getDbNodeData();

                // TODO: use the new valueset when converting
                long uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                // newDeltaInfo is freshly created, so no value-set override is found here yet.
                OverrideString valueSetOverride = newDeltaInfo.getValueSetOverride(uniquePart);
                if(valueSetOverride != null){
                    newDefChildDbnd = newDefChildDbnd.cloneForValueSet(valueSetOverride);
                }

                NewOverrideStringProcessor overrideStringProcessor =
                        new NewOverrideStringProcessor(oldOverride, session.linkTable, oldDefChild.getNodeType());
                overrideStringProcessor.examineOldDef(oldDefChild);
                OverrideString newOverride = newDefChildDbnd.getNewOverride(overrideStringProcessor,
                                                                            oldDefChild.getDbNodeData().getAllFlagBits());
                if(newOverride != null){
                    newDeltaInfo.putOverride(uniquePart, newOverride);
                }

            }else{
                CoreNode microblock = findMyMicroblock(rootSessionOldDef, oldDefChild);
                CoreNode newDefMicroblock = findNewDefChild(microblock, rootSessionOldDef, rootSessionNewDef);
                if(newDefMicroblock != null){
                    // This node was not found - but is supported by corresponding microblock
                    // in both old and new definition.
                    // Remove any existing links to this node
                    session.linkTable.cleanupAllLinks(session, getPath() + "/" + oldDefChild.getRelativePath(rootSessionOldDef));
                }else{
                    // This node was not found - and MB which supports it does not exist in new definition
                    // Cleanup ALL links to this MB.
                    if(mbsWithLinksCleaned.add(microblock.getDbidObject())) {
                        session.linkTable.cleanupAllLinks(session, getPath() + "/" + microblock.getReferenceName());
                    }
                }
            }
        }

        moveSubTreesToNewDeltaInfo(oldDeltaInfo.getSubtreesMap(), newDeltaInfo, rootSessionOldDef, rootSessionNewDef, true, mbsWithLinksCleaned);

        return newDeltaInfo;
    }


    private void moveSubTreesToNewDeltaInfo(TLongObjectHashMap oldSubTreesMap,
                                            DeltaInfo newDeltaInfo,
                                            CoreNode rootSessionOldDef, CoreNode rootSessionNewDef,
                                            boolean cleanLinks,
                                            Set<Long> mbsWithLinksCleaned) throws CoreNotFoundException {

        boolean isDriver = rootSessionNewDef.isInCategory(1048576);

        for(TLongObjectIterator it = oldSubTreesMap.iterator(); it.hasNext();) {
            it.advance();
            long dbidObj = (Long) it.key();
            Object value = it.value();
            CoreNode oldDefChild;
            CoreNode newDefChild;

            // Key 0 stands for the definition root itself rather than a computed child dbid.
            if(dbidObj == 0L) {
                oldDefChild = rootSessionOldDef;
                newDefChild = rootSessionNewDef;
            }else{
                Long oldDefChildDbid = CoreDbid.getComputedDbidFromParts(dbidObj, rootSessionOldDef.getDbid());
                oldDefChild = CoreDataSession.getRootSession().getNode(oldDefChildDbid);
                newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);
            }

            if(newDefChild != null){
                // if it can be found in new definition, then create
                // overrides in delta info for new definition
                // unless it is a blob master and then it needs a change to
                // master dbid which was updated above

                long uniquePart;
                long instParentDbid;
                // Subtrees under a blob master are stored with unique part 0 and hang directly off
                // the instance dbid. Other subtrees get a parent dbid computed from the unique
                // part and the instance dbid.
                if(newDefChild.getIsBlobMaster()){
                    uniquePart = 0;
                    instParentDbid = getDbid();
                }else{
                    uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                    instParentDbid = CoreDbid.getComputedDbidFromParts(uniquePart, getDbid());
                }


                if(value instanceof CoreNode){
                    CoreNode subTree = (CoreNode) value;

                    // First check that there isn't already a child like this
                    // this case might occur during a reload definition that added
                    // a subtree - because this subtree was added twice, once by the user previously
                    // and now during the reload
                    if(newDefChild.hasChild(subTree.getReferenceName())) {
                         // A user-added subtree whose name now also exists in the new definition
                         // cannot be carried over; this throws instead of merging.
                         throw new UnsupportedOperationException("Attempting to replace delta-blob-child with delta-child. (Node in conflict: " +
                            newDefChild + "/" + subTree.getReferenceName() + ".)");
                    }

                    subTree.getDbNodeData().setLong(CoreNode.PARENT_DBID, instParentDbid);

                    newDeltaInfo.putSubtree(uniquePart, subTree);

                }else{
                    for(Iterator it1 = ((List)value).iterator(); it1.hasNext();){
                        CoreNode subTree = (CoreNode)it1.next();

                        if(newDefChild.hasChild(subTree.getReferenceName())) {
                            throw new UnsupportedOperationException("Attempting to replace delta-blob-child with delta-child. (Node in conflict: " +
                                newDefChild + "/" + subTree.getReferenceName() + ".)");
                        }

                        subTree.getDbNodeData().setLong(CoreNode.PARENT_DBID, instParentDbid);
                    }

                    newDeltaInfo.setSubtrees(uniquePart, (List)value);
                }
            }else{
                // Only the real conversion path cleans links. The phantom/merge-rule path drops
                // unmatched subtrees without touching links.
                if(cleanLinks){
                    CoreNode microblock = findMyMicroblock(rootSessionOldDef, oldDefChild);
                    CoreNode newDefMicroblock = findNewDefChild(microblock, rootSessionOldDef, rootSessionNewDef);
                    if(newDefMicroblock != null){
                        if(isDriver){
                            // This node was not found - but is supported by corresponding microblock
                            // in both old and new definition.
                            // Remove any existing links to this node
                            session.linkTable.cleanupAllLinks(session, getPath() + "/" + oldDefChild.getRelativePath(rootSessionOldDef));
                        }else{
                            // For non-drivers, a child that is missing while its microblock still
                            // exists means the microblock changed shape, which is treated as
                            // corruption.
                            throw new CoreIntegrityException("Structure of microblock \"" + microblock.getReferenceName() +
                                    "\" differ in old and new definitions.");
                        }

                    }else{
                        // This node was not found - and MB which supports it does not exist in new definition
                        // Cleanup ALL links to this MB.
                        // But only do so if we have not done this
                        // already for another child of the microblock.
                        if(mbsWithLinksCleaned.add(microblock.getDbidObject())) {
                            session.linkTable.cleanupAllLinks(session, getPath() + "/" + microblock.getReferenceName());
                        }
                    }
                }
            }
        }
    }


    private CoreNode findNewDefChild(CoreNode oldDefChild,
                                     CoreNode oldDef,
                                     CoreNode newDef) {
        // First find the old child by index if it exists in the new definition
        String defChildPath = oldDefChild.getRelativePath(oldDef);

        try {
            CoreNode newDefChild = newDef.evalToNode(defChildPath);

            // Now make sure that the old child type is the
            // same as the new child type
            if(NodeType.getMergeFamily(oldDefChild.getNodeType()) != NodeType.getMergeFamily(newDefChild.getNodeType())){
                return null;
            }

            // Now find the old microblock and the new microblock
            try {
                CoreNode oldDefMB = findMyMicroblock(oldDef, oldDefChild);
                CoreNode newDefMB = findMyMicroblock(newDef, newDefChild);

                //check if the MBs are of the same instance type
                if(NodeType.getMergeFamily(oldDefMB.getNodeType()) == NodeType.getMergeFamily(newDefMB.getNodeType())) {
                    return newDefChild;
                }else {
                    return null;
                }
            }catch(CoreNotFoundException e){
                throw new CoreIntegrityException("Microblock not found for node: " + e.getMessage(), e);
            }

        } catch (CoreExpressionException e) {
            // A path that no longer evaluates in the new definition means the child was removed;
            // null tells callers to drop or clean it.
            return null;
        }
    }

    private CoreNode findMyMicroblock(CoreNode eqDefNode, CoreNode node) throws CoreNotFoundException {
        List<CoreNode> ancestors = node.getAncestryToNode(eqDefNode);
        // ancestors.get(1) is taken as the microblock, so the node must lie at least one level
        // below a child of the definition.
        if(ancestors.size() < 2){
            throw new CoreNotFoundException("Node " + node + " not under a microblock");
        }

        CoreNode firstDescendant = ancestors.get(1);
        // CMnet definitions nest real microblocks under "legacy_fb", two levels deeper, so index 3
        // is used and at least four ancestors are required.
        if(eqDefNode.isInCategory(524288) && firstDescendant.getReferenceName().equals("legacy_fb")) {
            // it's a CmNet microblock
            if(ancestors.size() < 4) {
                throw new CoreNotFoundException("Node " + node + " not under CMnet microblock");
            }
            return ancestors.get(3);
        }
        return firstDescendant;
    }

    public void markForDownload(TaskSet taskSet) {
        markForDownload(taskSet, false);
    }


    public void markForDownloadInPrivateSession(TaskSet taskSet){
        markForDownload(taskSet, true);
    }

    void markForDownload(TaskSet taskSet, boolean doInPrivateSession) {
        // Download marks are suppressed completely while ignoreDownloadMark is set, and also for
        // unattached or phantom equipment.
        if(ignoreDownloadMark) return;

        if ( ! isAttached() || isPhantom()) return;

        try (AuditSuppressor ignored = new AuditSuppressor(getSession())){
            CoreHWDevice device = (CoreHWDevice)findMyDevice();

            // Device-only task sets skip the equipment-level request and go to the device.
            if(taskSet.isDeviceOnly()){
                // if we were asked to mark device only then mark device only
                device.markForDownload(taskSet, doInPrivateSession);
            }else{
                // Equipment that is marked for delete or pre-delete gets no equipment download
                // request.
                if(!getMarkedForDelete() && !getMarkedPreDelete()){
                    // don't bother if equip is marked for delete

                    if(device.supportsDownloads()) {
                        try {
                            NodeWalkerRule rule = Downloader.EQUIPMENT;
                            if(isInCategory(1048576)) {
                                rule = Downloader.DRIVERS;
                            }
                            // A null session asks the commander to mark outside this editing
                            // session.
                            CoreDataSession markSession = doInPrivateSession ? null : getSession();
                            NetworkActionCommander.requestSuspendedDownloadNoAudit(new NetworkTaskId(this), new DownloadTaskMasker(taskSet), markSession);
                        } catch (IllegalNetworkTaskException de) {
                            String msg = "Could not mark node for download " + toString() + " : ";
                            if (trace.on) {
                                trace.error(msg, de);
                            }
                            getSession().logError(1002, msg, de);
                        }
                    }
                }
            }
        } catch (CoreNotFoundException ex) {
            String msg = "Cannot find attached device for " + toString() + " : ";
            if (trace.on) {
                trace.error(msg, ex);
            }
            getSession().logError(1002, msg, ex);
        }
    }

    @Override
    protected void deleteNode() throws CoreDatabaseException {
        String originalDefinition = null;

        if(isInCategory(4194304)){
            // control_program is just a definition, not an equipment, so do nothing

            return;
        }else if(isInCategory(8192)){
            // Equipment is marked for download and unlinked before its definition is released.
            markForDownload(TaskSet.MEMORY_PARAM);
            deleteFromAllTrees();
        }

        if(hasAttribute(DEFINITION)){
            originalDefinition = getDefinitionName();
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            // The cache entry is removed before the unused-definition check and the attribute is
            // cleared after it.
            session.eqAndDeviceCache.removeFromCache(this, defNode);
            EquipmentDefinitionBuilder.removeDefinitionIfUnused(defNode);
            clearAttribute(DEFINITION);
        }

        for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
            cb.deleted(this, originalDefinition);
        }
        // The device cache is cleared last so later lookups do not return the deleted attachment.
        myDeviceCache = null;
    }

    private void deleteFromAllTrees() throws CoreDatabaseException {
        Collection<LinkTable.LinkData> myLinks = session.linkTable.findLinksTo(getPath(), (short) 0);

        for (LinkTable.LinkData linkData : myLinks) {
            try {
                CoreNode linkedFromNode = evalToNode(linkData.getFrom());

                // Links from tree type 8 are kept; all other linked-from nodes are deleted.
                if (linkedFromNode.getTreeType() != 8) {
                    if (!linkedFromNode.getMarkedForDelete()) {  //it's possible that we're in the middle of another delete step here, so the link node may be deleted already, and the db isn't completely updated for it
                        // The target is cleared first so deleting the link cannot evaluate its
                        // expression and hit a different node.
                        linkedFromNode.clearAttribute(TARGET);  // clear first prevents the expression from running and finding a completely different node
                        linkedFromNode.delete();
                    }
                }
            } catch (CoreExpressionException e) {
                //the linked node was already deleted, nothing to do
            }
        }

        if(! getMarkedForDelete()) {  // don't call clearAttribute for trees if we are marked for delete, because this will cause the TREES attribute to be dirtied and cause a prior tree status audit to be marooned and ignored when the equipment is saved
            clearAttribute(TREES);
        }
    }

    public boolean isPhantom() {
        return getBooleanAttribute(PHANTOM, false);
    }

    public List<CoreNode> getAllObjectNodes() {
        try {
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            List<CoreNode> objRefs = defNode.getChild("~objnodes").getSortedChildren();
            if(trace.general) trace.info(toString() + " has " + objRefs.size() + " objects");
            List<CoreNode> allObjectNodes = new ArrayList<CoreNode>(objRefs.size());
            for (CoreNode ref : objRefs) {
                allObjectNodes.add(evalToNode(ref.getValueString()));
            }
            return allObjectNodes;

        } catch (CJException ex) {
            String msg = "Error evaluating object nodes :";
            if (trace.on) {
                trace.error(msg, ex);
            }
            getSession().logError(1002, msg, ex);
        }
        // Any error gives an empty list rather than null.
        return new ArrayList<CoreNode>(0);
    }

    public List<CoreNode> getSchedulableNodes(String scheduleCat) {

        List<CoreNode> schedNodes = null;
        try (CoreDataSession tmpSession = CoreDataSession.open(session.getUserSession())) {

            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            CoreNode tmpDefNode = defNode.getNewlyCreated() ? defNode : tmpSession.getCorrespondingCoreNode(defNode);

            List<CoreNode> schedRefs = tmpDefNode.getChild("~schednodes").getChildren();

            if(trace.general) trace.info(toString() + " has " + schedRefs.size() + " schedulable nodes");

            if (!schedRefs.isEmpty()) {
                schedNodes = new ArrayList<CoreNode>(schedRefs.size());

                for (CoreNode ref : schedRefs) {
                    // A null scheduleCat matches every schedulable reference.
                    if (scheduleCat == null || scheduleCat.equals(ref.getAttribute(CoreNode.SCHEDULE_CAT))) {
                        schedNodes.add(evalToNode(ref.getValueString()));
                    }
                }
            }

        } catch (CJException ex) {
            String msg = "Error evaluating schedulable nodes :";
            if (trace.on) {
                trace.error(msg, ex);
            }
            getSession().logError(1002, msg, ex);
        }

        // Returns null, never an empty list, when nothing matches or an error occurs; callers must
        // check for null.
        return ((schedNodes == null) || schedNodes.isEmpty()) ? null : schedNodes;
    }

    /**
     * Each equipment should have a "program" child which is a CoreObjectNode; if not,
     * this fails immediately.
     */
    public CoreObjectNode getProgramNode() {
        try {
            return (CoreObjectNode) getChild(RefName.PROGRAM);
        } catch (CoreNotFoundException e) {
            String msg = "Cannot find 'program' child for " + toString();
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new CoreMissingDataException(msg, e);
        }
    }

    /**
     * Two node types have fixed program numbers (0 and 15); all others use INSTANCE_NUMBER.
     */
    public int getProgramNumber() {
        if (getNodeType() == 253)
            return 0;
        if (getNodeType() == 306)
            return 15;
        else
            return getIntAttribute(INSTANCE_NUMBER);
    }

    public boolean setProgramNumber(int val) {
        return setProgramNumber(val, false, false,false);
    }

    public boolean setProgramNumber(int val, boolean preserveObjectNames) {
        return setProgramNumber(val, false, false,preserveObjectNames);
    }

    private boolean markEquipmentForDownload(boolean sameVersion, boolean sameStructure, boolean hasParDifferences) {
        // A driver with a new version forces a memory download of the whole device.
        if(!sameVersion && isInCategory(1048576)){
            ((CoreHWDevice)getParent()).markForDownload(TaskSet.MEMORY);
            return true;
        }

        // will do a param download if same version or if structure is the same and there are differences
        TaskSet taskSet = TaskSet.MEMORY_PARAM;

        if(sameVersion){
            taskSet = TaskSet.PARAM_DOWN;
        }else if(sameStructure){
            try{
                CoreHWDevice myDevice = (CoreHWDevice)findMyDevice();
                // if full source is indicated then do memory download
                // otherwise, do param download if there are parameter differences, else
                // no dl at all
                if(myDevice.getDownloadOptionSetting() == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE){
                    // A FULL_SOURCE device setting turns a same-structure change into a memory
                    // download even without parameter differences.
                    taskSet = TaskSet.MEMORY_PARAM;
                }else if(hasParDifferences){
                    taskSet = TaskSet.PARAM_DOWN;
                }else{
                    // no differences, no full source request means no download
                    return false;
                }
            }catch(CoreNotFoundException e ){
            // no device, then do mem download and no param download
            }
        }else{
            // structure changed, always memory download
            taskSet =TaskSet.MEMORY_PARAM;
        }
        markForDownload(taskSet);
        // True only for a memory download; a parameter-only download returns false.
        return  taskSet == TaskSet.MEMORY_PARAM;
    }


    boolean setProgramNumber(int val, boolean force, boolean sameVersion, boolean preserveObjectNames) {

        // Drivers keep no program number; only the download mark changes, and true is always
        // returned.
        if (isInCategory(1048576)) {
            // program number handled at driver level, so only mark for download

            if(! ignoreDownloadMark){              
                if(sameVersion){
                    markForDownload(TaskSet.PARAM_DOWN);
                }else{
                    CoreHWDevice device = (CoreHWDevice) getParent();
                    device.markForDownload(TaskSet.MEMORY);
                }
            }
            return true;
        }

        if (trace.detail) trace.info("setProgramNumber val=" + val + " force=" +force + " oldval=" + getProgramNumber());

        // Without force, setting the current number does nothing and returns false.
        if (!force && (getProgramNumber() == val))
            return false;

        if (trace.detail) trace.info("setting program number for \"" + toString() + "\"  to " + val);

        setIntAttribute(INSTANCE_NUMBER, val);

        try (AuditSuppressor ignored = new AuditSuppressor(getSession())) {
            CoreObjectNode programNode = getProgramNode();
            programNode.setInstanceNumber(val);

           // Object names are kept in device upload mode or when the caller asks to preserve them.
           if(!isInDeviceUploadMode() && !preserveObjectNames){
                fixupObjectNames(val);
            }
            if((!ignoreDownloadMark)) {
                TaskSet taskSet = sameVersion ? TaskSet.PARAM_DOWN : TaskSet.MEMORY_PARAM;
                markForDownload(taskSet);
            }
        }

        return true;
    }

    public void fixupObjectNames(String oldDefPath){
        // nothing to be done at this level
    }

    public void fixupObjectNames(int eqProgNum){
        // nothing to be done at this level
    }

    @Override
    public CoreNode findMyDevice() throws CoreNotFoundException{
        // The device is cached until handleChange sees DEVICE change or the node is detached or
        // deleted.
        if(myDeviceCache == null){
            if(!isAttached()){
                throw new CoreNotFoundException(toString() + " is not attached to a device");
            }

            // The DEVICE attribute is used when present in tree 1; otherwise the device is the
            // parent of this node's entry in tree 2.
            if(isInTree(1) && hasAttribute(DEVICE)){
                myDeviceCache = getCoreNodeAttribute(DEVICE);
            }else{
                myDeviceCache = findInTree(2).getParent();
            }
        }

        return myDeviceCache;
    }

    @Override
    public CoreNode findMyControlDevice() throws CoreNotFoundException{
        if(!isAttachedToControlDevice()){
            throw new CoreNotFoundException(toString() + " is not attached to a control device");
        }
        return getCoreNodeAttribute(CONTROL_DEVICE);
    }

    public CoreNode findCrDeviceMb(String crMicroblock) throws CoreNotFoundException{
        if (!hasChild(crMicroblock)) {
            throw new CoreNotFoundException(crMicroblock + " does not exist under " + this.toString());
        }else{
            return getChildByType((short) 608);
        }
    }

    public CoreNode findMyControlLink() throws CoreNotFoundException{
       CoreNode ctrlDevice = findMyControlDevice();
       return ctrlDevice.getChildByAttribute(CoreNodeConstants.TARGET, getPath());
    }

    public CoreNode findMyDownloadLink() throws CoreNotFoundException{
       CoreNode device = findMyDevice();
       return device.getChildByAttribute(CoreNodeConstants.TARGET, getPath());
    }

    /**
     * WARNING:  This may not expand embedded expressions - caveat emptor
     *
     * @return a String with the object id or an empty String
     */
    public String getObjectId(){
        if(!hasAttribute(DEFINITION))
            return "";

        return getProgramNode().getObjectId();
    }


    /**
     * WARNING:  This may not expand embedded expressions - caveat emptor
     *
     * @return a String with the object name or an empty String
     */
    public String getObjectName(){
        if(!hasAttribute(DEFINITION))
            return "";

        return getProgramNode().getObjectName();
    }


    CoreNode assignToControlDeviceHelper(CoreHWDevice hwDevice) {
        String linkRefName = hwDevice.makeUniqueRefName("control_program");
        //create link node
        CoreNode ctrlLinkNode = hwDevice.createChild((short) 71, linkRefName);

        //point link node to new equipment instance node
        ctrlLinkNode.setCoreNodeAttribute(CoreNode.TARGET, this);

        //point equip node to the control device
        setCoreNodeAttribute(CoreNode.CONTROL_DEVICE, hwDevice);
        return ctrlLinkNode;
    }

    CoreNode assignToDeviceHelper(CoreHWDevice hwDevice, boolean tryExisting, boolean preserveObjectNames) {
        if(trace.general) trace.info("Assigning " + toString() + " to device " + hwDevice);

        CoreObjectNode program = getProgramNode();

        int programNumber;
        // A preset object id keeps its own instance number; otherwise the device picks the next
        // program number.
        if (program.isPresetObjectId()) {
            programNumber = program.getInstanceNumber();
        } else {
            programNumber = hwDevice.getNextProgramNumberForEquipment(this, tryExisting);
        }

        // Link names join the number and reference name. Example: 3 and "ahu" give "program3_ahu".
        String linkRef = "program" + Integer.toString(programNumber) + "_" + getReferenceName();
        CoreNode linkNode = hwDevice.createChild((short) 2, linkRef);

        //point link node to new equipment instance node
        linkNode.setCoreNodeAttribute(CoreNode.TARGET, this);

        //point equip node to the device
        myDeviceCache = hwDevice;
        setCoreNodeAttribute(CoreNode.DEVICE, hwDevice);
        addToTrees(hwDevice.getTreeType());
        ((BaseNode) getParent()).refreshChildrenCats();
        // force=true makes the number and download mark apply even when the number is unchanged.
        setProgramNumber(programNumber, true, false, preserveObjectNames);

        // Family specific processing
        processAssignmentRules(hwDevice);

        // Notify anyone listening to device assignment
        for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
            cb.attached(this);
        }
        return linkNode;
    }


    public void processAssignmentRules(CoreHWDevice hwDevice) {
        // Subclass to implement family specific behavior
    }

    public CoreNode assignToSource(CoreNode source) {
        if(trace.general) trace.info("Assigning " + toString() + " to source " + source);

        return CoreReferenceNode.createReferenceNode(source, this, "source_" + getReferenceName());
    }

    @Override
    protected void linkToThisDeleted(CoreLinkNode theDeletedLink) {
        // once a link is deleted, we can still get to it, and can
        // ask the parent for the tree it was in
         if(theDeletedLink.getTreeType() == 2) {
             if(theDeletedLink.getNodeType() == 2) {
                 CoreHWDevice device = (CoreHWDevice) theDeletedLink.getParent();
                 detachFromDevice(device, false);
             }else if(theDeletedLink.getNodeType() == 71) {
                 CoreHWDevice device = (CoreHWDevice) theDeletedLink.getParent();
                 detachFromControlDevice(device, false);
             }
         }
    }

    @Override
    protected void referenceToThisDeleted(CoreReferenceNode theDeletedReference) {
        // once a reference is deleted, we can still get to it, and can
        // ask the parent for the tree it was in
        int treeType = theDeletedReference.getTreeType();
        if(TreeType.isSourceTree(treeType)) {
            try {
                CoreNode parent = theDeletedReference.getParent();
                unassignFromSource(parent, false);
            } catch (Exception e) {
                // device is deleted. no problem
            }

        }
    }

    public void detachFromDevice(CoreHWDevice hwDevice, boolean deleteLink) {
        if(trace.general) trace.info("Detaching " + toString() + " from device " + hwDevice);

        // The cache is cleared before the attribute, so no stale device is returned during detach.
        myDeviceCache = null;

        clearAttribute(DEVICE);
        removeFromTrees(hwDevice.getTreeType());
        ((BaseNode) getParent()).refreshChildrenCats();

        hwDevice.notifyEquipmentDetachment();
        if(deleteLink){
            deleteLinkHelper(hwDevice, (short) 2, false);
        }

        // Phantom equipment triggers no memory download on detach.
        if(!isPhantom()){
            hwDevice.markForDownload(TaskSet.MEMORY);
        }

        // Notify anyone listening to device assignment
        for (CoreEquipmentNode.EqChangeCallback cb : eqChangeCallbacks) {
            cb.detached(this, hwDevice);
        }
    }

    public void detachFromControlDevice(CoreHWDevice hwDevice, boolean deleteLink) {
        clearAttribute(CONTROL_DEVICE);
        if(deleteLink){
            deleteLinkHelper(hwDevice, (short) 71, false);
        }
    }

 private void deleteLinkHelper(CoreHWDevice hwDevice, short linkType, boolean clearLinkBeforeDelete){
        String thisTargetString = getPath();

        // find the link if any to this equipment - its target will be this equip node path
        List<CoreNode> children = hwDevice.getChildren();
        for (CoreNode child : children) {
            if (child.getNodeType() == linkType) {
                String targetPath = child.getAttribute(CoreNode.TARGET);
                // Every link of the type whose target is this path is deleted, not only the first.
                if (thisTargetString.equals(targetPath)) {
                    if(trace.general) trace.info("Found " + NodeType.toString(linkType) +  " to "+ thisTargetString + ", deleting " + NodeType.toString(linkType));
                    try {
                        if(clearLinkBeforeDelete)
                            child.clearAttribute(CoreNode.TARGET);
                        child.delete();
                    } catch (CoreDatabaseException ex) {
                        String msg = "Cannot delete device " + NodeType.toString(linkType) +  " to " + thisTargetString;
                        if(trace.on) trace.error(msg, ex);
                        getSession().logError(1004, msg, ex);
                    }
                }
            }
        }

    }

    public void unassignFromSource(CoreNode parent, boolean deleteReference) {
        if(trace.general) trace.info("Detaching " + toString() + " from source " + parent);

        removeFromTrees(parent.getTreeType());

        if(deleteReference) {
            String thisTargetString = getPath();
            //delete reference. However assume that terminations and relationships to
            // device or display, etc, will stay around.

            // find the refs if any to this equipment - its target will be this equip node path
            List<CoreNode> children = parent.getChildren();
            for (CoreNode child : children) {
                if (child.getNodeType() == 3) {
                    String targetPath = child.getAttribute(CoreNode.TARGET);
                    if (thisTargetString.equals(targetPath)) {
                        if(trace.general) trace.info("Found REF to " + thisTargetString + ", deleting REF");
                        try {
                            child.delete();
                        } catch (CoreDatabaseException ex) {
                            String msg = "Cannot delete source REF to " + thisTargetString;
                            if(trace.on) trace.error(msg, ex);
                            getSession().logError(1004, msg, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the GCP definition and the equipment pages from the XML definition,
     * provided the downloadable microblocks have not changed.
     * @throws com.callazo.green.common.CJException if the definition file cannot be loaded
     */
    public void rebuildJspFromXml() throws CJException {
        try {
            String eqRefName = getDefinitionName();
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
            CoreNode tmpGcpNode;
            CoreNode orgGcpNode;
            CoreNode equDefNode;

            try{
                // build a GCP for this definition again
                tmpGcpNode = edb.loadGcpFromXml(getNodeType(), eqRefName, eqRefName, true);
                orgGcpNode = null;
                equDefNode = null;

            }catch (FileNotFoundException e){
                throw new CJException(e.getMessage(), e);
            }

            // Find the temporary gcp node, the node to be updated
            // and the location of the definition
            try {
                tmpGcpNode = evalToNode("/tmp/" + eqRefName);
                orgGcpNode = getGCPDefinition();
                equDefNode = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session).getChild(eqRefName);

            } catch (CoreExpressionException e) {
                // handled by the null check below
            }
            // Any of the three nodes can be missing, for example without access to /defs; this
            // logs and returns without changing anything.
            if(tmpGcpNode == null || orgGcpNode == null || equDefNode == null) {
                String errMsg = "Cannot find control program for " + eqRefName + " under one of these nodes /tmp, /defs/gcp or /defs/equipment";
                if(trace.on) trace.error(errMsg);
                // NOTE: this situation is possible when user id has no access to tree /defs.
                session.logCriticalError(1003, errMsg);
                return;

            }

            try {
                // The rebuild is refused unless the downloadable microblocks match the original in
                // count, order and definition.
                okToReplaceGcp(orgGcpNode, tmpGcpNode);
            } catch (CJException cjex) {
                String errMsg = "Equipment \"" +  eqRefName + "\" has changed too much to allow a rebuild ";
                if(trace.on) trace.error(errMsg, cjex);
                session.logError(1003, errMsg, cjex);
                return;
            }

            // make sure graphics files are up to date as well as the equipment page
            try {
                ActionSetFileManager.refreshDisplaysForNode(this);
            } catch (CJException ex) {
                // we will just issue an error audit and trace line and continue
                trace.error("Cannot convert graphics files: ", ex);
                session.logError(3000, "Cannot convert graphics files: ", ex);
            }


            EquipmentPageMaker.makeEquipmentPages(tmpGcpNode, equDefNode, eqRefName, edb, new MicroblockOrderHelper(tmpGcpNode));

            // delete the old definition, and copy the new one in its place
            CoreNode gcpParent = orgGcpNode.getParent();

            boolean wasAuditEnabled = orgGcpNode.getSession().isAuditEnabled();
            orgGcpNode.getSession().setAuditEnabled(false);
            try{
                // The old GCP is deleted and the clone made with audit off; the temporary copy
                // under /tmp is removed afterwards.
                orgGcpNode.delete();
                CoreNode.cloneCoreNode(tmpGcpNode, gcpParent);

            }finally{
                if (wasAuditEnabled) {
                    orgGcpNode.getSession().setAuditEnabled(true);
                }
            }
            tmpGcpNode.delete();

        } catch (CoreDatabaseException ex) {
            String msg = "Cannot find control program for " + toString() + ": ";
            if(trace.on) trace.error(msg, ex);
            getSession().logCriticalError(1003, msg + ex);
        }
    }

   private void okToReplaceGcp(CoreNode orgGcpNode, CoreNode newGcpNode) throws CJException {
        List orgList = GcpWalker.getFilteredExecutionOrder(orgGcpNode, true);
        List newList = GcpWalker.getFilteredExecutionOrder(newGcpNode, true);

        // Sizes must match before the paired iteration, which advances both iterators together.
        if(orgList.size() != newList.size()) {
            throw new CJException("Some downloadable microblocks were added or removed");
        }

        Iterator orgIter = orgList.iterator();
        Iterator newIter = newList.iterator();

        while(orgIter.hasNext()) {

            CoreNode orgNode = (CoreNode) orgIter.next();
            CoreNode newNode = (CoreNode) newIter.next();

            if(!orgNode.getReferenceName().equals(newNode.getReferenceName())) {
                throw new CJException("Execution order is different: expected \"" + orgNode.getReferenceName() + "\" but got \"" + newNode.getReferenceName() + "\"");
            }

            // Check microblock types
            String orgDefinition = orgNode.getAttribute(CoreNode.DEFINITION);
            String newDefinition = newNode.getAttribute(CoreNode.DEFINITION);
            if(!orgDefinition.equals(newDefinition)) {
                throw new CJException("Microblock \"" + orgNode.getReferenceName() + "\" is not the same type expected \"" +
                        orgDefinition + "\" but got \"" + newDefinition + "\"");
            }
        }
    }

    public static List<String> getAvailableDefinitions(){
        return getAvailableDefinitions(new FileFilter(){
            @Override
            public boolean accept(File pathname){
                return true;
            }
        });
    }

    public static List<String> getAvailableDefinitions(FileFilter acceptFilter){
        File productProgramsDir = new File(CJProductDirectories.getBaseDir(), "programs");
        Set<String> files = getAvailableDefinitions(productProgramsDir, acceptFilter);
        File systemProgramsDir = new File(Core.getSystemDirectory(), "programs");
        // The two directories are merged as a set, so a name found in both appears once.
        files.addAll(getAvailableDefinitions(systemProgramsDir, acceptFilter));
        return new ArrayList<String>(files);
    }

    private static Set<String> getAvailableDefinitions(File programsDir, FileFilter acceptFilter) {
        Set<String> files = new HashSet<String>();
        String searchPattern = ".*" + CJIO.regex(".equipment");

        List<File> productDrivers = CJFileUtils.findFiles(programsDir, searchPattern, false);
        for (File drv : productDrivers) {
            String name = drv.getName();
            if (acceptFilter.accept(drv)) {
                // Everything after the last dot is dropped. Example: "vav.equipment" gives "vav".
                name = name.substring(0, name.lastIndexOf('.'));
                files.add(name);
            }
        }
        return files;
    }

    /**
     * When a driver or control program exists already in the
     * /defs part of the database, the attribute DEFINITION will contain
     * the path to that node, as shown below.
     *
     * /defs/equipment/<name of controller>
     * or
     * /defs/gcps/<name of controller>
     *
     * This method strips away the path to just return the logical definition name
     * of the equipment or control program
     *
     *
     * @return a String with the driver or control program definition name,
     * or null if the definition could not be determined
     */
    public String getDefinitionName() {
        String defPath = getAttribute(CoreNode.DEFINITION);

        String eqDefBaseStr = null;

        // The prefix depends on the category; if no category matches, the result is null even with
        // a path.
        if(isInCategory(2097152))
            eqDefBaseStr = "/defs/equipment";
        else if(isInCategory(4194304))
            eqDefBaseStr = "/defs/gcps";

        if((defPath == null) || (eqDefBaseStr == null))
            return null;

        // The +1 skips the separator slash. Example: "/defs/gcps/ahu" gives "ahu"; a path outside
        // the base is returned unchanged.
        return defPath.startsWith(eqDefBaseStr) ? defPath.substring(eqDefBaseStr.length()+1) : defPath;
    }

    // ----------------------------------------------------------------------------------------------------
    //
    //  Helper methods to maintain delta tree
    //
    // ----------------------------------------------------------------------------------------------------

    protected void setParameter(CoreNode def, String relativePath, NodeAttribute attr, String newVal) throws CJException {

        DeltaInfo dInfo = ensureLocalDeltaInfo();

        // make the modification
        CoreNode correspDefNode = def.evalToNode(relativePath);
        long uniquePart = CoreDbid.getUniquePartOfComputedDbid(correspDefNode.getDbid());

        OverrideString override = dInfo.getOverride(uniquePart);
        // The first override for a node creates its entry; later calls update it in place.
        if(override == null){
            override = new OverrideString();
            override.updateOverride(attr, newVal);
            dInfo.putOverride(uniquePart, override);
        }else{
            override.updateOverride(attr, newVal);
        }

        // fix up all parents that de aware that this node has children
        fixupDeltaTreeForInfo(dInfo, (BaseNode)def, true, true);

        session.modifyCoreNode(this, CHILD); // should trigger a refresh of parstamp allowing proper save call of instance node
    }

    protected void clearParameter(CoreNode def, String relativePath, NodeAttribute attr) throws CJException {

        DeltaInfo dInfo = ensureLocalDeltaInfo();

        // remove the change
        CoreNode correspDefNode = def.evalToNode(relativePath);
        long uniquePart = CoreDbid.getUniquePartOfComputedDbid(correspDefNode.getDbid());

        OverrideString override = dInfo.getOverride(uniquePart);
        // With no override for that node there is nothing to clear, and the delta tree is left as
        // it is.
        if(override == null)
            return;

        override.removeOverride(attr);

        // fix up all parents that de aware that this node has children
        fixupDeltaTreeForInfo(dInfo, (BaseNode)def, true, true);

        session.modifyCoreNode(this, CHILD); // should trigger a refresh of parstamp allowing proper save call of instance node
    }

    protected String getParameter(CoreNode def, String relativePath, NodeAttribute attr, String defaultValue) throws CJException {

        DeltaInfo dInfo = getDeltaInfo();
        if (dInfo == null) {
            // A session without delta info reads it from the root session copy of this node after
            // loading its children there.
            RootNode rootSessionEqNode = (RootNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(this);
            CoreDataSession.getRootSession().loadChildren(rootSessionEqNode);
            dInfo = rootSessionEqNode.getDeltaInfo();
        }

        CoreNode correspDefNode = def.evalToNode(relativePath);

        long uniquePart = CoreDbid.getUniquePartOfComputedDbid(correspDefNode.getDbid());

        DbNodeData defData = correspDefNode.getDbNodeData();

        DbNodeData instData = (DbNodeData)defData.clone();
        // Same order as elsewhere: value-set override first, then the instance override on top,
        // both on a clone so the definition data is untouched.
        instData.applyOverrides(dInfo.getValueSetOverride(uniquePart));
        instData.applyOverrides(dInfo.getOverride(uniquePart));

        return instData.getString(attr, defaultValue);
    }

    public void validateParstamp() throws CJException {
        // by default, do nothing
    }

    public void updateSyncParStamp() throws CJException {
        // default, nothing, this is overriden
    }

    /**
     *
     * Sets a flag in the equipment node indicating that
     * the parstamp should not be set after download.
     */
    public void dontSetParstamp(){
        dontSetParstamp = true;
    }

    /**
     *
     * @return true if dontSetParstamp has been called, false otherwise.
     */
    public boolean getDontSetParstamp(){
       return dontSetParstamp;
    }


    @Override
    public CoreNode findMyColor() throws CoreNotFoundException {
        throw new CoreNotFoundException("Color is not supported for equipment " + this.toString());
    }

    @Override
    public CoreNode findMyPrime() throws CoreNotFoundException {
        throw new CoreNotFoundException("Prime is not supported for equipment " + this.toString());
    }

    public boolean isCREquipment() throws CJException {
        EquipmentClassification cls = getEquipmentClassification(false);
        return EquipmentClassification.isCarrierClassification(cls) ||
               ((cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM ||
                 cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_SQ_PSM) && hasCCNDeviceMB());
    }

    /**
     * Returns true if this is a CC network. Actually returns true if there is a CCN device Microblock.
     *
     * @return True if a CCN network
     */
    public boolean isCcn() {
        return hasCCNDeviceMB();
    }

    private boolean hasCCNDeviceMB(){
        return hasChildByAttribute(CoreNode.NODE_TYPE, String.valueOf(608));
    }

    public boolean isGeneric(){
        try {
            return getEquipmentInfoNode("is-generic").asBoolean().getValue(false);
        }catch(CoreNotFoundException e){
            return false;
        }
    }

    public boolean shouldChangeDefinition(String newDefinition) {
        if(isAutoDiscovered()){
            // we just need to determine if the current definition matches
            // the proposed new definition
            return !newDefinition.equalsIgnoreCase(getDefinitionName());
        }
        return false;
    }

    public int getParFileModulo() {
        if(isInCategory(1048576)){
            return 1; // int divider for default
        }else{
            CoreHWDevice device;
            try{
                device = (CoreHWDevice)findMyDevice();
            }catch (CoreNotFoundException e){
                return 1; // int divider for default
            }
            // Without a device, or without PARFILENUM, the divider is 1.
            return device.getIntAttribute(PARFILENUM, 1);
        }
    }

    public boolean supportsValueSetFiles() {
        try{
            return DriverInfo.create(this).supportsParameterSets();
        } catch (CoreNotFoundException x) {
            return false;
        }
        catch (CJException e) {
            String msg = "ValueSet support flag is invalid or missing: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            return false;
        }
    }

    public boolean supportsSaveLastParameters() {
        try{
            return DriverInfo.create(this).getMemoryArchiveUseOverrides();
        } catch (CoreNotFoundException x) {
            return false;
        }
        catch (CJException e) {
            String msg = "Save last parameters support flag is invalid or missing: " + e.getMessage();
            if(trace.on) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            return false;
        }
    }

    public CoreHWDevice.DownloadOptionSetting getSourceFileDownloadOption(SourceFile.Type type) {
        try {
            CoreHWDevice device = (CoreHWDevice)findMyDevice();
            return device.getDownloadOptionSetting();
        } catch (CoreNotFoundException e) {
            // Without a device, MARKER is used.
            return CoreHWDevice.DownloadOptionSetting.MARKER;
        }
    }

    public Date getModificationDate() throws CoreNotFoundException {
        String millis = getGCPDefinition().getAttribute(CoreNode.MOD_DATE);
        // A missing modification date returns null.
        return millis == null ? null : CJTimeStamp.getDateAtGmt(millis);
    }

    public String getDownloadSignature() throws CoreNotFoundException {
        CoreNode gcpNode = getGCPDefinition();
        return gcpNode.getAttribute(CoreNode.DOWNLOAD_SIGNATURE);
    }


    public static boolean canAddNewEquipmentToDevice(CoreHWDevice device){
        try{
            CoreEquipmentNode driver = device.getDriver();
            int curNumCps = device.getEquipment(false).size();

            int maxNumCps = driver.getDriverMaxCps();

            // One more piece of equipment must still fit within the driver's maximum.
            return (curNumCps + 1 <= maxNumCps);

        }catch(CJException e){
            // this really should never happen
            CJProduct.logFault("Unexpected Exception: ", e);
            return false;
        }
    }

    public void setIgnoreDownloadMark(boolean value){
        ignoreDownloadMark = value;
    }

    public CoreNode getRnetLocalAccessNode() throws CoreNotFoundException {
        try {
            assertIsDriver("must be a driver to have ~rnet_local_access");

            // The Mpx_Pars location is tried first, then syspars_tail; a non-driver reports not
            // found.
            return this.evalToNode("syspars/Mpx_Pars/fDisableRnetLocalAccess");
       } catch (CoreExpressionException e) {
            //does not have Mpx_pars, try syspars_tail

            try {
                return this.evalToNode("syspars_tail/fDisableRnetLocalAccess");
            } catch (CoreExpressionException e2) {
               //does not have either location
                throw new CoreNotFoundException("Rnet local access not found in this device");
           }
       } catch (CJException e) {
            throw new CoreNotFoundException("Rnet local access not found in control programs");
       }
    }

    /**
     * For internal use from test code only -- do not use in product
     *
     * @param device the device to assign to
     * @param tryExisting try to use previous program number
     */
    public void test_AssignToDeviceHelper(CoreHWDevice device, boolean tryExisting){
        assignToDeviceHelper(device, tryExisting, false);
    }

    /**
     * For internal use from test code only -- do not use in product!
     * @throws CoreDatabaseException if the delete fails
     */
    public void test_DeleteNode() throws CoreDatabaseException {
        deleteNode(); 
    }

    //<editor-fold defaultstate="collapsed" desc="Field Comparison">
    public FieldStatus checkNodeAgainstField() throws CoreNotFoundException {
        FieldDataSession fds = getSession().getFieldDataSession();
        // Without a field data session, the status is COMMUNICATION_DISABLED and no check is run.
        if(fds == null) return FieldStatus.COMMUNICATION_DISABLED;
        fds.checkNodeAgainstField(this);
        return getFieldStatus();
    }
    //</editor-fold>

    private String temporaryModelName = null;
    public String getTemporaryModelName(){
        return temporaryModelName;
    }

    public void setTemporaryModelName(String value){
        temporaryModelName = value;
    }

    public boolean isDriverUnsynchronized() {
        return getBooleanAttribute(CoreNodeConstants.UNSYNCED_DRV, false);
    }

    public void setDriverUnsynchronized() {
        try {
            assertIsDriver("Unsynchronized should not be added to anything except a driver.");
        } catch (CJException e) {
            if (trace.general) {
                trace.error("Trying to mark something other than a driver as unsynchronized.  This is not allowed. " + getFullPath() );
            }
            // Non-drivers are traced and ignored instead of throwing.
            return;  // non-driver nodes are ignored
        }
        setBooleanAttribute(CoreNodeConstants.UNSYNCED_DRV, true);
        if(trace.on) trace.info("Marking driver as unsynchronized.");
    }

    public void clearUnsynchronized() {
        clearAttribute(CoreNodeConstants.UNSYNCED_DRV);
    }

}
