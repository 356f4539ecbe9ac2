/*
 * Reports a failure during CCN discovery as a CcnException whose error number comes from a MSG
 * constant. Each constructor first turns its MSG into a number through getErrorNumber, then passes
 * that number to the superclass along with any message, cause or args. isFatal returns true for
 * every instance, including the subclasses shown, which don't override it.
 */
package com.callazo.green.core.ccn.exceptions;

import com.callazo.green.common.CcnException;

/**
 * Wrapping Exception for any CCN Discovery
 */
@SuppressWarnings({"ThrowableInstanceVariableUsage"})
public class CcnDiscoveryException extends CcnException
{

    //Error numbers in the 9000s that give the reason for a failure during discovery
    public enum MSG
    {
        NO_COMM_TO_GATEWAY,
        NO_SERVICE_FOR_CCN_CONNECTION,
        FAILED_EQ_BUILDER_START_UP,
        CONNECTION_NOT_AVAILABLE,
        NO_SITE_IN_DB,
        NO_GATEWAY_IN_DB,
        FAILED_APPLY_USER_CHANGES_FOR_DEVICE,
        ERROR_NOT_DEFINED,
        EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT,
        FAILED_TO_READ_POINT_VALUE,
        FAILED_TO_READ_TABLE,
        DISCOVERY_CREATION_IS_NOT_SUPPORTED,
        DISCOVERY_CREATION_IS_NOT_SUPPORTED_USE_OPEN_DISCOVERY,
        DISCOVERY_CREATION_IS_NOT_SUPPORTED_IN_THIS_PRODUCT,
        UPDATE_FROM_SAL_NOT_SUPPORTED_WITH_THIS_OPERATOR_OR_LICENSE;

        /**
         * The numbers don't follow the declaration order. For example,
         * DISCOVERY_CREATION_IS_NOT_SUPPORTED_IN_THIS_PRODUCT maps to 9014, while the constant
         * declared before it, USE_OPEN_DISCOVERY, maps to 9015.
         */
        public int getErrorNumber()
        {
            switch (this)
            {
                case NO_COMM_TO_GATEWAY:
                    return 9004;
                case NO_SERVICE_FOR_CCN_CONNECTION:
                    return 9005;
                case FAILED_EQ_BUILDER_START_UP:
                    return 9006;
                case CONNECTION_NOT_AVAILABLE:
                    return 9007;
                case NO_SITE_IN_DB:
                    return 9008;
                case NO_GATEWAY_IN_DB:
                    return 9009;
                case FAILED_APPLY_USER_CHANGES_FOR_DEVICE:
                    return 9010;
                case DISCOVERY_CREATION_IS_NOT_SUPPORTED:
                    return 9013;
                case DISCOVERY_CREATION_IS_NOT_SUPPORTED_USE_OPEN_DISCOVERY:
                    return 9015;
                case DISCOVERY_CREATION_IS_NOT_SUPPORTED_IN_THIS_PRODUCT:
                    return 9014;
                case ERROR_NOT_DEFINED:
                    return 9011;
                case UPDATE_FROM_SAL_NOT_SUPPORTED_WITH_THIS_OPERATOR_OR_LICENSE:
                    return 9016;
            }
            // EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, FAILED_TO_READ_POINT_VALUE and
            // FAILED_TO_READ_TABLE have no case, so all three return 9000 and share one error
            // number.
            return 9000;
        }
    }


    public CcnDiscoveryException(MSG msg)
    {
        super(msg.getErrorNumber());
    }

    public CcnDiscoveryException(MSG msg, String message, Throwable cause, Object[] args)
    {
        super(msg.getErrorNumber(), message, cause, args);
    }

    public CcnDiscoveryException(MSG msg, String message)
    {
        super(msg.getErrorNumber(), message, null);
    }

    public CcnDiscoveryException(MSG msg, Throwable cause)
    {
        // Only the cause is kept; the message and args are passed as null.
        super(msg.getErrorNumber(), null, cause, null);
    }

    public boolean isFatal()
    {
        return true;
    }
}
