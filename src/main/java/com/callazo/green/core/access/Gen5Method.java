package com.callazo.green.core.access;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

/**
 * Gen5 method: the device comes from the hardware device and the object is the equipment's program
 * number, both cached once found.
 */
public class Gen5Method extends NullAccessMethodImpl {
    private static final CJTrace trace = new CJTrace(Gen5Method.class);

    protected CoreNode owner = null;
    private AccessType type = null;

    protected String cachedDevice = null;
    protected Integer cachedObject = null;

    /**
     * Create a new access method instance and associate it with a point.
     *
     * @param node point to associate with the access method
     * @param method Gen5 access method
     */
    public Gen5Method(CoreNode node, AccessMethod method) {
        super(method);
        this.owner = node;
    }

    /**
     * Get the BACnet network device number where the point is found.
     *
     * @return device number of the point
     */
    @Override
    public String getDevice() {
        // Only a successful lookup is cached; a failure returns "?" and is retried on the next
        // call.
        if (cachedDevice != null)
            return cachedDevice;

        try {
            CoreHWDevice dev = (CoreHWDevice)(owner.findMyDevice());
            cachedDevice = dev.getDeviceId(false);
        } catch (CoreNotFoundException e) {
            if (trace.general) trace.error("can't evaluate device id for " + owner);
        }
        return cachedDevice != null ? cachedDevice : "?";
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
        return BACnet.stringToInt(did);
    }

    /**
     * Get the BACnet object number where the point is found.
     *
     * @return object number of the point
     */
    @Override
    public String getObject() {
        // Yields "-1" when the program number cannot be found.
        return Integer.toString(getObjectAsInt());
    }

    /**
     * Get the object number where the point is found. The object
     * number is returned as an integer.
     *
     * @return object number of the point
     */
    @Override
    public int getObjectAsInt() {
        if (cachedObject != null)
            return cachedObject;

        try {
            CoreEquipmentNode eq = (CoreEquipmentNode)owner.findMyEquipment();
            cachedObject = eq.getProgramNumber();
        } catch (CoreNotFoundException e) {
            if (trace.general) trace.error("can't evaluate program id for " + owner);
        }
        // -1 means unresolved; the null cache allows a retry.
        return cachedObject != null ? cachedObject : -1;
    }

    /**
     * Convert the access information contained within the object to
     * a string and return it.
     *
     * @return access string
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        // Only the method name is written, since the access string carries no further fields.
        result.append(method.toString());
        return result.toString();
    }

    /**
     * Convert a string expression of a Gen5 access method into this
     * Gen5 access method instance.
     *
     * @param accessTokens access expression
     *
     * @throws com.callazo.green.core.access.InvalidAccessSpecifierException
     *         Thrown when the input string is an invalid
     *         representation of a Gen5 access method.
     */
    @Override
    public void fromString(StringTokenizer accessTokens) throws InvalidAccessSpecifierException {

        // The method name must be the last token; anything after it is rejected.
        if (accessTokens.hasMoreTokens()) {
            throw new InvalidAccessSpecifierException("Gen5 method has too many tokens.");
        }
    }

}
