/*
 * Formats a node's CMnet address as site, gateway, module and program joined by commas. The values
 * are filled in by getSGMP on a fresh CmnetAddressInfo.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;

public class CMnetDeviceAddressTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new CMnetDeviceAddressTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)              // Insert CMNet addressing
    {
        try
        {
            CmnetAddressInfo address = new CmnetAddressInfo();

            targetNode.getSGMP(address);

            return address.site + "," + address.gateway + "," + address.module + "," + address.program;

        } catch (Exception e)
        {
            // Any exception from getSGMP or the formatting gives an empty string instead of null.
            return "";
        }
    }

}
