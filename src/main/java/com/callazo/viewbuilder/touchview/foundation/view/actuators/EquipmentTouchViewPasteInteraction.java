/*
 * Pairs the inherited touch view paste interaction with a view type supplied by the caller at
 * construction, which getViewType returns unchanged. The paste actuator, view director and
 * language lookup pass straight to the superclass.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class EquipmentTouchViewPasteInteraction extends TouchViewPasteInteraction {

    private final Class viewType;

    public EquipmentTouchViewPasteInteraction(Class viewType, TouchViewPasteActuator actuator, ViewDirector viewDirector, LanguageInfo lookup) {
        super(actuator, viewDirector, lookup);
        this.viewType = viewType;
    }

    @Override
    public Class getViewType() {
        return viewType;
    }
}
