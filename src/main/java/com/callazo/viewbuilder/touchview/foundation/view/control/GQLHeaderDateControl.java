/*
 * Reuses the GQL date control unchanged as a header control, differing only in the fixed type name
 * it reports.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;

public class GQLHeaderDateControl extends GQLDateControl implements HeaderControl {

    private final static String TYPE = "HeaderDateControl";

    @Override
    public String getType() {
        return TYPE;
    }
}
