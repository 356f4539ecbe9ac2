/*
 * Marks a label control as a header, and accepts every language value.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;

public class HeaderLabelControl extends LabelControl implements HeaderControl {
    @Override
    public boolean validateLanguageValue(String value) {
        return true;
    }
}
