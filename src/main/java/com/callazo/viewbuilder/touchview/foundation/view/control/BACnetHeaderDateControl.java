/*
 * Reuses every BACnet date behaviour unchanged, only reporting HeaderDateControl as its type and
 * carrying the HeaderControl marker.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;

public class BACnetHeaderDateControl extends BACnetDateControl implements HeaderControl
{
    private static final String TYPE = "HeaderDateControl";

    @Override
    public String getType(){return TYPE;}
}
