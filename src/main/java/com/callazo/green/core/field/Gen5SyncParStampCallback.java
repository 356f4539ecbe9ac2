/*
 * Handles the reply to a read of the field's parameter stamp and tells the pending Gen5 download
 * callbacks whether the stored sync parameter stamp may be updated. On success the reply is
 * decoded through a Gen5DecodeHelper over the same group set, and the value is compared as text
 * with the sync stamp of the equipment that owns that group set. The resulting flag goes to every
 * callback in the list given at construction. A failed request changes nothing.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class Gen5SyncParStampCallback implements CJServiceCallback {

    private final Gen5PropertyGroupSet parStampGroupSet;
    private final List<Gen5DownloadCallback> gen5DownloadCallbacks;
    private Gen5DecodeHelper decodeHelper;

    public Gen5SyncParStampCallback(List<Gen5DownloadCallback> gen5DownloadCallbacks, Gen5PropertyGroupSet parStampGroupSet) {
        this.parStampGroupSet = parStampGroupSet;
        this.gen5DownloadCallbacks = gen5DownloadCallbacks;
        decodeHelper = new Gen5DecodeHelper(parStampGroupSet);
    }

    /**
     * Replaces the helper built in the constructor, so a subclass or test can supply its own
     * decoder.
     */
    protected void setDecodeHelper(Gen5DecodeHelper helper) {
        this.decodeHelper = helper;
    }

    @Override
    public void serviceCompleted(CJServiceRequest originalRequest) {
        try {
            if (!originalRequest.failed()) {
                BACnetContainer container = (BACnetContainer) originalRequest.getArgs();
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();
                long parStampValue = decodeHelper.decodeGen5Response(buffer, true);
                final CoreNode coreNode = (CoreNode) parStampGroupSet.getNode();
                CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode) coreNode.findMyEquipment();
                // Only update the sync par stamp if the field's par stamp matches the stored sync par stamp.
                String parStampAsString = Long.toString(parStampValue);
                String syncParStampAsString = myEquipment.getSyncParStampValue();

                // Comparison is on decimal text, so a decoded 42 matches a stored "42" but not
                // "042"; a stored value that differs or is null gives false.
                boolean updateSyncParStamp = parStampAsString.equals(syncParStampAsString);

                for (Gen5DownloadCallback downloadCallback : gen5DownloadCallbacks) {
                    downloadCallback.setUpdateSyncParStamp(updateSyncParStamp);
                }
            }
        } catch (CommException | CoreNotFoundException e) {
            // A decode or lookup error leaves the download callbacks' flags as they were.
            CJProduct.logFault("Error reading sync parStamp from the field.", e);
        }
    }
}
