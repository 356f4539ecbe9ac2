/*
 * Wraps a CMnet microblock node and its channel or parameter nodes so callers can query point
 * properties through the MicroblockAdapter methods. An adapter type code is fixed at construction,
 * either from the first digit of the channel value or passed in directly. Almost every query
 * branches on that code. Static settings are read as children of the parameter info node, looked
 * up by short reference names. Live values are found by evaluating a relative path under a
 * "status" node near the microblock. Lock state comes either from boolean flag children or from an
 * end date and time compared with the site's clock. The methods at the end of the class only give
 * a uniform answer of null or false.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The adapter type code chosen in the constructors drives nearly every method; adapterType,
 * chanNode and parameterInfoNode are never reassigned after construction.
 */
public class CMnetMicroblockAdapter implements MicroblockAdapter
{
    /**
     * Adapter type codes, each distinct. The channel constructor produces only POINT_WITH_CHAN,
     * POINT_AI, POINT_AO, POINT_DI or POINT_DO; every other code must be passed to the type
     * constructor.
     */
    public static final int POINT_WITH_CHAN       = 0;
    public static final int POINT_LSTAT           = 1;
    public static final int POINT_LAN_AI          = 2;
    public static final int POINT_LAN_AO          = 3;
    public static final int POINT_LAN_DI          = 4;
    public static final int POINT_LAN_DO          = 5;
    public static final int CLIENT_READ_ADS_PROPERTY  = 6;
    public static final int CLIENT_WRITE_ADS_PROPERTY  = 7;
    public static final int ANALOG_WIRE_LOCK   = 8;
    public static final int DIGITAL_WIRE_LOCK   = 9;
    public static final int POINT_AIRFLOW       = 10;
    public static final int ALERT               = 11;
    public static final int POINT_AI            = 12;
    public static final int POINT_AO            = 13;
    public static final int POINT_DI            = 14;
    public static final int POINT_DO            = 15;
    public static final int POINT_AIRFLOW_DAMPER_POS            = 16;
    public static final int POINT_FLOATING_MOTOR = 17;
    
    /**
     * Set for the airflow, floating motor and damper position types; getDisplayName then prefixes
     * the parent microblock's name.
     */
    private boolean isSub = false;

    /**
     * The node passed to either constructor; getLocked, the lock time methods and the value path
     * lookups also use it to find children and ancestors.
     */
    private CoreNode mbNode;
    /**
     * Stays null for adapters built by type, except airflow and floating motor; getChannel,
     * getIONode, isPoint and getType all handle the null.
     */
    private CoreNode chanNode;
    /**
     * Where settings such as "name", "u", "offs", "xad0" and "id" are looked up: the channel's
     * parent for channel adapters, or the microblock node itself for typed adapters.
     */
    private CoreNode parameterInfoNode;
    /**
     * Keeps -1 when the channel value starts with any character other than '1' to '4', so it then
     * matches no case in any switch below.
     */
    private int adapterType = -1;
    private String selectedPath = "";

    private static final CJTrace trace = new CJTrace(com.callazo.green.core.data.CMnetMicroblockAdapter.class);

    /**
     * chanNode must not be null, because its parent is read at once. The first character of the
     * channel value selects the type: "3..." gives POINT_AI, "1..." gives POINT_DO, and an empty
     * value gives POINT_WITH_CHAN.
     */
    public CMnetMicroblockAdapter(CoreNode mb, CoreNode channel)
    {
        mbNode = mb;
        chanNode = channel;
        parameterInfoNode = chanNode.getParent();

        String chanVal = chanNode.getValueString();
        if (chanVal.length() > 0)
        {
            switch (chanVal.charAt(0)) {
                case '1':
                    adapterType = POINT_DO;
                    break;
                case '2':
                    adapterType = POINT_DI;
                    break;
                case '3':
                    adapterType = POINT_AI;
                    break;
                case '4':
                    adapterType = POINT_AO;
                    break;
                default:
                    break;
            }
        }
        else
        {
            adapterType = POINT_WITH_CHAN;
        }
    }

    /**
     * Alternate CMnetMicroblockAdapter constructor. This creates a CMnet Microblock Adapter for
     * non-points - for example, locked status.
     *
     * POINT_AIRFLOW, POINT_FLOATING_MOTOR and POINT_AIRFLOW_DAMPER_POS adapters are nested (sub) adapters.
     *
     * @param mb - parameter node for this adapter
     * @param type - integer representing type of CMnet point ... see types listed above
     */
    public CMnetMicroblockAdapter(CoreNode mb, int type)
    {
        mbNode = mb;
        chanNode = null;
        parameterInfoNode = mb;
        adapterType = type;
        // Airflow and floating motor adapters take their channel from the "chan" child; getType
        // later reads the point kind from that channel's first digit.
        if (type == POINT_AIRFLOW || type == POINT_FLOATING_MOTOR)
        {
            chanNode = mb.getExpectedChild("chan");
            isSub = true;
        }
        else if (type == POINT_AIRFLOW_DAMPER_POS)
        {
            isSub = true;
        }
    }


    /**
     * Decided in order. LSTAT is always a point. ALERT, no channel, or a channel value of 0 is
     * never a point. Otherwise a missing "xad0" child means a point, and a present one means a
     * point only when its value is below 80.
     */
    public Boolean isPoint()
    {
        if (adapterType == POINT_LSTAT)
            return Boolean.TRUE;
        else if ((adapterType == ALERT) || (chanNode == null))
            return Boolean.FALSE;
        else if (CMnetPointUtility.getIntValue(chanNode, 0) == 0)
            return Boolean.FALSE;
        else
        {
            try {
                CoreNode expNode = parameterInfoNode.getChild("xad0");
                if (CMnetPointUtility.getIntValue(expNode, 80) < 80)
                    return Boolean.TRUE;
            } catch (CoreNotFoundException e)
            {
                // An adapter without an expander child is still counted as a point.
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Same as isPoint, except LSTAT counts as a point but not as a physical one.
     */
    public Boolean isPhysicalPoint()
    {
        if (adapterType == POINT_LSTAT)
            return Boolean.FALSE;
        else
            return isPoint();
    }

    /**
     * The two client types are enabled unless a "nabl" child says otherwise. Every other type
     * except LSTAT is enabled when it has no channel or its channel value is nonzero, so a channel
     * value of 0 disables it.
     */
    public boolean isEnabledPoint()
    {
        switch(adapterType)
        {
            case POINT_LSTAT:
                return true;
            case CLIENT_READ_ADS_PROPERTY:
            case CLIENT_WRITE_ADS_PROPERTY:
                if(parameterInfoNode.hasChild("nabl"))
                {
                    CoreNode comEnabledNode = parameterInfoNode.getExpectedChild("nabl");
                    return comEnabledNode.getBooleanAttribute(CoreNode.VALUE);
                }
                else
                    return true;
            default:
                return (chanNode == null) || (CMnetPointUtility.getIntValue(chanNode, 0) != 0);
        }
    }

    /**
     * True only for the two client ADS types and the four LAN types; every other code, including
     * -1, gives false.
     */
    public Boolean isNetworkPoint()
    {
        if ((adapterType == CLIENT_READ_ADS_PROPERTY))
            return Boolean.TRUE;
        else if(adapterType == CLIENT_WRITE_ADS_PROPERTY)
            return Boolean.TRUE;
        else if(adapterType == POINT_LAN_AI || adapterType == POINT_LAN_AO || adapterType == POINT_LAN_DI || adapterType == POINT_LAN_DO)
            return Boolean.TRUE;
        else // Not a Client point type.
            return Boolean.FALSE;
    }

    public Boolean isBacnetPoint()
    {
        // hasChild is checked first, so a missing "id" gives false quietly instead of logging
        // through the catch below.
        if (parameterInfoNode.hasChild("id"))
        {
            try{
                CoreNode idNode = parameterInfoNode.getChild("id");
                // Only node type 340 counts here; getObjectId also accepts 335.
                if (idNode.getNodeType() == 340){
                    return Boolean.TRUE;
                }
            } catch (CoreNotFoundException e)
            {
                trace.error("Didn't find expected child with reference-name 'id' at location " + parameterInfoNode, e);
            }
        }
        return Boolean.FALSE;  // no "id" node or it isn't a BACnet object id
    }

		public boolean isIntegrationPoint(){
			return false;
		}

    public Boolean isTotalizer()
    {
      return Boolean.FALSE;
    }
		/**
		 * Constant answers that mark this adapter as the CMnet kind.
		 */
		public boolean isBacnet(){ return false; }
		public boolean isCMnet(){ return true; }

    public CoreNode getNode()
    {
        return mbNode;
    }

    /**
     * Returns the raw channel value, or null for adapters built without a channel node.
     */
    public String getChannel()
    {
        if (chanNode == null)
            return null;
        else
            return chanNode.getValueString();
    }

		public String getReferenceName(){
			return mbNode.getReferenceName();
		}

    /**
     * Gives the raw "xad0" value; isPoint compares the same node's integer value with 80.
     */
    public String getExpander()
    {
        try {
            return parameterInfoNode.getChild("xad0").getValueString();
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The value of "u" is a key, not a label. It selects the child with a matching KEY attribute
     * under the session's BACnet engineering units definitions, and that child's display name is
     * returned. A missing "u" or definitions node gives null.
     */
    public String getUnits()
    {
        try {
            CoreNode unitNode = parameterInfoNode.getChild("u");
            String key = unitNode.getValueString();
            CoreNode defNode = unitNode.getSession().getExpectedNode("/defs/bacnet/ashrae/datatypes/bacnetengineeringunits");
            CoreNode unitDef = defNode.getChildByAttribute(CoreNode.KEY, key);
            return unitDef.getDisplayName();
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }
    
    public CoreNode getUnitsNode()
    {
        try {
            CoreNode unitNode = parameterInfoNode.getChild("u");
            return unitNode;
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Like getExpander and getGain: the raw child value, or null when the child is missing.
     */
    public String getOffset()
    {
        try {
            return parameterInfoNode.getChild("offs").getValueString();
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    public String getGain()
    {
        try {
            return parameterInfoNode.getChild("gain").getValueString();
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * LSTAT and ALERT return before any prefixing. For a sub adapter whose parent microblock is
     * named "Fan", a damper position adapter gives "Fan / Damper Position".
     */
    public String getDisplayName()
    {
        String displayName = null;
        if (adapterType == POINT_LSTAT)
            return "Zone Temp";

        // For an alert the label comes from "idal" instead of "name".
        if (adapterType == ALERT)
            return parameterInfoNode.getExpectedChild("idal").getValueString();

        try {
        	if (adapterType == POINT_AIRFLOW_DAMPER_POS)
        	{
        		displayName = "Damper Position";
        	}
        	else
        	{
        		displayName = parameterInfoNode.getChild("name").getValueString();
        	}

        	if (isSub)
        	{
        		CoreNode parentMb = mbNode.getParent();
        		displayName = parentMb.getChild("name").getValueString() + " / " + displayName;
        	}
        	return displayName; 	
        } catch (CoreNotFoundException e)
        {
            // fall through with whatever name was found so far
        }
        // Reached only when a lookup fails. If "name" was found but the parent's "name" was not,
        // the unprefixed name is returned; if "name" itself was missing, null is returned.
        return displayName;
    }

    public String getSysLangDisplayName()
    {
        return getDisplayName();
    }

    /**
     * The child read depends on the type: "ovr" by default, "lock" for client reads, and "nabl"
     * for wire locks that are not dated. LSTAT and damper position use their own rules. A missing
     * child anywhere gives false.
     */
    public Boolean getLocked()
    {
        String refName = "ovr";
        try {

            if ((adapterType == ANALOG_WIRE_LOCK) || (adapterType == DIGITAL_WIRE_LOCK))
            {
                // A true "date" flag means the lock is time-limited, so lock state is computed
                // from the end date and time instead of read from a flag.
                if (parameterInfoNode.getChild("date").getBooleanAttribute(CoreNode.VALUE))
                {
                    CoreSiteNode site = (CoreSiteNode) mbNode.findMySite();
                    // The current date and time are taken in the site's time zone, so the end date
                    // and time are compared in the site's local time and not the server's.
                    TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
                    Calendar calTime = Calendar.getInstance(tz);
                    CJDateContent currentDate = CJDateContent.fromCalendar(calTime);
                    CJTimeContent currentTime = CJTimeContent.fromCalendar(calTime);
                    try {
                        CJDateContent endDate = ((CoreDateNode)mbNode.getChild("endd")).getDbValue();
                        CJTimeContent endTime = ((CoreTimeNode)mbNode.getChild("endt")).getDbValue();
                        // Locked while now is strictly before the end. With end date today and end
                        // time 14:00, a time of 13:59 gives true and 14:00 gives false; any
                        // earlier date gives true.
                        if(currentDate.isBefore(endDate))
                            return Boolean.TRUE;
                        if(currentDate.equals(endDate) && currentTime.isBefore(endTime))
                            return Boolean.TRUE;
                    }
                    catch(CJDataValueException dve)
                    {
                        // An unreadable end date or time is treated as not locked.
                        return Boolean.FALSE;
                    }
                    return Boolean.FALSE;
                }
                else
                    refName = "nabl";
            }
            else if (adapterType == CLIENT_READ_ADS_PROPERTY)
                refName = "lock";
            else if (adapterType == POINT_LSTAT)
                return isLStatLocked(mbNode);
            else if (adapterType == POINT_AIRFLOW_DAMPER_POS)
            	return mbNode.getBooleanAttribute(CoreNode.VALUE);

            // Covers every type not handled above, with refName left as "ovr", changed to "lock",
            // or changed to "nabl" for continuous wire locks.
            return parameterInfoNode.getChild(refName).getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e)
        {
            return Boolean.FALSE;
        }
    }

    /**
     * True if any of the three flags is set. The || chain stops at the first true flag, so later
     * flags are not looked up once one is set.
     */
    private boolean isLStatLocked(CoreNode node)
    {
        return (node.getExpectedChild("lzt").getBooleanAttribute(CoreNode.VALUE) ||
                    node.getExpectedChild("lsa").getBooleanAttribute(CoreNode.VALUE) ||
                    node.getExpectedChild("lot").getBooleanAttribute(CoreNode.VALUE)  );
    }

    /**
     * getLockedValue
     *
     * @return a String displaying the locked value of a point if it is locked.
     */

    public String getLockedValue()
    {
        // Chooses where the locked value lives from the adapter type. Every branch except damper
        // position returns the child's display value string.
        CoreNode lockedValNode = null;

        if ((adapterType == ANALOG_WIRE_LOCK) || (adapterType == DIGITAL_WIRE_LOCK) || (adapterType == CLIENT_READ_ADS_PROPERTY))
        {
            String refName = "ovsa";
            // Analog wire locks default to "ovsa"; digital wire locks switch to "ovsd" and client
            // reads to "lval".
            if (adapterType == DIGITAL_WIRE_LOCK)
                refName = "ovsd";
            else if (adapterType == CLIENT_READ_ADS_PROPERTY)
                refName = "lval";

            try {
                lockedValNode = parameterInfoNode.getChild(refName);
                return lockedValNode.getDisplayValueString();
            } catch (CoreNotFoundException e)
            {
              return null;
            }
        }
        else if (adapterType == POINT_AIRFLOW_DAMPER_POS)
        {
        	CoreNode parent = mbNode.getParent();
        	// The damper position lives on the parent microblock as "dpos", and its raw value
        	// string is returned instead of a display string.
        	if(parent.hasChild("dpos"))
        		return parent.getExpectedChild("dpos").getValueString();
        	else
        		return null;
        }
        else
        {
            try {
                // Other types try "dval", then "ovs", then "def", and take the first one present;
                // null if none exist.
                lockedValNode = parameterInfoNode.getChild("dval");
                return lockedValNode.getDisplayValueString();
            } catch (CoreNotFoundException e)
            {
                try {
                    lockedValNode = parameterInfoNode.getChild("ovs");
                    return lockedValNode.getDisplayValueString();
                } catch (CoreNotFoundException e1)
                {
                    try {
                        lockedValNode = parameterInfoNode.getChild("def");
                        return lockedValNode.getDisplayValueString();
                    }catch (CoreNotFoundException e2)
                    {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * "fail" takes priority over "sens". When "fail" exists but is not a boolean node, null is
     * returned without trying "sens". Only when "fail" is missing is "sens" used.
     */
    public String getPolarity()
    {
        CoreBooleanNode polarityNode = null;

        try {
            CoreNode failNode = parameterInfoNode.getChild("fail");
            if (!(failNode instanceof CoreBooleanNode))
                return null;

            polarityNode = (CoreBooleanNode) failNode;
        } catch (CoreNotFoundException e)
        {
            try {
                polarityNode = (CoreBooleanNode) parameterInfoNode.getChild("sens");
            } catch (CoreNotFoundException e1)
            {
                return null;
            }
        }

        try {

            boolean value = polarityNode.getValue();
            // false maps to "Normal" and true to "Reverse"; an unreadable value is logged and
            // gives null.
            if (value == false)
                return "Normal";
            else
                return "Reverse";
        } catch (CJDataValueException e)
        {
            trace.error("Couldn't get value for location: " + polarityNode);
            return null;
        }
    }

    /**
     * Takes the microblock's grandparent, finds the "status" child of the grandparent's parent (a
     * sibling of the grandparent), and evaluates the microblock's path relative to the grandparent
     * under that status node.
     */
    private CoreNode getValueNodeForAirflowPoint()
    {
        CoreNode tildePar = mbNode.getParent().getParent();
        CoreNode tildeStatus = tildePar.getParent().getExpectedChild("status");

        String relPath = mbNode.getRelativePath(tildePar);

        try {
            return tildeStatus.evalToNode(relPath);
        } catch (CoreExpressionException e)
        {
            trace.error("Didn't find value node for CMnet point " + mbNode);
            return null;
        }
    }

    /**
     * Airflow points use their own path rule, and damper position and floating motor adapters have
     * no value node. For the rest, "status" is a child of the microblock's grandparent, and the
     * path to evaluate is either the reference name or the path between the parameter info node
     * and the microblock.
     */
    public CoreNode getValueNode()
    {
        if (adapterType == POINT_AIRFLOW)
            return getValueNodeForAirflowPoint();
        
        if (adapterType == POINT_AIRFLOW_DAMPER_POS || adapterType == POINT_FLOATING_MOTOR)
            return null;

        CoreNode tildeStatus = mbNode.getParent().getParent().getExpectedChild("status");

        String relPath;

        // Typed adapters have parameterInfoNode identical to mbNode, so the reference name alone
        // is the path.
        if (parameterInfoNode == mbNode)
            relPath = mbNode.getReferenceName();
        else
            relPath = parameterInfoNode.getRelativePath(mbNode);

        CoreNode statusInfoNode = null;

        try {
            statusInfoNode = tildeStatus.evalToNode(relPath);
        } catch (CoreExpressionException e)
        {
            trace.error("Didn't find status info node for CMnet point " + mbNode);
            return null;
        }
        if ((adapterType == POINT_LAN_AI) || (adapterType == POINT_LAN_AO) || (adapterType == POINT_LAN_DI) ||
            (adapterType == POINT_LAN_DO) || (adapterType == POINT_LSTAT))
        {
            // Display adapters use the value nodes "disp" (LAN points) or "zone" (lstat).
            return findValueNodeForAdapterType(statusInfoNode);
        }

        CoreNode valueNode = null;
        try {
            // Plain points keep their value in "val", with "onof" tried as a fallback; null when
            // neither exists.
            return valueNode = statusInfoNode.getChild("val");
        } catch (CoreNotFoundException e)
        {
            try {
                return valueNode = statusInfoNode.getChild("onof");
            } catch (CoreNotFoundException e1)
            {
                // Do nothing
            }
        }
        return valueNode;
    }

    public Short getValueNodeType()
    {
        CoreNode valueNode = getValueNode();
        // Each call walks the node tree again through getValueNode; null when no value node is
        // found.
        return valueNode != null ? new Short(valueNode.getNodeType()) : null;
    }

    /**
     * An anyType attribute, read as an int with 8 passed as the second argument, takes priority.
     * Otherwise the type is mapped from the node type through DataType. null when there is no
     * value node.
     */
    public Short getValueDataType()
    {
        Short retVal = null;
        CoreNode valueNode = getValueNode();
        if (valueNode != null){
            if (valueNode.hasAttribute(CoreNodeConstants.ANY_TYPE))
                // The data type is given by the node's anyType attribute.
                retVal = (short) valueNode.getIntAttribute(CoreNodeConstants.ANY_TYPE, 8);
            else
                // Since the node had no anyType attribute, we should be able to get the data type from the node type.
                retVal = DataType.getDataType(valueNode.getNodeType());
        }
        return retVal;
    }

    /**
     * Only the four LAN types (which use "disp") and LSTAT (which uses "zone") reach a lookup;
     * every other type returns null.
     */
    private CoreNode findValueNodeForAdapterType(CoreNode statusInfoNode)
    {
        String refName = null;

        switch (adapterType)
        {
            case POINT_LAN_AI:
            case POINT_LAN_AO:
            case POINT_LAN_DI:
            case POINT_LAN_DO:
                refName = "disp";
                break;
            case POINT_LSTAT:
                refName = "zone";
                break;
            default:
                return null;
        }
        if (refName != null)
        try {
            return statusInfoNode.getChild(refName);
        } catch (CoreNotFoundException e)
        {
            trace.error("Didn't find value node for CMnet point " + mbNode);
            return null;
        }
        return null;
    }

    /**
     * Asks the owning hardware device for its id with true passed; null when no device is found.
     */
    public String getDeviceId()
    {
        try {
            CoreHWDevice device = (CoreHWDevice) mbNode.findMyDevice();
            return device.getDeviceId(true);
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Returns the id value when the "id" child has node type 340 or 335, and null in every other
     * case.
     */
    public String getObjectId()
    {
        if (parameterInfoNode.hasChild("id"))
        {
            try{
                CoreNode idNode = parameterInfoNode.getChild("id");
                short nodeType = idNode.getNodeType();
                if (nodeType == 340 ||
                    nodeType == 335)
                {
                    return idNode.getValueString();
                }
            } catch (CoreNotFoundException e)
            {
                trace.error("Didn't find expected child with reference-name 'id' at location " + parameterInfoNode, e);
            }
        }
        return null;
    }

    /**
     * Only client read adapters have an error node, "nerr" under their status info node. A missing
     * "nerr" throws CoreNotFoundException to the caller instead of returning null.
     */
    public CoreNode getErrorNode() throws CoreNotFoundException
    {

        if (adapterType == CLIENT_READ_ADS_PROPERTY)
        {
            CoreNode statusInfoNode = findStatusInfoNode();
            if (statusInfoNode != null)
                return statusInfoNode.getChild("nerr");
        }

        return null;
    }

    /**
     * Same rule as getErrorNode, but reads the "terr" child.
     */
    public CoreNode getErrorStringNode() throws CoreNotFoundException
    {
        if (adapterType == CLIENT_READ_ADS_PROPERTY)
        {
            CoreNode statusInfoNode = findStatusInfoNode();
            if (statusInfoNode != null)
                return statusInfoNode.getChild("terr");
        }
        return null;
    }

    /**
     * Only client read adapters produce an address; every other type returns null. Any missing
     * child among "dev", "net", "mac", "otyp" or "id" throws to the caller.
     */
    public String getNetworkAddress() throws CJException
    {
        String myAddress = null;

        if (adapterType == CLIENT_READ_ADS_PROPERTY)
        {
            // These are the CoreNodes found in the ADS
            CoreNode devNode     = parameterInfoNode.getChild("dev");
            CoreNode netNode     = parameterInfoNode.getChild("net");
            CoreNode macNode     = parameterInfoNode.getChild("mac");
            CoreNode objTypeNode = parameterInfoNode.getChild("otyp");
            CoreNode objIdNode   = parameterInfoNode.getChild("id");

            // These are the int and String values contained in the
            // CoreNodes in the ADS
            String dev = devNode.getValueString();
            String net = netNode.getValueString();
            String mac = macNode.getValueString();
            int objType = ( (CoreUnsignedNode) objTypeNode).getValue();
            String objId = objIdNode.getValueString();

            String normTypeAndId = "";

            // If the object type from the ADS is not a custom object
            // type, then we need to translate the ID into a packed int
            // before translating the string
            if (objType != 6)
            {
                try {
                    // The decimal id is packed together with the object type by BACnet.makeObjid
                    // and then formatted by BACnet.intToDisplayString. A non-numeric id prints a
                    // stack trace and leaves the type-and-id part empty, giving for example
                    // "dev/".
                    int objectId = Integer.parseInt(objId);
                    int normalizedObjectId = BACnet.makeObjid(objType, objectId);
                    normTypeAndId = BACnet.intToDisplayString(normalizedObjectId);
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Here the real type number comes from "otp2". With otp2 130, id "7", and "prop"
                // and "dtyp" values p and d, the result is "130:7/p/d".
                objTypeNode = parameterInfoNode.getChild("otp2");
                objType =  ((CoreUnsignedNode) objTypeNode).getValue();
                normTypeAndId = objType + ":" + objId;
                CoreNode propertyNode = parameterInfoNode.getChild("prop");
                CoreNode datatypeNode = parameterInfoNode.getChild("dtyp");
                normTypeAndId += "/" + propertyNode.getValueString() + "/" + datatypeNode.getValueString();
            }

            // If either net or mac reads "no-value" (in any case), the address uses the device
            // value, as in "dev/type-and-id". Otherwise it takes the form "net:mac/type-and-id".
            if (net.equalsIgnoreCase("no-value")|| mac.equalsIgnoreCase("no-value"))
                myAddress = dev + "/" + normTypeAndId;
            else
                myAddress = net + ":" + mac + "/" + normTypeAndId;
        }
        return myAddress;
    }

    /**
     * Repeats the status lookup in getValueNode without its type-specific branches; null when the
     * path does not evaluate.
     */
    private CoreNode findStatusInfoNode()
    {
        CoreNode tildeStatus = mbNode.getParent().getParent().getExpectedChild("status");
        String relPath;
        if (parameterInfoNode == mbNode)
            relPath = mbNode.getReferenceName();
        else
            relPath = parameterInfoNode.getRelativePath(mbNode);

        CoreNode statusInfoNode = null;

        try {
            statusInfoNode = tildeStatus.evalToNode(relPath);
        } catch (CoreExpressionException e)
        {
            trace.error("Didn't find status info node for CMnet point " + mbNode);
            return null;
        }
        return statusInfoNode;
    }

    /**
     * Get the lock type ... only points with adapterType of ANALOG_WIRE_LOCK or DIGITAL_WIRE_LOCK will
     * return a non-null value when calling this method.
     * @return String - "Dated" or "Continuous" if this point has a locked type, null otherwise.
     */
    public String getLockType()
    {
        if ((adapterType == ANALOG_WIRE_LOCK) || (adapterType == DIGITAL_WIRE_LOCK))
        {
            try {
                CoreBooleanNode lockType = (CoreBooleanNode) parameterInfoNode.getChild("date");
                // A false "date" flag gives "Continuous" and a true one gives "Dated".
                // getLockExpirationTime and getLockStartTime rely on this exact text.
                if (!lockType.getValue())
                    return "Continuous";
                else
                    return "Dated";
            } catch (CJException e)
            {
                trace.error("Can't determine lock type for wire lock legacy point", e);
                return null;
            }
        }
        else
            return null;
    }

    /**
     * getLockExpirationTime returns a Date object if this point has lock type "Dated".
     * If the lock type is either "Continuous" or null, this method simply returns null.
     * @return a Date object with the expiration time of the lock, or null if the lock type is not "Dated"
     */
    public Date getLockExpirationTime() throws Exception
    {
      String lockType = getLockType();

      if (lockType == null)
        return null;

      if (!lockType.equals("Dated"))
        return null;
      else
      {
        CoreTimeNode endTime = (CoreTimeNode) mbNode.getChild("endt");
        CJTimeContent time = endTime.getValue();

        CoreDateNode endDate = (CoreDateNode)  mbNode.getChild("endd");
        CJDateContent date = endDate.getValue();

        if (date == null)
          throw new Exception("Lock expiration date is invalid for point " + getDisplayName());

        // The date's month is taken as 1-based and converted to Calendar's 0-based month, so month
        // 3 becomes index 2, which is March. The Calendar uses the JVM's default time zone, unlike
        // getLocked, which uses the site's zone. An unreadable date throws.
        Calendar endDateTimeCal = new GregorianCalendar(date.year, date.month - 1, date.day,
            time.hour, time.minute, time.second);

        return endDateTimeCal.getTime();
      }
    }

    /**
     * getLockStartTime returns a Date object if this point has lock type "Dated".
     * If the lock type is either "Continuous" or null, this method simply returns null.
     * @return a Date object with the start time of the lock, or null if the lock type is not "Dated"
     */
    public Date getLockStartTime() throws Exception
    {
        String lockType = getLockType();

        if (lockType == null)
            return null;

        if (!lockType.equals("Dated"))
            return null;
        else
        {
            CoreTimeNode startTime = (CoreTimeNode) mbNode.getChild("bgnt");
            CJTimeContent time = startTime.getValue();

            CoreDateNode startDate = (CoreDateNode)  mbNode.getChild("bgnd");
            CJDateContent date = startDate.getValue();

            if (date == null)
                throw new Exception("Lock expiration date is invalid for point " + getDisplayName());

            // The same 1-based month conversion and default time zone as the expiration time.
            Calendar startDateTimeCal = new GregorianCalendar(date.year, date.month - 1, date.day,
                time.hour, time.minute, time.second);

            return startDateTimeCal.getTime();
        }
    }

    /**
     * Get the type of this microblock logic object - e.g. AO or LSTAT.
     *
     * @return the point's type
     */
    public String getType()
    {
        String type;

        switch(adapterType)
        {
        case POINT_LAN_AI:
            type = "LAN AI";
            break;

        case POINT_LAN_AO:
            type = "LAN AO";
            break;

        case POINT_LAN_DI:
            type = "LAN DI";
            break;

        case POINT_LAN_DO:
            type = "LAN DO";
            break;

        case POINT_AI:
            type = "AI";
            break;

        case POINT_AO:
            type = "AO";
            break;

        case POINT_DI:
            type = "DI";
            break;

        case POINT_DO:
            type = "DO";
            break;

        case POINT_LSTAT:
            type = "LSTAT";
            break;

        case CLIENT_READ_ADS_PROPERTY:
            try {
                CoreNode objTypeNode = parameterInfoNode.getChild("otyp");
                int objType = ((CoreUnsignedNode) objTypeNode).getValue();
                // For client reads, object type 6 takes its label from the text in "otp2"; any
                // other number is converted by BACnet.objectTypeIntToString. A lookup failure is
                // logged and gives null.
                if (objType == 6)
                {
                    CoreNode customTypeNode = parameterInfoNode.getChild("otp2");
                    type = customTypeNode.getValueString();
                }
                else
                {
                    type = BACnet.objectTypeIntToString(objType);
                }

            } catch (CJException e)
            {
                trace.error("Can't determine type for legacy point " + mbNode, e);
                type = null;
            }
            break;

            case POINT_FLOATING_MOTOR:
            	// Floating motor adapters are typed at construction, so their kind is recomputed
            	// here from the channel digit, using the same '1' to '4' mapping as the channel
            	// constructor.
            	char firstDigit = getChanFirstDigit();
            	switch (firstDigit)
            	{
            		case '1':
            			type = "DO";
            			break;
            		case '2':
            			type = "DI";
            			break;
            		case '3':
            			type = "AI";
            			break;
            		case '4':
            			type = "AO";
            			break;
            		default:
            			type = null;
            			break;
            	}
            	break;
            
        default:
            type = null;
        }
        return type;
    }

    /**
     * Gets the first character of the channel value, which defines the type of point.
     * @return the first digit of the channel num value or \0 if there is no value.
     */
    private char getChanFirstDigit()
    {
    	char retVal = '\0';
    	if (chanNode != null)
    	{
    		String chanVal = chanNode.getValueString();
    		if (chanVal.length() > 0)
    		{
    			retVal = chanVal.charAt(0);
    		}
    	}
    	return retVal;
    }
    
    /**
     * Null for typed adapters other than airflow and floating motor.
     */
    public CoreNode getIONode()
    {
        return chanNode;
    }

    /**
     * Only ALERT adapters have an alarm status node, the "act" child under the status info node;
     * null otherwise or when it is not found.
     */
    public CoreNode getAlarmStatusNode(){
      if (adapterType == ALERT){
        CoreNode statusInfoNode = findStatusInfoNode();
        if (statusInfoNode == null)
          return null;
        try{
          return statusInfoNode.getChild("act");
        }
        catch(CoreNotFoundException e)
        {
          trace.error("Can't find alarm status node for CALERT "+mbNode, e);
          return null;
        }
      }
      else
        return null;
    }

    /**
     * Non-alert adapters, a missing "nabl" child, and a "nabl" without a value all give false, the
     * last through the default passed with the attribute read.
     */
    public boolean isAlarmEnabled(){
      if (adapterType != ALERT)
        return false;

      try{
        return parameterInfoNode.getChild("nabl").getBooleanAttribute(CoreNode.VALUE, false);
      }
      catch(CoreNotFoundException e)
      {
        return false;
      }
    }

    /**
     * Network visibility is the same test as isBacnetPoint.
     */
    public boolean isNetworkVisible(){return isBacnetPoint();}

    /**
     * A null microblock type is replaced with an empty string, so it matches nothing and gives
     * false. The four input names are compared ignoring case.
     */
    public boolean isInput(){
      boolean retVal = false;
      String mbType = getMicroblockType();
      if (mbType == null)
        mbType = "";
      if (mbType.equalsIgnoreCase("M$AI")||
          mbType.equalsIgnoreCase("M$BAI")||
          mbType.equalsIgnoreCase("M$BBI")||
          mbType.equalsIgnoreCase("M$DI"))
        retVal = true;

      return retVal;
    }

    /**
     * Same null handling and case-insensitive comparison as isInput, against the four output
     * names.
     */
    public boolean isOutput(){
      boolean retVal = false;
      String mbType = getMicroblockType();
      if (mbType == null)
        mbType = "";
      if (mbType.equalsIgnoreCase("M$AO")||
          mbType.equalsIgnoreCase("M$BAO")||
          mbType.equalsIgnoreCase("M$BBO")||
          mbType.equalsIgnoreCase("M$DO"))
        retVal = true;

      return retVal;
    }

    /**
     * The two fixed names ignore case, but the "m$par" prefix test uses indexOf and is
     * case-sensitive, so "M$PAR..." does not match it.
     */
    public boolean isParameter(){
      boolean retVal = false;
      String mbType = getMicroblockType();
      if (mbType == null)
        mbType = "";
      if (mbType.equalsIgnoreCase("M$BAP")||
          mbType.equalsIgnoreCase("M$BBP")||
          (mbType.indexOf("m$par") == 0))
        retVal = true;

      return retVal;
    }

    /**
     * Same pattern as isParameter, with a case-sensitive "m$stat" prefix test.
     */
    public boolean isStatus(){
      boolean retVal = false;
      String mbType = getMicroblockType();
      if (mbType == null)
        mbType = "";
      if (mbType.equalsIgnoreCase("M$BAS")||
          mbType.equalsIgnoreCase("M$BBS")||
          (mbType.indexOf("m$stat") == 0))
        retVal = true;

      return retVal;
    }

    /**
     * Follows the equipment's definition to "~logic_info", then to the child named like this
     * microblock, then to that child's definition, whose reference name is the type. Any missing
     * link is logged and gives null.
     */
    public String getMicroblockType(){
      String retVal = null;
      try {
        retVal = mbNode.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION).getChild("~logic_info").
            getChild(mbNode.getReferenceName()).getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
      }
      catch (CoreNotFoundException e)
      {
        trace.error("cannot get microblock type for CMnet microblock", e);
      }
      return retVal;
    }

    public int getAdapterType()
    {
        return adapterType;
    }

   // ********************************************
    // The methods below here are not for CMnet points, all the methods and fields
    // above here are for display and lock columns for CMnet points.  In the
    // get methods, we'll return null, in the is/has methods, we'll return false.
    // These methods are basically used to provide a consistent interface between
    // BACnet points and CMnet points.
    public String getIOType()
    {
        return null;
    }

    public Boolean getInFault()
    {
        return null;
    }

    public String getObjectName()
    {
        return null;
    }

    public String getMinimum()
    {
        return null;
    }

    public String getMaximum()
    {
        return null;
    }

    public String getResolution()
    {
        return null;
    }

    public String getSensorActuatorType()
    {
        return null;
    }

    public String getCovIncrement()
    {
        return null;
    }

    /**
     * Always false for this adapter, even though airflow, floating motor and damper position
     * adapters are built as sub adapters.
     */
    public boolean hasNestedAdapters()
    {
      return false;
    }

}
