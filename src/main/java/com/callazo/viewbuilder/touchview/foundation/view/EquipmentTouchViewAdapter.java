/*
 * Spring registers this prototype-scoped adapter under the name EquipmentTouchViewAdapter and
 * builds a new one for each request. It pairs a new EquipmentTouchView with the selection,
 * actuator, view, copying and control-factory services by passing all of them to
 * TouchViewAdapter.init. It reports itself as ViewType.equipmentTouch.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.ControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenCopier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("EquipmentTouchViewAdapter")
@Scope("prototype")
public class EquipmentTouchViewAdapter extends TouchViewAdapter {

    @Autowired
    public EquipmentTouchViewAdapter(EquipmentTouchView touchView,
                                     EquipmentTouchViewInfo touchViewInfo,
                                     SelectionFacility selectionFacility,
                                     ViewLibrarian viewLibrarian,
                                     ActuatorsDirector actuatorsDirector,
                                     ViewDirector viewDirector,
                                     ScreenCopier screenCopier,
                                     ControlCopier controlCopier,
                                     EquipmentTouchViewControlFactory controlFactory) {
        // Java calls TouchViewAdapter's no-argument constructor implicitly before this line, so
        // the adapter holds its collaborators only after init has returned.
        super.init(touchView, touchViewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, controlFactory);
    }

    @Override
    public ViewType viewType() {
        return ViewType.equipmentTouch;
    }

    /**
     * Identical to the plus adapter's key, so both equipment views show the same title.
     */
    @Override
    public String getTitleResourceKey() {
        return "document-definition.touchview";
    }
}
