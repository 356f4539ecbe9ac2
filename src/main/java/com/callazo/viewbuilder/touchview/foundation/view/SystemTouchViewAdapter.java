/*
 * Specializes TouchViewAdapter for system touch views as a Spring prototype bean. Spring builds
 * each instance from injected collaborators, and the constructor hands them all to the inherited
 * init. The two overrides then report the view kind and a title key. Because of prototype scope,
 * every lookup, such as TouchViewFactory.createSystemTouchViewAdapter, gets a new adapter.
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

/**
 * This bean name is the string TouchViewFactory passes to getBean, so renaming it breaks that
 * lookup.
 */
@Component("SystemTouchViewAdapter")
@Scope("prototype")
public class SystemTouchViewAdapter extends TouchViewAdapter {

    @Autowired
    public SystemTouchViewAdapter(SystemTouchView touchView,
                                  SystemTouchViewInfo touchViewInfo,
                                  SelectionFacility selectionFacility,
                                  ViewLibrarian viewLibrarian,
                                  ActuatorsDirector actuatorsDirector,
                                  ViewDirector viewDirector,
                                  ScreenCopier screenCopier,
                                  ControlCopier controlCopier,
                                  @Qualifier("systemTouchViewControlFactory") SystemTouchViewControlFactory controlFactory) {
        super();
        // Every collaborator reaches the base class only through this single init call, in this
        // argument order.
        init(touchView, touchViewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, controlFactory);
    }

    @Override
    public ViewType viewType() {
        return ViewType.systemTouch;
    }

    @Override
    public String getTitleResourceKey() {
        // Returns a resource key rather than display text, so changing it changes which title
        // entry is used.
        return "document-definition.systemtouchview";
    }
}
