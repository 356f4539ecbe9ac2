/*
 * Specialises the touch view paste interaction for custom touch views. The paste actuator, view
 * director and language lookup go straight to the superclass, and getViewType always reports the
 * CustomTouchViewAdapter class.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;

public class CustomTouchViewPasteInteraction extends TouchViewPasteInteraction {


    public CustomTouchViewPasteInteraction(TouchViewPasteActuator actuator, ViewDirector viewDirector, LanguageInfo lookup) {
        super(actuator, viewDirector, lookup);
    }

    @Override
    public Class getViewType() {
        return CustomTouchViewAdapter.class;
    }
}
