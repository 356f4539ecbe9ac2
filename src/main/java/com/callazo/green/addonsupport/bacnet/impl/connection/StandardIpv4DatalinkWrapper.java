/*
 * Exposes IPv4-only BACnet operations on the datalink held by a StandardDatalinkWrapper. BVLC
 * table reads and writes go through the datalink's tunnel executor client supplier, and
 * foreign-device registration and removal through its FD client supplier. Each method reads the
 * datalink from the wrapper and checks that it is a BACnetDataLinkIP before acting, except
 * getPort, which casts directly. Communication failures are turned into BACnetException with a
 * communication or services error class.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.connection.Ipv4DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.TunnelResponseData;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientException;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.FDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.TunnelExecutorClientSupplier;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.Optional;

/**
 * @see Ipv4DataLink
 */
public class StandardIpv4DatalinkWrapper implements Ipv4DataLink {
    private static final CJTrace trace = new CJTrace(StandardIpv4DatalinkWrapper.class);
    /**
     * The wrapper this view was created from; every call reaches the datalink through it.
     */
    StandardDatalinkWrapper originalWrapper;

    public StandardIpv4DatalinkWrapper(StandardDatalinkWrapper wrapper) {
        this.originalWrapper = wrapper;
    }

    /**
     * Handles three BVLC function codes, each sent to the device at the given network and MAC
     * bytes; any other code throws bvlcFunctionUnknown. Also fails with bvlcFunctionUnknown when
     * the datalink is not IPv4 or has no tunnel executor client supplier.
     */
    public TunnelResponseData sendBVLC( int network, MACAddress mac, byte[] data, byte bvlcFunction) throws BACnetException {
        if( !(originalWrapper.getDatalink() instanceof BACnetDataLinkIP)) {
            throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, "Datalink is not IPv4.");
        }

        if(originalWrapper.getDatalink().getTunnelExecutorClientSupplier().isEmpty()){
            throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, "Datalink is not a BBMD Client.");
        }
        Optional<TunnelExecutorClientSupplier> optionalSupplier = originalWrapper.getDatalink().getTunnelExecutorClientSupplier();
        if(optionalSupplier.isPresent()) {
            TunnelExecutorClientSupplier tunnelExecutorClientSupplier =optionalSupplier.get();
            ASNBuffer buffer = null;
            TunnelResponseData result = null;

            if(trace.verbose) {
                trace.info("sendBVLC: " + Thread.currentThread().getName());
            }
            try {
                switch (bvlcFunction) {
                    case 1: // Write-Broadcast-Distribution-Table
                        // A null data array writes a fresh 10-byte ASNBuffer; otherwise the buffer
                        // wraps the caller's bytes.
                        buffer = new ASNBuffer(10);
                        if (data != null) {
                             buffer = new ASNBuffer(data);
                        }

                        tunnelExecutorClientSupplier.writeBBMDTableForTunnel(new BACnetAddress(network, mac.getBytes()), buffer);
                        result = new ResponseDataImpl(0, new byte[]{0});    // Since write does not return data, just fill in 0's for the result
                        break;

                    case 2: // Read-Broadcast-Distribution-Table
                        buffer = tunnelExecutorClientSupplier.readBBMDTableForTunnel(new BACnetAddress(network, mac.getBytes()));
                        // Read results carry the raw bytes of the returned buffer with a function
                        // code, 3 here and 7 for the foreign device table.
                        result = new ResponseDataImpl(3, buffer.getData());
                        break;


                    case 6: // Read-Foreign-Device-Table
                        buffer = tunnelExecutorClientSupplier.readForeignDeviceTableForTunnel(new BACnetAddress(network, mac.getBytes()));
                        result = new ResponseDataImpl(7, buffer.getData());
                        break;

                    default:
                        throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, "Invalid bvlc_function given: " + bvlcFunction);
                }
            }catch ( BACnetClientException bce) {
                throw new BACnetException(ErrorClasses.services, ErrorCodes.optionalFunctionalityNotSupported, bce.getMessage());
            } catch (CommException e) {
                if(trace.on) {
                    trace.error("Failed sendBvlc: ",e);
                }
                throw BACnetExceptionFactory.convertException(e);
            }
            return result;
        }else {
            throw new BACnetException(ErrorClasses.services, ErrorCodes.optionalFunctionalityNotSupported, "datalink does not support client supplier.");
        }
    }

    /**
     * The error class and code are fixed at null, so isError returns false and both error getters
     * return null for every result built here.
     */
    private static class ResponseDataImpl implements TunnelResponseData {
        private final ErrorClasses errorClass = null;
        private final ErrorCodes errorCode = null;
        private final byte[] tunnelResponse;
        private final int bvlcFunction;
        /**
         * Takes the function code first and the response bytes second; the bytes are stored as
         * given.
         */
        public ResponseDataImpl( int bvlcFunc, byte[] response) {
            this.tunnelResponse = response;
            bvlcFunction = bvlcFunc;
        }


        public byte[] getTunnelResponse() {
            return tunnelResponse;
        }

        public boolean isError() {
            return errorClass !=null;
        }

        public int getBvlcFunction() {
            return bvlcFunction;
        }

        @Override
        public ErrorCodes getErrorCode() {
            return errorCode;
        }

        public ErrorClasses getErrorClass() {
            return errorClass;
        }
    }

    public int getPort() {
        // Casts without checking, relying on the datalink being a BACnetDataLinkIP as asIPv4
        // ensures before building this view; any other datalink throws ClassCastException.
        return ((BACnetDataLinkIP)originalWrapper.getDatalink()).getPort();
    }

    /**
     * Registers the datalink's own address as a foreign device with the given timeout; when the
     * datalink has no FD client supplier the call does nothing, and a CommException becomes a
     * communication-class BACnetException carrying its message.
     */
    public void registerAsForeignDevice(int timeout) throws BACnetException {
        if( !(originalWrapper.getDatalink() instanceof  BACnetDataLinkIP)) {
            throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, "Datalink is not IPv4.");
        }

        BACnetDataLinkIP dataLinkIP = (BACnetDataLinkIP)originalWrapper.getDatalink();

        if(dataLinkIP.getFDClientSupplier().isPresent()) {
            FDClientSupplier fdClientSupplier = dataLinkIP.getFDClientSupplier().get();
            try {
                fdClientSupplier.registerAsForeignDevice(dataLinkIP.getAddress(), timeout);
            } catch (CommException e) {
                throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, e.getMessage());
            }
        }
    }

    /**
     * Deletes the foreign-device registration of the datalink's own address; like registration it
     * returns quietly without an FD client supplier and maps CommException the same way.
     */
    public void removeAsForeignDevice() throws BACnetException {
        if( !(originalWrapper.getDatalink() instanceof  BACnetDataLinkIP)) {
            throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, "Datalink is not IPv4.");
        }

        BACnetDataLinkIP dataLinkIP = (BACnetDataLinkIP)originalWrapper.getDatalink();

        if(dataLinkIP.getFDClientSupplier().isPresent()) {
            FDClientSupplier fdClientSupplier = dataLinkIP.getFDClientSupplier().get();
            try {
                fdClientSupplier.deleteForeignDevice(dataLinkIP.getAddress());
            } catch (CommException e) {
                throw new BACnetException(ErrorClasses.communication, ErrorCodes.bvlcFunctionUnknown, e.getMessage());
            }
        }
    }
}
