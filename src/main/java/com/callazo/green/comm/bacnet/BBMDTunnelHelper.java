/*
 * Carries BDT and FDT reads and writes to a remote BBMD through a CPT x30 router. Each public
 * method encodes a BVLC request, hands it with its function number to sendViaTunnel, and passes
 * the reply buffer to a matching _decode method. Every decode checks the reply in the same order:
 * the responding address at tag 0 must equal the target, the BVLC function at tag 1 must be an
 * allowed one, and then tag 2 is opened. Tag 2 holds either a context 0 octet payload or a context
 * 1 error. The router address is fixed at construction, so one instance serves one router.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.CPT30ServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.comm.bacnet.protocol.IPv4BVLCClientEncoderDecoder;
import com.callazo.green.commbase.api.CommException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BBMDTunnelHelper {
    private final BACnetAddress tunnelRouterAddress;
    private final BACnetProtocol protocol;

    /**
     * Builds a new address from only the network and MAC of tunnelAddress, so the stored router
     * address carries just those two parts; tunnelAddress must not be null, since its getters are
     * called at once.
     */
    public BBMDTunnelHelper(@NotNull BACnetAddress tunnelAddress, BACnetProtocol protocol) {
        this.tunnelRouterAddress = new BACnetAddress(tunnelAddress.getNetwork(), tunnelAddress.getMacAddress());
        this.protocol = protocol;
    }

    public List<ForeignDeviceRegistrationEntry> readForeignDeviceTable(BACnetAddress fromAddress) throws CommException {
        // Read requests encode no parameters, so this buffer is sent with nothing written to it.
        ASNBuffer buffer = new ASNBuffer(10);
        // BVLC function 6: Read-Foreign-Device-Table
        ASNBuffer result = sendViaTunnel(tunnelRouterAddress,
                6, buffer, fromAddress);

        return readForeignDeviceTable_decode(fromAddress, result);
    }

    /**
     * Takes the reply apart in tag order 0, 1, 2; a reply from any address other than toAddress is
     * rejected with an addressing error before the function is read.
     */
    List<ForeignDeviceRegistrationEntry> readForeignDeviceTable_decode(BACnetAddress toAddress, ASNBuffer result) throws CommException {
        BACnetAddress sourceAddr = result.decodeAddress(0);
        if (!sourceAddr.equals(toAddress))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_ADDRESSING_ERROR, "responding source does not match destination.");
        // A BVLC-Result (0) is accepted as well as the Ack (7), and in either case a context 0
        // payload is handed to the FDT decoder.
        int bvlcFunction = result.decodeUnsigned(1);
        // BVLC function 0: BVLC-Result, 7: Read-Foreign-Device-Table-Ack
        if (bvlcFunction != 0
                && bvlcFunction != 7) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_BVLC_FUNCTION_UNKNOWN,
                    "Incorrect function returned. Expected: 0 or 7, got: " + bvlcFunction);
        }
        // Enters constructed tag 2, where either context 0 (the BVLC payload octets) or context 1
        // (an error) is expected; if neither is there, the reply is reported as inconsistent
        // parameters.
        result.decodeOpen(2);
        if (result.isContext(0)) {
            ASNBuffer bvlcResult = new ASNBuffer(result.decodeOctetString(0));
            IPv4BVLCClientEncoderDecoder supplier = new IPv4BVLCClientEncoderDecoder();
            return supplier.decodeReadForeignDeviceTable(bvlcResult);
        } else if (result.isContext(1)) { // -- error response
            // The reason code carried in the error response becomes the reason of the thrown
            // exception.
            int reason = result.decodeError(1);
            throw new BACnetErrorException(reason, "Failed to read FDT");
        } else {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS, "Failed to read FDT");
        }
    }

    public void writeBBMDTableToAddress(BACnetAddress toAddress, List<BroadcastDistributionEntry> bdtTable) throws CommException {
        IPv4BVLCClientEncoderDecoder supplier = new IPv4BVLCClientEncoderDecoder();
        // Unlike the reads, this request carries the encoded BDT entries as its BVLC payload.
        ASNBuffer buffer = supplier.encodeBBMDTable(bdtTable);
        // BVLC function 1: Write-Broadcast-Distribution-Table
        ASNBuffer result = sendViaTunnel(tunnelRouterAddress,
                1, buffer, toAddress);

        writeBBMDTableToAddress_decode(toAddress, result);
    }

    /**
     * Only a BVLC-Result (0) is taken as a reply to a write, because the write returns no table
     * data.
     */
    void writeBBMDTableToAddress_decode(BACnetAddress toAddress, ASNBuffer result) throws CommException {
        BACnetAddress sourceAddr = result.decodeAddress(0);
        if (!sourceAddr.equals(toAddress))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_ADDRESSING_ERROR, "responding source does not match destination.");
        int bvlcFunction = result.decodeUnsigned(1);
        // BVLC function 0: BVLC-Result
        if (bvlcFunction != 0) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_BVLC_FUNCTION_UNKNOWN,
                    "Incorrect function returned. Expected: 0 got: " + bvlcFunction);
        }
        result.decodeOpen(2);
        if (result.isContext(0)) {
            byte[] bvlcData = result.decodeOctetString(0);
            // The payload holds the two-octet result code; anything but 0 is reported as
            // a denied write.
            int result_nak = bvlcData.length > 1
                    ? ((bvlcData[0] & 0xFF) << 8) | (bvlcData[1] & 0xFF)
                    : bvlcData[0];
            // Example: payload bytes 0x00 0x30 give 48 and throw service-request-denied, while
            // 0x00 0x00 give 0 and the write counts as done; a one-byte payload is taken as its
            // signed byte value.
            if (result_nak != 0) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                        BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "Write BDT failed with: " + result_nak);
            }
        } else if (result.isContext(1)) { // -- error response
            int reason = result.decodeError(1);
            throw new BACnetErrorException(reason, "Failed to write");
        }
    }

    public List<BroadcastDistributionEntry> readBBMDTable(BACnetAddress toAddress) throws CommException {
        ASNBuffer buffer = new ASNBuffer(10);
        // BVLC function 2: Read-Broadcast-Distribution-Table
        ASNBuffer result = sendViaTunnel(tunnelRouterAddress,
                2, buffer, toAddress);

        return readBBMDTable_decode(toAddress, result);
    }

    /**
     * Accepts the Ack (3) or a BVLC-Result (0), and in either case a context 0 payload goes to
     * decodeReadBBMDTable.
     */
    List<BroadcastDistributionEntry> readBBMDTable_decode(BACnetAddress toAddress, ASNBuffer result) throws CommException {
        BACnetAddress sourceAddr = result.decodeAddress(0);
        if (!sourceAddr.equals(toAddress))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_ADDRESSING_ERROR, "responding source does not match destination.");
        int bvlcFunction = result.decodeUnsigned(1);
        // BVLC function 3: Read-Broadcast-Distribution-Table-Ack, 0: BVLC-Result
        if (bvlcFunction != 3
            && bvlcFunction != 0) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_BVLC_FUNCTION_UNKNOWN,
                    "Incorrect function returned. Expected: 0 or 3, got: " + bvlcFunction);
        }
        result.decodeOpen(2);
        if (result.isContext(0)) {
            ASNBuffer bvlcResult = new ASNBuffer(result.decodeOctetString(0));
            IPv4BVLCClientEncoderDecoder supplier = new IPv4BVLCClientEncoderDecoder();
            return supplier.decodeReadBBMDTable(bvlcResult);
        } else if (result.isContext(1)) { // -- error response
            int reason = result.decodeError(1);
            throw new BACnetErrorException(reason, "Failed to read");
        } else {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS, "Failed to read");
        }
    }

    /**
     * Send the request via the CPT tunneling mechanism.
     *
     * @param routerAddress The CPT router address to send to
     * @param bvlcType      The BVLC message function being requested.
     * @param buffer        The data to be carried on the BVLC layer, possibly no data
     * @param toAddress     The address on the remote network to send this request to
     * @return The response data, or an empty buffer when there is no router address
     * @throws CommException when a problem occurs
     */
    private ASNBuffer sendViaTunnel(BACnetAddress routerAddress, int bvlcType, ASNBuffer buffer, BACnetAddress toAddress)
            throws CommException {
        // A new initiator is made for each request and gets the router, the final target, the
        // function number and only the raw bytes of buffer.
        if (routerAddress != null) {
            // -- use the CPT x30 initiator
            CPT30ServiceInitiator initiator = new CPT30ServiceInitiator(protocol);
            return initiator.send(routerAddress, toAddress, bvlcType, buffer.getData());
        }

        // Without a router no request is sent, and an empty buffer goes back to the caller's
        // decode step.
        return new ASNBuffer(0);
    }
}
