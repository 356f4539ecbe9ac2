/*
 * Adapts the builder's generic paste interaction to touch views. Each paste is forwarded to a
 * TouchViewPasteActuator together with the view director and language lookup fixed at
 * construction. Subclasses supply the view type this interaction handles.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public abstract class TouchViewPasteInteraction implements PasteInteraction {

    private TouchViewPasteActuator actuator;
    private ViewDirector viewDirector;
    private LanguageInfo lookup;

    public TouchViewPasteInteraction(TouchViewPasteActuator actuator,
                                     ViewDirector viewDirector, LanguageInfo lookup) {
        this.actuator = actuator;
        this.viewDirector = viewDirector;
        this.lookup = lookup;
    }

    @Override
    public void paste( View targetView, boolean mergeLayers ) {
        actuator.paste( targetView, viewDirector, lookup, mergeLayers );
    }

    @Override
    abstract public Class getViewType();

}
