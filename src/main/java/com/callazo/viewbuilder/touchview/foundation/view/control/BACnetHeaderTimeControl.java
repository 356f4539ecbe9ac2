/*
 * Behaves exactly like a BACnet time control, but reports HeaderTimeControl as its type and is
 * tagged with HeaderControl.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;

public class BACnetHeaderTimeControl extends BACnetTimeControl implements HeaderControl
{
    private static final String TYPE = "HeaderTimeControl";

    @Override
    public String getType()
    {
        return TYPE;
    }
}
