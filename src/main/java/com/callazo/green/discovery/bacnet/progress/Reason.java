/*
 * Reasons a discovered router or device is reported as a problem, each with a fixed message key
 * and an English message. Three messages end in ": ", ready for a detail to follow, while
 * DUPLICATE_DEVICE_ID's message is a full sentence with nothing after it.
 */
package com.callazo.green.discovery.bacnet.progress;

public enum Reason
{
    WRONG_HOME_NETWORK
            {
                @Override
                public String getKey()
                {
                    return "Discovery_Router_is_not_on_ip_network";
                }

                // Has no @Override annotation, unlike getKey, yet it still implements the abstract
                // getMessage; the same holds in every constant.
                public String getMessage()
                {
                    return "Router is not on the same IP network as iVu server: ";
                }
            },
    VENDOR_ID_IS_NOT_SUPPORTED
            {
                @Override
                public String getKey()
                {
                    return "Discovery_Router_has_wrong_vendor_id";
                }

                public String getMessage()
                {
                    return "Router has a different vendor Id: ";
                }
            },
    UNCONFIGURED_DEVICE
            {
                @Override
                public String getKey()
                {
                    return "Discovered_Device_ID_is_not_configured";
                }

                public String getMessage()
                {
                    return "BACnet device Id is not set: ";
                }
            },
    DUPLICATE_DEVICE_ID
            {
                @Override
                public String getKey()
                {
                    return "Device_With_This_Device_Id_Already_Exists";
                }

                public String getMessage()
                {
                    return "Duplicate BACnet Device Ids are not permitted";
                }
            };

    /**
     * Abstract, so each constant must supply both a key and a message.
     */
    public abstract String getKey();

    public abstract String getMessage();
}
