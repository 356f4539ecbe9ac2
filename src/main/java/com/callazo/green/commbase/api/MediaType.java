/*
 * Fixed set of communication media types built on the Constant base, each identified by a
 * lowercase name. fromString maps free text to one of these instances and falls back to UNKNOWN
 * for null input or a failed lookup.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class MediaType extends Constant
{
    public static final MediaType BACNET_IP = new MediaType("bacnet/ip");
    public static final MediaType BACNET_SC = new MediaType("bacnet/sc");
    public static final MediaType BACNET_IPV6 = new MediaType("bacnet/ipv6");
    public static final MediaType MS_TP = new MediaType("ms/tp");
    public static final MediaType ARCNET = new MediaType("arcnet");
    public static final MediaType ETHERNET = new MediaType("ethernet");
    public static final MediaType UNKNOWN = new MediaType("unknown");
    public static final MediaType CMNET = new MediaType("cmnet");
    public static final MediaType CCN = new MediaType("ccn");
    public static final MediaType SERVICE_PORT_IP = new MediaType("service port/ip");

    /**
     * fromString searches only this array, so a new constant must also be listed here to be found.
     */
    private static final MediaType[] enums = { BACNET_IP, MS_TP, ARCNET, ETHERNET, UNKNOWN, CMNET, CCN, BACNET_SC, BACNET_IPV6, SERVICE_PORT_IP };

    private MediaType(String val)
    {
        super(val);
    }

    public static MediaType fromString(String val)
    {
        try
        {
            if(val ==  null)
            {
                return UNKNOWN;
            }
            // Lowercasing first lets mixed-case input reach the lowercase names and shortcuts.
            val = val.toLowerCase();
            // The single letters b, s, a, m and e are shortcuts; any other single letter falls
            // through to the normal lookup.
            if(val.length() == 1)
            {
                if(val.equals("b"))
                {
                    return BACNET_IP;
                }
                if(val.equals("s"))
                {
                    return BACNET_SC;
                }
                if(val.equals("a"))
                {
                    return ARCNET;
                }
                if(val.equals("m"))
                {
                    return MS_TP;
                }
                if(val.equals("e"))
                {
                    return ETHERNET;
                }
            }
            return Constant.findConstant(enums, val);
        }
        catch (CJDataValueException e)
        {
            return MediaType.UNKNOWN;
        }
    }

    @Override
    public String toString()
    {
        return stringForm;
    }
}
