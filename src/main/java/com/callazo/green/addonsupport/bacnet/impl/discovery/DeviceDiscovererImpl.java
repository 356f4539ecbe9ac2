/*
 * Finds BACnet devices on one network by sending a Who-Is through the discovery context and
 * listening for the address bindings the stack reports back. start checks the optional device-id
 * range, drops any earlier listener, registers a new one with the application layer and then sends
 * the request. Each matching binding not seen before becomes a BACnetDeviceImpl handed to the
 * handler. The instance holds one listener at a time in an atomic reference, and stop removes
 * whichever one start stored last. search wraps start and stop around a fixed sleep and returns
 * what a collecting handler gathered.
 */
package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.commbase.StackListener;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class DeviceDiscovererImpl implements DeviceDiscoverer
{
	private final DiscoveryContext context;
	private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

	public DeviceDiscovererImpl(Context context)
	{
		this.context = new DiscoveryContext(context);
	}
	DeviceDiscovererImpl(DiscoveryContext context)
	{
		this.context = context;
	}


	@Override
	public void start(int networkNum, @NotNull DeviceDiscoveryHandler handler)
	{
		// Both limits at -1 mean no device-id filter; the four-argument start accepts that pair as
		// its equal case.
		start(networkNum, -1, -1, handler);
	}

	@Override
	public void start(int networkNum, int devIdLowLimit, int devIdHighLimit, @NotNull DeviceDiscoveryHandler handler) throws IllegalArgumentException
	{
		if (devIdHighLimit < devIdLowLimit)
		{
			throw new IllegalArgumentException("devIdLowLimit (" + devIdLowLimit
				+ ") must be less than or equal to devIdHighLimit (" + devIdHighLimit + ")");
		}
		// Rejects a half-open range: low -1 with high 5 passes the first check but fails here,
		// since the limits are neither both set nor equal; -1 and -1 pass as equal.
		if (!((devIdLowLimit != -1 && devIdHighLimit != -1) || (devIdLowLimit == devIdHighLimit)))
		{
			throw new IllegalArgumentException("If either limit is NO_LIMIT (-1), then both must be "
				+ "NO_LIMIT. devIdLowLimit is " + devIdLowLimit
				+ ", devIdHighLimit is " + devIdHighLimit);
		}

		final int useNetwork = networkNum;
		final int lowLimit = devIdLowLimit;
		final int highLimit = devIdHighLimit;

		stop();                // in case another discovery happening -- that is, just cancel this one and continue


		// Each new anonymous listener has its own seen-id set, so a restarted discovery reports
		// devices again even if an earlier run already did.
		stackListener.set(new StackListener()
		{
			private TIntHashSet seenDevIds = new TIntHashSet();

			@Override
			public void stackEvent(int type, Object argument)
			{
				if (type == 7)
				{
					BACnetAddressBinding binding = (BACnetAddressBinding) argument;
					// The range is checked here as well as sent in the Who-Is, so bindings outside
					// it are dropped locally too.
					if (binding.getAddress().getNetwork() == useNetwork && inRange(binding.getDevid(), lowLimit, highLimit))
					{
						int devid = binding.getDevid();
						// TIntHashSet.add returns false for an id already seen, so each device is
						// reported at most once per discovery.
						if (seenDevIds.add(devid))
						{
							MACAddressImpl address = MACAddressImpl.create(binding.getAddress().getMacAddress());
							BACnetDeviceImpl device = new BACnetDeviceImpl(context, binding.getDevid(), binding.getAddress().getNetwork(), address);

							// The switcher is closed in finally whether the handler returns or
							// throws, and any Error or Exception from the handler goes to onError
							// instead of escaping into the stack's event call.
							HostServerProvider.SwitcherAndLogger switcherAndLogger = Context.createClassLoaderSwitcherAndCallbackLogger(handler);
							try
							{
								handler.discoveredDevice(device);
							}
							catch (Error | Exception e)
							{
								switcherAndLogger.onError("DeviceDiscoveryImpl's DeviceDiscoveryHandler.discoveredDevice failed: ", e);
							}
							finally
							{
								switcherAndLogger.close();
							}
						}
					}
				}
			}
		});
		// Registering before sending means replies that arrive right after the request already
		// reach the listener.
		context.registerAppLayerStackListener(stackListener.get());

		context.sendWhoIs(useNetwork, devIdLowLimit, devIdHighLimit);
	}

	private static boolean inRange(int id, int lowLimit, int highLimit)
	{
		// Example: limits 10 and 20 accept ids 10 through 20 inclusive; -1 and -1 accept every id.
		return (lowLimit == -1 && highLimit == -1) || (lowLimit <= id && id <= highLimit);
	}

	@Override
	public void stop()
	{
		// The atomic reference is not cleared here, only unregistered from the context.
		context.unregisterAppLayerStackListener(stackListener.get());
	}


	@Override
	@NotNull
	public List<BACnetDevice> search(int networkNum, long timeout, @NotNull TimeUnit unit)
		throws InterruptedException
	{
		return search(networkNum,-1,-1,timeout,unit);
	}

	@Override
	@NotNull
	public List<BACnetDevice> search(int networkNum, int devIdLowLimit, int devIdHighLimit, long timeout, @NotNull TimeUnit unit)
		throws InterruptedException
	{
		CollectingHandler handler = new CollectingHandler();

		try
		{
			start(networkNum,devIdLowLimit,devIdHighLimit,handler);
			// The caller's thread just sleeps while results arrive through the listener; stop runs
			// in finally, so an interrupt during the sleep still unregisters before the
			// InterruptedException propagates.
			unit.sleep(timeout);
		}
		finally
		{
			stop();
		}
		// Returns the handler's synchronized list itself, not a copy.
		return handler.dataList;
	}

	private static class CollectingHandler implements DeviceDiscoveryHandler
	{
		public final List<BACnetDevice> dataList = Collections.synchronizedList(new ArrayList<BACnetDevice>());

		@Override
		public void discoveredDevice(@NotNull BACnetDevice device)
		{
			dataList.add(device);
		}
	}

}
