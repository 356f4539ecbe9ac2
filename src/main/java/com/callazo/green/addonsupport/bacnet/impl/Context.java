/*
 * Per-environment helper that links add-on code to one BACnet client stack. Most methods look up
 * the client service's request processor on every call and delegate to its protocol, device,
 * address binding table, network layer or client helper, so they reflect current stack state
 * instead of caching it. Each Context also keeps its own string encoding and an auto-fail timeout
 * that is derived lazily from the protocol's retry count and confirmed request timeout.
 * lookupRouterAddress joins these pieces: it checks the binding table first, otherwise listens on
 * the network layer for a router address and sends Who-Is-Router with an auto-fail timer. Static
 * members hold a process-wide host provider hook with a no-op fallback.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.api.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.config.BACnetStringEncoding;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseUnconfirmedResult;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Context
{
    /**
     * Shared by all Contexts in the process; while it holds null, both static factory methods
     * below return the no-op switcher.
     */
    public static final AtomicReference<HostServerProvider> hostServerProviderRef = new AtomicReference<HostServerProvider>();

    /**
     * Fallback used when no host provider is registered: errors are ignored and close does
     * nothing.
     */
    private static final HostServerProvider.SwitcherAndLogger NOOP_SWITCHER_AND_LOGGER;

    private static final CJTrace trace = new CJTrace(Context.class);

    static
    {
        NOOP_SWITCHER_AND_LOGGER = new HostServerProvider.SwitcherAndLogger()
        {
            @Override
            public void onError(String message, Throwable exception) { }
            @Override
            public void close() { }
        };
    }

    protected final BACnetEnvironment env;

    /**
     * Starts as ANSI_X34; the AtomicReference makes a set from one thread visible to get on
     * another.
     */
    private final AtomicReference<BACnetStringEncoding> encoding = new AtomicReference<BACnetStringEncoding>(BACnetStringEncoding.ANSI_X34);
    /**
     * Stored in milliseconds and only meaningful once autoFailTimeoutSet is true, which either the
     * getter or the setter brings about.
     */
    private long autoFailTimeoutInMillis;
    private boolean autoFailTimeoutSet;

    /**
     * Only the environment is copied; encoding and auto-fail timeout start again from their
     * defaults.
     */
    protected Context(Context context)
    {
        this(context.env);
    }

    public Context(BACnetEnvironment env)
    {
        this.env = env;
    }

    public long getDefaultAutoFailTimeout()
    {
        BACnetProtocol protocol = getClientProcessor().getProtocol();
        long retries = protocol.getClientRetries();
        long apduTimeout = protocol.getConfirmedRequestTimeout();
        
        // Covers the whole retry sequence and is treated as milliseconds by getAutoFailTimeout;
        // for example 3 retries with a 3000 timeout gives 9000 ms.
        return retries * apduTimeout;
    }

    public BACnetStringEncoding getEncoding()
    {
        return encoding.get();
    }

    public void setEncoding(BACnetStringEncoding encoding)
    {
        this.encoding.set(encoding);
    }

    public Service getClientService()
    {
        return env.getClientService();
    }

    public BACnetServer getServer()
    {
        return env.getServer();
    }

    public BACnetClientRequestProcessor getClientProcessor()
    {
        // The processor is fetched again on each call, and the cast requires it to be a
        // BACnetClientRequestProcessor.
        return (BACnetClientRequestProcessor) getClientService().getRequestProcessor();
    }

    public void sendWhoIs(int network, MACAddress mac)
    {
        getClientProcessor().getClientHelper().sendWhoIs(network, mac.getBytes());
    }

    public void sendWhoIs(int network, int lowLimit, int highLimit)
    {
        getClientProcessor().getClientHelper().sendWhoIs(network, lowLimit, highLimit);
    }

    public void sendGlobalBroadcast(BACnetUnconfirmedServiceInitiator whoHasInitiator)
    {
        // Global broadcasts go through the server object, not through the client helper used by
        // the Who-Is methods.
        getServer().invokeGlobalBroadcast(whoHasInitiator);
    }


    public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name)
    {
        getClientProcessor().getClientHelper().sendWhoHasByName(devInstanceLow, devInstanceHigh, name);
    }
  
    public ReadResult<BACnetRouterAddress> lookupRouterAddress(final int network)
    {
        // The stack's own device is captured once and used for the binding table and
        // pending-request bookkeeping for the whole lookup.
        final BACnetDevice myDevice = getClientProcessor().getProtocol().getDevice();
        class LookupResult extends BaseUnconfirmedResult<BACnetRouterAddress>
        {
            /**
             * Keeps the listener so done can unregister the exact instance; it stays null when
             * start finds the address in the table.
             */
            private final AtomicReference<StackListener> stackListener = new AtomicReference<StackListener>();

            private void registerStackListener()
            {
                stackListener.set(new StackListener() {
                    public void stackEvent(int type, Object argument)
                    {
                        // event type 2 carries a router address for a network
                        if (type == 2)
                        {
                            // Router addresses for other networks are ignored; the first address
                            // for the requested network completes the result.
                            BACnetRouterAddress address = (BACnetRouterAddress) argument;
                            int netNumber = address.getNetwork();
                            if (netNumber == network)
                            {
                                LookupResult.this.set(address);
                            }
                        }
                    }
                });
                // The listener is registered before Who-Is-Router is sent, so a fast reply cannot
                // arrive before anyone is listening.
                Context.this.registerNetLayerStackListener(stackListener.get());
            }

            private void sendWhoIsRouter()
            {
                // The Who-Is-Router message goes out only when registerPendingWhoIsRouter returns
                // true, but the auto-fail timer below is armed either way, so the listener still
                // waits for a matching address.
                if (myDevice.registerPendingWhoIsRouter(network))
                {
                    Context.this.getClientProcessor().getProtocol().getNetLayer().sendWhoIsRouter(network);
                }
                // The timeout is taken in whole seconds, and TimeUnit conversion truncates: 9000
                // ms becomes 9 s, while 2500 ms becomes 2 s.
                autoFailAfter(Context.this.getAutoFailTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS, "Device Binding for Router could not be found for Network: " + network);
            }

            public void start()
            {
                // An address already present in the stack device's binding table completes the
                // result at once, with no listener and no network traffic.
                BACnetRouterAddress routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 0);
                if (routerAddress != null)
                {
                    set(routerAddress);
                }
                else
                {
                    registerStackListener();
                    sendWhoIsRouter();
                }
            }

            @Override
            protected void done()
            {
                // On completion the network-layer listener and the pending Who-Is-Router entry for
                // this network are removed before the base class finishes.
                Context.this.unregisterNetLayerStackListener(stackListener.get());
                myDevice.unregisterPendingWhoIsRouter(network);
                super.done();
            }
        }

        LookupResult result = new LookupResult();
        // start runs synchronously, so the returned result may already be complete when a binding
        // exists.
        result.start();
        return result;
    }

    public ReadResult<BACnetObjectIdentifier> readPropertyObjectIdentifier(int devId,
                                                                           int network,
                                                                           MACAddress mac)
    {
        if (trace.detail)
        {
            trace.info("In ReadPropertyObjectIdentifier: " + BACnet.intToString(devId));
        }
        // A temporary device built from the given id, network and MAC is used only to issue this
        // one read.
        BACnetDeviceImpl tmpDevice = new BACnetDeviceImpl(this, devId, network, mac);
        PropertyDefinition<BACnetObjectIdentifier> objIdDef =
            BACnetPropertyTypes.<BACnetObjectIdentifier>createDefinition(BACnetPropertyTypes.objectIdentifier,
                                                                         BACnetPropertyIdentifiers.objectIdentifier);
        BACnetObjectIdentifier objectIdentifier = new BACnetObjectIdentifier(devId);
        // an unknown object type falls back to the wildcard device instance
        if (BACnet.getObjidType(devId) == 999)
        {
            objectIdentifier = new BACnetObjectIdentifier(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 4194303));
        }
        if (trace.detail)
        {
            trace.info("In ReadPropertyObjectIdentifier: Before Read" + BACnet.intToString(devId));
        }
        // Reads the object identifier property of the object chosen above, which is devId itself
        // unless the wildcard was substituted.
        return tmpDevice.readProperty(objectIdentifier, objIdDef);

    }

    public void addRouterBinding(BACnetRouterAddress addr)
    {
        // Adds to the binding table of the stack's own device, the same table lookupRouterAddress
        // checks before sending Who-Is-Router.
        getClientProcessor().getProtocol().getDevice().getAddressBindingTable().addNetBinding(addr, false);
    }

    public void addAddressBinding(BACnetAddressBinding binding)
    {
        getClientProcessor().getProtocol().getDevice().getAddressBindingTable().addAddressBinding(binding, false);
    }

    public BACnetObjectBinding getObjectBinding(int devid, String name)
    {
        return getClientProcessor().getProtocol().getDevice().getObjectBinding(devid, name);
    }

    public BACnetAddressBinding getAddressBinding(int devId, int timeout)
    {
        return getClientProcessor().getProtocol().getDevice().
            getAddressBindingTable().getAddressBinding(devId, timeout);
    }

    public BACnetAddressBinding getAddressBinding(int network, MACAddress mac)
    {
        // The network number and the MAC bytes form the address used as the lookup key in the
        // binding table.
        BACnetAddress baddr = new BACnetAddress(network, mac.getBytes());

        return getClientProcessor().getProtocol().getDevice().
            getAddressBindingTable().getAddressBinding(baddr);
    }

    /**
     * Network-layer listeners receive stack events such as the router address events that
     * lookupRouterAddress waits for.
     */
    public void registerNetLayerStackListener(StackListener listener)
    {
        getClientProcessor().getProtocol().getNetLayer().registerStackListener(listener);
    }

    public void unregisterNetLayerStackListener(StackListener listener)
    {
        getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(listener);
    }

    public void registerAppLayerStackListener(StackListener listener)
    {
        getClientProcessor().getProtocol().getAppLayer().registerStackListener(listener);
    }

    public void unregisterAppLayerStackListener(StackListener listener)
    {
        getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(listener);
    }

    public long getAutoFailTimeout(TimeUnit unit)
    {
        // The default is computed only on the first call; later changes to the protocol's retries
        // or request timeout are not picked up unless setAutoFailTimeout replaces the value.
        if(!autoFailTimeoutSet)
        {
            autoFailTimeoutInMillis = getDefaultAutoFailTimeout();
            autoFailTimeoutSet = true;
        }

        // Conversion truncates toward zero, so a stored 9500 ms read in SECONDS gives 9.
        return unit.convert(autoFailTimeoutInMillis, TimeUnit.MILLISECONDS);
    }

    public void setAutoFailTimeout(long timeout, TimeUnit unit)
    {
        // For example 5 SECONDS is stored as 5000 ms; calling this before any getter skips the
        // protocol-derived default entirely.
        autoFailTimeoutInMillis = unit.toMillis(timeout);
        autoFailTimeoutSet = true;
    }

    public boolean isLocalNetwork(int network)
    {
        return env.getLocalNetworkNumber() == network;
    }

    public int convertLocalNetworkNumber(int network)
    {
        // Maps between 0 and the local network number according to router mode; with no
        // environment the number passes through unchanged. With a local network of 5, a router
        // turns 0 into 5, a non-router turns 5 into 0, and every other value is returned
        // unchanged.
        if (env == null)
        {
            return network;
        }
        else
        {
            boolean router = getClientProcessor().getProtocol().isRouter();
            if (router)
            {
                if (network == 0)
                {
                    return env.getLocalNetworkNumber();
                }
                else
                {
                    return network;
                }
            }
            else
            {
                if (network == env.getLocalNetworkNumber())
                {
                    return 0;
                }
                else
                {
                    return network;
                }
            }
        }
    }

    public void registerPrivateTransferConsumer(IPTServiceConsumer consumer)
    {
        // The consumer is registered on the helper's device under its own service number.
        getClientProcessor().getClientHelper().getDevice().addConsumer(consumer.getServiceNumber(),
                                                                       consumer);
    }

    public ASNBuffer sendConfirmedPrivateTransfer(int devid,
                                                  int serviceNumber,
                                                  Buffer buf) throws CommException
    {
        // Passing true selects the confirmed form, and the cast requires the helper's reply to be
        // an ASNBuffer.
        return (ASNBuffer) getClientProcessor().getClientHelper().confirmedPrivateTransfer(devid,
                                                                               serviceNumber,
                                                                               buf,
                                                                               true);
    }

    public void sendUnconfirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf) throws CommException
    {
        // Same helper call with false for the unconfirmed form; nothing is returned to the caller.
        getClientProcessor().getClientHelper().confirmedPrivateTransfer(devid,
                                                          serviceNumber,
                                                          buf,
                                                          false);
    }

    public static HostServerProvider.SwitcherAndLogger createClassLoaderSwitcherAndCallbackLogger(Object callback)
    {
        HostServerProvider hostServerProvider = hostServerProviderRef.get();
        // The provider is read on every call, so a provider registered later applies to subsequent
        // calls.
        return hostServerProvider != null ? hostServerProvider.createClassLoaderSwitcherAndCallbackLogger(callback) : NOOP_SWITCHER_AND_LOGGER;
    }

    public static HostServerProvider.SwitcherAndLogger createClassLoaderSwitcherAndCallbackLogger(Object callback, long maxCallbackTime)
    {
        HostServerProvider hostServerProvider = hostServerProviderRef.get();
        // Same as above, additionally passing the maximum callback time to the provider.
        return hostServerProvider != null ? hostServerProvider.createClassLoaderSwitcherAndCallbackLogger(callback, maxCallbackTime) : NOOP_SWITCHER_AND_LOGGER;
    }
}
