package com.callazo.green.core.timemachine;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

/**
 * Tree walker that adds one empty request-data entry to the cache for each distinct cache device
 * it finds under hardware devices.
 */
public class CacheDeviceAddressEntryBuilder extends TreeWalker
{
	private ColorPrimeEquipmentCache cache = null;
	
	CacheDeviceAddressEntryBuilder(ColorPrimeEquipmentCache cache)
	{
		super(false);
		this.cache = cache;		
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
        	// The enabled check comes before descending, so a disabled time machine stops the walk
        	// at this node and its children are never visited.
        	if (!TimeMachineMain.isEnabled()) {
        		return;	// Get out now if tm is not enabled
        	}
            walkChildrenList(node.getChildren());
            return;
        }
        
        /*
         * If the node is HW device then this is where we have the info to create a cache entry
         */
        if (node.isInCategory(4096)) {
        	
        	/*
        	 * Get out now if tm is not enabled
        	 */
        	if (!TimeMachineMain.isEnabled()) {
        		return;	
        	}
        	
        	
            CoreHWDevice device = (CoreHWDevice) node;
            
    		// Some devices have no cache device.
            CoreHWDevice cacheDevice = device.getCacheDevice();
            // Devices without a cache device add no entry, but their parent-category children are
            // still walked below.
            if (cacheDevice != null) {
            	/*
            	 * Create a cacheId object to be a key in the cache hash map
            	 */
            	ColorCacheDeviceAddress colorCacheDeviceAddress = ColorCacheDeviceAddressFactory.create(cacheDevice);
    		
	            /*
	             * Create an empty container for each cache id encountered
	             */
	            ColorCacheDeviceRequestData cacheDeviceRequestData = new ColorCacheDeviceRequestData(colorCacheDeviceAddress);
	
	            /*
	             * insert entry in the cache hash map structure
	             * Note: the cacheDeviceId should only be inserted once because hash map takes care of key/value collisions 
	             *       so the process method of this tree walker could possibly occur multiple times per HW device, but because
	             *       the insert only requires the cacheDeviceId, the operator will collapse multiples down to one mapping
	             */
	            cache.insertEntry(cacheDeviceRequestData);
            }
            
            /*
             * Note:  If the node has children of the parent category, then we will do the
             * ... walkChildrenList for them as well
             */
            if (node.hasChildrenOfCategory(32768))
            {
                // Children are walked only when some are in the parent category, so nested parent
                // nodes under a hardware device are still reached.
                walkChildrenList(node.getChildren());
            }
        }

    }
}
