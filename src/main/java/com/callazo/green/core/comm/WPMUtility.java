package com.callazo.green.core.comm;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is a general utility class, which is used by other wrapper classes
 * to facilitate the process of sending requests.
 */

public class WPMUtility
{
    private static final CJTrace trace = new CJTrace(WPMUtility.class);

    /**
     * Not final and set only by the constructor; every request goes through this connection.
     */
    Connection conn = null;

    /**
     * The default constructor requires a connection.
     *
     * @param conn - the connection for use with the services.
     */
    public WPMUtility(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * Writes multiple properties from multiple objects in one request to a device.
     *
     * @param wpmdata - the data to write.
     * @throws com.callazo.green.common.CJException
     */

    public void writePropertyMulti(List<BACnetObjectPropertyContainer> wpmdata) throws CJException
    {
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_WRITE_PROPERTY_MULTI,
                20,
                (Object) wpmdata, null);
        Service commService = conn.getClientService();
        // Each synchronous request uses the connection's DOSYNC tuning value as its wait time.
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
        commService.doSyncRequest(request, waitTime);
    }

    /**
     * This method sends a write property request through the connection's client service.
     *
     * @param devid
     * @param objid
     * @param propid
     * @param index
     * @param buffer
     * @param priority
     * @throws com.callazo.green.common.CJException if something went wrong..
     */
    public void writeProperty(String devid, String objid, int propid, int index, ASNBuffer buffer, int priority) throws CJException
    {
        Service commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, index, priority);
        container.setBuffer(buffer);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE,
                20,
                (Object) container, null);
        commService.doSyncRequest(request, waitTime);

    }

    /**
     * This method is designed to write an array,  given a Map of array buffers, keyed by the array index
     * These are keyed from 1..N index.  So that in the case that we must do a write property multiple
     * method, the array index is easily set.
     * <P/>
     * It tries to write the entire contents via write property with index == -1 (all array elements).
     * In this case, it first looks at the maxAPDU size and the segmentation parameters of the device in order to determine what
     * kind of protocol to use.   If the overall buffer size is too large, and the device does not support segmentation, then
     * WPM by index is used.
     *
     * @param myDeviceInfo
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param array_buffer
     */
    public void writeArrayProperty(DeviceInfo myDeviceInfo, String devicename, String objectname, int propertyid,
                                   Map<Integer, ASNBuffer> array_buffer) throws CJException
    {
        // The map is read by keys 1..size, so it needs contiguous keys from 1; a missing key makes
        // the size loop throw a NullPointerException.
        int sizeOfEncoding = sizeOfEncodedArray(array_buffer, 1, array_buffer.size() + 1);
        // Write by index only when the whole array cannot fit in one APDU and the device cannot
        // segment; otherwise try one whole-array write, which can still fall back.
        if ((sizeOfEncoding >= myDeviceInfo.getMaxAPDU()) && (!myDeviceInfo.isSegmentationSupported()))
        {
            // if the size of the encoding is larger than it can write, and it does not support segmentation, then
            // we want to write a property multiple by index.
            writePropertyMultipleByIndexes(devicename, objectname, propertyid, array_buffer);
        }
        else
        {
            // if can fit in one write property message, or device supports segmentation,
            // then we can try to write it entirely by writing the array property.
            writeWholeArrayWithFallback(devicename, objectname, propertyid, array_buffer);
        }
    }


    /**
     * Sets or resets the size of the array before writing new contents.
     *
     * @param writePastEnd if true (and writeIndex is false), clear the array
     * @param writeIndex   if true, write the new size to array index 0
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param index
     * @throws com.callazo.green.common.CJException
     */

    public void resetArraySize(boolean writePastEnd, boolean writeIndex, String devicename, String objectname, int propertyid,
                               int index) throws CJException
    {

        // When both flags are set, writing the size at index 0 wins over clearing.
        if (writeIndex)
        {
            setArrayIndex(devicename, objectname, propertyid, index);
            if (trace.detail) trace.info("Reset the array using write index method. Index is " + index);
        }
        else if (writePastEnd)
        {
            clearArray(devicename, objectname, propertyid);
            if (trace.detail) trace.info("Resetting the array using clear method. ");

        }
        else if (trace.general)
            trace.error("Did not reset array before writing new. Bacnet protocol standard parameters are not set in this driver file for device " +
                    devicename + ".");
    }

    /**
     * Writes the new array size to array index 0.
     *
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param index
     * @throws com.callazo.green.common.CJException
     */
    public void setArrayIndex(String devicename, String objectname, int propertyid, int index) throws CJException
    {

        ASNBuffer buffer = new ASNBuffer(10);
        try
        {
            // Array index 0 holds the length, so writing index N there asks the device to resize
            // the array to N elements.
            buffer.encodeUnsigned(-1, index);
            writeProperty(devicename, objectname, propertyid, 0, buffer, -1);
            if (trace.verbose) trace.info("Setting our array size to " + index + ". ");

        }
        catch (CJException e)
        {
            //catch the error in order to post and rethrow a useful message.
            String msg = "Failed to set array size to " + index + ".  Ensure that the array parameter is > " + index + ". ";
            if (trace.general) trace.error(msg, e);
            e.addInfo(msg);
            throw e;
        }
    }

    /**
     * Clears the array by writing an empty value to all of its elements.
     *
     * @param devicename
     * @param objectname
     * @param propertyid
     */
    public void clearArray(String devicename, String objectname, int propertyid) throws CJException
    {
        try
        {
            // Index -1 with a null buffer writes the whole array with no value.
            writeProperty(devicename, objectname, propertyid, -1, null, -1);
            if (trace.verbose) trace.info("cleared array. ");
        }
        catch (CJException e)
        {
            String msg = "Clear Array Failed: ";
            if (trace.general) trace.error(msg, e);
            e.addInfo(msg);
            throw e;
        }
    }


    /**
     * Estimated size of the ASN encoded array, plus a fixed overhead of 15 bytes.
     *
     * @param array_buffer
     * @param start
     * @param end
     * @return int size of array
     */
    private int sizeOfEncodedArray(Map<Integer, ASNBuffer> array_buffer, int start, int end)
    {
        // 15 bytes are counted for request overhead; with three elements of 4 bytes each the
        // estimate is 15 + 12 = 27.
        int sizeOfEncoding = 15;
        for (int i = start; i < end; i++)
        {
            ASNBuffer buffer = array_buffer.get(i);
            sizeOfEncoding += buffer.getBufferSize();
        }
        return sizeOfEncoding;
    }

    /**
     * This method writes the entire array given an array of ASNBuffers.
     * It has to aggregate the encodings in order to send it via one write property,
     * using the -1 for the write index.
     *
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param array_buffer
     * @throws com.callazo.green.common.CJException
     */
    private void writeWholeArrayWithFallback(String devicename, String objectname, int propertyid, Map<Integer, ASNBuffer> array_buffer) throws CJException
    {

        // The buffer is sized by the same estimate, so it is 15 bytes larger than the joined
        // element data.
        ASNBuffer allbuffer = new ASNBuffer(sizeOfEncodedArray(array_buffer, 1, array_buffer.size() + 1));

        for (int i = 1; i < array_buffer.size() + 1; i++)
        {
            byte[] data = array_buffer.get(i).getData();
            // Elements are appended in index order, and the order of the bytes gives the order of
            // the array.
            allbuffer.writeBytes_fast(data, 0, data.length);
        }
        try
        {
            writeProperty(devicename, objectname, propertyid, -1, allbuffer, -1);
        }
        catch (BACnetException e)
        {
            // Only errors about size, segmentation or an unsupported service lead to a smaller
            // write; any other BACnet error is thrown.
            if (isErrorEligibleForFallback(e))
            {
                //if I can recover, then try using the WPM for indices.
                writePropertyMultipleByIndexes(devicename, objectname, propertyid, array_buffer);
            }
            else
                // then the error is less likely to be fixed by a different solution.
                throw e;
        }
    }

    /**
     * Write a property multiple, with one instance (property index)
     *
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param array_buffer
     * @throws com.callazo.green.common.CJException
     */
    private void writePropertyMultipleByIndexes(String devicename, String objectname, int propertyid, Map<Integer, ASNBuffer> array_buffer) throws CJException
    {

        try
        {
            BACnetObjectPropertyContainer opc = new BACnetObjectPropertyContainer(devicename, objectname);
            for (int i = 1; i < array_buffer.size() + 1; i++)
            {
                // Each element is paired with its own array index and no priority (-1), all in one
                // object container for a single request.
                BACnetPropertyContainer valuePair = new BACnetPropertyContainer(devicename, objectname, propertyid, i, -1);
                valuePair.setBuffer(array_buffer.get(i));
                opc.addValuePair(valuePair);
            }
            List<BACnetObjectPropertyContainer> lopc = new ArrayList<BACnetObjectPropertyContainer>(1);
            lopc.add(opc);
            writePropertyMulti(lopc);
        }
        catch (BACnetException e)
        {
            if (trace.general)
                trace.error("WPM failed while downloading array buffer property (" + propertyid + ").", e);
            // Same rule as for the whole-array write: only size or service errors step down to
            // writing one element per request.
            if (isErrorEligibleForFallback(e))
            {
                //if I can recover, then try using individual write properties by indexes.
                writePropertyByIndexes(devicename, objectname, propertyid, array_buffer);
            }
            else
                // then the error is less likely to be fixed by a different solution.
                throw e;
        }
    }

    private boolean isErrorEligibleForFallback(BACnetException e)
    {
        // These reasons mean the request form or its size was refused, not the data, so a smaller
        // or simpler request may still work.
        if (e.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue() ||
                e.getReason() == BACnetAbortException.ABORT_APDU_TOO_LONG.getValue() ||
                e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue() ||
                e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())
            return true;
        else
            return false;
    }

    /**
     * Write as many array properties as are given in the buffer, one request (message) per array element
     *
     * @param devicename
     * @param objectname
     * @param propertyid
     * @param array_buffer
     * @throws com.callazo.green.common.CJException
     */
    private void writePropertyByIndexes(String devicename, String objectname, int propertyid, Map<Integer, ASNBuffer> array_buffer) throws CJException
    {

        for (int index = 1; index < array_buffer.size() + 1; index++)
        {
            ASNBuffer buffer = array_buffer.get(index);
            // Buffers may already have been read during an earlier attempt, so the cursor is reset
            // before each one is sent again.
            buffer.setReadCursor(0); // read/write cursor of reading buffer should be reset to zero
            // before every decoding

            writeProperty(devicename, objectname, propertyid, index, buffer, -1);
            if (trace.verbose) trace.info("added another array entry request: " + index);
        }
    }

}
