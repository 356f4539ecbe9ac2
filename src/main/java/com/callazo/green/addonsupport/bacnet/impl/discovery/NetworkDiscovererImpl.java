/*
 * Collects network numbers reported in router-address events after a Who-Is-Router request. start
 * drops any earlier listener, registers a new one on the network layer, then sends the request;
 * each new network number is passed to the handler. search runs start, sleeps for the timeout,
 * stops, and returns the collected numbers.
 */
package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.commbase.StackListener;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class NetworkDiscovererImpl implements NetworkDiscoverer
{
	private final DiscoveryContext context;

	private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

	public NetworkDiscovererImpl(Context context)
	{
		this.context = new DiscoveryContext(context);
	}

	NetworkDiscovererImpl(DiscoveryContext context)
	{
		this.context = context;
	}

	@Override
	public void start(@NotNull NetworkDiscoveryHandler handler)
	{
		stop(); 		// in case another discovery happening -- that is, just cancel this one and continue

		stackListener.set(new StackListener()
		{
			// Per-listener set, so each network number is reported once per start call, even when
			// several router events name the same network.
			private TIntHashSet seenNetworks = new TIntHashSet();

			@Override
			public void stackEvent(int type, Object argument)
			{
				if (type == 2)
				{
					BACnetRouterAddress address = (BACnetRouterAddress) argument;
					int netNumber = address.getNetwork();
					// add returns false for a repeat, which skips the callback.
					if (seenNetworks.add(netNumber))
					{
						// Handler failures, including Error, go to onError, and the switcher is
						// closed in finally either way.
						HostServerProvider.SwitcherAndLogger switcherAndLogger = Context.createClassLoaderSwitcherAndCallbackLogger(handler);
						try
						{
							handler.discoveredNetwork(netNumber);
						}
						catch (Error | Exception e)
						{
							switcherAndLogger.onError("NetworkDiscoveryImpl's NetworkDiscoveryHandler.discoveredDevice failed: ", e);
						}
						finally
						{
							switcherAndLogger.close();
						}
					}
				}
			}
		});
		context.registerNetLayerStackListener(stackListener.get());
		
		// Passes -1 as the target network number to the client helper.
		context.sendWhoIsRouter(-1);
	}

	@Override
	public void stop()
	{

		// The atomic reference keeps the last listener; only its registration is removed.
		context.unregisterNetLayerStackListener(stackListener.get());
	}



	@Override
	@NotNull
	public List<Integer> search(long timeout, @NotNull TimeUnit unit)
		throws InterruptedException
	{
		CollectingHandler handler = new CollectingHandler();

		try
		{
			start(handler);
			// stop in finally still unregisters the listener if this sleep is interrupted.
			unit.sleep(timeout);
		}
		finally
		{
			stop();
		}
		// The handler's synchronized list is returned directly, not copied.
		return handler.dataList;
	}

	private static class CollectingHandler implements NetworkDiscoveryHandler
	{
		public final List<Integer> dataList = Collections.synchronizedList(new ArrayList<Integer>());

		@Override
		public void discoveredNetwork(int networkNumber)
		{
			dataList.add(networkNumber);
		}
	}
}
