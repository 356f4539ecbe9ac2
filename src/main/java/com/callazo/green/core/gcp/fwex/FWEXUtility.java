/*
 * Reads numbered files from a device and sends it an unconfirmed private-transfer reset request.
 * Both file reads go through getConnectionInfo, which resolves the node's device ID, builds the
 * object ID "File:N" and wraps the node's connection in a new BACnetDeviceCommunications. The
 * byte-array read defaults to one attempt and the stream read always uses three. The reset path
 * encodes a 0/1 flag into an ASN buffer and sends it as private-transfer service 25 through the
 * connection's client service.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;

import java.io.IOException;
import java.io.InputStream;

public class FWEXUtility
{

    /**
     * Holds what one file read needs; getConnectionInfo builds a fresh one on each call, so
     * nothing is cached between reads.
     */
    static class ConnectionInfoBean
    {
        String deviceID;
        String objID;
        BACnetDeviceCommunications deviceCommunications;
    }

    /**
     * Read a file from the specified device
     * @param currentNode The device with the file
     * @param fileNumber The file Number
     * @return A byte array of the file contents
     * @throws CJException Any exception
     */
    public static byte[] readFileFromDevice(CoreNode currentNode, int fileNumber) throws CJException
    {
        // The public entry point makes a single attempt; only package code can ask for more tries.
        return readFileFromDevice(currentNode, fileNumber, 1);
    }

    //This method may be used when multiple attempts are desired.
    static byte[] readFileFromDevice(CoreNode currentNode, int fileNumber, int numberOfTries) throws CJException
    {
        ConnectionInfoBean connectionInfoBean = getConnectionInfo(currentNode, fileNumber);
        return connectionInfoBean.deviceCommunications.readFile(connectionInfoBean.deviceID, connectionInfoBean.objID, numberOfTries);
    }

    private static ConnectionInfoBean getConnectionInfo(CoreNode currentNode, int fileNumber) throws CJException
    {
        ConnectionInfoBean bean = new ConnectionInfoBean();
        // The cast throws ClassCastException if the node's device is not a CoreHWDevice.
        CoreHWDevice myDevice = (CoreHWDevice) currentNode.findMyDevice();
        bean.deviceID = myDevice.getDeviceId(false);
        // For example, file number 3 gives the object ID "File:3".
        bean.objID = "File:" + fileNumber;
        Connection connection = ConnectionManager.getConnection(currentNode.findMyConnectionPoint());
        // A new communications wrapper is made per call, over the connection found from the node's
        // connection point.
        bean.deviceCommunications = new BACnetDeviceCommunications(connection);
        return bean;
    }

    // Reads the file as a stream, trying up to three times.
    public static InputStream readFileStreamFromDevice(CoreNode currentNode, int fileNumber) throws CJException, IOException
    {
        ConnectionInfoBean connectionInfoBean = getConnectionInfo(currentNode, fileNumber);
        return connectionInfoBean.deviceCommunications.readFileAsStream(connectionInfoBean.deviceID, connectionInfoBean.objID, 3);
    }

    public static void sendUnconfirmedResetCounters(CoreHWDevice deviceNode, boolean deleteLogArchives) throws CJException
    {
        int RESET_SERVICE_NUMBER = 25;
        // true becomes 1 and false becomes 0, and that flag is the only value encoded into the
        // buffer.
        int RESET_COUNTER_REQUEST = deleteLogArchives ? 1 : 0;
        ASNBuffer buffer = new ASNBuffer(2);
        buffer.encodeUnsigned(-1, RESET_COUNTER_REQUEST);
        sendUnconfirmedPrivateTransfer(deviceNode, RESET_SERVICE_NUMBER, buffer);
    }

    private static void sendUnconfirmedPrivateTransfer(CoreHWDevice deviceNode, int serviceNumber, ASNBuffer buffer) throws CJException
    {
        String deviceID = deviceNode.getDeviceId(false);
        Connection connection = ConnectionManager.getConnection(deviceNode.findMyConnectionPoint());
        BACnetPTContainer container = new BACnetPTContainer(deviceID, serviceNumber, buffer, false);
        CJServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, 0, container, null);
        // No result from the request is read, so this method returns nothing to its caller.
        connection.getClientService().doSyncRequest(request, null);
    }
}
