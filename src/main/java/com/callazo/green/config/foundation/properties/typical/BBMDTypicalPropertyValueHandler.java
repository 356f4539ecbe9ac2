/*
 * Reports a device's BBMD state as text: "Assigned" or "Not Assigned" when automatic IP
 * configuration is on. Otherwise it returns an empty string rather than null.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class BBMDTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new BBMDTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        String bbmdstate = "";

        if (targetNode.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false)) // If Auto IP Config is not set, no BBMD State. So skip this check.
        {
            // This is reached only when AUTO_IP_CONFIG is true, and the node is then cast to
            // CoreHWDevice. So the flag may be true only on hardware device nodes.
            if (((CoreHWDevice) targetNode).getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER))
            {
                bbmdstate = "Assigned";
            }
            else
            {
                bbmdstate = "Not Assigned";
            }
        }
        return bbmdstate;
    }
}
