/*
 * Finds which BACnet devices hold a given object, by id or by name, by broadcasting a Who-Has and
 * listening for object bindings from the application layer. Each handler gets its own listener,
 * kept in a map keyed by that handler, so several discoveries can run side by side and be stopped
 * one by one. search waits a fixed time and returns every responding device identifier.
 * getNearestDevice first checks the local server, then waits until this host answers, five devices
 * answer or a timer fires, and hands the collected instances to NearestDeviceSelecter to pick one.
 */
package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.common.CJTrace;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class ObjectDeviceDiscovererImpl implements ObjectDeviceDiscoverer
{
	private final static CJTrace trace = new CJTrace(ObjectDeviceDiscovererImpl.class);
	/**
	 * Object id meaning no id was given; startDiscovery and WhoHasInitiator then go by the name
	 * instead.
	 */
	private static final int UNINITIALIZED = -1;
	private static final String NONE_SPECIFIED = null;
	private static final int WHO_HAS_SERVICE_CHOICE = 7;
	private static final int MAX_RESPONSES = 5;		// no need to wait for more than a few responses.
	private final DiscoveryContext discoveryContext;
	/**
	 * Daemon timer, per the second constructor argument, shared by every getNearestDevice call on
	 * this instance, so it does not keep the JVM alive.
	 */
	final private Timer autoFailTimer = new Timer("ObjectLookUpResult Autofail timer", true);
	/**
	 * startDiscovery adds an entry here and stopDiscovery removes it and unregisters its listener.
	 */
	private final Map<ObjectDeviceDiscoveryHandler,StackListener> stackListenerMap = new HashMap<>();

	public ObjectDeviceDiscovererImpl(Context context)
	{
		this.discoveryContext = new DiscoveryContext(context);
	}
	ObjectDeviceDiscovererImpl(DiscoveryContext context){
		this.discoveryContext = context;
	}

	@Override
	public void stop()
	{
		// iterate over a copy, stopDiscovery removes entries from the map
		for(ObjectDeviceDiscoveryHandler handler : new ArrayList<>(stackListenerMap.keySet()))
		{
			stopDiscovery(handler);
		}
	}

	@Override
	public void start(int objectId,ObjectDeviceDiscoveryHandler objectDeviceDiscoveryHandler)
	{
		startDiscovery(objectId,NONE_SPECIFIED,objectDeviceDiscoveryHandler);
	}

	@Override
	public void start(String objectName,ObjectDeviceDiscoveryHandler objectDeviceDiscoveryHandler)
	{
		startDiscovery(UNINITIALIZED,objectName,objectDeviceDiscoveryHandler);
	}

	@Override
	public List<BACnetObjectIdentifier> search(int objectId, long timeout, TimeUnit unit)
		throws InterruptedException
	{
		ObjectBindingCollectingHandler handler = new ObjectBindingCollectingHandler();

		try
		{
			start(objectId,handler);
			unit.sleep(timeout);
		}
		finally
		{
			// Only this search's own handler is stopped, leaving other running discoveries alone.
			stopDiscovery(handler);
		}

		return handler.dataList;
	}

	@Override
	public List<BACnetObjectIdentifier> search(String objectName, long timeout, TimeUnit unit)
		throws InterruptedException
	{
		ObjectBindingCollectingHandler handler = new ObjectBindingCollectingHandler();

		try
		{
			start(objectName,handler);
			unit.sleep(timeout);
		}
		finally
		{
			stopDiscovery(handler);
		}

		return handler.dataList;
	}

	@Override
	public Optional<BACnetDevice> getNearestDevice(int objId, long timeout, TimeUnit unit)
	{
		return getNearestDevice(objId,NONE_SPECIFIED,timeout,unit);
	}


	@Override
	public Optional<BACnetDevice> getNearestDevice(String objName, long timeout, TimeUnit unit)
	{
		return getNearestDevice(UNINITIALIZED,objName,timeout,unit);
	}
	private Optional<BACnetDevice> getNearestDevice(int objId,String objName, long timeout, TimeUnit unit){
		//get this device and return it if the object is on this device
		BACnetDevice currentDeviceObject = discoveryContext.getCurrentDeviceObject();
		Optional<BACnetObject> objectFound = Optional.empty();
		// A non-null name selects lookup by name; otherwise the id is wrapped in a
		// BACnetObjectIdentifier.
		if (objName != null)
		{
			objectFound = discoveryContext.getServer().getObject(objName);
		}
		else
		{
			objectFound = discoveryContext.getServer().getObject(new BACnetObjectIdentifier(objId));
		}
		// Object held locally: this host's device is returned at once and no Who-Has is sent.
		if (objectFound.isPresent())
			return Optional.of(currentDeviceObject);

		NearestDeviceSelecter nearestDeviceSelecter = new NearestDeviceSelecter(discoveryContext);
		CollectingHandler handler = new CollectingHandler(nearestDeviceSelecter);

		startDiscoveryAndWait(objId,objName,handler,timeout,unit);
		// If this host itself answered, it wins over every other responder.
		if (handler.isOnMyDevice())
			return Optional.of(handler.getMyDevice());

		// searchThis is false because the handler has already compared each responder with this
		// host. Example: instances 12 on network 5 and 40 on the home network yield 40; if neither
		// were on the home network, 12 would be chosen as the first that could be looked up.
		BACnetDevice resultDevice = nearestDeviceSelecter.selectNearestDevice(handler.dataList,false);

		return Optional.ofNullable(resultDevice);
	}

	/**
	 * Start discovery and wait for timeout or instantly return based on the CollectingHandler's done() result.
	 *
	 * @param objId the objectId to search for, or -1 when searching by name
	 * @param objName the name of the object to search for, or null when searching by id
	 * @param handler the handler that decides when we're done waiting.
	 * @param timeout the amount of time to wait.
	 * @param unit the timeunit of time to wait.
	 */
	private void startDiscoveryAndWait(int objId,String objName,CollectingHandler handler,long timeout,TimeUnit unit)
	{
		startDiscovery(objId, objName, handler);
		// The timer task sets this flag after the timeout; the loop below also ends when the
		// handler reports done, whichever comes first.
		AtomicBoolean autoFail = new AtomicBoolean(false);
		TimerTask autoFailTask = autoFailAfter(timeout,unit,"Object Lookup for objectid: " + objId +  " ,objectName: " + objName, autoFail);
		while(!handler.done() && !autoFail.get())
		{
			// Busy-waits on the calling thread, hinting the processor with onSpinWait instead of
			// sleeping.
			Thread.onSpinWait();
		}
		// Cancelling stops the task from firing after an early finish; stopDiscovery then
		// unregisters the listener so later replies no longer reach the handler.
		autoFailTask.cancel();

		stopDiscovery(handler);
	}
	private void startDiscovery(int objId,String objName,ObjectDeviceDiscoveryHandler objectDeviceDiscoveryHandler){
		// Restarting with the same handler replaces its old listener instead of adding a second
		// one.
		stopDiscovery(objectDeviceDiscoveryHandler);			// in case discovery is active
		WhoHasInitiator whoHasInitiator = new WhoHasInitiator(objId,objName);
		stackListenerMap.put(objectDeviceDiscoveryHandler,new StackListener()
		{
			// Per-discovery set, so each responding device reaches the handler once.
			private final TIntHashSet seenDevIds = new TIntHashSet();

			@Override
			public void stackEvent(int type, Object argument)
			{
				// Events of type 9 carry a BACnetObjectBinding.
				if (type == 9)
				{
					BACnetObjectBinding objbind = (BACnetObjectBinding) argument;
					// A name search matches on equal names; an id search, where objName is null,
					// matches on the binding's object id.
					if ((objName != null && objName.equals(objbind.getName())) || objbind.getObjID() == objId)
					{
						int devid = objbind.getDevID();
						if (seenDevIds.add(devid)) {
							// The handler receives an identifier built from the responding
							// device's instance, not the object's identifier.
							BACnetObjectIdentifier boid = new BACnetObjectIdentifier(devid);
							HostServerProvider.SwitcherAndLogger switcherAndLogger = Context.createClassLoaderSwitcherAndCallbackLogger(objectDeviceDiscoveryHandler);
							try
							{
								objectDeviceDiscoveryHandler.objectDeviceDiscovered(boid);
							}
							catch (Error | Exception e)
							{
								switcherAndLogger.onError("ObjectDeviceDiscoveryImpl's ObjectDeviceDiscoveryHandler.objectDeviceDiscovered failed: ", e);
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
		// The listener is registered before the broadcast goes out, so early replies are already
		// heard.
		discoveryContext.registerAppLayerStackListener(stackListenerMap.get(objectDeviceDiscoveryHandler));
		discoveryContext.sendGlobalBroadcast(whoHasInitiator);
	}

	protected void stopDiscovery(ObjectDeviceDiscoveryHandler handler)
	{
		// An unknown handler yields null from remove and is ignored, so stopping one that never
		// started does nothing.
		StackListener toremove = stackListenerMap.remove(handler);
		if (toremove != null)
		{
			discoveryContext.unregisterAppLayerStackListener(toremove);
		}
	}

	protected TimerTask autoFailAfter(long timeout, TimeUnit unit, final String message, final AtomicBoolean done)
	{
		TimerTask autoFailTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// If the flag is already set the task does nothing; otherwise it logs at detail
				// level and sets it.
				if (!done.get())
				{
					if (trace.detail)
					{
						trace.info(message + " ObjectLookUpResult: I-Have timeout. ");
					}
					done.set(true);
				}
			}
		};
		// The delay is converted to milliseconds: 3 with SECONDS schedules the task 3000 ms ahead.
		autoFailTimer.schedule(autoFailTask, unit.toMillis(timeout));
		return autoFailTask;
	}

	/******************
	 Encapsulates the WHO-HAS message. Can be either an object ID request or an object name request.
	 */
	static class WhoHasInitiator implements BACnetUnconfirmedServiceInitiator
	{
		/**
		 * Context tags that mark the encoded field, 2 for an object id and 3 for an object name.
		 */
		public static final int OBJECT_ID_CONTEXT = 2;
		public static final int OBJECT_NAME_CONTEXT = 3;
		private final int objId;
		private final String objName;

		public WhoHasInitiator(int objId,String objName)
		{
			this.objId = objId;
			this.objName = objName;
		}
		@Override
		public int getServiceNumber()
		{
			return WHO_HAS_SERVICE_CHOICE;
		}
		@Override
		public void invoke(@NotNull ServiceEncoder request) throws BACnetException
		{
			// Exactly one field is encoded: the id when set, else the name wrapped in a
			// BACnetString.
			if (objId != UNINITIALIZED)
			{
				request.forContext(OBJECT_ID_CONTEXT).objectIdAsInt(objId);
			}
			else
			{
				request.forContext(OBJECT_NAME_CONTEXT).string(new BACnetString(objName));
			}
		}
	}
	/*
	Handler for discovering a handful of responses in response to a whoHas.
	 */
	private static class CollectingHandler implements ObjectDeviceDiscoveryHandler
	{
		private volatile boolean done = false;		// true when this device responded or enough responses were collected.
		private BACnetDevice myDevice;
		private NearestDeviceSelecter scoringHandler;
		/**
		 * Holds device instances in arrival order, which sets the fallback order in
		 * NearestDeviceSelecter.
		 */
		public final List<Integer> dataList = Collections.synchronizedList(new ArrayList<Integer>(MAX_RESPONSES));

		public CollectingHandler(NearestDeviceSelecter scoringHandler)
		{
			this.scoringHandler = scoringHandler;
		}

		@Override
		public void objectDeviceDiscovered(BACnetObjectIdentifier deviceIdentifier)
		{
			// Each responder is compared with this host's own device instance; a match records it
			// and ends the wait at once.
			BACnetDevice testMyDevice = scoringHandler.isOnMyDevice(deviceIdentifier.getInstance());
			if (testMyDevice != null)
			{
				myDevice = testMyDevice;
				done =  true;
			}
			// The instance is appended even when it is this host's, so it counts toward the limit
			// too.
			dataList.add(deviceIdentifier.getInstance());
			// With MAX_RESPONSES at 5, the fifth distinct responding device sets done and the wait
			// loop stops.
			if (dataList.size() >= MAX_RESPONSES)
			{
				done =  true;
			}


		}

		public boolean done()
		{
			return done;
		}

		public boolean isOnMyDevice()
		{
			return myDevice != null;
		}

		public BACnetDevice getMyDevice()
		{
			return myDevice;
		}
	}
	//simply collects all responses
	private static class ObjectBindingCollectingHandler implements ObjectDeviceDiscoveryHandler
	{
		/**
		 * Keeps every reported identifier, with no limit, for search to return as is.
		 */
		public final List<BACnetObjectIdentifier> dataList = Collections.synchronizedList(new ArrayList<BACnetObjectIdentifier>());

		@Override
		public void objectDeviceDiscovered(BACnetObjectIdentifier deviceIdentifier) {
			dataList.add(deviceIdentifier);
		}
	}
}
