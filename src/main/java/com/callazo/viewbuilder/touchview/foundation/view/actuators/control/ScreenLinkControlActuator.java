/*
 * Gives screen-link controls an edit actuator built on the shared control-edit base; it adds no
 * operations and only passes the observable and token actuator on.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;

public class ScreenLinkControlActuator extends AbstractTouchViewControlEditActuator {

    public ScreenLinkControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

}
