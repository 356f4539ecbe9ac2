/*
 * Decides the autogen flag for each network node of type 202 and stores it with setAutoGen. The
 * flag stays false unless the network's parent is a CoreBACnetHWDevice. In that case an autogen
 * override parameter is chosen from the media type and port. A non-blank value in that parameter
 * decides the flag. Otherwise the flag is true only when the network-number override equals 65535.
 */
package com.callazo.green.core.upgrade.sr21.processor;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.upgrade.Processor;

/**
 * Populates private field autogen in CoreNetwork for migrating the autogen state from instance override
 * parameter to the network itself
 */

public class SetAutoGenAttribute implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        if (node.getNodeType() == 202)
        {
            CoreNetwork cn = (CoreNetwork)node;
            final int portIdentifier = cn.getPortIdentifier();
            MediaType mt = cn.getMediaType();

            // Networks under any other kind of parent keep this default and are still written as
            // false.
            boolean auto_gen = false;

            if (cn.getParent() instanceof CoreBACnetHWDevice)
            {
                CoreBACnetHWDevice cbhwd = (CoreBACnetHWDevice)cn.getParent();
                String value = null;
                try {
                    value = InstanceOverrideParameter.getParameter(cn).getValue(cbhwd);
                } catch (CJException e) {
                    // The fallback "0" always makes isValueMagic return false.
                    value = "0"; //if networknumber parameter is invalid, assume that autogen should be false
                }

                // This is null for media and port combinations that have no autogen parameter,
                // such as BACNET_IP on port 2.
                InstanceOverrideParameter ipo = getAutoGenIPOForType(cn, portIdentifier, mt);

                if (ipo != null) {
                    String attributeValue = ipo.getValue(cbhwd);
                    // A missing or empty explicit setting falls back to the network-number test.
                    if (attributeValue == null || attributeValue.equals("")) {
                        auto_gen = isValueMagic(value);
                    } else {
                        // Only a case-insensitive "true" counts, so "TRUE" gives true while "yes"
                        // or "1" give false.
                        auto_gen = ipo.getValue(cbhwd).equalsIgnoreCase("true");
                    }
                } else { // a network number of 65535 marks the network as auto-generated
                    auto_gen = isValueMagic(value);
                }
            }

            cn.setAutoGen(auto_gen);
        }
    }

    /**
     * Returns true only for an exact parse to 65535: "65535" gives true, "0" gives false, and null
     * or "abc" throw NumberFormatException and give false.
     */
    private boolean isValueMagic(String value) {
        try {
            int networkNumber = Integer.parseInt(value);
            if (networkNumber != 65535)
                return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
    /**
     * For ARCNET and MS_TP, port 1 maps to the network 1 parameter and any other port maps to
     * network 2. BACNET_IP maps only on port 1.
     */
    private InstanceOverrideParameter getAutoGenIPOForType(CoreNetwork network, int portIdentifier, MediaType mt)
    {
        if (mt == MediaType.ARCNET) {
            if (portIdentifier == 1)
                return InstanceOverrideParameter.AUTO_ARCNET_NETWORK_1;
            else
                return InstanceOverrideParameter.AUTO_ARCNET_NETWORK_2;
        } else if (mt == MediaType.MS_TP) {
            if (portIdentifier == 1)
                return InstanceOverrideParameter.AUTO_MSTP_NETWORK_1;
            else
                return InstanceOverrideParameter.AUTO_MSTP_NETWORK_2;
        } else if (mt == MediaType.BACNET_IP && portIdentifier == 1) {
            return InstanceOverrideParameter.AUTO_IP_NETWORK_1;
        }
        return null;
    }
}
