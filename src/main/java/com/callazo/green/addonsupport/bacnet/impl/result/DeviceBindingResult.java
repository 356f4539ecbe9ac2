/*
 * Resolves a BACnet device from either a device instance or a network number plus MAC address, and
 * completes with a BACnetDevice. Each lookup first checks the context's address bindings. On a
 * miss it either sends a Who-Is with a stack listener registered, or first reads the object
 * identifier at the address. It then arms the auto-fail timer inherited from
 * BaseUnconfirmedResult. Bindings learned from the network are added to the context before the
 * result is set. Completion unregisters the listener, and the finished flag catches a listener
 * registered after that.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceBindingResult extends BaseUnconfirmedResult<BACnetDevice>
{
    private final static CJTrace trace = new CJTrace(DeviceBindingResult.class);
    private final Context context;

    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();
    /**
     * Set once done() has run, and read by listen so it can undo a registration that arrives too
     * late.
     */
    private final AtomicBoolean finished = new AtomicBoolean();


    public DeviceBindingResult(Context context)
    {
        this.context = context;
    }

    /**
     * addBinding is false for bindings taken from the context and true for ones learned from the
     * network, so cached bindings are not stored again.
     */
    private void set(BACnetAddressBinding binding, boolean addBinding)
    {
        if (addBinding)
            context.addAddressBinding(binding);
        MACAddressImpl address = MACAddressImpl.create(binding.getAddress().getMacAddress());
        set(new BACnetDeviceImpl(context, binding.getDevid(), binding.getAddress().getNetwork(), address));
    }

    private void listen(StackListener listener)
    {
        stackListener.set(listener);
        context.registerAppLayerStackListener(stackListener.get());
        // A listener registered after done() ran is unregistered here instead.
        if (finished.get())
            context.unregisterAppLayerStackListener(listener);
    }

    @Override
    protected void done()
    {
        super.done();
        finished.set(true);
        // Unregisters the last stored listener. Because listen stores the listener before
        // registering it, either this call or the check in listen removes it.
        context.unregisterAppLayerStackListener(stackListener.get());
    }

    public void startInstanceLookup(int devInstance)
    {
        // object type 8 is the BACnet device object
        final int devId = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, devInstance);
        // A cached binding ends the lookup at once, with no network traffic and no auto-fail
        // timer.
        final BACnetAddressBinding binding = context.getAddressBinding(devId, 0);
        if (binding != null)
        {
            set(binding, false);
            return;
        }

        // The listener is registered before the Who-Is goes out, so a fast reply is not missed.
        // Only an event of type 7 whose binding has this device id completes the result.
        listen(new StackListener()
        {
            public void stackEvent(int type, Object argument)
            {
                if (type == 7)
                {
                    BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                    if (binding.getDevid() == devId)
                        set(binding, true);
                }
            }
        });

        context.sendWhoIs(-1, devId, devId);
        // The timer is armed only after sending. If a reply has already completed the result,
        // BaseUnconfirmedResult skips scheduling the timer.
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS,
            "Device address could not be resolved for " + BACnet.intToString(devId));
    }

    public void startMacLookup(int network, MACAddress mac)
    {
        final int useNetwork = context.convertLocalNetworkNumber(network);
        BACnetAddressBinding binding = context.getAddressBinding(useNetwork, mac);

        if (binding != null)
        {
            // A temporary binding is not accepted as an answer and is resolved again over the
            // network.
            if (!binding.isTemporaryBinding())
            {
                set(binding, false);
                return;
            }
        }
        else
        {
            // When no binding is known, a new one for this address is stored in the context before
            // the read, and the read's handler later fills in its device id.
            binding = new BACnetAddressBinding(new BACnetAddress(useNetwork, mac.getBytes()));
            context.addAddressBinding(binding);
        }

        readPropertyUsingWildcardAddress(binding, useNetwork, mac);
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS,
            "Device Instance could not be resolved for address: " + binding.getAddress().toString());
    }

    private void sendWhoIs(final BACnetAddress askedForAddress, int network, MACAddress mac)
    {
        listen(new StackListener()
        {
            public void stackEvent(int type, Object argument)
            {
                if (type == 7)
                {
                    BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                    // Matches on the full address rather than the device id, because a MAC lookup
                    // is trying to discover the device id.
                    if (askedForAddress.equals(binding.getAddress()))
                        set(binding, true);
                }
            }
        });

        context.sendWhoIs(network, mac);
    }

    private void lookupRouterAddressBeforeSendWhoIs(final BACnetAddressBinding binding, final int network, final MACAddress mac)
    {
        ReadResult<BACnetRouterAddress> result = context.lookupRouterAddress(network);
        result.whenDone(new ReadResultHandler<BACnetRouterAddress>()
        {
            @Override
            public void handleDone(ReadResult<BACnetRouterAddress> result)
            {
                try
                {
                    // get rethrows a router lookup failure, which completes this result with that
                    // exception instead of sending the Who-Is.
                    result.get();
                    sendWhoIs(binding.getAddress(), network, mac);
                }
                catch (Exception e)
                {
                    setException(e);
                }
            }
        });
    }

    private void readPropertyUsingWildcardAddress(final BACnetAddressBinding binding, final int network, final MACAddress mac)
    {
        if (trace.detail)
            trace.info("In readPropertyUsingWildcardAddress: " + binding.showDetails());
        ReadResult<BACnetObjectIdentifier> result = context.readPropertyObjectIdentifier(binding.getDevid(), network, mac);
        result.whenDone(new ReadResultHandler<BACnetObjectIdentifier>()
        {
            @Override
            public void handleDone(ReadResult<BACnetObjectIdentifier> result)
            {
                if (trace.detail)
                    trace.info("In readPropertyUsingWildcardAddress: Handle Done. " + binding.showDetails());
                try
                {
                    // The identifier answered by the device becomes the binding's device id. Any
                    // failure of the read falls through to the Who-Is paths below.
                    BACnetObjectIdentifier objid = result.get();
                    binding.setDevid(objid.getObjectId());
                    set(binding, true);
                }
                catch (Exception ignored)
                {
                    // a remote network needs its router resolved before the Who-Is
                    if (network != 0)
                        lookupRouterAddressBeforeSendWhoIs(binding, network, mac);
                    else
                        sendWhoIs(binding.getAddress(), network, mac);
                }
            }
        });
        if (trace.detail)
            trace.info("In readPropertyUsingWildcardAddress: exit method." + binding.showDetails());
    }
}
