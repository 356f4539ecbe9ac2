/*
 * Defines a closed set of connection kinds as singleton constants built on a Constant base that
 * holds each one's string form. Callers compare the constants by identity, look one up from its
 * string with fromString, and ask capability questions about discovery, direct access, BBMD, FDR,
 * NAT, speed and protocol family. isEnabled combines the product's cloud flags with the
 * hosted-environment subset to decide whether a type may be used. getCloneSource maps each type to
 * a definitions path built from its string form.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Constant;

public class ConnectionType extends Constant
{
    /**
     * The path is the fixed prefix plus the string form, so BACNET_IP gives
     * "/defs/core/connectionclones/bacnetip".
     */
    public String getCloneSource()
    {
        return "/defs/core/connectionclones/" + stringForm;
    }

    public static final ConnectionType NO_CONNECT = new ConnectionType("noconnect");
    public static final ConnectionType BACNET_IP = new ConnectionType("bacnetip");
    public static final ConnectionType BACNET_IPV6 = new ConnectionType("bacnetipv6");
    public static final ConnectionType BACNET_IP_SERVICE_PORT = new ConnectionType("bacnetipserviceport");
    public static final ConnectionType BACNET_EXTERNAL_DIALOUT = new ConnectionType("bacnetextdialout");
    public static final ConnectionType BACNET_RNET = new ConnectionType("bacnetrnet");
    public static final ConnectionType BACNET_SERIAL = new ConnectionType("bacnetserial");

    public static final ConnectionType BACNET_INTERNAL_DIALOUT = new ConnectionType("bacnetintdialout");
    public static final ConnectionType BACNET_INTERNAL_DIALIN = new ConnectionType("bacnetintdialin");

    public static final ConnectionType BACNET_SC = new ConnectionType("bacnetsc");

    public static final ConnectionType CMNET_IP = new ConnectionType("cmnetip");
    public static final ConnectionType CMNET_SERIAL = new ConnectionType("cmnetserial");

    public static final ConnectionType CMNET_INTERNAL_DIALOUT = new ConnectionType("cmnetintdialout");
    public static final ConnectionType CMNET_INTERNAL_DIALIN = new ConnectionType("cmnetintdialin");

    public static final ConnectionType CCN_IP = new ConnectionType("ccnip");

    /**
     * A private constructor keeps the set of instances closed, which is what makes the ==
     * comparisons in the predicates below valid identity checks.
     */
    private ConnectionType(String name)
    {
        super(name);
    }

    /**
     * This is the lookup table for fromString, so a constant left out of it cannot be parsed from
     * its string. It is declared after every constant because static initializers run in text
     * order, and an earlier position would fill it with nulls.
     */
    private static final ConnectionType[] enums =
            {
                    NO_CONNECT,
                    BACNET_IP,
                    BACNET_IPV6,
                    BACNET_IP_SERVICE_PORT,
                    BACNET_EXTERNAL_DIALOUT,
                    BACNET_RNET,
                    CMNET_IP,
                    CMNET_SERIAL,
                    CMNET_INTERNAL_DIALOUT,
                    CMNET_INTERNAL_DIALIN,
                    BACNET_INTERNAL_DIALIN,
                    BACNET_INTERNAL_DIALOUT,
                    BACNET_SERIAL,
                    CCN_IP,
                    BACNET_SC
            };


    /**
     * The base class method findConstant does the matching against the enums array. The method
     * declares CJDataValueException for a string it cannot match.
     */
    public static ConnectionType fromString(String val) throws CJDataValueException
    {
        return findConstant(enums, val);
    }

    public boolean supportsDiscovery()
    {
        // Discovery holds only for the IP-family BACnet types, RNET and SC. Serial, dial-up,
        // CMnet, CCN and NO_CONNECT return false.
        return this == BACNET_IP || this == BACNET_IPV6 ||  this == BACNET_RNET || this == BACNET_IP_SERVICE_PORT || this == BACNET_SC;
    }

    public boolean supportsDirectAccess()
    {
        // IPv6 and the service-port type support discovery but are left out of direct access.
        return this == BACNET_IP  || this == BACNET_RNET || this == BACNET_SC;
    }

    public boolean supportsBBMD()
    {
        // BBMD here and NAT below hold only for IPv4 BACnet. IPv6 gets FDR but neither of these.
        return this == BACNET_IP;
    }

    public boolean supportsFDR()
    {
        return this == BACNET_IP || this == BACNET_IPV6;
    }

    public boolean supportsNAT()
    {
        return this == BACNET_IP;
    }

    public boolean isFast()
    {
        return this == BACNET_IP || this == BACNET_IPV6 || this == BACNET_SC;
    }

    public boolean isBACnet()
    {
        // Covers every BACNET_ constant, so NO_CONNECT, CMnet and CCN types return false.
        return this == BACNET_EXTERNAL_DIALOUT
                || this == BACNET_INTERNAL_DIALIN
                || this == BACNET_INTERNAL_DIALOUT
                || this == BACNET_IP
                || this == BACNET_IPV6
                || this == BACNET_SC
                || this == BACNET_IP_SERVICE_PORT
                || this == BACNET_RNET
                || this == BACNET_SERIAL;
    }

    @Deprecated(since = "8.0")
    public boolean isBACnetIPConnectionType()
    {
        // Unlike isBACnet, this leaves out IPv6 and SC and counts only the IPv4 and service-port
        // types.
        return this == BACNET_IP || this == BACNET_IP_SERVICE_PORT;
    }

    public boolean isCMnet()
    {
        return this == CMNET_INTERNAL_DIALIN
                || this == CMNET_INTERNAL_DIALOUT
                || this == CMNET_IP
                || this == CMNET_SERIAL;
    }

    public boolean isCCN()
    {
        return this == CCN_IP;
    }

    public boolean isSupportedInHostedEnv()
    {
        // NO_CONNECT is in the hosted subset, so an unconnected type stays enabled in cloud mode.
        return this == CMNET_IP || this == BACNET_IP || this == BACNET_IPV6 || this == BACNET_SC
                || this == CCN_IP || this == NO_CONNECT;
    }

    /**
     * Returns whether this connection type is enabled. Outside a cloud environment every type is enabled,
     * otherwise only the types supported in a hosted environment.
     *
     * @return boolean value true/false
     */
    public boolean isEnabled()
    {
        // Either cloud flag on its own restricts types to the hosted subset; every type is enabled
        // only when both flags are false.
        if (!CJProduct.isCloudEnvironment() && !CJProduct.isCloudProduct())
        {
            return true;
        }
        else
        {
            return isSupportedInHostedEnv();
        }

    }
}
