/*
 * Spring registers this prototype-scoped adapter under the name EquipmentTouchPlusViewAdapter and
 * builds a new one for each request. It pairs a new EquipmentTouchPlusView with the selection,
 * actuator, view, copying and control-factory services by handing all of them to
 * TouchViewAdapter.init. It reports itself as ViewType.equipmentTouchPlus.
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

@Component("EquipmentTouchPlusViewAdapter")
@Scope("prototype")
public class EquipmentTouchPlusViewAdapter extends TouchViewAdapter {

    /**
     * Wiring happens through init rather than a super constructor call, so Java first runs
     * TouchViewAdapter's no-argument constructor implicitly and the adapter is fully set up only
     * once init returns.
     */
    @Autowired
    public EquipmentTouchPlusViewAdapter(EquipmentTouchPlusView touchView,
                                         EquipmentTouchViewInfo touchViewInfo,
                                         SelectionFacility selectionFacility,
                                         ViewLibrarian viewLibrarian,
                                         ActuatorsDirector actuatorsDirector,
                                         ViewDirector viewDirector,
                                         ScreenCopier screenCopier,
                                         ControlCopier controlCopier,
                                         EquipmentTouchViewControlFactory controlFactory) {
        super.init(touchView, touchViewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, controlFactory);
    }

    @Override
    public ViewType viewType() {
        return ViewType.equipmentTouchPlus;
    }

    /**
     * Same key as EquipmentTouchViewAdapter, so the plain and plus equipment views share one title
     * resource.
     */
    @Override
    public String getTitleResourceKey() {
        return "document-definition.touchview";
    }
}
