package com.callazo.green.comm.cmnet.protocol;

/**
 * CMnet constants and the names of CMnet object types, used where object ids ("type:instance")
 * are written as text. The tree shows one CMnet object type, the CMnet device (65); any other
 * type is written as its number.
 */
public class CMnet
{
    /** Object type of a CMnet device. */
    public static final int OBJTYPE_DEVICE = 65;

    /** The text name of the CMnet device type. */
    public static final String OBJTYPE_DEVICE_NAME = "CMNET_DEVICE";

    /**
     * @return the name of the type, or the type number as text when it has no name
     */
    public static String objectTypeIntToString(int type)
    {
        return type == OBJTYPE_DEVICE ? OBJTYPE_DEVICE_NAME : Integer.toString(type);
    }

    /**
     * @return the type of the name or number, or -1 when it is neither
     */
    public static int objectTypeStringToInt(String name)
    {
        if (name == null)
            return -1;
        String n = name.trim();
        if (n.equalsIgnoreCase(OBJTYPE_DEVICE_NAME))
            return OBJTYPE_DEVICE;
        try
        {
            return Integer.parseInt(n);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
