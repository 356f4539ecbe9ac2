/*
 * Keeps local network points in step with the remote BACnet properties their paths name. start()
 * collects every local object that implements INetworkPoint and registers for its changes. It then
 * creates one self-rescheduling timed event per enabled point: a COV subscription when COV is set,
 * otherwise a poll when the interval is positive. Values from polls or from processIncomingCOV are
 * decoded into the local object at priority 9, and a local present-value change is written out to
 * the remote device. A change to any network point setting stops and restarts everything, and one
 * shared instance is reached through getNetworkPointManager.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.COVNotification;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.TimedEvent;

import java.util.ArrayList;
import java.util.List;

public class NetworkPointManager implements IObjectChangeListener{
	
	/**
	 * Set by start() and used later by the change handler and by every timed event, so start()
	 * must run before any of them.
	 */
	BACnetServer server;
	
	List<INetworkPoint> networkPointList = new ArrayList<INetworkPoint>();
	
	List<TimedEvent> timedEvents = new ArrayList<TimedEvent>();
	
	static NetworkPointManager networkPointManager = new NetworkPointManager();
	
	public static NetworkPointManager getNetworkPointManager(){
		return networkPointManager;
	}
	
	private NetworkPointManager(){
		
	}


	@Override
	public void onChange(IBACnetObject fromObject, int propid, Object value,
			boolean[] sf) {
		// Present-value changes go outward: the object encodes its own value into a scratch
		// packet, and that encoding is written to the device and object taken from the point's
		// path.
		if(propid==BACnet.PROPID_PRESENT_VALUE){ // present-value
			if(fromObject instanceof INetworkPoint){
				INetworkPoint np = (INetworkPoint)fromObject;
				if(np.isEnabled()){
					
					int devid = new BACnetURLHelper(np.getPath()).getDevid();
					int objid = new BACnetURLHelper(np.getPath()).getObjid();
					try{
						System.out.println("Writing changed value "+value+" to "+fromObject.getName()+" "+BACnet.intToDisplayString(fromObject.getObjid()));
						BACnetPacket tmppacket = new BACnetPacket();
						fromObject.encodeProperty(tmppacket, propid, -1);
						server.getHelper().writeProperty(devid, objid, propid, -1, -1, tmppacket.getAsnBuffer());
					}catch(CommException e){
						System.out.println("Failed to write to: "+np.getPath()+" Error: "+e.getMessage());
					}
				}
			}
		}else if((propid>6500) && (propid < 6506)){
			// A network point setting changed, so rebuild all timed events
			stop();
			// Reuses the server stored by the earlier start().
			start(server);
		}
	}
	
	public void start(BACnetServer server){
		
		this.server = server;
		
		List<String> objectList = server.getDevice().getLocalObjectTable();
		
		for(String objid_str : objectList){
			IBACnetObject localObject = server.getDevice().getLocalObject(BACnet.stringToInt(objid_str));
			if(localObject instanceof INetworkPoint){
				networkPointList.add((INetworkPoint)localObject);
				if(localObject instanceof IChangeListenerProvider){
					((IChangeListenerProvider)localObject).registerListener(this);
				}
			}
		}
		
		if(!networkPointList.isEmpty()){
			for(INetworkPoint networkPoint: networkPointList){
				if(networkPoint.isEnabled()){
					BACnetURLHelper buh = new BACnetURLHelper(networkPoint.getPath());
					if(networkPoint.isCOV()){
						System.out.println("Starting COV on: "+networkPoint.getHostObject().toString()+" to: "+BACnet.intToDisplayString(buh.getDevid())+" "+
								BACnet.intToDisplayString(buh.getObjid()));
						// Uses process id 1 and confirmed notifications, and caps the lifetime at
						// 30; a subscribe-interval of 120 therefore gives 30, which is also the
						// resubscribe delay.
						timedEvents.add(new SubscribeCOVEvent(buh.getDevid(),buh.getObjid(),1,true,Math.min(networkPoint.getSubscribeInterval(),30),buh.getPropid()));
					}else if(networkPoint.getPoll_interval()>0)
					{
						System.out.println("Starting Poll on: "+networkPoint.getHostObject().toString()+" to: "+BACnet.intToDisplayString(buh.getDevid())+" "+
								BACnet.intToDisplayString(buh.getObjid()));
						timedEvents.add(new PollIntervalEvent(networkPoint,buh.getDevid(),buh.getObjid(),buh.getPropid(),networkPoint.getPoll_interval()));
					}
				}
			}
		}
	}
	
	public void stop(){
		for(TimedEvent te: timedEvents){
			te.unschedule();
		}
		// Clearing both lists lets the next start() rebuild them from the device's object table.
		timedEvents.clear();
		networkPointList.clear();
	}
	
    
    /**
     * Each event schedules itself when built and again after every run, so it repeats until stop()
     * unschedules it.
     */
    private class SubscribeCOVEvent extends TimedEvent {
    	
    	private int subscribe_interval = 0;

		private boolean issueConfirmed = true;
		private int processId          = 1;
		private int object_identifier  = 0;
		private int	 device_identifier = -1;
		private int  propertyId 	   = 85;
		
		public SubscribeCOVEvent(int devid,int objid,int processid,boolean confirmed,int interval, int propertyId){
			this.device_identifier = devid;
			this.object_identifier = objid;
			this.processId = processid;
			this.issueConfirmed = confirmed;
			this.subscribe_interval = interval;
			this.propertyId = propertyId;
			schedule();
		}
		
		public String getName() {
			return "Subscribe COV :"+BACnet.intToDisplayString(device_identifier)+" "+BACnet.intToDisplayString(object_identifier);
		}

		public void run() {
			try {
				ASNBuffer buffer = new ASNBuffer(50);
				// Context tags 0 to 3 carry the process id, monitored object, confirmed flag and
				// lifetime; tag 4 is added only when the watched property is not present-value.
				buffer.writeByte((byte)5); // SubscribeCOV service choice
				buffer.encodeUnsigned(0,processId);
				buffer.encodeObjectId(1,object_identifier);
				buffer.encodeBoolean(2,issueConfirmed);
				buffer.encodeUnsigned(3,subscribe_interval);
				if(propertyId!=BACnet.PROPID_PRESENT_VALUE)
					buffer.encodeUnsigned(4,propertyId);
				ASNBuffer buffer1 = (ASNBuffer) server.getHelper().bxmlRequest(device_identifier,buffer,true);
			} catch (CommException ex) {
				System.out.println("Subscribe COV Generation failed. " + ex.getMessage());
				ex.printStackTrace();
			}
			// Rescheduling also happens after a failed request, so the subscription keeps being
			// retried.
			schedule(subscribe_interval);
    	}
	}

    private class PollIntervalEvent extends TimedEvent{
    	
    	private int poll_interval = 0;

    	private int devid = -1;
    	private int objid = -1;
    	private int propid = -1;
    	
    	INetworkPoint np = null;
    	
		public PollIntervalEvent(INetworkPoint np, int devid, int objid,
				int propid, int interval) {
			this.devid = devid;
			this.objid = objid;
			this.propid = propid;
			this.poll_interval = interval;
			this.np = np;
			schedule();
		}

		public String getName() {

    		return "Poll Network Point: "+poll_interval+" sec.";

		}

		public void run() {
			try {
				// The read result is wrapped in a packet and decoded into the host object at
				// priority 9, the same priority used for COV values.
				ASNBuffer buffer = (ASNBuffer) server.getHelper().readProperty(devid, objid, propid, -1);
				BACnetPacket packet = new BACnetPacket(buffer.getData(),buffer.getLength());
				np.getHostObject().decodeProperty(packet, propid, -1, 9);
			} catch (CommException e) {
				e.printStackTrace();
			}
			// Like the COV event, polling continues after a failed read.
			schedule(poll_interval);
		}
    	
    }
    
    public void processIncomingCOV(COVNotification covEvent){
    	System.out.println("Received COV and notifying NetworkPointManager");
    	for(INetworkPoint np: networkPointList){
    		if(np.isEnabled()){
    			BACnetURLHelper buh = new BACnetURLHelper(np.getPath());
    			// A point matches when the object identifier in its path equals the notification's
    			// object; only present-value entries in the notification are decoded.
    			if(buh.getObjid()==covEvent.getObject())
    			for(COVNotification.BACnetPropertyValue bpv: covEvent.getPropertyValues()){
    				BACnetPacket packet = new BACnetPacket(bpv.getRawValue().getData(),bpv.getRawValue().getLength());
    				try {
						if(bpv.getPropertyIdentifier()==BACnet.PROPID_PRESENT_VALUE){
							System.out.println("Writing COV value to "+np.getHostObject().toString());
							np.getHostObject().decodeProperty(packet, bpv.getPropertyIdentifier(), -1, 9);
						}
					} catch (CommException e) {
						System.out.println("Writing result of COV back into object "+BACnet.intToDisplayString(np.getHostObject().getObjid()));
						e.printStackTrace();
					}
    			}
    		}
    	}
    }

}
