/*
 * Adapts an add-on BACnet service executor to the protocol layer's executor interface, so that
 * incoming packets for one service number reach it. execute first lets the three adapter types
 * handle the raw packet themselves. Any other executor gets a request built from the packet's ASN
 * buffer and addresses, plus a response bound to the same packet. That executor is then called
 * through the confirmed or unconfirmed interface, chosen by the flag given at construction.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.impl.BACnetServerImpl;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.commbase.api.CommException;

@SuppressWarnings("ProhibitedExceptionDeclared")
public class BACnetServiceExecutorWrapper implements IBACnetServiceExecutor {
    private final BACnetServerImpl server;
    private final BACnetServiceExecutor service;
    private final int num;
    private final boolean confirmed;

    /**
     * The server must be a BACnetServerImpl or the cast throws; the service number is read once
     * here and cached for equals, hashCode and getServiceNumber.
     */
    public BACnetServiceExecutorWrapper(BACnetServer server, BACnetServiceExecutor service, boolean confirmed){
        this.server = (BACnetServerImpl)server;
        this.service = service;
        num = service.getServiceNumber();
        this.confirmed = confirmed;
    }

    public boolean isConfirmed(){
        return confirmed;
    }

    public int getServiceNumber() {
        return num;
    }

    public BACnetServiceExecutor getService(){
        return service;
    }

    @Override
    public void execute(com.callazo.green.comm.bacnet.protocol.BACnetServer bacnetServer, BACnetPacket packet) throws CommException {
        // Adapters receive the raw packet and decode it themselves; the two private transfer
        // adapters are also given the add-on server.
        if (service instanceof ConfirmedPrivateTransferServiceAdapter){
            ((ConfirmedPrivateTransferServiceAdapter) service).executePT(server, bacnetServer, packet);
        } else if (service instanceof UnconfirmedPrivateTransferServiceAdapter){
            ((UnconfirmedPrivateTransferServiceAdapter) service).executePT(server, bacnetServer, packet);
        } else if (service instanceof BACnetServiceExecutorAdapter){
            ((BACnetServiceExecutorAdapter) service).executeSpecial(bacnetServer, packet);
        } else {
            BACnetAddress bacnetSourceAddress = (BACnetAddress) packet.getSourceAddress();
            BACnetAddress bacnetDestinationAddress = (BACnetAddress) packet.getDestinationAddress();
            // Null source or destination addresses become network 0 and an empty MAC through the
            // two helpers at the end of the class.
            BACnetServiceRequestImpl request = new BACnetServiceRequestImpl(new DecodingContext(packet.getAsnBuffer()),
                    getNetworkFromAddress(bacnetSourceAddress), getMacFromAddress(bacnetSourceAddress),
                    getNetworkFromAddress(bacnetDestinationAddress), getMacFromAddress(bacnetDestinationAddress));
            BACnetConfirmedServiceResponseImpl response = new BACnetConfirmedServiceResponseImpl(server.getContext(), bacnetServer, packet);
            // The flag must match the interface the executor implements, otherwise the cast throws
            // ClassCastException.
            if (isConfirmed()){
                ((BACnetConfirmedServiceExecutor)service).execute(server, request, response);
            } else {
                ((BACnetUnconfirmedServiceExecutor)service).execute(server, request, response);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps subclasses from ever comparing equal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        BACnetServiceExecutorWrapper that = (BACnetServiceExecutorWrapper) o;

        // Equality ignores the wrapped executor, so two wrappers with the same service number and
        // confirmed flag are equal even when they hold different executors.
        if (num != that.num) return false;
        return isConfirmed() == that.isConfirmed();
    }

    @Override
    public int hashCode() {
        int result = num;
        // The hash uses the same two fields as equals; for example, service 5 unconfirmed gives 31
        // * 5 + 0 = 155.
        result = 31 * result + (isConfirmed() ? 1 : 0);
        return result;
    }

    /**
     * A missing address maps to network 0 here and to an empty MAC array in the helper below.
     */
    private int getNetworkFromAddress(BACnetAddress address){
        return address == null ? 0 : address.getNetwork();
    }
    
    private byte[] getMacFromAddress(BACnetAddress address){
        return address == null ? new byte[0] : address.getMacAddress();
    }
}
