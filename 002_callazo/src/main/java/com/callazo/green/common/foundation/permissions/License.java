package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;

import java.util.List;

/**
 * What the product licence says about permissions: the licence holder's permissions id and the
 * sales channels (vendors) it covers. Read from the loaded licence; without one there is no id
 * and no channel.
 */
public class License
{
    private License()
    {
    }

    /**
     * @return the licence holder's id as author of protected files (empty without a licence)
     */
    public static PermissionsId getPermissionsId()
    {
        return new PermissionsId(CJProduct.getPermissionsId());
    }

    private static List<String> getChannels()
    {
        return CJProduct.getSupportedChannels();
    }

    /**
     * @return the channels of the licence, all active
     */
    public static SupportedVendors getSupportedVendors()
    {
        return new SupportedVendors(getChannels());
    }

    public static boolean channelIsSupported(VendorId vendorId)
    {
        for (String channel : getChannels())
        {
            if (new VendorId(channel).equals(vendorId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the licence covers more than one channel
     */
    public static boolean isMultiChannel()
    {
        return getChannels().size() > 1;
    }

    /**
     * @return whether files can be made for chosen vendors, which needs several channels
     */
    public static boolean supportsTargetVendors()
    {
        return isMultiChannel();
    }

    /**
     * @return the permissions new files start with: nothing restricted
     */
    public static Permissions getPermissions()
    {
        return new Permissions();
    }
}
