/*
 * Node for a BACnet object whose identifier, name and description are stored in the children
 * object_identifier, object_name and description; the accessors unwrap those children and turn a
 * missing child into CoreMissingDataException. Device resolution is layered. When the DEFINITION
 * attribute points below /defs/cbs/modeled and a device_alias child yields an instance, that
 * instance picks the device, either as a formatted id (findMyDeviceId) or as a node found through
 * DeviceAndObjectCache (findMyDevice). Otherwise both fall back to the host device from the
 * inherited lookup. getBACnetURL joins the device instance with the object id.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;

import java.util.List;

public class CoreObjectNode extends WeakNode
{
    /**
     * The flags general, detail and on each gate a different set of log calls below; nothing is
     * logged unless the matching flag is set.
     */
    private static final CJTrace trace = new CJTrace(CoreObjectNode.class)    ;

    public CoreObjectNode(CoreDataSession session, DbNodeData ndd)
    {
        super(session, ndd);
    }

    /**
     * Returns the stored value string of object_identifier unformatted, unlike getObjectId, which
     * passes the value through BACnet.intToDisplayString.
     */
    public String getRawObjectId()
    {
        return getObjectIdNode().getValueString();
    }

    public boolean isPresetObjectId()
    {
        return getObjectIdNode().getIsValueUserPreset();
    }

    /**
     * Returns display text when forDisplay is true, else the BACnet.intToString form. A modeled
     * object with a usable alias gets an id built only from the alias instance, with no node
     * lookup, so that device need not exist. Otherwise the id is read from the host device's
     * driver/device object.
     */
    public String findMyDeviceId(boolean forDisplay)
    	throws CoreNotFoundException
    {
    	String devId = "";
    	int instance = -1;
    	
    	if (this.isModeledObject()) // is modeled.  Look for Device Alias of Instance.
    	{
    		// A result of -1 means no alias, a parse failure or no matching alias microblock, and
    		// sends control to the host-device branch below.
    		instance = getDeviceAliasInstance();
    		if (instance != -1)
    		{
    			// For example, alias instance 1234 is combined with the device object type into a
    			// single int object id, which is then formatted.
    			int objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
    		    if (forDisplay)
    		    	devId = BACnet.intToDisplayString(objid);
    		    else 
    		    	devId = BACnet.intToString(objid);
    		}
    	}
    		
    	// Reached for every non-modeled object and for modeled ones whose alias gave -1.
    	if (instance == -1)
    	{		    	
		    // getObjectId returns the display form, so it is parsed back to an int before the
		    // instance check and the non-display formatting.
		    devId = findMyHostDeviceObjectNode().getObjectId();
	
	        int objid = BACnet.stringToInt(devId);
	        int tmpinstance = this.findMyHostDevice().getIntAttribute(INSTANCE_NUMBER);
	        // A mismatch between INSTANCE_NUMBER and the object id is only logged when
	        // trace.general is on; the object id still determines the result.
	        if (tmpinstance != BACnet.getObjidInstance(objid) && trace.general)
	        		trace.error("Integrity Exception: INSTANCE_NUMBER attribute does not match the device object-identifier setting for " + devId);
	
	        // With forDisplay true, devId keeps the display string read above.
	        if (!forDisplay)
	            devId = BACnet.intToString(objid);
	    }
    	   
    	return devId;
    }

    @Override
    public CoreNode findMyDevice()
        throws CoreNotFoundException
    {
        // devNode stays null unless the alias lookup succeeds, and that null is what triggers the
        // host fallback.
        CoreNode devNode = null;
        if (this.isModeledObject()) // is modeled.  Look for Device Alias of Instance.
        {
            int instance = getDeviceAliasInstance();
            if (instance != -1) {
                try {
                    int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
                    String devidstr = BACnet.intToString(devid);

                    // Unlike findMyDeviceId, this requires the aliased device to be found in the
                    // cache. Its CoreNotFoundException is swallowed and becomes the host fallback.
                    devNode = DeviceAndObjectCache.findDeviceNode(getSession(), devidstr);
                } catch (CoreNotFoundException ex) {
                    if (trace.on)
                        trace.error("Device Alias of Instance " + instance +
                                " for object " + this.getObjectId() +
                                " not found.  Using host device for this object.");
                    devNode = null;
                }
            }
        }
        if (devNode == null)
            devNode = this.findMyHostDevice();
        if (trace.detail) {
            trace.info("Device Found for object: " + this.getObjectId() + " was " + devNode);
        }

        return devNode;
    }
    
    /**
     * Follows the host device's children driver then device. A missing child propagates
     * CoreNotFoundException, and a child that is not a CoreObjectNode fails the cast with
     * ClassCastException.
     */
    private CoreObjectNode findMyHostDeviceObjectNode()
    throws CoreNotFoundException
{
	CoreNode devNode = this.findMyHostDevice();
	CoreObjectNode devobj = (CoreObjectNode) devNode.getChild("driver").getChild("device");
		
	return devobj;
}

    /**
     * The checked CoreNotFoundException is rethrown as CoreMissingDataException. Since this method
     * declares no throws, that exception must be unchecked, so callers such as getInstanceNumber
     * use the child without a try. object_name and description use the same pattern, and a child
     * of another class fails the cast instead.
     */
    public CoreObjIdNode getObjectIdNode()
    {
    	try {
            return (CoreObjIdNode)getChild("object_identifier");
        }
        catch (CoreNotFoundException e) {
            String msg = "Cannot find 'object_identifier' child for " + getPath();
            if (trace.general)
                trace.error(msg, e);
            throw new CoreMissingDataException(msg, e);
        }
    }

    public CoreStringNode getObjectNameNode()
    {
    	try {
            return (CoreStringNode)getChild("object_name");
        }
        catch (CoreNotFoundException e) {
            String msg = "Cannot find 'object_name' child for " + getPath();
            if (trace.general)
                trace.error(msg, e);
            throw new CoreMissingDataException(msg, e);
        }
    }

    public CoreStringNode getDescriptionNode()
    {
    	try {
            return (CoreStringNode)getChild("description");
        }
        catch (CoreNotFoundException e) {
            String msg = "Cannot find 'description' child for " + getPath();
            if (trace.general)
                trace.error(msg, e);
            throw new CoreMissingDataException(msg, e);
        }
    }


    public int getInstanceType()
    {

        return getObjectIdNode().getType();
    }

    public int getInstanceNumber()
    {

        return getObjectIdNode().getInstance();

    }

    /**
     * Writes only when the value differs, so passing the current instance returns true without
     * writing. It returns false only when setInstance rejects the value with CJDataValueException.
     */
    public boolean setInstanceNumber(int val)
    {
    	if (getInstanceNumber() != val)
    	{
            try {
                getObjectIdNode().setInstance(val);
            } catch (CJDataValueException cve) {
                if (trace.general)
                   trace.error("Data value error for parameter = " + val, cve);
                return false;
            }
    	}
    	return true;
    }

    public String getDescription()
    {
        try {
            // An unreadable value reads as "", so callers cannot tell an empty description from a
            // failed read.
            return getDescriptionNode().getValue();
        } catch (CJDataValueException ex) {
            return "";
        }
    }

    /**
     * Compares first so unchanged text causes no write, and it always returns true. An unreadable
     * description compares as "", so passing "" in that state skips the write. A null argument
     * never equals the current text, so it reaches setValue.
     */
    public boolean setDescription(String description)
    {
        if (!getDescription().equals(description))
            getDescriptionNode().setValue(description);
    	return true;
    }


    public String getObjectName()
    {
        try {
            return getObjectNameNode().getValue();
        } catch (CJDataValueException ex) {
            return "";
        }
    }

    public void setObjectName(String newName)
    {
        // No comparison here, unlike setDescription, so every call writes.
        getObjectNameNode().setValue(newName);
    }


    /**
     * Data errors become CoreMissingDataException, so this method, and through it findMyDeviceId
     * and getBACnetURL, can fail without a checked exception.
     */
    public String getObjectId()
    {
        try {
            return BACnet.intToDisplayString(getObjectIdNode().getValue());
        }
        catch (CJDataValueException ex) {
            String msg = "Cannot get 'object_identifier' display string for " + getPath();
            if (trace.general)
                trace.error(msg, ex);
            throw new CoreMissingDataException(msg, ex);
        }
    }
    
    /**
     * Returns true only when DEFINITION exists, is non-empty, and the node it references lies
     * under /defs/cbs/modeled according to isAncestorOf. Any CJException along the way yields
     * false and is logged when trace.on.
     */
    public boolean isModeledObject()
    {
        try {
        	if (!hasAttribute(DEFINITION))
        		return false;
        	String val = getAttribute(DEFINITION, "");
            if (val.isEmpty())
                return false;
            CoreNode ancestor = evalToNode("/defs/cbs/modeled");
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            if (ancestor.isAncestorOf(defNode))
                return true;
            return false;
		} catch (CJException ex) {
			if(trace.on)
			   	trace.error("Could not find definition or modeled base for "+ this + " Error: " + ex.getMessage());
      		return false;
		}
    }
    
    /**
     * Returns "" when there is no device_alias child; any other value string is returned as
     * stored.
     */
    private String getDeviceAliasValue ()
    {
        try {
			CoreNode da = getChild("device_alias");
			String value = da.getValueString();
			return value;
		} catch (CoreNotFoundException ex) {
			return "";
		}
    }

    /**
     * getDeviceAliasInstance() returns the instance number given by the device_alias
     * child. If the device alias is a character string, the device alias microblocks
     * of the equipment are searched for the corresponding instance number.
     * 
     * @return the device alias instance, or -1 if there is none
     */
    private int getDeviceAliasInstance() 
    {
    	String value = getDeviceAliasValue();
    	int instance = -1;  // -1 indicates there is no device Alias.
    	
        if (value == null || value.isEmpty())
            return instance;

    	// Only the first character decides the branch. "1234" parses to 1234, while "12ab" fails
    	// parseInt, is logged, and stays -1. "-5" or " 12" start with a non-digit, so they are
    	// treated as alias names.
    	if (Character.isDigit(value.charAt(0))) 
    	{			
			try {
		    		instance = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				// Does nothing on the error.  Just uses the default.
    			if (trace.on)
    				trace.error("Invalid device id for " + getPath());
			} 
    	}
    	else  //	It is not a number,  Search the microblock.
    	{	
			// A CJDataValueException or CoreNotFoundException raised during the search is logged
			// when trace.on and leaves instance at -1.
			try {
				//Search equipment for matching character string name of device_alias param.
		    	CoreEquipmentNode equip = (CoreEquipmentNode) findMyEquipment();
				// node type 285: device alias microblock
				List <CoreNode> devicealiasnodes = equip.getChildrenByType((short) 285);
				// The first microblock whose device_alias text exactly equals the value, case
				// included, supplies the instance. If none matches, instance stays -1.
				for (CoreNode da: devicealiasnodes)
				{
					CoreNode key =  da.getChild("device_alias"); // character string name
					if (value.equals(key.getValueString()))
					{
						
						CoreNode instvalue = da.getChild("device_instance");						
						instance = instvalue.asUnsigned().getValue();
						break;
					}
				}
			} catch (CJDataValueException exv)
			{
				if (trace.on)
   					trace.error("Invalid device instance entered in device alias microblock for " + getPath() + " . " + exv.getMessage());
			}catch (CoreNotFoundException ex) {
				if (trace.on)
   					trace.error("Could not find equipment for " + getPath() + " or device alias microblock contains invalid structure. " + ex.getMessage());
			}
    	}
    	return instance;
    }
    
    /**
     * Calls the inherited findMyDevice directly, bypassing this class's alias-aware override.
     */
    public CoreNode findMyHostDevice() throws CoreNotFoundException
    {
    	CoreNode devNode = super.findMyDevice();
    	return devNode;
    }

    public String getBACnetURL()
    {
    	String deviceId="this";
    	int instance = -1;
        try {
        	instance = BACnet.getObjidInstance(BACnet.stringToInt(findMyDeviceId(false)));
        	deviceId = Integer.toString(instance);
        } catch (CoreNotFoundException e) {
        	deviceId="this";
        }

        return "bacnet://" + deviceId + '/' + getObjectId();
    }

    /**
     * A missing child or any CJException while reading it as a boolean reports false, so errors
     * look the same as not visible.
     */
    public boolean isNetworkVisible()
    {
        try {
            CoreNode nv = getChild(RefName.NETWORK_VISIBLE);
            return nv.asBoolean().getValue();
        } catch (CJException ex) {
            return false;
        }
    }

	// node types of the multi-state points
	public boolean isMultiState() 
	{
		return (this.getNodeType() == 219
				|| this.getNodeType() == 217
				|| this.getNodeType() == 218);
	}
	
	// node types of the points that carry sub points
	public static boolean hasSubPoints(CoreNode parent)
	{
		// Static, so any CoreNode can be tested, not just object nodes; it matches nine fixed node
		// type codes.
		return (parent.getNodeType() == 270
				|| parent.getNodeType() == 273
				|| parent.getNodeType() == 289
				|| parent.getNodeType() == 256 || parent
				.getNodeType() == 269
				|| parent.getNodeType() == 272
				|| parent.getNodeType() == 274
				|| parent.getNodeType() == 282
				|| parent.getNodeType() == 277);
	}
    

}
