package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetFileConcurrencyContainer;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.MediaTypeUtility;

/**
 * Helps establish concurrent file transfer parallelism
 */
public class BACnetFileConcurrencyHelper
{
    private static final CJTrace trace = new CJTrace(BACnetFileConcurrencyHelper.class);
    private static final int fileUploadConcurrencyProp = CJProduct.getIntProperty("bacnet.file.upload.concurrency",1);
    private static final int fileDownloadConcurrencyProp = CJProduct.getIntProperty("bacnet.file.download.concurrency",1);

    /**
     * Returns a BACnetFileConcurrencyContainer with the uploadConcurrencyLimit and downloadConcurrencyLimit to use
     * @param deviceNode the device node whose file is being transferred
     * @param conn the connection to the device being communicated with - used only when deviceNode provided is a BACnetHWDevice
     * @param objectId the id of the file object being transferred
     * @return upload and download concurrency parameters
     */
    public static BACnetFileConcurrencyContainer getFileConcurrencySettings(CoreNode deviceNode, Connection conn, String objectId) {
        // Without the feature, both directions stay serial regardless of network.
        if(!Feature.ConcurrentFileSegmentTransfer.isSupported())
            return new BACnetFileConcurrencyContainer(1,1);
        // Any path that fails a condition below falls through to 1/1. Only the fully qualified
        // MS/TP case uses the configured properties.
        int fileUploadConcurrency =1; // defaults of 1 for safety if anything in this chain fails
        int fileDownloadConcurrency =1;
        try {
            MediaType mediaType = MediaType.fromString(deviceNode.findMyNetwork().getAttribute(CoreNode.MEDIA_TYPE));
            ConnectionType connType = null;

            if(mediaType == MediaType.MS_TP){
                // This cast assumes an MS/TP network node's device is a BACnet HW device; a
                // ClassCastException lands in the catch and yields 1/1.
                CoreBACnetHWDevice dn = (CoreBACnetHWDevice) deviceNode;
                if(dn.supportsBatchMstpWrites()){
                    connType = conn.getType();
                    if(connType.isFast() && canUseBatchingToMSTPNetwork(deviceNode.findMyNetwork())){
                        int baudRate = getMstpBaudRate(deviceNode); // -1 if unknown, which keeps the defaults
                        // Concurrency is granted only at 38400 baud or faster. Unknown baud (-1)
                        // fails this test.
                        if(baudRate >= 38400){
                            fileUploadConcurrency = fileUploadConcurrencyProp;
                            fileDownloadConcurrency = fileDownloadConcurrencyProp;
                            // No concurrent download segmentation for this device's Main or Boot file
                            int objid = BACnet.stringToInt(objectId);
                            int objectinstance = BACnet.getObjidInstance(objid);
                            // Main and boot file images are always downloaded one segment at a
                            // time, even when upload concurrency is raised.
                            if(dn.getMainFileNumber() == objectinstance ||
                               dn.getBootFileNumber() == objectinstance){
                                fileDownloadConcurrency = 1;
                            }
                            if (trace.general) trace.info("File concurrency settings: [upload="+fileUploadConcurrency+",download="+fileDownloadConcurrency+"]. mediaType="+mediaType+" connectionType="+connType);
                            return new BACnetFileConcurrencyContainer(fileUploadConcurrency, fileDownloadConcurrency);
                        }
                    }
                }
            }
            if (trace.general) trace.info("File concurrency settings defaulted to 1. mediaType="+mediaType+" connectionType="+connType);
            return new BACnetFileConcurrencyContainer(fileUploadConcurrency, fileDownloadConcurrency);
        } catch(Throwable thrown){
            trace.error("Problem determining file transfer concurrency settings. Using defaults of 1.", thrown);
        }
        return new BACnetFileConcurrencyContainer(1,1);
    }

    private static boolean canUseBatchingToMSTPNetwork(CoreNode mstpNetwork){
        // Assumes the MS/TP network sits under its router, which sits under the upstream network.
        // A missing parent throws and is absorbed by the caller's catch.
        CoreNode routerToMSTP = mstpNetwork.getParent(); // router
        CoreNode upNetwork = routerToMSTP.getParent();

        MediaType upNetworkMediaType = MediaType.fromString(upNetwork.getAttribute(CoreNode.MEDIA_TYPE));

        if (MediaTypeUtility.isFastMediaType(upNetworkMediaType)){
            // Both the upstream medium and the router itself must be fast IP for batching to pay
            // off.
            return ((CoreHWDevice)routerToMSTP).isFastIPDevice();
        }
        return false; // as a catch all - if you got this far and not sure, we default to a Slow connectionType.
    }

    // Reads the baud rate of the MSTP network above the given location from its router; -1 if it cannot be determined
    public static int getMstpBaudRate(CoreNode currentLocation)
    {
        int mstpBaudRate = -1;
        try
        {
            CoreNetwork         mstpnet = (CoreNetwork) currentLocation.findMyMstpNetwork();
            int                 port    = mstpnet.getPortIdentifier();
            CoreHWDevice        router  = (CoreHWDevice)mstpnet.findMyDevice();    // Equipment or hardware device
            // The baud rate is read from an array property of the router, indexed by the MS/TP
            // port id.
            ASNBuffer           buffer  = BACnetFileFieldAccess.getArrayPropertyHelper(router, router.getDeviceId(false), 4161, port, true);
            // A malformed value is reported separately below; other runtime failures, such as a
            // bad cast, are not caught here.
            mstpBaudRate                = buffer.decodeUnsigned(-1);
        }
        catch (CJException e)
        {
            if (trace.verbose) trace.info("MSTP Baud Rate cannot be determined: old driver or third-party device.", e);
        } catch(NumberFormatException nfe){
            trace.error("Baud rate value is not a number", nfe);
        }
        return mstpBaudRate;
    }

    public static boolean hasMstpBaudRate(CoreNode currentLocation){
        try {
            // Only existence matters; the evaluated value is discarded, and any CJException counts
            // as not supported.
            currentLocation.findMyDevice().findMyDriver().eval("device/aulmstpbaud/index0");
            return true;
        } catch(CJException e){
            if(trace.verbose) trace.info("Current driver does not support MSTP baudrate exposure.", e);
            return false;
        }
    }

}
