/*
 * Spring registers this prototype-scoped adapter under the name SystemTouchPlusViewAdapter. It
 * pairs a new SystemTouchPlusView with the selection, actuator, view, copying and control-factory
 * services by passing them all to TouchViewAdapter.init. It reports itself as
 * ViewType.systemTouchPlus and uses a system-specific title key.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.ControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenCopier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SystemTouchPlusViewAdapter")
@Scope("prototype")
public class SystemTouchPlusViewAdapter extends TouchViewAdapter {

    /**
     * The Qualifier selects the bean named systemTouchViewControlFactory, so injection still
     * resolves when several SystemTouchViewControlFactory beans exist. TouchViewAdapter's
     * no-argument constructor runs implicitly before init.
     */
    @Autowired
    public SystemTouchPlusViewAdapter(SystemTouchPlusView touchView,
                                      SystemTouchViewInfo touchViewInfo,
                                      SelectionFacility selectionFacility,
                                      ViewLibrarian viewLibrarian,
                                      ActuatorsDirector actuatorsDirector,
                                      ViewDirector viewDirector,
                                      ScreenCopier screenCopier,
                                      ControlCopier controlCopier,
                                      @Qualifier("systemTouchViewControlFactory")SystemTouchViewControlFactory controlFactory) {
        super.init(touchView, touchViewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, controlFactory);
    }

    @Override
    public ViewType viewType() {
        return ViewType.systemTouchPlus;
    }

    /**
     * Differs from the equipment adapters' key, so system views get their own title.
     */
    @Override
    public String getTitleResourceKey() {
        return "document-definition.systemtouchview";
    }
}
