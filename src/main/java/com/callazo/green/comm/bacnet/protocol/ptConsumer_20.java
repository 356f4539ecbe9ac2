package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handler of the simulated device for private-transfer service 20: reads property groups of the
 * controller's program (property group set, i.e. control program number). The values are those
 * service 21 ({@link ptConsumer_21}) wrote; they are kept in the device's properties, one entry a
 * property: "g5.&lt;set&gt;.&lt;path&gt;#&lt;id&gt;" holding the hex of the encoded value.
 * <p>
 * Request: [0] set number, then either [3] the id of an earlier saved request, or [1] save request
 * and [2] the groups, each its path ([0] numbers or [1] name), optionally [2] the property ids
 * (none: every property of the group) and [3] recurse (the groups below too).
 * Answer: [0] holding [0] the groups (path, then [1] each property as [0] id and [1] value or [2]
 * error, or [2] an error for a group the device does not hold) and [1] the id under which a saved
 * request can be repeated; or [1] an error for an unknown request id.
 */
public class ptConsumer_20 implements IPTServiceConsumerEx {

    private static final CJTrace trace = new CJTrace(ptConsumer_20.class);

    private final BACnetProtocol myProtocol;
    private final Properties deviceProperties;
    /**
     * Request ids come from ++lastRequestId, so the first is 1; both fields are used only while
     * holding the lock on this map.
     */
    private final Map<Integer, List<GroupRequest>> savedRequests = new HashMap<Integer, List<GroupRequest>>();
    private int lastRequestId;

    /**
     * @param protocol the stack of the simulated device, or null to answer through the server
     *                 handing in the request
     * @param deviceProperties the simulated device's properties, which hold the property groups;
     *                         null for a store of this handler's own
     */
    public ptConsumer_20(BACnetProtocol protocol, Properties deviceProperties) {
        this.myProtocol = protocol;
        this.deviceProperties = deviceProperties != null ? deviceProperties : new Properties();
    }

    @Override
    public int getServiceNumber() { return IPTServiceConsumer.SERVICE_NUM_G5_READ_PROPERTY; }

    @Override
    public boolean useDeadList() { return false; }

    /** One group of a read request. */
    private static class GroupRequest {
        String path;
        List<String> ids = new ArrayList<String>();
        boolean recurse;
    }

    @Override
    public void process(BACnetServer server, BACnetPacket p) {
        try {
            int set = p.decodeUnsigned(0);
            List<GroupRequest> groups = null;
            boolean save = false;
            // An unknown request id leaves groups null, which is answered with the [1] error.
            if (p.isContext(3)) {
                synchronized (savedRequests) {
                    groups = savedRequests.get(p.decodeUnsigned(3));
                }
            } else {
                // Without [1] the request is not saved.
                if (p.isContext(1))
                    save = p.decodeBoolean(1);
                groups = new ArrayList<GroupRequest>();
                p.decodeOpen(2);
                while (!p.isClose(2)) {
                    GroupRequest group = new GroupRequest();
                    group.path = decodePath(p.getAsnBuffer());
                    // The [2] ids are optional; an empty list stands for every stored property of
                    // the group.
                    if (p.isOpen(2)) {
                        p.decodeOpen(2);
                        while (!p.isClose(2))
                            group.ids.add(decodeId(p.getAsnBuffer()));
                        p.decodeClose(2);
                    }
                    if (p.isContext(3))
                        group.recurse = p.decodeBoolean(3);
                    groups.add(group);
                }
                p.decodeClose(2);
            }

            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            // The vendor id comes from the simulated device, or from the server's device when
            // there is no protocol.
            response.encodeUnsigned(0, (myProtocol != null ? myProtocol.getDevice() : server.getDevice()).getPrivateVendorIdentifier());
            response.encodeUnsigned(1, getServiceNumber());
            response.encodeOpen(2);
            if (groups == null) {
                response.encodeError(1, BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS));
            } else {
                // The outer [0] is the answer and the inner [0] is the group list; the saved
                // request id goes between their closings.
                response.encodeOpen(0);
                response.encodeOpen(0);
                for (GroupRequest group : groups)
                    encodeGroups(response.getAsnBuffer(), set, group);
                response.encodeClose(0);
                if (save) {
                    synchronized (savedRequests) {
                        // The parsed list itself is kept and replayed as it is for the id.
                        savedRequests.put(++lastRequestId, groups);
                        response.encodeUnsigned(1, lastRequestId);
                    }
                }
                response.encodeClose(0);
            }
            response.encodeClose(2);
            if (myProtocol != null)
                myProtocol.getAppLayer().confirmed_response(response, 0x30);
            else
                server.confirmed_response(response, (byte) 0x30);
        } catch (CommException ex) {
            if (trace.general) trace.error("Private transfer 20 could not be answered", ex);
        }
    }

    /**
     * Answers one requested group, and with recurse the groups held below it.
     */
    private void encodeGroups(ASNBuffer response, int set, GroupRequest group) throws CommException {
        // The requested path comes first, then the groups below it in sorted order; each path
        // appears only once.
        Set<String> paths = new LinkedHashSet<String>();
        paths.add(group.path);
        if (group.recurse) {
            // For set 3 and path "b:1.2" the prefix is "g5.3.b:1.2.", which matches "b:1.2.4" but
            // not "b:1.20"; for the root "b:" there is no dot, so every numeric group matches.
            String below = groupKey(set, group.path) + (group.path.equals("b:") ? "" : ".");
            Set<String> sorted = new TreeSet<String>();
            for (String key : deviceProperties.stringPropertyNames())
                if (key.startsWith(below) && group.path.startsWith("b:"))
                    sorted.add(key.substring(groupKey(set, "").length(), key.indexOf('#')));
            paths.addAll(sorted);
        }
        for (String path : paths) {
            encodePath(response, path);
            List<String> ids = storedIds(set, path);
            // Requested ids apply only to the requested path itself, and only when the device
            // holds that group; groups below always list every stored id.
            if (!ids.isEmpty() && !group.ids.isEmpty() && path.equals(group.path))
                ids = group.ids;
            // A group with no stored property is answered as an unknown object, even when ids were
            // requested.
            if (ids.isEmpty()) {
                response.encodeError(2, BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT,
                        BACnetErrorException.ERROR_UNKNOWN_OBJECT));
                continue;
            }
            response.encodeOpen(1);
            for (String id : ids) {
                response.encodeOpen(0);
                encodeId(response, id);
                response.encodeClose(0);
                String value = deviceProperties.getProperty(groupKey(set, path) + "#" + id);
                if (value != null) {
                    response.encodeOpen(1);
                    // The stored bytes are written back unchanged between the [1] tags, just as
                    // service 21 took them.
                    response.writeBytes(HexFormat.of().parseHex(value));
                    response.encodeClose(1);
                } else {
                    response.encodeError(2, BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY));
                }
            }
            response.encodeClose(1);
        }
    }

    private List<String> storedIds(int set, String path) {
        String prefix = groupKey(set, path) + "#";
        // Sorted and unique by string: "n:10" comes before "n:9".
        Set<String> ids = new TreeSet<String>();
        for (String key : deviceProperties.stringPropertyNames())
            if (key.startsWith(prefix))
                ids.add(key.substring(prefix.length()));
        return new ArrayList<String>(ids);
    }

    /** The key of a group: "g5.&lt;set&gt;.&lt;path&gt;". */
    static String groupKey(int set, String path) {
        return "g5." + set + "." + path;
    }

    /**
     * Reads a group path: "b:" and the numbers joined by dots, or "s:" and the name.
     */
    static String decodePath(ASNBuffer buffer) throws CommException {
        if (buffer.isContext(0)) {
            StringBuilder path = new StringBuilder("b:");
            buffer.decodeOpen(0);
            while (!buffer.isClose(0)) {
                // A dot is placed only between numbers: 1, 2, 4 give "b:1.2.4", and an empty [0]
                // gives "b:".
                if (path.length() > 2)
                    path.append('.');
                path.append(buffer.decodeUnsigned(-1));
            }
            buffer.decodeClose(0);
            return path.toString();
        }
        return "s:" + buffer.decodeCharacterString(1);
    }

    static void encodePath(ASNBuffer buffer, String path) throws CommException {
        if (path.startsWith("s:")) {
            buffer.encodeCharacterString(1, path.substring(2), (byte) 0);
            return;
        }
        buffer.encodeOpen(0);
        // "b:" alone is encoded as an empty [0], the reverse of decodePath.
        if (path.length() > 2)
            for (String number : path.substring(2).split("\\."))
                buffer.encodeUnsigned(-1, Integer.parseInt(number));
        buffer.encodeClose(0);
    }

    /**
     * Reads an application-tagged property id: "n:" and the number, or "s:" and the name.
     */
    static String decodeId(ASNBuffer buffer) throws CommException {
        // Application tag 7 is a character string; any other tag is decoded as an unsigned.
        if (buffer.isTagType((byte) 7))
            return "s:" + buffer.decodeCharacterString(-1);
        return "n:" + buffer.decodeUnsigned(-1);
    }

    static void encodeId(ASNBuffer buffer, String id) throws CommException {
        // Any id not starting "s:" is taken as a number after its two-character prefix.
        if (id.startsWith("s:"))
            buffer.encodeCharacterString(-1, id.substring(2), (byte) 0);
        else
            buffer.encodeUnsigned(-1, Integer.parseInt(id.substring(2)));
    }
}
