package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tree walker that fills a single request data with leaf entries for every device whose cache
 * device matches the top-level cache device id.
 */
public class CacheDeviceFullEntryBuilder extends TreeWalker
{
	private static final CJTrace trace = new CJTrace(CacheDeviceFullEntryBuilder.class);
	private Set cacheDeviceSet = new HashSet();
	private ColorPrimeEquipmentCache cache = null;
	private ColorCacheDeviceAddress topLevelCacheDevId = null;
	private int cacheDeviceCount = 0;
    private int leafEntryCount   = 0;	
    private ColorCacheDeviceRequestData reqData = null;
	
	CacheDeviceFullEntryBuilder(ColorCacheDeviceRequestData reqData, 
							    ColorPrimeEquipmentCache cache, 
							    ColorCacheDeviceAddress topLevelCacheDevId)
	{
		super(false);
		this.cache = cache;
		this.topLevelCacheDevId = topLevelCacheDevId;
		this.reqData = reqData;
		
	}

	
	/**
	 * Override the process() method in the base class
	 */
	@Override
	protected void process(CoreNode node) throws TreeWalkerException
	{
        short type = node.getNodeType();

        /*
         * If the node is a parent in the tree structure then just process children as before.
         */
        if((node.isInCategory(32768) || type == 105 || type == 5))
        {
        	if (!TimeMachineMain.isEnabled()) {
        		return;	// Get out now if tm is not enabled
        	}
            walkChildrenList(node.getChildren());
            return;
        }
        
        /*
         * If the node is HW device then this is where we have the info to create a cache entry
         * Note: cache entries are only built for devices whose cache device matches the
         *       top level cache device id.
         */
        if (node.isInCategory(4096)) {
        	/*
        	 * Get out now if tm is not enabled
        	 */
        	if (!TimeMachineMain.isEnabled()) {
        		return;	
        	}
        	
        	CoreHWDevice device = (CoreHWDevice) node;
        	
        	/*
        	 * Build cache entries if cache device has enough nodes to warrant a request
        	 */
        	List<CoreEquipmentNode> eqList = device.getEquipment();
        	// Skip devices with no equipment, and devices whose only equipment is in category
        	// 1048576. That category is also skipped per item in addCacheEntry, so such a device
        	// would add nothing.
        	if ((eqList.size() > 0) &&
        		(!(eqList.size() == 1 && eqList.get(0).isInCategory(1048576))))
        	{
	            CoreHWDevice cacheDevice = device.getCacheDevice();
	            if (cacheDevice != null) {
	            	ColorCacheDeviceAddress colorCacheDeviceAddress = ColorCacheDeviceAddressFactory.create(cacheDevice);
	            	// Devices served by any other cache device are ignored, so one walk builds the
	            	// entries of only one cache device.
	            	if (canStoreCacheDevice(colorCacheDeviceAddress))
	            		addCacheEntry(cacheDevice, device, eqList);
	            }
        	}    		
        	
            /*
             * Note:  If the node has children of the parent category, then we will do the
             * ... walkChildrenList for them as well
             */
            if (node.hasChildrenOfCategory(32768))
            {
                walkChildrenList(node.getChildren());
            }
        }

    }


	/*
	 * Test if this cache device is qualified to be stored
	 */
	private boolean canStoreCacheDevice(ColorCacheDeviceAddress cacheDevId) 
	{
		// If the factory returned null for the top-level id, this call throws a
		// NullPointerException.
		return (topLevelCacheDevId.equals(cacheDevId));
	}


	/*
	 * add cache entry
	 */
	private void addCacheEntry(CoreHWDevice cacheDevice, CoreHWDevice device, List<CoreEquipmentNode> eqList) 
	{
	    boolean leafEntryAdded = false;
	    
	    /*
	     * Create the device entry map first
	     */
        String devId = device.getDeviceId(false);
        // Cache device ids are string device ids, and they are what the distinct-device count
        // uses.
        String cacheDevId = cacheDevice.getDeviceId(false);
        
        /*
         * Get the field access device identifier.  This is needed to match response messages received where the
         * ... alternate device id has been used
         */
        int fieldResponseDeviceId = ColorPrimeDeviceIdEntry.getFieldResponseDeviceId(device, cacheDevice);
        
        ColorPrimeDeviceIdEntry deviceEntry = new ColorPrimeDeviceIdEntry(devId, fieldResponseDeviceId);
        
        
        /*
         * Now build up list of leaf entries...being mindful of slave equipment
         */
        Iterator<CoreEquipmentNode> iter = eqList.iterator();
        while(iter.hasNext())
        {
        	CoreEquipmentNode eqNode = iter.next();
        	// Equipment in category 1048576 gets no leaf entries.
        	if (eqNode.isInCategory(1048576)) {
        		continue;
        	}
        	
        	
        	// Each request type is checked on its own, so one equipment node can add up to one
        	// entry per type.
        	for (ColorPrimeProgEntry.RequestType requestType: ColorPrimeProgEntry.RequestType.values()) {
        		
        		/*
        		 * Ascertain if we must poll for this equipment
        		 */
        		if (mustPoll(eqNode, requestType)) {
		        	// The value returned by addEntry replaces the held request data, so later
		        	// entries go to whatever it returns.
		        	this.reqData = cache.addEntry(reqData,
							        	          deviceEntry,
									              eqNode.getProgramNumber(),
									              eqNode.getDbid(),
									              requestType);
		        	this.leafEntryCount++;
		        	leafEntryAdded = true;
        		}        		
        	}
        }
        // The cache device is counted once per distinct id string, and only if at least one leaf
        // entry was added for it. For example, three devices sharing one cache device give a count
        // of 1.
        if (leafEntryAdded) {
        	/*
        	 * add cache key only if leaf entries added
        	 */
        	cacheDeviceCount += (cacheDeviceSet.add(cacheDevId) ? 1 : 0);
        }
	}


	/**
	 * Reads the poll flag for the request type from the equipment definition node.
	 * Boolean.parseBoolean treats null or any text other than "true" (any case) as false. A failed
	 * lookup is logged and also means false.
	 */
	private boolean mustPoll(CoreEquipmentNode node, ColorPrimeProgEntry.RequestType reqType)
	{
		try {
			CoreNode eqDef = node.getCoreNodeAttribute(CoreNode.DEFINITION);
			NodeAttribute att = (ColorPrimeProgEntry.RequestType.Color == reqType) ? CoreNode.POLL_COLOR : CoreNode.POLL_PRIME;
			boolean mustPoll = Boolean.parseBoolean(eqDef.getAttribute(att));
			return mustPoll;
				 
		} catch (CoreNotFoundException e) {
			CJProduct.logFault("Time machine color cache failed to determine if color/prime values can be polled for equipment: " 
			                   + node.getPath(), e);
			trace.error("Time machine color cache failed to determine if color/prime values can be polled for equipment: " 
					     + node.getPath(), e);
			return false;
		}

	}
	

	public int getTotalLeafEntries()
	{
		return this.leafEntryCount;
	}


	public int getTotalCacheDevices()
	{
		return cacheDeviceCount;
	}
}
