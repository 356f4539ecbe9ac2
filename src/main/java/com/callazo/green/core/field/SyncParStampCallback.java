/*
 * When a read request to the field completes, reads the device's parstamp from the returned buffer
 * and compares it with the stored one. It then passes the result to the download callback; a
 * failed request leaves the callback untouched.
 */
package com.callazo.green.core.field;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.FileContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

/**
 * Compare parstamps and see if they are within tolerance of each other.
 */
public class SyncParStampCallback implements CJServiceCallback
{
    private String syncParstampValue;
    private DownloadServiceCallback callback;
    private Buffer.Endian endian;

    /**
     * To compare and see if the parstamps are within synchronization tolerance of each other.
     */
    public SyncParStampCallback(CoreNode eqNode, String syncParstampValue, DownloadServiceCallback callback)
    {
        this.syncParstampValue = syncParstampValue;
        this.callback = callback;
        // The byte order is taken from the equipment node once, at construction.
        this.endian = FileCoder.getEndian(eqNode);
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        try
        {
            if (!originalRequest.failed())
            {
                FileContainer container = (FileContainer) originalRequest.getArgs();
                Buffer buffer = container.getBuffer();

                // Four bytes from the buffer are read as a signed value in the device's byte
                // order.
                long fieldParStamp = buffer.readSignedBytesIntoLong(4, endian);
                // Long.parseLong throws NumberFormatException on a non-numeric stored value, and
                // the CommException handler does not catch it.
                long equipmentParStamp = Long.parseLong(syncParstampValue);

                Boolean updateSyncParStamp = CoreBACnetEquipmentNode.isParstampWithinTolerance(fieldParStamp, equipmentParStamp);
                callback.setUpdateSyncParStamp(updateSyncParStamp);
            }
        }
        catch (CommException e)
        {
            // Read errors are only logged; the callback is not told anything.
            CJProduct.logFault("Error reading sync parStamp from the field.", e);
        }
    }
}
