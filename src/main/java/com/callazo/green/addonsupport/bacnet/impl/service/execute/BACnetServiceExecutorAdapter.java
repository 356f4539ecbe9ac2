/*
 * Wraps a low-level IBACnetServiceExecutor and its service number so it can be registered where a
 * BACnetServiceExecutor is expected. The base constructor is private, so only the nested confirmed
 * and unconfirmed subclasses can call it; the static factories create those. Their typed execute
 * methods always throw, so the wrapped executor is reached only through executeSpecial, which
 * passes the raw protocol server and packet straight on.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceResponse;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.commbase.api.CommException;

import org.jetbrains.annotations.NotNull;

public abstract class BACnetServiceExecutorAdapter implements BACnetServiceExecutor
{
    private final IBACnetServiceExecutor executor;
    /**
     * Returned as given by getServiceNumber; no range is checked.
     */
    private final int serviceNumber;

    private BACnetServiceExecutorAdapter(int serviceNumber, IBACnetServiceExecutor executor)
    {
        this.serviceNumber = serviceNumber;
        this.executor = executor;
    }

    /**
     * Skips the typed request and response objects. A CommException from the wrapped executor
     * propagates unchanged.
     */
    public void executeSpecial(BACnetServer server, BACnetPacket packet) throws CommException
    {
        executor.execute(server, packet);
    }

    @Override
    public int getServiceNumber()
    {
        return serviceNumber;
    }

    public IBACnetServiceExecutor getExecutor()
    {
        return executor;
    }

    public static class BACnetConfirmedServiceExecutorAdapter extends BACnetServiceExecutorAdapter implements BACnetConfirmedServiceExecutor
    {
        /**
         * Protected, so besides the confirmed factory only code in this package or a subclass can
         * create one.
         */
        protected BACnetConfirmedServiceExecutorAdapter(int serviceNumber, IBACnetServiceExecutor executor)
        {
            super(serviceNumber, executor);
        }

        @Override
        public void execute(@NotNull HostBACnetServer server, @NotNull BACnetServiceRequest request, @NotNull BACnetConfirmedServiceResponse response)
        {
            // Always throws; this adapter has no typed handling of its own.
            throw new UnsupportedOperationException();
        }
    }

    public static class BACnetUnconfirmedServiceExecutorAdapter extends BACnetServiceExecutorAdapter implements BACnetUnconfirmedServiceExecutor
    {
        protected BACnetUnconfirmedServiceExecutorAdapter(int serviceNumber, IBACnetServiceExecutor executor)
        {
            super(serviceNumber, executor);
        }

        /**
         * The server parameter is the addon API BACnetServer, not the protocol BACnetServer
         * imported above, so it is written fully qualified.
         */
        @Override
        public void execute(@NotNull com.callazo.green.addonsupport.bacnet.api.BACnetServer server, @NotNull BACnetServiceRequest request, @NotNull BACnetUnconfirmedServiceResponse response)
        {
            throw new UnsupportedOperationException();
        }
    }

    public static BACnetConfirmedServiceExecutorAdapter confirmed(int serviceNumber, IBACnetServiceExecutor executor)
    {
        return new BACnetConfirmedServiceExecutorAdapter(serviceNumber, executor);
    }

    public static BACnetUnconfirmedServiceExecutorAdapter unconfirmed(int serviceNumber, IBACnetServiceExecutor executor)
    {
        return new BACnetUnconfirmedServiceExecutorAdapter(serviceNumber, executor);
    }

    int getNetworkFromAddress(BACnetAddress address)
    {
        // A null address maps to network 0.
        return (address == null)?0:address.getNetwork();
    }

    byte[] getMacFromAddress(BACnetAddress address)
    {
        // A null address gives an empty MAC array rather than null, so callers can read its length
        // without checking.
        return (address == null) ? new byte[0] : address.getMacAddress();
    }


}
