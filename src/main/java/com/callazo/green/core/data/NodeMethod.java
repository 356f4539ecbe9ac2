/*
 * Provides a fixed set of named, read-only values that are computed from a CoreNode on demand
 * rather than stored on it. Each value is a singleton private subclass that overrides getValue and
 * passes a short data-type code to the constructor, which getDataType reports. findMethod resolves
 * a name to one of the singletons through ALL_METHODS. None of the subclasses overrides setValue,
 * so every write is refused with CJDataValueException. Several of the subclasses turn a lookup
 * failure into a fixed fallback result instead of propagating it.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.trend.TrendAdapter;

public abstract class NodeMethod {
    private static final CJTrace trace = new CJTrace(NodeMethod.class);

    protected String name;
    protected short dataType;

    /**
     * Linear, case-insensitive scan of ALL_METHODS, so "SiteNumber" and "sitenumber" find the same
     * instance. Returns null for an unknown or null name, because equalsIgnoreCase(null) is false.
     * A method that is not listed in ALL_METHODS can never be found here.
     */
    public static NodeMethod findMethod(String methodName) {
        for(int i = 0; i < ALL_METHODS.length; i++) {
            final NodeMethod nodeMethod = ALL_METHODS[i];
            if(nodeMethod.name.equalsIgnoreCase(methodName)) return nodeMethod;
        }
        return null;
    }

    public final static NodeMethod MAKE_FRESH = new MakeFreshMethod("makefresh");

    private static class MakeFreshMethod extends NodeMethod {
        public MakeFreshMethod(String name) {
            super(name, (short) 1);
        }

        public String getValue(CoreNode node) throws CJException{
            // Any CJException from makeFresh is reported as "false" instead of being thrown. A
            // caller therefore cannot tell a refresh that returned false from one that failed.
            try {
                return node.makeFresh(0) ? "true" : "false";
            }
            catch(CJException e) {
                return "false";
            }
        }
    }

    public final static NodeMethod MAKE_FRESHAND_WAIT = new MakeFreshAndWaitMethod("makefreshandwait");

    private static class MakeFreshAndWaitMethod extends NodeMethod {
        public MakeFreshAndWaitMethod(String name) {
            super(name, (short) 1);
        }

        public String getValue(CoreNode node) throws CJException{
            try {
                // Same as MAKE_FRESH except that it passes 1 to makeFresh.
                return node.makeFresh(1) ? "true" : "false";
            }
            catch(CJException e) {
                return "false";
            }
        }
    }

    private static class TreeDisplayNameMethod extends NodeMethod {
        public TreeDisplayNameMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            final short nodeType = node.getNodeType();
            // Only these four node types take their name from the trend adapter's report display
            // name; every other type returns its plain display name.
            if(nodeType != 342 &&
               nodeType != 345 &&
               nodeType != 344 &&
               nodeType != 343) {
                return node.getDisplayName();
            }

            try {
                TrendAdapter adapter = TrendAdapter.getMyAdapter(node);
                return adapter.getReportDisplayName(null);
            }
            catch(CJException e) {
                return node.getDisplayName();
            }
        }
    }

    public final static NodeMethod TREE_DISPLAY_METHOD = new
            TreeDisplayNameMethod("treedisplayname");

    private static class SiteNumberMethod extends NodeMethod {
        public SiteNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            // getSGMP fills a fresh CmnetAddressInfo. This method and the three that follow differ
            // only in which field they print, and any exception from getSGMP propagates to the
            // caller.
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return Integer.toString(info.site);
        }
    }

    public final static NodeMethod SITE_NUMBER = new SiteNumberMethod("sitenumber");

    private static class GatewayNumberMethod extends NodeMethod {
        public GatewayNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return Integer.toString(info.gateway);
        }
    }

    public final static NodeMethod GATEWAY_NUMBER = new GatewayNumberMethod("gatewaynumber");

    private static class ModuleNumberMethod extends NodeMethod {
        public ModuleNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return Integer.toString(info.module);
        }
    }

    public final static NodeMethod MODULE_NUMBER = new ModuleNumberMethod("modulenumber");

    private static class ProgramNumberMethod extends NodeMethod {
        public ProgramNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return Integer.toString(info.program);
        }
    }

    public final static NodeMethod PROGRAM_NUMBER = new ProgramNumberMethod("programnumber");

    private static class DownloadFlagsMethod extends NodeMethod {
        public DownloadFlagsMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            // The cast assumes that findMyDevice returns a CoreHWDevice; any other node type would
            // fail here with ClassCastException.
            final CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            TaskSet taskSet = TaskSet.NONE;
            try {
                // A device that has no network task reports TaskSet.NONE.
                taskSet = new NetworkStatus().getTaskFor(device).getTaskSet();
            }
            catch (NetworkTaskNotFoundException e) {
                // Ignore...there really isn't any "download flag info" in this case.
            }
            // The BBMD flag is kept only for node type 233; for every other device it is cleared
            // through the masker before the set is printed.
            if (device.getNodeType() != 233 && taskSet.isBbmd()) {
                final DownloadTaskMasker masker = new DownloadTaskMasker(taskSet);
                masker.clearTaskFlags(Task.DO_BBMD);
                taskSet = masker.toTaskSet();
            }
            return taskSet.toString();
        }
    }

    public final static NodeMethod DOWNLOAD_FLAGS = new DownloadFlagsMethod("downloadflags");

    private static class TelephoneMethod extends NodeMethod {
        public TelephoneMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            // Returns the same fixed string for every node; the node is not consulted.
            return "*** *** ****";
        }
    }

    public final static NodeMethod TELEPHONE = new TelephoneMethod("telephone");

    private static class CacheGroupNumberMethod extends NodeMethod {
        public CacheGroupNumberMethod(String name) {
            super(name, (short) 3);
        }

        public String getValue(CoreNode node) throws CJException {
            // Only node type 105 computes the number itself; every other node either borrows it
            // from the site or reports "0".
            if (node.getNodeType() == 105) {
                // return the MAC address of the Cache group master.  This is generated by finding the
                // device in the binding selection, parsing the node's MAC address into bytes,
                // converting 4 of those bytes to a long, and returning the long as a string value.
                // If the address cannot be determined, null is returned.
                try {
                    // The cast assumes that a type-105 node is a CoreSiteNode. The chain follows
                    // the group-cache association to the device it refers to, then reads the media
                    // type from that device's parent, defaulting to "UNKNOWN".
                    final CoreNode groupCacheAssoc = ((CoreSiteNode) node).getGroupCacheAssocNode();
                    final CoreNode cacheDevice = groupCacheAssoc.getCoreNodeAttribute(BaseNode.VALUE);
                    final String media = cacheDevice.getParent().getAttribute(BaseNode.MEDIA_TYPE, "UNKNOWN");
                    final String macAddress = cacheDevice.getAttribute(BaseNode.MAC_ADDRESS);
                    final MediaType mediaType = MediaType.fromString(media);
                    byte[] nodeMac;
                    if (DynamicBindingUtility.isDynamicAddressMarker(macAddress) && cacheDevice instanceof CoreHWDevice) {
                        // If the device binding info node is showing a "dynamic binding" marker, then we need
                        // to extract the MAC address using the binding utility.
                        nodeMac = DynamicBindingUtility.extractMacAddress((CoreHWDevice)cacheDevice, mediaType, 47808);
                    }
                    else {
                        nodeMac = CJCommUtility.parseMacAddressString(macAddress, mediaType, 47808);
                    }
                    // For BACNET_SC the first two MAC bytes are skipped, so bytes 2 to 5 form the
                    // number; for every other media type bytes 0 to 3 are used.
                    final int startingByte = mediaType == MediaType.BACNET_SC ? 2 : 0;
                    long macNum = bytesToLong(nodeMac, startingByte);
                    // Keeps the result in the unsigned 32-bit range. For example, the bytes 01 02
                    // 03 04 give 0x01020304, which prints as "16909060".
                    macNum &= 0xFFFFFFFFl;
                    return Long.toString(macNum);
                }
                catch(CJException e) {
                    if(trace.on) trace.error("Cannot get cacheGroupNumber for: " + node, e);
                    // On failure the caller receives null, not "0".
                    return null;
                }
            }
            else {
                // check to see if this device's grandparent node is the site node.  If so, then we should get a cacheGroupNumber
                // from the site node; otherwise, we should just return 0.
                final CoreNode grandParent = node.findMyDevice().getParent().getParent();
                final CoreNode siteNode = node.findMySite();
                // The number applies only when the device sits directly under a child of the site.
                // In that case the site node is asked for this same method; otherwise the result
                // is "0".
                if (grandParent == siteNode) {
                    return siteNode.getMethod(this);
                }
                return "0";
            }
        }
    }

    /* Convert up to 4 bytes of a big endian byte array,
    starting at index delta, to a long integer.           */
    static long bytesToLong(byte[] buff, int delta) {
        // Folds the bytes in big-endian order. For example, {0x0A, 0x0B} with delta 0 gives 0x0A0B
        // = 2571; fewer than four remaining bytes are simply folded, and a delta at or past the
        // end gives 0.
        long b = 0;
        int nb = 4;
        // nb is decremented before the bounds check, which limits the loop to at most four bytes,
        // and the & 0xff stops negative bytes from sign-extending.
        for(int i = delta; (--nb >= 0) && (i < buff.length); i++)
            b = (b << 8) + (buff[i] & 0xff);
        return b;
    }

    public final static NodeMethod CACHE_GROUP_NUMBER = new CacheGroupNumberMethod("cache_group_number");

    private static class AlarmCountMethod extends NodeMethod {
        public AlarmCountMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            // Prints the count of event records that the manager reports for category 2 on this
            // node.
            int count = CoreEventRecordManager.getRecordCount(2, node);
            return Integer.toString(count);
        }
    }

    public final static NodeMethod ALARM_COUNT = new AlarmCountMethod("alarm_count");

    /**
     * Static fields are initialised in textual order, so this array must stay below every constant
     * it lists, or it would hold nulls. findMethod searches the array in order, and a new method
     * has to be added here to be found by name.
     */
    private final static NodeMethod[] ALL_METHODS = {
            MAKE_FRESH, MAKE_FRESHAND_WAIT, SITE_NUMBER, GATEWAY_NUMBER, MODULE_NUMBER, PROGRAM_NUMBER,
            TELEPHONE, DOWNLOAD_FLAGS, CACHE_GROUP_NUMBER, TREE_DISPLAY_METHOD, ALARM_COUNT
    };

    protected NodeMethod(String name, short dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public final short getDataType() {
        return dataType;
    }

    public String toString() {
        return getName();
    }

    public final String getName() {
        return name;
    }

    public abstract String getValue(CoreNode node) throws CJException;

    public void setValue(CoreNode node, String value) throws CJDataValueException {
        // The default refuses every write with the method name in the message; none of the
        // subclasses above overrides it.
        throw new CJDataValueException("setValue for method \"" + name + "\" not allowed");
    }
}
