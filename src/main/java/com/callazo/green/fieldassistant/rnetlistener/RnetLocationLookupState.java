/*
 * Resolves which stored device, and so which location, the current Rnet host belongs to. If the
 * host is already a known device, it sends a discovery broadcast on that device's network and
 * waits up to 10000 ms for an observer to see the host's address or an error. It then moves to the
 * connected state and stores the device's id as the location. If only the host's network is known,
 * it fires a broadcast without waiting and goes to not-connected, or to unsupported when an
 * observer has flagged an error. Each observer is removed by a separate thread about ten seconds
 * later.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.InvalidDeviceAddressException;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;

public class RnetLocationLookupState implements RnetState
{
	private final static CJTrace trace = new CJTrace(RnetLocationLookupState.class);
	RnetListener listener;
	/**
	 * Set by an observer callback when a discovered device reports an error. A later lookup reads
	 * it to choose the unsupported state, and it is cleared when a known device is found.
	 */
	boolean isUnsupported;

	RnetLocationLookupState(RnetListener listener)
	{
		this.listener = listener;
		isUnsupported = false;
	}

	@Override
	public RnetState getNextState()
	{
		RnetState nextState = listener.notConnectedState;
		BACnetRnetConnection connection = listener.getRnetConnection();
		if (connection != null)
		{
			try
			{
				RnetHost myRnetHost = listener.getCurrentHost();
				if (myRnetHost != null)
				{
					CoreHWDevice device;

					try {
						// An invalid address clears the location and moves to denied at once,
						// without any broadcast.
						device = DiscoveryUtility.findDevice(myRnetHost, connection, listener.getSession());
					} catch (InvalidDeviceAddressException e) {

						// No valid device details
						listener.setCurrentLocation(null);
						return listener.deniedState;  		
					}


					if (device != null){  
						// While the network is busy the broadcast is skipped: the thread sleeps
						// about ten seconds and then still moves to connected with this device's
						// location.
						if( (new NetworkStatus().isAnythingBusy()) ){
							if (trace.detail)
								trace.info("Not doing Lookup, Rnet Host is busy");
							timedPause(10000);
						} else {

							CoreNetwork network = (CoreNetwork) device.findMyNetwork();
							CoreDiscoveryKey key = new CoreDiscoveryKey(network);
							Discovery finder = DiscoveryFactory.instance().getDiscovery(key);
							if (trace.detail)
								trace.info("Doing Lookup on network " + finder.getNet() );
							// do a device lookup
							DiscoveryObserver myObserver = new RnetLocationObserver(myRnetHost.getAddress());
							// Registering before the broadcast lets the observer see replies to
							// it. monitoredPause returns early when the observer notifies
							// waitMonitor for a matching address or an error.
							try{
								finder.registerObserver(myObserver);
								finder.sendBroadcast();
								monitoredPause(10000);
							}finally{
								System.out.println("rnet lookup done waiting");
								DelayedRemoveObserver myRemover = new DelayedRemoveObserver(finder, myObserver);
								myRemover.start();
							}					
						}    
						// now we can process for the actual next connected state
						isUnsupported = false;
						nextState = listener.connectedState;
						listener.setCurrentLocation(device.getDbidObject());
						return nextState;			        
					}	

					// Rnet host not found yet, try looking for the network to exist first
					CoreNetwork network = CoreNetwork.getNetworkNodeFromNumber(listener.getSession(), (short) 202, myRnetHost.getNetwork());
					if(network != null){
						CoreDiscoveryKey key = new CoreDiscoveryKey(network);
						Discovery finder = DiscoveryFactory.instance().getDiscovery(key);
						if (trace.detail)
							trace.info("Doing Lookup on network " + finder.getNet() );
						// do finder lookup
						DiscoveryObserver myObserver = new RnetLocationObserver(myRnetHost.getAddress());
						// This broadcast is not waited on, so isUnsupported can only reflect
						// errors that observers reported before the check below.
						finder.registerObserver(myObserver);
						finder.sendBroadcast();
						DelayedRemoveObserver myRemover = new DelayedRemoveObserver(finder, myObserver);
						myRemover.start();
						if(isUnsupported){
							nextState = listener.unsupportedState;
							listener.setCurrentLocation(null);
						}
					}
					// The location is cleared on every path that reaches here, whether the next
					// state is not-connected or unsupported.
					listener.setCurrentLocation(null);
				}
			} catch (CJException e)
			{
				if (trace.detail)
					trace.info("Failed to get into connected state on network " + listener.getCurrentHost().getNetwork(), e );
				listener.setCurrentLocation(null);
			}
		}
		return nextState;
	}

	@Override
	public States toState()
	{
		return States.LOCATION_LOOKUP;
	}

	// sync pause implementation
	private Object waitMonitor = new Object();
	/**
	 * Waits on waitMonitor until an observer notifies it or the timer runs out. Expiry,
	 * notification and interrupt all return normally, so the caller cannot tell which one
	 * happened.
	 */
	private void monitoredPause(int ms)
	{
		synchronized (waitMonitor)
		{
			try
			{
				// wait until notified by the observer or the timer expires
				CJTimer waitTimer = new CJTimer(ms);
				waitTimer.waitUntilExpired(waitMonitor);
				if(waitTimer.expired()){
					if(trace.detail)
						trace.info("rnet lookup state monitored pause expired");
				}
			} catch (InterruptedException e)
			{
				if(trace.detail)
					trace.info("rnet lookup state monitored pause interupted");
			}
		}
	}			
	/**
	 * Sleeps in 500 ms slices, ms/500 of them: 10000 gives 20 slices, and 1200 gives 2 slices, so
	 * 1000 ms. Interrupts are swallowed and the remaining slices still run.
	 */
	private void timedPause(int ms)
	{
		if(ms <= 500){
			try{
				Thread.sleep(ms);
			}catch(InterruptedException e){

			}
		} else {
			for(int i = 0; i < (ms/500); i++){
				try{
					Thread.sleep(500);
				}catch(InterruptedException e){

				}			
			}
		}
	}

	/**
	 * Keeps an observer registered for about ten more seconds after the lookup returns, then
	 * unregisters it.
	 */
	private class DelayedRemoveObserver extends Thread{
		Discovery finder;
		DiscoveryObserver myObserver;
		DelayedRemoveObserver(Discovery finder, DiscoveryObserver myObserver ){
			this.finder = finder;
			this.myObserver = myObserver;
		}

		@Override
		public void run()
		{
			timedPause(10000);
			finder.unregisterObserver(myObserver);
		}
	}

	private class RnetLocationObserver implements DiscoveryObserver{

		BACnetAddress hostAddress;
		RnetLocationObserver(BACnetAddress hostAddress)
		{
			this.hostAddress = hostAddress;
		}

		@Override
		public void changed(DeviceData bean) {
			// test if bean is the one we're looking for...
			synchronized(waitMonitor){
				if(bean.getErrorType() != null){
					isUnsupported = true;
					waitMonitor.notify();
				}
				// Matches on network number plus MAC address against the host's address.
				BACnetAddress beanAddress = new BACnetAddress(bean.getNet(), bean.getMacAddress());
				if(beanAddress.equals(hostAddress)){
					//signal match for those that care
					waitMonitor.notify();
					if (trace.verbose)
						trace.info("notified rnet lookup");
				}
			}
		}		

		@Override
		// ignore phase changes
		public void phased(Phase from, Phase to, Discovery finder) {				
		}
	}
}
