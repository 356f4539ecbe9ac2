/*
 * Marks a header as equipment touch, which makes HeaderAspectFactory choose the touch-view home
 * image and the AlarmScreen link for it and its subclasses.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

/**
 * Equipment Touch header
 */
public class EquipmentTouchHeader extends Header {

    EquipmentTouchHeader() {
        super();
    }

    public EquipmentTouchHeader(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        super(touchView, touchViewControlFactory, screenNameKey);
    }

    @Override
    public Header copy() {
        // Subclasses must override copy to return their own type, else their copies become plain
        // EquipmentTouchHeader.
        Header copy = new EquipmentTouchHeader();
        super.copy(copy);
        return copy;
    }
}
