/*
 * Builds and issues ReadPropertyMultiple requests. getListChunkHelper expands a start position and
 * count into consecutive indexed entries for one property. readPropertyMult wraps the entries in a
 * single-object container and returns that object's result map. readPropertyMulti takes the client
 * service and the DOSYNC tuning parameter from the connection and hands the containers to
 * BACnetServiceUtility. decodeSize reads the element count from an index-0 reply.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetClientException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RPMUtility {

    /**
     * This method returns a 0 if the array size is that of 'null', otherwise it returns the array size itself.
     *
     * @param buffer - must be the result from a readproperty in which the index is position 0
     * @return int - array size
     */
    public static int decodeSize(ASNBuffer buffer) throws CJException {
        // Each decode below uses context -1, because the value is recognised by its application
        // tag type.
        int context = -1;

        // tag types: 0 = null, 9 = enumerated, 2 = unsigned
        if (buffer.isTagType((byte) 0)) {
            // The null tag is consumed before returning, so the buffer is left past it.
            buffer.decodeNull(context);
            return 0;
        } else if (buffer.isTagType((byte) 9)) {
            int size = buffer.decodeEnumerated(context);
            return size;
        } else if (buffer.isTagType((byte) 2)) {
            return buffer.decodeUnsigned(context);
        }
        // Any other tag type returns 0 and leaves the buffer unread.
        return 0;
    }


    public static Map<BACnetMultiplePropertyContainer.PropertyData, Object> getListChunkHelper(Connection conn, String devid, String objid, int propid, int position, int count) throws CJException {
        // Defaults asRaw to false.
        return getListChunkHelper(conn, devid, objid, propid, position, count, false);
    }

    public static Map<BACnetMultiplePropertyContainer.PropertyData, Object> getListChunkHelper(Connection conn, String devid, String objid, int propid, int position, int count, boolean asRaw) throws CJException {
        List<BACnetMultiplePropertyContainer.PropertyData> properties = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();

        // Example: position 1 and count 3 give entries for indices 1, 2 and 3. A count of 0 or
        // less gives an empty request.
        while (count-- > 0) {
            BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(propid, position, -1);
            properties.add(pd);
            position++;
        }

        // Chunk reads always pass useFallback as true.
        return readPropertyMult(conn, devid, objid, properties, true, asRaw);
    }

    public static Map<BACnetMultiplePropertyContainer.PropertyData, Object> readPropertyMult(Connection conn, String devId, String objId, List<BACnetMultiplePropertyContainer.PropertyData> propList, boolean useFallback) throws CJException {
        return readPropertyMult(conn, devId, objId, propList, useFallback, false);
    }

    private static Map<BACnetMultiplePropertyContainer.PropertyData, Object> readPropertyMult(Connection conn, String devId, String objId, List<BACnetMultiplePropertyContainer.PropertyData> propList, boolean useFallback, boolean asRaw) throws CJException {
        BACnetMultiplePropertyContainer container = new BACnetMultiplePropertyContainer(devId, objId, propList);
        List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();
        rpmdata.add(container);

        // Only one container is sent, so at most one object's result map is expected back.
        Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> results = readPropertyMulti(conn, rpmdata, useFallback, asRaw);
        if (results.size() > 0) {
            // Takes the first key of the outer map. An empty map falls through to the exception
            // below.
            return results.get(results.keySet().toArray()[0]);
        }

        throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_OTHER, "RPM results did not contain the requested object identifier of " + objId); // the results should at least contain the item we asked for, or we must not understand the response.
    }


    public static Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> readPropertyMulti(Connection conn, List<BACnetMultiplePropertyContainer> rpmdata, boolean useFallback, boolean asRaw) throws CJException {
        Service clientService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        return BACnetServiceUtility.readPropertyMultiService(clientService, waitTime, rpmdata, useFallback, asRaw);
    }
}
