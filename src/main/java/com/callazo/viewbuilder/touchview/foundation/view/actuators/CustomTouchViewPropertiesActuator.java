/*
 * Applies property edits to custom touch views, here the swap of a custom header button control
 * for one aspect type. The new control arrives wrapped in an adapter. It is checked against the
 * aspects the view supports and against the control the view's header button librarian already
 * holds, and only a real change is applied. When the swap turns a button's screen link off, every
 * custom screen header on the view drops that aspect. The change then goes out to the modification
 * observable and to the view's screen change listeners.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.CustomHeaderButtonLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import org.jetbrains.annotations.Nullable;

public class CustomTouchViewPropertiesActuator extends TouchViewPropertiesActuator {


    public CustomTouchViewPropertiesActuator(ViewDirector viewDirector, ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(viewDirector, modificationObservable, undoRedoTokenActuator);
        // Replaces the inherited hint with a fresh one, which this class clears and refills on
        // each successful replacement.
        this.entityModificationHint = new EntityModificationHint();
    }

    /**
     * Returns true only when the adapter wraps a CustomHeaderButtonControl, the view supports its
     * aspect type, and the librarian's current control for that aspect is not equal to it. A null
     * adapter, any other control type, an unsupported aspect or an equal control all return false
     * with nothing changed. No undo snapshot is taken here.
     */
    public boolean replaceCustomHeaderButtonControl(@Nullable TouchViewControlAdapter touchViewControlAdapter, CustomTouchViewAdapter customTouchViewAdapter) {
        if (touchViewControlAdapter != null && touchViewControlAdapter.getTouchViewControl() instanceof CustomHeaderButtonControl) {
            CustomHeaderButtonControl newCustomHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter.getTouchViewControl();
            CustomTouchView touchView = (CustomTouchView) customTouchViewAdapter.getTouchView();
            if (touchView.isSupportedCustomHeaderButtonAspect(newCustomHeaderButtonControl.getAspectType())) {
                boolean newButtonLinkEnabled = ((ScreenLink)newCustomHeaderButtonControl).isLinkEnabled();
                CustomHeaderButtonLibrarian customHeaderButtonLibrarian = touchView.getCustomHeaderButtonLibrarian();
                CustomHeaderButtonControl oldCustomHeaderButtonControl = customHeaderButtonLibrarian.getCustomHeaderButtonControl(newCustomHeaderButtonControl.getAspectType());
                boolean oldButtonLinkEnabled = ((ScreenLink)oldCustomHeaderButtonControl).isLinkEnabled();
                // True only for a change from enabled to disabled. Old true and new false gives
                // true, while false to true, or the same value on both sides, gives false.
                boolean linkedEnabledWasTurnedOff = oldButtonLinkEnabled && !newButtonLinkEnabled;
                if (!oldCustomHeaderButtonControl.equals(newCustomHeaderButtonControl)) {
                    entityModificationHint.clear();
                    entityModificationHint.addHint(Hint.ViewNotModified);
                    touchView.getCustomHeaderButtonLibrarian().replaceScreenLinkControl(touchViewControlAdapter);
                    if(linkedEnabledWasTurnedOff) {
                        //then we need to remove the aspect type from any Custom Screen Headers using it.
                        Aspect.Type aspectType = newCustomHeaderButtonControl.getAspectType();
                        for(Screen screen : touchView.getScreens()) {
                            if(screen instanceof CustomScreen) {
                                ((CustomScreen) screen).getHeader().stopUsingAspectType(aspectType);
                            }
                        }
                    }
                    // The notice goes out after the librarian swap and any header clean-up, so
                    // listeners see the active custom header button adapters in their final state,
                    // tagged ViewNotModified.
                    modificationObservable.notifyChange(touchView.collectActiveCustomHeaderButtonControlAdapters(), customTouchViewAdapter, this, entityModificationHint);
                    customTouchViewAdapter.notifyScreensChangeListeners();
                    return true;
                }
            }
        }
        return false;
    }
}
