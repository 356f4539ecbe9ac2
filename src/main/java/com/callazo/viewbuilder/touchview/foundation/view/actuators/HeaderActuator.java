/*
 * Edits the aspects shown in a custom screen's header: turning an aspect on or off, selecting one,
 * and moving one up or down in order. Each change that alters the layout brackets the header edit
 * with snapshots of the screen taken through the token actuator. It then recomputes header
 * locations for the screen's language value key and records one undo step under the header aspects
 * descriptor. Finally it notifies the modification observable with the header's selectable
 * controls. Selecting an aspect is passed straight to the header, with no undo step or
 * notification.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.AbstractTouchViewControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;

import java.util.Arrays;

public class HeaderActuator extends AbstractTouchViewControlEditActuator {

    private ControlLibrarianDirector controlLibrarianDirector;

    public HeaderActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ControlLibrarianDirector controlLibrarianDirector) {
        super(undoRedoTokenActuator, modificationObservable);
        this.controlLibrarianDirector = controlLibrarianDirector;
    }


    /**
     * Does nothing when the header already matches the requested state, so repeated calls add no
     * undo steps. The control factory comes from the librarian the director holds for this view.
     * It must be a TouchViewControlFactory, because the header builds or drops the aspect's
     * control through it.
     */
    public void useAspect(Aspect.Type aspectType, boolean use, CustomScreen customScreen, TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        Header header = customScreen.getHeader();
        if (use != header.isUsed(aspectType)) {
            beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
            TouchViewControlFactory touchViewControlFactory = (TouchViewControlFactory) controlLibrarianDirector.getControlLibrarian(touchViewAdapter);
            header.useAspect(aspectType, use, touchViewAdapter.getTouchView(), touchViewControlFactory);
            header.updateLocations(touchViewAdapter.getTouchView(), customScreen.getLanguageValueKey());
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
            // Turning an aspect on or off can shift both the positions and the sizes of header
            // controls, so both hints are set. The move methods set only BoundaryChanged.
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LocationChanged);
            hint.addHint(Hint.BoundaryChanged);
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "touchview-event-descriptor.header.aspects");
            // Removal is announced after the undo step is recorded and before the change notice.
            // It uses the control the header still relates to the aspect, and if none is returned,
            // no removal is sent.
            if(!use) {
                //then we need to clean up the residual control.
                TouchViewControlAdapter unusedControl = header.fetchRelatedControl(aspectType);
                if(unusedControl != null) {
                    modificationObservable.notifyRemoval(Arrays.asList(unusedControl), touchViewAdapter, modifiedBy);
                }
            }
            modificationObservable.notifyChange(header.fetchSelectableControls(), touchViewAdapter, modifiedBy, hint);
            touchViewAdapter.notifyScreensChangeListeners();
            // Of the methods here, only useAspect calls resetToken once its notifications are out.
            resetToken();
        }
    }


    public void selectAspect(Aspect.Type aspectType, CustomScreen customScreen) {
        Header header = customScreen.getHeader();
        header.selectAspect(aspectType);
    }


    public void moveAspectUp(Aspect.Type aspectType, CustomScreen customScreen, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        Header header = customScreen.getHeader();
        // The before snapshot is taken ahead of the move attempt. When moveAspectUp reports false,
        // no location update, undo step or notification follows.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
        if(header.moveAspectUp(aspectType)) {
            header.updateLocations(touchViewAdapter.getTouchView(), customScreen.getLanguageValueKey());
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "touchview-event-descriptor.header.aspects");
            modificationObservable.notifyChange(header.fetchSelectableControls(), touchViewAdapter, modifiedBy, hint);
        }
    }


    /**
     * Mirrors moveAspectUp in the other direction, with the same snapshot order, BoundaryChanged
     * hint and descriptor key.
     */
    public void moveAspectDown(Aspect.Type aspectType, CustomScreen customScreen, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        Header header = customScreen.getHeader();
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
        if(header.moveAspectDown(aspectType)) {
            header.updateLocations(touchViewAdapter.getTouchView(), customScreen.getLanguageValueKey());
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, customScreen);
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "touchview-event-descriptor.header.aspects");
            modificationObservable.notifyChange(header.fetchSelectableControls(), touchViewAdapter, modifiedBy, hint);
        }
    }
}
