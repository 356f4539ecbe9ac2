package com.callazo.green.core.access;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;

import java.util.StringTokenizer;

/**
 * Resolves BACnet site, device and object ids for a point. Values parsed by fromString win; "?"
 * for device or object means derive it from the node tree and cache it.
 */
public class BACnetMethod extends NullAccessMethodImpl {
    private static final CJTrace trace = new CJTrace(BACnetMethod.class);

    protected CoreNode owner = null;
    private AccessType type = null;

    private int site = -1;
    protected String device = "?";
    private String object = "?";

    protected String cachedDevice = null;
    private String cachedObject = null;

    /**
     * Create a new access method instance and associate it with a point.
     *
     * @param node point to associate with the access method
     * @param method BACnet access method ("bobj" or "bprop")
     * @param type BACnet access type
     */
    public BACnetMethod(CoreNode node, AccessMethod method, AccessType type) {
        super(method);
        this.owner = node;
        this.type = type;
    }

    /**
     * Get the BACnet site number where the point is found.
     *
     * @return site number of the point
     */
    @Override
    public int getSite() {
        // -1 means unresolved, so a failed lookup is retried on every call rather than cached.
        if (site == -1)
            try {
                site = owner.findMySite().getIntAttribute(CoreNodeConstants.SITE_NUMBER, -1);
            } catch (CoreNotFoundException ex) {
                if (trace.general) trace.error("Site not found for owner: " + owner + ". Setting site to -1.");
            }
        return site;
    }

    /**
     * Get the BACnet network device number where the point is found.
     *
     * @return device number of the point
     */
    @Override
    public String getDevice() {
        // A device parsed from the access string takes precedence over anything derived from the
        // tree.
        if (!device.equals("?")) {
            if (trace.verbose) trace.info("device id for " + owner.getFullPath() + " is not \"?\"");
            return device;
        }
        if (cachedDevice != null)
            return cachedDevice;

        // First try the device id via the point's object node. On any failure, including a
        // ClassCastException, fall back to the hardware device.
        try {
            CoreObjectNode objNode = (CoreObjectNode)(owner.findMyObject());
            cachedDevice = objNode.findMyDeviceId(false);
            if (trace.verbose) trace.info("found device id " + cachedDevice + " for " + owner.getFullPath());
        } catch (Exception ex) {
            if (trace.general) trace.error("can't evaluate device id for " + owner.getFullPath() + ": " + ex);
            try {
                CoreHWDevice dev = (CoreHWDevice)(owner.findMyDevice());
                cachedDevice = dev.getDeviceId(false);
            } catch (CoreNotFoundException e) {
                // This logs the first exception, ex, not the fallback's e.
                if (trace.general) trace.error("can't evaluate device id for " + owner.getFullPath() + ": " + ex);
            }
        }
        // "?" is returned while unresolved, and the null cache lets a later call retry.
        return cachedDevice != null ? cachedDevice : "?";
    }

    /**
     * Get the BACnet object number where the point is found.
     *
     * @return object number of the point
     */
    @Override
    public String getObject() {
        if (!object.equals("?")) {
            if (trace.verbose) trace.info("object id for " + owner.getFullPath() + " is not \"?\"");
            return object;
        }
        if (cachedObject != null) {
            return cachedObject;
        }

        try {
            // BASE and CORE types map to fixed file objects that do not depend on the point.
            if (type == AccessType.ACCESS_TYPE_BASE) {
                cachedObject = "FILE:97";
            } else if (type == AccessType.ACCESS_TYPE_CORE) {
                cachedObject = "FILE:96";
            } else if (type == AccessType.ACCESS_TYPE_PROP && method == AccessMethod.ACCESS_METHOD_BOBJ) {
                CoreEquipmentNode eqNode = (CoreEquipmentNode)(owner.findMyEquipment());
                CoreNode objNode = null;
                // Only reference names "color", "prime" and "program_location" yield an object
                // here. Any other name leaves the cache null, so the result is "?".
                if (owner.getReferenceName().equals("color")) {
                    objNode = eqNode.findMyColor();
                } else if (owner.getReferenceName().equals("prime")) {
                    objNode = eqNode.findMyPrime();
                }
                if (objNode != null)
                    cachedObject = objNode.getParent().getChild("Object_Identifier").getValueString();
                else if (owner.getReferenceName().equals("program_location")) {
                    // Defaults to instance 1 when the attribute is absent; for example instance 3
                    // gives "16:3".
                    int instance_number = eqNode.getIntAttribute(CoreNode.INSTANCE_NUMBER, 1);
                    cachedObject = "16:"+instance_number;
                }
            } else if (type == AccessType.ACCESS_TYPE_PROP || type == AccessType.ACCESS_TYPE_OBJ) {
                cachedObject = owner.findMyObject().getChild("Object_Identifier").getValueString();
            } else {
                // File object numbers are derived from the program instance, e.g. program 5 gives
                // base 500.
                int programNumber = ((CoreObjIdNode)(owner.findMyEquipment().getChild("program").getChild("Object_Identifier"))).getInstance();
                if (type == AccessType.ACCESS_TYPE_PAR) {
                    int modulo = 1;
                    try {
                        CoreEquipmentNode eqNode = (CoreEquipmentNode)(owner.findMyEquipment());
                        // PAR adds the equipment's file modulo, defaulting to 1; program 5 with
                        // modulo 1 gives "FILE:501".
                        modulo = eqNode.getParFileModulo();
                    } catch (CoreNotFoundException e) {
                        modulo = 1;
                    }
                    cachedObject = "FILE:"+(programNumber * 100 + modulo);
                } else if (type == AccessType.ACCESS_TYPE_STAT) {
                    cachedObject = "FILE:"+(programNumber * 100 + 2);
                } else if (type == AccessType.ACCESS_TYPE_OSPC || type == AccessType.ACCESS_TYPE_ISPC) {
                    cachedObject = "FILE:"+(programNumber * 100 + 4);
                } else if (type == AccessType.ACCESS_TYPE_PROP || type == AccessType.ACCESS_TYPE_OBJ) {
                    cachedObject = owner.findMyObject().getChild("Object_Identifier").getValueString();
                }
            }
            if (trace.verbose) trace.info("found object id " + cachedObject + " for " + owner.getFullPath());
        } catch (Exception ex) {
            if (trace.general) trace.error("can't evaluate object id for " + owner.getFullPath() + ": " + ex);
        }
        return cachedObject != null ? cachedObject : "?";
    }

    /**
     * Get the device number where the point is found. The device
     * number is returned as an integer.
     *
     * @return device number of the point
     */
    @Override
    public int getDeviceAsInt() {
        String did = getDevice();
        // Converts the BACnet id string, such as "FILE:97" or "?", to its integer form.
        return BACnet.stringToInt(did);
    }

    /**
     * Get the object number where the point is found. The object
     * number is returned as an integer.
     *
     * @return object number of the point
     */
    @Override
    public int getObjectAsInt() {
        String oid = getObject();
        return BACnet.stringToInt(oid);
    }

    /**
     * Convert the access information contained within the object to
     * a string and return it.
     *
     * @return access string
     */
    @Override
    public String toString() {
        // Writes only the parsed fields, not the cached derived ones, so parsing the text back
        // with fromString gives the same state.
        StringBuffer result = new StringBuffer();

        result.append(method.toString());
        result.append(",");
        result.append(site);
        result.append(",");
        result.append(device);
        result.append(",");
        result.append(object);
        return result.toString();
    }

    /**
     * Convert a string expression of a BACnet access method into this
     * BACnet access method instance.
     *
     * @param accessTokens access expression
     *
     * @throws com.callazo.green.core.access.InvalidAccessSpecifierException
     *         Thrown when the input string is an invalid
     *         representation of a BACnet access method.
     */
    @Override
    public void fromString(StringTokenizer accessTokens) throws InvalidAccessSpecifierException {

        try {
            // The site is truncated to short range before widening back to int. Unlike CMnet, "?"
            // is not accepted here and lands in the catch.
            site = (short)Integer.parseInt(accessTokens.nextToken());
            device = accessTokens.nextToken();
            object = accessTokens.nextToken();
        } catch (Throwable t) {
            // On bad input the fields are set to "-1:-1" rather than "?", so later getters return
            // these literal values and never derive.
            reset();
            throw new InvalidAccessSpecifierException("Access method is in invalid format. Format should be '<bobj|bprop>,<site>,<device>,<object>' " + accessTokens.toString());
        }
    }

    private void reset() {
        site = -1;
        device = "-1:-1";
        object = "-1:-1";
    }

}
