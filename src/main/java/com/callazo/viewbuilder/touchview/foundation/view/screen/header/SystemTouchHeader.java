/*
 * Marks a header as system touch; since it is not an EquipmentTouchHeader or PIC6TouchHeader, the
 * factory gives it the system-touch home image and the alarm manager link.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

/**
 * System Touch header
 */
public class SystemTouchHeader extends Header {

    @Deprecated
    SystemTouchHeader() {
        super();
    }

    public SystemTouchHeader(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        super(touchView, touchViewControlFactory, screenNameKey);
    }

    @Override
    public Header copy() {
        // The deprecated no-argument constructor serves copy and subclasses; the new instance is
        // then passed to super.copy.
        Header copy = new SystemTouchHeader();
        super.copy(copy);
        return copy;
    }
}
