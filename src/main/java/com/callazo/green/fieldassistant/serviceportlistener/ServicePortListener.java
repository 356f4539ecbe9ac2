/*
 * Tracks BACnet/IP service port connection events and, on a background polling thread, works out
 * which known device the service port is plugged into. init builds the single static instance and
 * finds the first service port connection. It then opens a data session, registers for events,
 * starts the checker thread and replays an address-change event to set up state at startup.
 * connectionEvent stores the latest event type and raises a pending flag under a lock. The checker
 * thread polls that flag once per timeout period: on a stop it clears the current location, and on
 * an address change or restart it looks up the device and sends a discovery broadcast. close stops
 * the checker and releases the session.
 */
package com.callazo.green.fieldassistant.serviceportlistener;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnectionListener;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.InvalidDeviceAddressException;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServicePortListener implements BACnetIPServicePortConnectionListener {
	private static final CJTrace trace = new CJTrace(ServicePortListener.class);
	/**
	 * Singleton set by init and cleared by close; getInstance throws while it is null.
	 */
	private static ServicePortListener theInstance;
	private BACnetIPServicePortConnection servicePortConnection;
	private CoreDataSession session;
	private final Object servicePortConnectionEventLock = new Object();
	/**
	 * Background poller, created once by startConnEventChecker and dropped by
	 * stopConnEventChecker.
	 */
	private ConnEventChecker connEventChecker;
	/**
	 * Read by the checker loop on each pass; when true the loop interrupts its own thread, so its
	 * next sleep throws and the loop ends.
	 */
	private boolean connEventInterrupted;
	private void setConnEventInterrupted(boolean newVal) {
		connEventInterrupted = newVal; }

	/**
	 * Database id of the device found on the service port, or null after a stop event or when no
	 * known device matched.
	 */
	private Long currentLocation;
	private Object waitMonitor=new Object();
	/**
	 * Set by ServicePortLocationObserver when a discovery result carries an error type; only read
	 * in the non-deployed branch of processRestartConnection.
	 */
	boolean isUnsupported;
	/**
	 * Pending-event flag: set true by connectionEvent and cleared by the checker before it handles
	 * the event.
	 */
	private AtomicBoolean receivedServicePortIPAddressAssignment = new AtomicBoolean();
	private void setReceivedNewServicePortIPAddressAssignment(boolean receivedServicePortIPAddressAssignment) {
		this.receivedServicePortIPAddressAssignment.set(receivedServicePortIPAddressAssignment);
	}
	/**
	 * Type of the most recent event: 1 address change, 2 stopped, 3 restarted; the checker ignores
	 * any other value.
	 */
	private int connEventType;

	private void setConnEventType(int newVal) {
		this.connEventType =newVal; }

	/**
	 * In seconds, default 5. Used both as the checker's polling interval and as the length of each
	 * wait in checkServicePortConnection.
	 */
	static int IP_ADDR_RESPONSE_TIMEOUT =
			CJProduct.getIntProperty("connection.bacnetipserviceport.ipaddrresponsetimeout", 5);
	private static final int SERVICE_PORT_UNCONFIGURED_DEVICE_INSTANCE = -1;
	private NetworkStatus networkStatus;

	public NetworkStatus getNetworkStatus() {
		return networkStatus;
	}

	protected void setNetworkStatus(NetworkStatus networkStatus) {

		this.networkStatus = networkStatus;
	}

	private ServicePortListener(){
		findConnection();
	}

	/**
	 * Only the first service port connection found is used. If there is none, the field stays null
	 * and init does not start listening.
	 */
	private void findConnection(){
		for(Connection thisConnection: ConnectionManager.getConnections()){
			if(thisConnection instanceof BACnetIPServicePortConnection) {
				servicePortConnection = (BACnetIPServicePortConnection)thisConnection;
				break;
			}
		}
	}


	/**
	 * On a CoreDatabaseException the connection field is cleared but theInstance stays set, so
	 * getInstance still succeeds. The replayed event at the end runs on the caller's thread and
	 * can block for up to two timeout periods in isServicePortConnected.
	 */
	public static void init(){
		ServicePortListener.theInstance = new ServicePortListener();
		if(trace.general) {
			trace.info("ServicePortListener pre-load finished.");
		}
		if(theInstance.servicePortConnection == null) {
			trace.error("No service port connection is configured.");
			return;
		}
		try {
			theInstance.session = CoreDataSession.open(9);
			theInstance.startListening();
			theInstance.startConnEventChecker();
			// do this to initialize state at startup (event type 1 = address change):
			theInstance.connectionEvent(1, null);
		} catch (CoreDatabaseException e) {
			theInstance.servicePortConnection=null;
			e.printStackTrace();
		}

	}

	private void startListening(){
		servicePortConnection.getConnHelper().registerServicePortConnectionListener(this);
	}

	/**
	 * Requires init to have run, because theInstance is dereferenced without a null check; the
	 * checker is stopped before the session is closed and the singleton cleared.
	 */
	public static void close(){
		theInstance.stopConnEventChecker();
		if(theInstance.servicePortConnection != null){
			theInstance.servicePortConnection = null;
		}
		if(theInstance.session != null){
			theInstance.session.close();
			theInstance.session = null;
		}
		ServicePortListener.theInstance = null;
	}

	public static ServicePortListener getInstance() throws CJServiceException {
		if(theInstance == null) {
			throw new CJServiceException("ServicePortListener is not running");
		}
		return theInstance;
	}



	public Long getCurrentLocation(){
		return currentLocation;
	}

	void setCurrentLocation(Long deviceId){
		currentLocation = deviceId;
	}

	CoreDataSession getSession(){
		return session;
	}

	/**
	 * Sleeps in 500 ms slices and swallows interrupts. Longer delays round down to whole slices:
	 * 10000 gives 20 slices, while 1200 gives 2 slices, 1000 ms in total.
	 */
	private void timedPause(int delayTime){
		if (delayTime <= 500){
			try {
				Thread.sleep(delayTime);

			} catch (InterruptedException ignored) {
			}
		} else {
			int looptimes = delayTime/500;
			for (int i = 0; i < looptimes; i++){
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Removes a discovery observer from its own thread after a 10 s pause, so the checker is not
	 * held up while the observer stays registered.
	 */
	private class DelayedRemoveObserver extends Thread {
		Discovery finder;
		DiscoveryObserver myObserver;

		DelayedRemoveObserver(Discovery finder, DiscoveryObserver myObserver){
			this.finder = finder;
			this.myObserver = myObserver;
		}

		public void run(){
			if(trace.verbose) {
				trace.info("in the DelayedRemoveOberserver thread - waiting for 10 seconds");
			}
			timedPause(10000);

			finder.unregisterObserver(myObserver);
		}
	}

	/**
	 * Returns at once if already connected; otherwise it checks once after each of up to two full
	 * timeout periods, so with the default of 5 the call can block for about 10 s.
	 */
	public boolean isServicePortConnected() {
		if(trace.verbose) {
			trace.info("In isServicePortConnected");
		}
		if (servicePortConnection.getState() == Connection.CONNECTED) return true;

		if(trace.verbose) {
			trace.info("In isServicePortConnected - service port is not connected - waiting");
		}
		if(checkServicePortConnection()) return true;

		return checkServicePortConnection();

	}

	/**
	 * Always sleeps the whole period, even if the state changes sooner, then reports whether the
	 * state is CONNECTED; an interrupt yields false.
	 */
	private boolean checkServicePortConnection() {
		CJTimer timer = new CJTimer(IP_ADDR_RESPONSE_TIMEOUT, TimeUnit.SECONDS);
		try {
			timer.sleepUntilExpired();
			return servicePortConnection.getState() == Connection.CONNECTED;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return false;
		}
	}


	/**
	 * A thread is created only when none exists, so repeated calls do not start a second checker.
	 */
	private void startConnEventChecker() {
		//TODO - should this be called at all in the un-deployed service port listener case?
		setConnEventInterrupted(false);
		if (connEventChecker == null) {
			if(trace.detail) {
				trace.info("Starting ConnEventChecker thread..");
			}
			connEventChecker = new ConnEventChecker();
			connEventChecker.getThread().start();
		}
	}

	private void stopConnEventChecker() {
		if(trace.verbose) {
			trace.info("Stopping the connEventChecker thread.");
		}
		setConnEventInterrupted(true);
		if (connEventChecker != null) {
			connEventChecker.getThread().interrupt();
			connEventChecker = null;
		}
	}

	/**
	 * Callback from the connection helper, also called once by init. For an address change it
	 * calls isServicePortConnected while holding the lock and discards the result, so the checker
	 * blocks at its synchronized read for that time.
	 */
	public void connectionEvent(int type, Object subInfo) {
		synchronized(servicePortConnectionEventLock) {
			if(trace.verbose) {
				trace.info("In ConnectionEvent - type = " + type);
			}
			setReceivedNewServicePortIPAddressAssignment(true);
			setConnEventType(type);

			if(type == 1){  // address change
				isServicePortConnected();
			}
			servicePortConnectionEventLock.notifyAll();
		}
	}

	private class ConnEventChecker implements Runnable{
		private Thread thread = new Thread(this);
		ConnEventChecker(){

		}

		Thread getThread(){
			return thread;
		}
		public void run(){
			if(trace.verbose) {
				trace.info("In the ServicePortListener.ConnEventChecker run method for thread: " + thread.getId());
			}
			try {
				// The loop ends when the thread is interrupted, either by stopConnEventChecker or
				// by itself after seeing connEventInterrupted; an interrupt during the sleep
				// leaves through the catch.
				while (!thread.isInterrupted()){
					if(trace.verbose) {
						trace.info("In ConnEventChecker while loop for thread: " + thread.getId());
					}
					if(isConnEventInterrupted()) {
						thread.interrupt();
					}
					processAnyReceivedConnectionEvents();
					if(trace.verbose) {
						trace.info("In ConnEventChecker while loop - sleeping for 5 seconds");
					}
					TimeUnit.SECONDS.sleep(IP_ADDR_RESPONSE_TIMEOUT);
				}
			} catch (InterruptedException e) {
				if(trace.verbose) {
					trace.info("connEventChecker was interrupted" + thread.getId());
				}
			}
			if(trace.verbose) {
				trace.info("At the end of the connEventChecker run method");
			}
		}


		/**
		 * The flag is read without the lock, then cleared and the type copied together under the
		 * lock, so the type matches the flag that was consumed.
		 */
		private void processAnyReceivedConnectionEvents() throws InterruptedException {
			if(trace.verbose) {
				trace.info("In ConnEventChecker processAnyReceivedConnectionEvents.");
			}

			if (isReceivedNewServicePortIPAddressAssignment()) {
				if(trace.verbose) {
					trace.info("In ConnEventChecker processAnyReceivedConnectionEvents -  received event");
				}

				int connectionType;
				synchronized (servicePortConnectionEventLock) {
					setReceivedNewServicePortIPAddressAssignment(false);
					connectionType = getConnEventType();
				}
				switch(connectionType){

					case 1:  // address change
						if(trace.verbose) {
							trace.info("In ConnEventChecker- in the first type - ip address "
                                + " - thread id=" + thread.getId());
						}
						processRestartConnection();
						break;

					case 2:  // stopped
						if(trace.verbose) {
							trace.info("In ConnEventChecker - in the 2nd type - stop"
                                + "- thread id=" + thread.getId());
						}
						setCurrentLocation(null);
						break;

					case 3:  // restarted
						if(trace.verbose) {
							trace.info("In ConnEventChecker - in the 3rd type - restart - thread id=" + thread.getId());
						}
						processRestartConnection();

						break;
					default:
						break;


				}
				// The flag is cleared before the event is handled, so an event that arrives
				// while it is being handled is processed on the next pass. Events are
				// polled at most once per timeout period, so a burst of events collapses into the
				// last type set.
			}
		}




		/**
		 * Handles address-change and restart events. When connected, it finds the device on the
		 * service port and returns early if that device has local access disabled. A known device
		 * gets a lookup broadcast on its network unless any network work is busy. An unknown
		 * device leads to a broadcast on the network numbered by the home address. When not
		 * connected it falls back to tryToReconnectServicePort.
		 */
		private void processRestartConnection(){
			if(trace.verbose) {
				trace.info("In processRestartConnection");
			}
			if(isServicePortConnected()){
				try {
					if(trace.verbose) {
						trace.info("In processRestartConnection - service port is connected.");
					}
					CoreHWDevice device = null;
					device = DiscoveryUtility.findDevice(servicePortConnection, getSession());
					if(device != null && device.isRnetAccessDenied()) {  // read access to service port device is disabled
						if(trace.verbose) {  //do not output info to customer
							trace.info("Device " + device.getDeviceId() + " has local access disabled");
						}
						//TODO:: Display error to customer on some a user interface
						trace.error("The device you are connected to through the service port has local access disabled.");
						return;
					}
					if (device != null) {
						// A fresh NetworkStatus is queried here, not the networkStatus field.
						if(new NetworkStatus().isAnythingBusy()) {
							if(trace.detail) {
								trace.info("Not doing Lookup, Service Port connection device is busy");
							}
						} else {
							CoreNetwork network = (CoreNetwork) device.findMyNetwork();
							CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(network);
							Discovery finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
							if(trace.detail) {
								trace.info("Doing Lookup on network " + finder.getNet());
							}

							// The observer matches discovery results against the service port's
							// home address.
							DiscoveryObserver myObserver = new ServicePortLocationObserver(servicePortConnection.getRoutingInfo().getHomeAddress());
							try {
								finder.registerObserver(myObserver);
								finder.sendBroadcast();
								timedPause(5000);
							} finally {
								Thread t = new DelayedRemoveObserver(finder, myObserver);
								t.start();
							}
						}
						// The location is set to the device id whether or not the lookup ran.
						setCurrentLocation(device.getDbidObject());
						return;
					}

					// 202 is the network node type
					CoreNetwork network = CoreNetwork.getNetworkNodeFromNumber(getSession(), (short) 202, servicePortConnection.getRoutingInfo().getHomeAddress().getNetwork());
					// No pause follows this broadcast, and the location is cleared afterwards
					// whatever the discovery finds.
					if(network!=null){   //this is a non-deployed service port  -- have it send the lookup to the network.
						CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(network);
						Discovery finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
						if(trace.detail){
							trace.info("Doing Lookup on network "+ finder.getNet());
						}

						DiscoveryObserver myObserver = new ServicePortLocationObserver(servicePortConnection.getRoutingInfo().getHomeAddress());
						finder.registerObserver(myObserver);
						finder.sendBroadcast();
						if(isUnsupported) setCurrentLocation(null);
					}
					setCurrentLocation(null);

				} catch (InvalidDeviceAddressException e) {
					e.printStackTrace();
					trace.error("Invalid Device Address Exception - check network number of devices.", e);
				} catch (CJException e) {
					e.printStackTrace();
					trace.error("Error processing a restart of the service port.", e);
				}
			} else {
				tryToReconnectServicePort();

			}
		}

		/**
		 * Only a connection in the STOPPED state is restarted; if it then reports connected, the
		 * restart handling runs again and now takes its connected branch.
		 */
		private void tryToReconnectServicePort() {
			if(trace.verbose) {
				trace.info("In tryToReconnectServicePort");
			}
			try {
				if(servicePortConnection!=null && servicePortConnection.getState() == Connection.STOPPED) {
					servicePortConnection.start(true);

					if(isServicePortConnected()) processRestartConnection();
				}
			} catch (ConnectionInitializationException e) {
				e.printStackTrace();
				trace.error("Error restarting the Service Port Connection",e);
			}
		}

		private boolean isConnEventInterrupted() {
			return connEventInterrupted;
		}

		private boolean isReceivedNewServicePortIPAddressAssignment() {
			return receivedServicePortIPAddressAssignment.get();
		}

		private int getConnEventType(){
			return connEventType;
		}
	}




    /**
     * Notifies waitMonitor when a discovery result carries an error, which also sets
     * isUnsupported, or when the result's network and MAC address equal the service port's home
     * address.
     */
    private class ServicePortLocationObserver implements DiscoveryObserver {
		BACnetAddress hostAddress;

		ServicePortLocationObserver(BACnetAddress hostAddress) {
			this.hostAddress = hostAddress;
		}

		public void changed(DeviceData bean) {
			synchronized (waitMonitor) {
				if (bean.getErrorType() != null) {
					isUnsupported = true;
					waitMonitor.notify();
				}
				BACnetAddress beanAddress = new BACnetAddress(bean.getNet(), bean.getMacAddress());
				if (beanAddress.equals(hostAddress)) {
					waitMonitor.notify();
					if(trace.verbose) {
						trace.info("notified service port restart");
					}

				}
			}
		}

		/**
		 * Phase changes are ignored.
		 */
		public void phased(Phase from, Phase to, Discovery finder) {
		}
	}
}
