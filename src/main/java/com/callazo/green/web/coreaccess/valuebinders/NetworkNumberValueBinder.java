/*
 * Binds four web form fields (database, read, write and auto) to one network setting of a BACnet
 * router: a network number, a UDP port or an MS/TP MAC address. The constructor picks one
 * NetworkNumbers strategy from the media type and VB_Type, and every later read or write goes
 * through that strategy. Each field's current value is cached in a Value object. getValue
 * refreshes the cache only while the user has not edited it, setValue only records the edit, and
 * validate commits a changed write or auto value to the strategy and then clears those edits. The
 * field is named by the text after the last dot of the association expression.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Locale;

/**
 * Marked as a NoCoreNodeValueBinder, so its values come from the router and network given to the
 * constructor rather than from one bound node.
 */
public class NetworkNumberValueBinder extends ValueBinder implements NoCoreNodeValueBinder{

    /**
     * Error messages from failed strategy reads and writes are logged here before a null, false or
     * invalid result is returned.
     */
    private final static CJTrace trace = new CJTrace(NetworkNumberValueBinder.class);
    /**
     * Shared by every inner strategy through the enclosing instance. All server-side reads and
     * writes of network numbers, ports and MAC addresses go through this object.
     */
    ServerSettings serverSettings = new ServerSettings();
    /**
     * Kept only so getWbs can reach the browser session when a commit fails.
     */
    CoreDataSession cds;
    Integer MAGIC_NUMBER = 65535;

    /**
     * Constant names must match the expression suffix exactly, because Field.valueOf throws
     * IllegalArgumentException for any other text.
     */
    public enum Field {
        database, read, write, auto
    }

    /**
     * Only BACNET_IP, BACNET_IPV6 and MS_TP look at this choice: ADDRESS_TYPE selects the UDP port
     * or MS/TP MAC strategy. Every other media type ignores it.
     */
    public enum VB_Type{
        NETWORK_TYPE,
        ADDRESS_TYPE
    }

    /**
     * Cached field values, with a changed state that updateValue, validate and resetValues depend
     * on. database is also the fallback number when auto is switched off without a new write
     * value.
     */
    Value  database = new Value((short) 4);
    Value field_read  = new Value((short) 4);
    Value field_write = new Value((short) 4);
    Value field_auto  = new Value((short) 1);

    /**
     * The single strategy chosen by the constructor. The MS/TP, ARCNET and SC branches assign it
     * through helper methods rather than by a return value.
     */
    NetworkNumbers networkNumbers;

    PropertyResource staticText;
    /**
     * Read once at construction and used only by setupAssociation to make non-read fields
     * writable.
     */
    boolean hasPrivs;

    /**
     * <p>Constructor for NetworkNumberValueBinder.</p>
     *
     * @param router a {@link com.callazo.green.core.data.CoreBACnetHWDevice} object.
     * @param network a {@link com.callazo.green.core.data.CoreNetwork} object.
     * @param type a {@link com.callazo.green.commbase.api.MediaType} object.
     * @throws com.callazo.green.common.CJException if any.
     */
    public NetworkNumberValueBinder(CoreBACnetHWDevice router, CoreNetwork network, MediaType type) throws CJException {
        // Defaults to binding the network number rather than an address.
        this(router, network, type, VB_Type.NETWORK_TYPE);
    }

    /**
     * <p>Constructor for NetworkNumberValueBinder.</p>
     *
     * @param router a {@link com.callazo.green.core.data.CoreBACnetHWDevice} object.
     * @param network a {@link com.callazo.green.core.data.CoreNetwork} object.
     * @param type a {@link com.callazo.green.commbase.api.MediaType} object.
     * @param vbtype a {@link com.callazo.green.web.coreaccess.valuebinders.NetworkNumberValueBinder.VB_Type} object.
     * @throws com.callazo.green.common.CJException if any.
     */
    public NetworkNumberValueBinder(CoreBACnetHWDevice router, CoreNetwork network, MediaType type, VB_Type vbtype) throws CJException {

        // The operator's locale selects the StaticText bundle used for validation messages.
        Locale locale = router.getSession().getOperator().getUserLocale();
        cds = router.getSession();
        staticText  = new PropertyResource( locale, "StaticText");
        // Checked once here. A privilege change made after construction is not seen by this
        // binder.
        hasPrivs = router.getSession().getOperator().hasFunctionalPrivilege(214);

        // For IP media a NETWORK_TYPE binder uses BACnetIpNetworkNumbers when the router's parent
        // is this network, and otherwise uses a generic strategy built from the network's own
        // override parameter. ADDRESS_TYPE gives a UDP port strategy with no override parameter,
        // so its paths stay unset.
        if ((type == MediaType.BACNET_IP) || (type == MediaType.BACNET_IPV6)){
            if (vbtype == VB_Type.NETWORK_TYPE)
                if (router.getParent().equals(network))
                    networkNumbers = new BACnetIpNetworkNumbers(router, network);
                else
                    networkNumbers = getGenericNetworkNumbers(router, network);
            else{
                networkNumbers = new UDPMacAddress(router, network, null);
            }
        }
        else if (type == MediaType.MS_TP){
            // Both MS/TP choices store the result in networkNumbers: the helper assigns it for
            // network numbers, and MacAddress is used for the station address.
            if (vbtype == VB_Type.NETWORK_TYPE)
                getMstpNetworkNumbers(router, network);
            else
                networkNumbers = new MacAddress(router, network, null);
        }
        else if (type == MediaType.ARCNET){
            // ARCNET and BACnet/SC accept only network numbers, whatever vbtype is.
            getArcnetNetworkNumbers(router, network);
        }
        else if (type == MediaType.BACNET_SC){
            getSCNetworkNumbers(router, network);
        }
        else if (type == MediaType.ETHERNET){
            // Ethernet uses the generic strategy with a fixed override parameter rather than
            // EthernetNetworkNumbers.
            networkNumbers = new GenericNetworkNumbers(router, network,
                    InstanceOverrideParameter.BACNET_ETHERNET_NETWORK, MediaType.ETHERNET);
        }
        else
            networkNumbers = new NetworkNumbers(router, network, null);
    }

    /**
     * When the router has a child named like this network, the network's own port identifier is
     * used. Otherwise the router's PORT_IDENTIFIER attribute is used, defaulting to 1. The
     * starting value of 1 is replaced in both branches.
     */
    private int getPortIdentifier(CoreBACnetHWDevice router, CoreNetwork networkNode) {
        int portIdentifier = 1;
        if (router.hasChild(networkNode.getReferenceName()))
            portIdentifier = networkNode.getPortIdentifier();
        else
            portIdentifier = router.getIntAttribute(CoreNode.PORT_IDENTIFIER, 1);
        return portIdentifier;
    }

    /**
     * Looks up the override parameter for this network and port. If the lookup throws a
     * CJException, the generic MS/TP parameter is used instead.
     */
    private void getMstpNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) throws CoreNotFoundException {
        InstanceOverrideParameter ipo = null;
        int portIdentifier = getPortIdentifier(router, networkNode);
        try {
            ipo = InstanceOverrideParameter.getParameter(networkNode, portIdentifier);
        } catch (CJException e) {
            ipo = InstanceOverrideParameter.BACNET_MSTP_NETWORK;
        }
        networkNumbers = new MstpNetworkNumbers(router, networkNode, ipo);
    }

    /**
     * Same resolution as MS/TP, falling back to the ARCNET network parameter.
     */
    private void getArcnetNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) throws CoreNotFoundException {
        InstanceOverrideParameter ipo = null;
        int portIdentifier = getPortIdentifier(router, networkNode);
        try {
            ipo = InstanceOverrideParameter.getParameter(networkNode, portIdentifier);
        } catch (CJException e) {
            ipo = InstanceOverrideParameter.BACNET_ARCNET_NETWORK;
        }
        networkNumbers = new ArcnetNetworkNumbers(router, networkNode, ipo);    }

    /**
     * Same resolution again with the BACnet/SC fallback. Failures are absorbed, so this helper
     * declares no checked exception.
     */
    private void getSCNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) {
        int portIdentifier = getPortIdentifier(router, networkNode);
        InstanceOverrideParameter ipo;
        try {
            ipo = InstanceOverrideParameter.getParameter(networkNode, portIdentifier);
        } catch (CJException e) {
            ipo = InstanceOverrideParameter.BACNET_SC_NETWORK;
        }
        networkNumbers = new GenericNetworkNumbers(router, networkNode, ipo, MediaType.BACNET_SC);
    }

    /**
     * Has no fallback: a CJException from the parameter lookup propagates out of the constructor.
     */
    private NetworkNumbers getGenericNetworkNumbers(CoreBACnetHWDevice router,
                                                    CoreNetwork networkNode) throws CJException {
        InstanceOverrideParameter ipo = InstanceOverrideParameter.getParameter(networkNode);
        return new GenericNetworkNumbers(router, networkNode, ipo, networkNode.getMediaType());
    }

    /** {@inheritDoc} */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        // For strategies that keep the base isOk, a router that has not been uploaded makes every
        // field read as null.
        if (!networkNumbers.isOk())
            return null;

        String expression = ((SingleValuedAssociation) assoc).getExpression();
        // For example, "x.net.read" becomes "read" and then Field.read. With no dot, lastIndexOf
        // returns -1 and the whole expression is used.
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".")+1));

        // Each branch refreshes only its own cached Value, and only when it holds no user edit,
        // then returns the cached string.
        if (type == Field.database) {
            updateValue(database, getDatabaseNumber());
            return database.getStr();
        }
        else if (type == Field.read){
            updateValue(field_read, getFieldReadNumber());
            return field_read.getStr();
        }
        else if (type == Field.write){
            updateValue(field_write, getFieldWriteNumber());
            return field_write.getStr();
        }
        else if (type == Field.auto){
            // database is refreshed as well, so that validate can fall back to the current
            // database number when auto is turned off without a new write value.
            updateValue(field_auto, isAutoConfigured()?"true":"false");
            updateValue(database, getDatabaseNumber());
            return field_auto.getStr();
        }
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public void setValue(Association assoc, String value) {
        // Only records the edit. Nothing reaches the strategy until validate runs. An unknown
        // suffix throws, just as in getValue.
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".")+1));
        if (type == Field.database) {
            database.set(value);
        }
        else if (type == Field.auto){
            field_auto.set(value);
        }
        else if (type == Field.write){
            field_write.set(value);
        }
        else if (type == Field.read){
            field_read.set(value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ValidationDetails validate(Association assoc, String value) {
        // Ignores both arguments and works on the cached state. Only a changed auto or write value
        // triggers a commit, so edits to database or read alone are never pushed.
        ValidationDetails valid = ValidationDetails.VALID;

        if ((field_auto.changed()) || (field_write.changed())) {
            // resetValues drops all pending edits so the next getValue reloads fresh values.
            if (!networkNumbers.isOk()) {
                resetValues();
                return new ValidationDetails(staticText.lookup("Upload_before_changing"), false);
            }
            // A busy network rejects the change, and the edits are discarded the same way.
            if (networkNumbers.isNetworkBusy()) {
                resetValues();
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            }
            // Auto true calls setAuto. Otherwise an edited write value is committed, or else the
            // database number. For example, turning auto off with write unchanged and database at
            // 5 calls setWritable(5).
            if (field_auto.getBool())
                valid = setAutoConfigured();
            else{
                if (field_write.changed())
                    valid = setFieldWriteNumber(field_write.getInt());
                else
                    valid = setFieldWriteNumber(database.getInt());
            }
            // Write and auto are cleared even when the commit returned an invalid result, so the
            // next getValue rereads them from the strategy. database and read keep their state.
            field_write.reset();
            field_auto.reset();
        }
        return valid;
    }

    private void resetValues(){
        database.reset();
        field_read.reset();
        field_write.reset();
        field_auto.reset();
    }

    /**
     * Assumes the data session's user session is a WebBrowserSession. Any other type fails the
     * cast.
     */
    private WebBrowserSession getWbs() {
        return (WebBrowserSession) cds.getUserSession();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Calls getValue, so polling also refreshes the cached Values. Two nulls count as
        // unchanged. A CoreExpressionException reports no change.
        try {
            String value = getValue(assoc);
            String lastValue = ((SingleValuedAssociation) assoc).getLastValue();

            return value == null ? lastValue != null : !value.equals(lastValue);
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setupAssociation(Association assoc) {
        // Sets each association's value type from the cached Value for its field and decides
        // whether the field can be edited.
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".")+1));

        Value val = null;
        boolean allowEdit = true;
        if (type == Field.database){
            val = database;
        }
        else if (type == Field.read){
            val = field_read;
        }
        else if (type == Field.write){
            val = field_read;
        }
        else if (type == Field.auto){
            val = field_auto;
            // The auto flag is locked when the router reports isEmbeddedIvuOpenRouter.
            allowEdit = !networkNumbers.router.isEmbeddedIvuOpenRouter();
        }

        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try {
            association.setValueType(val.getDataType());
        }
        catch (NullPointerException e){
           System.out.println("val is null exception:" + e);
        }
        // read is always read-only. Other fields become writable only with the privilege and when
        // allowEdit holds.
        if ((type == Field.read) || (!hasPrivs) || (!allowEdit))
            association.setReadOnly();
        else
            association.setWritable();
    }

    /**
     * A pending user edit wins over the fresh value. For example, if the user typed 7 and the
     * strategy reports 5, the field stays "7". Returns whichever string was kept.
     */
    private String updateValue(Value valueObject, String value){
        if (!valueObject.changed())
            valueObject.init(value);
        return valueObject.getStr();
    }

    /**
     * Returns null when the strategy has no status or the read fails. The failure is traced but
     * not shown to the user.
     */
    private String getFieldReadNumber(){
        try{
            Integer value = networkNumbers.getStatus();
            if (value == null)
                return null;
            return value.toString();
        }
        catch (CJException e) {
            trace.error(networkNumbers + " failed to get status network number");
            return null;
        }
    }

    /**
     * Same pattern as the read field, using the strategy's writable number.
     */
    private String getFieldWriteNumber(){
        try {
            Integer value = networkNumbers.getWritable();
            if (value == null)
                return null;;
            return value.toString();
        }
        catch (CJException e) {
            trace.error(networkNumbers + " failed to get writable network number");
            return null;
        }
    }

    /**
     * On failure the error is logged, reported to the browser session, and returned as invalid
     * details naming the field label, the attempted number and the error message.
     */
    private ValidationDetails setFieldWriteNumber(int number){
        try {
            networkNumbers.setWritable(number);
            return ValidationDetails.VALID;
        }
        catch (CJException e) {
            trace.error(networkNumbers + " network-number not set to " + number, e);
            getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage(), e.getArgs());
            return new ValidationDetails(staticText.lookup("Network_Number"), String.valueOf(number), e.getMessage());
        }
    }

    /**
     * Reads the network node's NETWORK_NUMBER attribute through the strategy. No override paths
     * are needed.
     */
    private String getDatabaseNumber(){
        try {
            Integer value = networkNumbers.getDatabase();
            if (value == null)
                return null;
            return value.toString();
        }
        catch (CJException e) {
            trace.error(networkNumbers + " failed to get database network number");
            return null;
        }
    }

    /**
     * Failure handling mirrors setFieldWriteNumber, with the localized Auto text in place of a
     * number.
     */
    private ValidationDetails setAutoConfigured(){
        try {
            networkNumbers.setAuto();
            return ValidationDetails.VALID;
        }
        catch (CJException e) {
            trace.error(networkNumbers + " network-number not set to auto configured", e);
            getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage(), e.getArgs());
            return new ValidationDetails(staticText.lookup("Network_Number"),
                    staticText.lookup("Auto"), e.getMessage());
        }
    }

    /**
     * A failed check counts as not auto-configured.
     */
    private  boolean isAutoConfigured(){
        try {
            return networkNumbers.isAuto();
        }
        catch (CJException e) {
            trace.error(networkNumbers + " failed to determine if network number is autoconfigured");
            return false;
        }
    }

    /**
     * Base strategy. It resolves a parameter path and a status path from the router's
     * instance-override node and reads integers by evaluating those paths on the router.
     * Subclasses replace whichever reads, writes, busy checks and auto handling their medium
     * needs.
     */
    private class NetworkNumbers{
        CoreBACnetHWDevice router;
        CoreNetwork networkNode;
        String statusPath;
        String paramPath;

        public NetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter instanceOverrideParameter){
            this.router = router;
            this.networkNode = networkNode;
            setPaths(router, instanceOverrideParameter);
        }

        /**
         * The paths are set only when an override node was found. Without them, path-based reads
         * return null.
         */
        public boolean isValid(){
            return (statusPath != null) && (paramPath != null);
        }

        private void setPaths(CoreBACnetHWDevice router, InstanceOverrideParameter instanceOverrideParameter) {
            if (instanceOverrideParameter != null) {
                setPathsFromInstanceOverride(getInstanceOverride(router, instanceOverrideParameter));
            }
        }

        /**
         * Returns null when no node can be resolved for the parameter.
         */
        private CoreNode getInstanceOverride(CoreBACnetHWDevice router, InstanceOverrideParameter instanceOverrideParameter) {
            try {
                return InstanceOverride.getGcpsNode(router, instanceOverrideParameter);
            } catch (CoreExpressionException | CoreNotFoundException e) {
                // No override node could be resolved; the paths stay unset
                return null;
            }
        }

        /**
         * paramPath is the node's EXPRESSION attribute in lower case, and its last segment picks
         * the status path. For example, "a/b/Net" gives "a/b/net" and the sort string "net".
         */
        private void setPathsFromInstanceOverride(CoreNode instanceOverride){
            if (instanceOverride != null) {
                paramPath = instanceOverride.getAttribute(CoreNode.EXPRESSION).toLowerCase();
                int index = paramPath.lastIndexOf("/");
                String sortString = paramPath.substring(index + 1);
                statusPath = InstanceOverride.getStatusOverridePath(instanceOverride, sortString);
            }
        }

        /**
         * Not gated by isValid, so it works even when no override paths were resolved.
         */
        public Integer getDatabase() throws CJException{
            return networkNode.getIntAttribute(CoreNode.NETWORK_NUMBER);
        }

        public Integer getStatus() throws CJException{
            return (isValid()?getFieldValue(statusPath):null);
        }
        public Integer getWritable() throws CJException{
            return (isValid()?getFieldValue(paramPath):null);
        }
        /**
         * The base strategy ignores writes. Subclasses that accept writes override this.
         */
        public void setWritable(Integer network) throws CJException{}

        public boolean isAuto() throws CJException{
            // True only when both paths exist and the server settings report this network as auto.
            return isValid() && serverSettings.isNetworkAuto(networkNode);
        }

        public void setAuto() throws CJException{}

        /**
         * makeFresh(0) is called before the read. An unknown value, a null string or an
         * unresolvable path gives null. A non-numeric string makes the Integer constructor throw
         * NumberFormatException.
         */
        private Integer getFieldValue(String path) throws CJException {
            try {
                CoreNode node = router.evalToNode(path);
                node.makeFresh(0);
                if (!node.isKnown()) {
                    return null;
                }
                String val = node.getValueString();
                if (val == null) {
                    return null;
                }
                return new Integer(val);
            } catch (CoreExpressionException e) {
                return null;
            }
        }

        /**
         * The base strategy never reports the network as busy.
         */
        public boolean isNetworkBusy(){
            return false;
        }

        /**
         * Subclasses that return true here skip this upload check.
         */
        public boolean isOk(){
            // The status is bad while the device has not been uploaded
            return !router.isNotUploaded();
        }
    }

    /**
     * MS/TP strategy. The writable number and the auto flag come from the server settings and are
     * gated on valid paths, while status still comes from the base path read.
     */
    private class MstpNetworkNumbers extends NetworkNumbers{

        public MstpNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter ipo){
            super(router, networkNode, ipo);
        }

        @Override
        public Integer getWritable() throws CJException{
            return (isValid()?serverSettings.getMSTPNetworkNumber(networkNode):null);
        }

        @Override
        public void setWritable(Integer network) throws CJException {
            if (isValid())
                serverSettings.setMSTPNetworkNumber(networkNode, network);

        }

        @Override
        public boolean isAuto() throws CJException{
            return isValid()?serverSettings.isMSTPNetworkAuto(networkNode):false;
        }

        @Override
        public void setAuto() throws CJException{
                // Unlike the other MS/TP methods, this is not gated on isValid.
                serverSettings.setMSTPNetworkNumberToAuto(networkNode);
        }

        @Override
        public boolean isNetworkBusy(){
            // Busy is checked for this network only.
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return router + " MS/TP";
        }
    }

    /**
     * BACnet/IP strategy. Status and writable read the same server setting, and neither is gated
     * on the override paths.
     */
    private class BACnetIpNetworkNumbers extends NetworkNumbers{

        public BACnetIpNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) throws CJException{
            super(router, networkNode, InstanceOverrideParameter.getParameter(networkNode));
        }

        @Override
        public Integer getStatus() throws CJException{
           return serverSettings.getBACnetIPNetworkNumber(networkNode);
        }

        @Override
        public  Integer getWritable() throws CJException{
            return serverSettings.getBACnetIPNetworkNumber(networkNode);
        }

        @Override
        public void setWritable(Integer network) throws CJException {
                serverSettings.setBACnetIPNetworkNumber(networkNode, network);
        }

        @Override
        public boolean isNetworkBusy(){
            // Any system-wide activity counts as busy, not just activity on this network.
            return new NetworkStatus().isAnythingBusy();
        }

        @Override
        public String toString(){
            return router + " BACnet/IP";
        }
    }

    /**
     * ARCNET strategy. It follows the MS/TP pattern, using the ARCNET server settings.
     */
    private class ArcnetNetworkNumbers extends NetworkNumbers{

        public ArcnetNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter ipo){
            super(router, networkNode, ipo);
        }

        @Override
        public Integer getWritable() throws CJException{
            return (isValid()?serverSettings.getArcnetNetworkNumber(networkNode):null);
        }

        @Override
        public void setWritable(Integer network) throws CJException {
            if (isValid())
                serverSettings.setArcnetNetworkNumber(networkNode, network);
        }

        @Override
        public boolean isNetworkBusy(){
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return router + " Arcnet";
        }

        @Override
        public boolean isAuto() throws CJException{
            return isValid()?serverSettings.isArcnetNetworkAuto(networkNode):false;
        }

        @Override
        public void setAuto() throws CJException{
            serverSettings.setArcnetNetworkNumberToAuto(networkNode);
        }
    }

    /**
     * Used for foreign IP networks, BACnet/SC and Ethernet. It is always considered uploaded,
     * reads status for its media type, and is never auto.
     */
    private class GenericNetworkNumbers extends NetworkNumbers{
        private MediaType mediaType;

        public GenericNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode,
                                     InstanceOverrideParameter ipo, MediaType mediaType){
            super(router, networkNode, ipo);
            this.mediaType = mediaType;
        }

        @Override
        public boolean isOk(){
            return true;
        }

        @Override
        public Integer getStatus() throws CJException{
            return serverSettings.getNetworkNumberForMediaType(networkNode, mediaType);
        }

        @Override
        public  Integer getWritable() throws CJException{
            return serverSettings.getNetworkNumber(networkNode);
        }

        @Override
        public void setWritable(Integer network) throws CJException {
            serverSettings.setNetworkNumber(networkNode, network);

        }

        @Override
        public boolean isNetworkBusy(){
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return router + " " + mediaType.toString();
        }

        @Override
        public boolean isAuto() {
            return false;
        }

    }

    /**
     * Reads status and writable through the base Ethernet override paths. Writes are ignored and
     * it never reports auto.
     */
    private class EthernetNetworkNumbers extends NetworkNumbers{

        public EthernetNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode){
            super(router, networkNode, InstanceOverrideParameter.BACNET_ETHERNET_NETWORK);
        }

        @Override
        public void setWritable(Integer network) throws CJException{}

        @Override
        public boolean isNetworkBusy(){
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return router + " Ethernet";
        }

        @Override
        public boolean isAuto() throws CJException{
            return false;
        }

        @Override
        public void setAuto() throws CJException{
            super.setAuto();
        }

    }

    /**
     * Binds the UDP port instead of a network number. Status and writable read the same port, and
     * it is never auto.
     */
    private class UDPMacAddress extends NetworkNumbers{

        public UDPMacAddress(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter ipo){
            super(router, networkNode, ipo);
        }

        @Override
        public boolean isOk(){
            return true;
        }

        @Override
        public Integer getStatus() throws CJException{
            return(serverSettings.getUDPPort(networkNode));
        }

        @Override
        public  Integer getWritable() throws CJException{
            return serverSettings.getUDPPort(networkNode);
        }

        @Override
        public void setWritable(Integer port) throws CJException {
            serverSettings.setUDPPortNumber(networkNode, port);

        }

        @Override
        public boolean isNetworkBusy(){
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return " UDP Port";
        }

        @Override
        public boolean isAuto() throws CJException{
            return false;
        }

        @Override
        public void setAuto() throws CJException{
            super.setAuto();
        }

    }

    /**
     * Binds the MS/TP MAC address. Reads use the MS/TP MAC setting, and writes go through
     * setMacAddress.
     */
    private class MacAddress extends NetworkNumbers{

        public MacAddress(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter instanceOverrideParameter){
            super(router, networkNode, instanceOverrideParameter);
        }

        @Override
        public boolean isOk(){
            return true;
        }

        @Override
        public Integer getStatus() throws CJException{
            return(serverSettings.getMSTPMac(networkNode));
        }

        @Override
        public  Integer getWritable() throws CJException{
            return serverSettings.getMSTPMac(networkNode);
        }

        @Override
        public void setWritable(Integer mac) throws CJException {
            serverSettings.setMacAddress(networkNode, mac);

        }

        @Override
        public boolean isNetworkBusy(){
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        @Override
        public String toString(){
            return " MAC Address";
        }

        @Override
        public boolean isAuto() throws CJException{
            return false;
        }

        @Override
        public void setAuto() throws CJException{
            super.setAuto();
        }

    }

}
