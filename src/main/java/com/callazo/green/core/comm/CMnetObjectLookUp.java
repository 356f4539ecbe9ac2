/*
 * Resolves a device id, function block number and reference name to an object id string, keeping
 * answers in a static in-memory cache that is emptied when the database server reports a close. On
 * a cache miss, getObjectIdAndLookup calls lookupObjectId, which opens a data session and gathers
 * object nodes under the device's driver node, its eventpars child or the equipment node. It then
 * matches each node's alert id against the reference name, falling back to the driver's default
 * alert object. Every public method is synchronized on the class, which guards the shared map.
 */
package com.callazo.green.core.comm;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * lookup controlbus object id based on device, network id and some reference - either an alarm message or something else
 * cache results in memory, cleared when the database closes
 */
public class CMnetObjectLookUp
{
    private static final CJTrace trace = new CJTrace(CMnetObjectLookUp.class);
    /**
     * Raw map from InstanceKey to object id string, read and written through the synchronized
     * public methods and cleared by the close listener below.
     */
    private static final HashMap objectMap = new HashMap();

    static
    {
	// Registered once when the class loads, so cached ids from a closed database are dropped
	// rather than served after it reopens.
	CoreDatabaseServer.addListener(new CoreDatabaseListener()
	    {
		public void databaseClose()
		{
		    objectMap.clear();
		}
	    });
    }

    /**
     * Cache key; the hash is computed once in the constructor as the sum of the three parts'
     * hashes, so a null device id or object name throws NullPointerException there.
     */
    private static class InstanceKey
    {
	private int hashCode;
	private String deviceId;
	private Integer fbNumber;
	private String objectName;

	public InstanceKey(String deviceId, int fbNumber, String objectName)
	{
	    this.deviceId = deviceId;
	    this.fbNumber = new Integer(fbNumber);
	    this.objectName = objectName;
	    hashCode = deviceId.hashCode() + this.fbNumber.hashCode() + objectName.hashCode();
	}
	public int hashCode()
	{
	    return hashCode;
	}

	public boolean equals(Object that)
	{
	    if (this == that) return true;
	    return deviceId.equals(((InstanceKey)that).deviceId)
		&& objectName.equals(((InstanceKey)that).objectName)
		&& fbNumber.equals(((InstanceKey)that).fbNumber);
	}

	public String toString()
	{
	    return "DeviceId=" + deviceId +
		" fb=" + fbNumber + 
		" objectName=" + objectName;
	}
    }

    private CMnetObjectLookUp() {}

    //----------------------------------------------------------------------
    // private methods
    //----------------------------------------------------------------------
    private static String getObjectId(String deviceid, int fbNumber, String objectName)
    {
	// Returns null on a miss, which callers treat as "look it up".
	InstanceKey key = new InstanceKey(deviceid, fbNumber, objectName);
	String objectid = (String)objectMap.get(key);
	if (trace.detail)
	    trace.info("Found in CMnetObject cache. key = " + 
		       key + ", value = " + objectid);
	return objectid;
    }

    private static void putObjectId(String deviceid, int fbNumber, String refName,
				 String objectid)
    {
	InstanceKey key = new InstanceKey(deviceid, fbNumber, refName);
	if (trace.detail)
	    trace.info("Putting in CMnetObject cache. key = " + 
		       key + ", value = " + objectid);
	objectMap.put(key, objectid);
    }

    /**
     * Returns the object id of the first node, in list order, whose alert id equals refName
     * ignoring case, or null. Equipment nodes are listed before driver nodes, so an equipment
     * match wins over a driver match.
     */
    private static String objectIdMatch(List objectNodes, String refName)
    {

	Iterator iter = objectNodes.iterator();
	while (iter.hasNext()) {
	    CoreObjectNode point = (CoreObjectNode) iter.next();

	    String val = getAlertId(point);
	    if ((val != null) && val.equalsIgnoreCase(refName)) {
		return point.getObjectId();
	    }
	}
	// if we get here we haven't found a matching alarm object
	return null;
    }

    private static String getAlertId(CoreNode node) {
	if (trace.verbose)
	    trace.info("get Alert Id for " + node);

	// Type 309 nodes get their alert id from the binding utility; any other node is cast to
	// CoreObjectNode and its object name is used instead.
	if (node.getNodeType() == 309) { // alert node
	    return CMnetBindingUtility.getAlertId(node);
	} else {
	    if (trace.general)
		trace.info("FYI: getAlertId() called on a non-CALERT node:" + node);
	    return ((CoreObjectNode) node).getObjectName();
	}
    }     
	  

    private static String lookupObjectId(final String deviceid, final int fbNumber,
					 final String refName)
    {
	CoreDataSession session = null;
	try
	{
	    // The session opened here is closed in the finally block on every exit, including the
	    // early TREND return.
	    session = CoreDataSession.open();
	    CoreNode device  = DeviceAndObjectCache.findDeviceNode(session, deviceid);
	    CoreNode driver  = device.getChildByType((short)306); // driver node
	    String objectId = null;

	    try
	    {
		// 1) driver or generic alarm pseudo point:
		//    objects directly under driver
		// 2) trend reference: object identifier of the equipment's program
		// 3) regular point: objects under point and under driver

		// check if it is driver or generic alarm pseudo point
		if(fbNumber == 0 || fbNumber == 15) {
		    List objectNodes = driver.getChildrenByCategory(540672); // objects directly under driver
		    //add any objects under Generic Alert part of driver
		    if(driver.hasChild("eventpars"))
		     {
			CoreNode eventPars = driver.getChild("eventpars");
			List genericAlertNodes = eventPars.getChildrenByCategory(540672);
			objectNodes.addAll(genericAlertNodes);
		     }    
		    objectId = objectIdMatch(objectNodes, refName);
		} else {
		    CoreNode real = CMnetBindingUtility.getEquipmentUnderDevice(device, fbNumber);
		    // Exact, case-sensitive match on "TREND", unlike the case-insensitive alert match; the
		    // program's object identifier is returned without any node matching.
		    if (refName.equals("TREND")) {
			return real.getChild("program").getChild("object_identifier").getValueString();
		    }
		    List objectNodes = real.getChildrenByCategory(540672); // objects under point
		    // add objects under driver too 
		    List driverAlertNodes = driver.getChildrenByCategory(540672);
		    objectNodes.addAll(driverAlertNodes);
		    objectId = objectIdMatch(objectNodes, refName);
		}
		// No node matched, so the driver's eventpars/defaultalert object is used rather than
		// returning null.
		if (objectId == null) {
		    if (trace.general)
			trace.error("Can't find an object for alertID=" + refName + " in " + device +
				    ". Could be a problem with the conversion or definition of known driver alarms is missing this one.");

		    // Return the Default object
		    objectId = ((CoreObjectNode)driver.getChild("eventpars").getChild("defaultalert")).getObjectId();
		}
	    } catch (CoreNotFoundException e) {
		// A missing equipment node, program child or eventpars child also lands here and falls
		// back to the default alert; only a missing default alert escalates to
		// CoreIntegrityException.
		String msg = "ObjectId could not be found for (" + deviceid
		+ "," + fbNumber + "," + refName + ")."
		+ e.getMessage();
		if (trace.general)
		    trace.error(msg, e);

		// Return the Default object
		try {
		    objectId = ((CoreObjectNode)driver.getChild("eventpars").getChild("defaultalert")).getObjectId();
		} catch (CoreNotFoundException e2) {
		    throw new CoreIntegrityException("Default alert object not found in database for " + driver);
		}
	    }
	    return objectId;
	} catch(CoreNotFoundException cnf){
	    // Reached when the device or its driver node cannot be found; the sentinel "-1:-1" is
	    // returned and then cached like any other id.
	    return "-1:-1"; 
	} 
	catch (CoreDatabaseException ex) {
	    // Other database failures are wrapped and rethrown, so nothing is cached for this key.
	    String msg = "ObjectId could not be found for (" + deviceid
	    + "," + fbNumber + "," + refName + ")."
	    + ex.getMessage();
	    if (trace.general)
		trace.error(msg, ex);
	    throw new CoreIntegrityException(msg, ex);
	} finally {
	    if (session != null)
		session.close();
	}
    }

  //-----o----------------------------------------------------------------------
  // public methods
  //-----o----------------------------------------------------------------------
    public static synchronized void addObjectId(String objectId, String deviceid, int fbNumber, String refName)
    {
	// Seeds the cache directly, overwriting any entry for the same triple.
	putObjectId(deviceid, fbNumber, refName, objectId);
    }

    public static synchronized String getObjectIdAndLookup(String deviceid, int fbNumber, String refName)
    {
	// Check the cache
	String objectId = getObjectId(deviceid, fbNumber, refName);
	// A null result is stored too, but getObjectId returns null for it, so the next call looks it
	// up again.
	if (objectId == null)      // if not in cache
	    {
		objectId = lookupObjectId(deviceid, fbNumber,  refName);
		putObjectId(deviceid, fbNumber, refName, objectId);
	    }
	return objectId;
    }

    public static synchronized void reset()
    {
	if (objectMap != null)
	{
	    objectMap.clear();
	}
    }

    public static synchronized List enumObjectTable()
    {
	if (objectMap == null)
	    return null;
	// Builds a snapshot under the class lock, one "key => value" string per entry, in the map's
	// unspecified iteration order.
	List myList = new ArrayList(objectMap.size());
	Iterator iter = objectMap.entrySet().iterator();
	while (iter.hasNext())
	{
	    Map.Entry entry = (Map.Entry)iter.next();
	    myList.add(entry.getKey() + " => " + entry.getValue());
	}
	return myList;
    }
}
