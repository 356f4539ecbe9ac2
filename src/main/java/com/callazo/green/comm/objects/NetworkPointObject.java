/*
 * Holds one network point's settings: enable flag, COV flag, poll interval, subscribe interval and
 * the path of the remote property. They load from properties and are exposed as BACnet properties
 * 6501 to 6505. Writing one stores it and reports the change through the host, which must
 * implement INetworkPoint.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public class NetworkPointObject {
    /**
     * These field values hold only until loadProperties runs, and its defaults differ: poll 5 and
     * subscribe 120 instead of 0 and 30.
     */
    int poll_interval = 00;  // polling interval in seconds
	boolean isCOV = false;
	boolean isEnabled = false;
    String bacnetPath = "";
    int subscribeInterval = 30;
    IBACnetObject host;
    public NetworkPointObject(IBACnetObject host){
    	this.host = host;
    }

	public int getPoll_interval() {
		return poll_interval;
	}

	public boolean isCOV() {
		return isCOV;
	}

	public String getPath() {
		return bacnetPath;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public int getSubscribeInterval() {
		return  subscribeInterval;
	}

	public void loadProperties(Properties p, String shortName, int instance){
        // Only the exact lowercase text "true" sets a flag; a missing key gives false.
        isCOV = p.getProperty(shortName+"."+instance+".is-cov","false").equals("true");
        isEnabled = p.getProperty(shortName+"."+instance+".is-enabled","false").equals("true"); // Defaults to false, must be set to true in order to be active
        // A non-numeric interval string makes parseInt throw NumberFormatException.
        poll_interval = Integer.parseInt(p.getProperty(shortName+"."+instance+".poll-interval","5"));
        bacnetPath = p.getProperty(shortName+"."+instance+".bacnet-path","bacnet://481641/bv:1/present-value");
        subscribeInterval = Integer.parseInt(p.getProperty(shortName+"."+instance+".subscribe-interval","120"));
	}
	
	   private int[] optionalPropidArray = {
				6501, //isCOV
				6502, //isEnabled
				6503, //poll_interval
				6504, //subscribe_interval
				6505,  //path
		};

		public int[] getOptionalPropids(){
				return optionalPropidArray;
		}
		
		/**
		 * Returns false and encodes nothing for any id outside 6501 to 6505, so the host can fall
		 * back to its own encoder.
		 */
		public  boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
	    	switch(propid){
		    	case 6501: //isCOV
					p.encodeBoolean(-1, isCOV);
					break;
		    	case 6502: //isEnabled
					p.encodeBoolean(-1, isEnabled);
					break;
		    	case 6503: //poll_interval
					p.encodeInteger(-1, poll_interval);
					break;
		    	case 6504: //subscribe_interval
					p.encodeInteger(-1, subscribeInterval);
					break;
		    	case 6505: //path
		    		p.encodeCharacterString(-1, bacnetPath, (byte)0);
					break;
		    	default:
		    		return false;
	    	}
			return true;
		}
		
		/**
		 * Each accepted write updates the field before notifying, so a listener that reads the
		 * getters sees the new value.
		 */
		public boolean   decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException{

	    	switch(propid){
		    	case 6501: //isCOV
		    		isCOV = p.decodeBoolean(-1);
					notifyListeners(propid, isCOV);
					break;
		    	case 6502: //isEnabled
		    		isEnabled = p.decodeBoolean(-1);
					notifyListeners(propid, isEnabled);
					break;
		    	case 6503: //poll_interval
		    		poll_interval = p.decodeInteger(-1);
					notifyListeners(propid, poll_interval);
					break;
		    	case 6504: //subscribeInterval
		    		subscribeInterval = p.decodeInteger(-1);
					notifyListeners(propid, subscribeInterval);
					break;
		    	case 6505: //path
		    		bacnetPath = p.decodeCharacterString(-1);
					notifyListeners(propid, bacnetPath);
					break;
		    	default:
		    		return false;
	    	}
			return true;		}
		
		/**
		 * The cast throws ClassCastException if the host does not implement INetworkPoint.
		 */
		private void notifyListeners(int propid, Object value){
			((INetworkPoint)host).notifyListeners(propid, value);
		}
}
