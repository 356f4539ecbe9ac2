/*
 * Binds a CustomTouchView to the editor's view machinery. It reports the customTouch view type and
 * a title resource key. Before base screen initialization it has CustomTouchViewConfigurator
 * choose the control and screen factories. On undo it restores the translation files, theme and
 * header buttons, and redraws include the active header button adapters.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.ControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenCopier;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("CustomTouchViewAdapter")
@Scope("prototype")
public class CustomTouchViewAdapter extends TouchViewAdapter {
    /**
     * Default title resource key, which setResourceKey can replace.
     */
    private String resourceKey = "document-definition.customtouchview";

    @Autowired
    public CustomTouchViewAdapter(CustomTouchView touchView,
                                  CustomTouchViewInfo touchViewInfo,
                                  SelectionFacility selectionFacility,
                                  ViewLibrarian viewLibrarian,
                                  ActuatorsDirector actuatorsDirector,
                                  ViewDirector viewDirector,
                                  ScreenCopier screenCopier,
                                  ControlCopier controlCopier) {
        super(touchView, touchViewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier);
    }

    @Override
    public ViewType viewType() {
        return ViewType.customTouch;
    }

    @Override
    public String getTitleResourceKey() {
        return resourceKey;
    }

    @JsonIgnore
    @Override
    public void setControlFactory(TouchViewControlFactory touchViewControlFactory) {
        // Also rebuilds the header button library from the new factory and this view, so every
        // factory change reaches the header buttons.
        controlFactory = touchViewControlFactory;
        ((CustomTouchView)getTouchView()).getCustomHeaderButtonLibrarian().initCustomButtonLibrary(touchViewControlFactory, getTouchView());
    }


    @Override
    public void initializeViewScreens(){
        // Factories must be chosen before the base initializes screens. This throws if the view
        // has no target device attributes.
        new CustomTouchViewConfigurator().configure(this);
        super.initializeViewScreens();
    }

    public void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    @Override
    public void recover(UndoRedoToken undoRedoToken) {
        clearSelection();
        TouchViewAdapter beforeView = (TouchViewAdapter) undoRedoToken.getBeforeView();
        CustomTouchView beforeTouchView = (CustomTouchView) beforeView.getTouchView();
        CustomTouchView touchView = (CustomTouchView) getTouchView();

        // Restores the custom state from the snapshot before the base recovers the rest. The theme
        // is restored by name through this view's theme director. The header button librarian
        // object is shared with the snapshot rather than copied.
        touchView.setTranslationResources(beforeTouchView.getTranslationResources());
        touchView.setTheme(beforeTouchView.getTheme());
        touchView.setCustomHeaderButtonLibrarian(beforeTouchView.getCustomHeaderButtonLibrarian());
        super.recover(undoRedoToken);
    }

    @Override
    public void redrawControls() {
        // Depends on the collected list being mutable, since the header button adapters are
        // appended before the redraw.
        List<Control> redrawControlsList = touchView.collectSelectableContainerControls();
        redrawControlsList.addAll(((CustomTouchView)touchView).collectActiveCustomHeaderButtonControlAdapters());
        redrawControls(redrawControlsList);
    }

    @Override
    public List getViewPropertiesEffectedSnapshotObjects() {
        // Screens whose headers use an active header button aspect type.
        return ((CustomTouchView)touchView).getViewPropertiesEffectedScreens();
    }

}
