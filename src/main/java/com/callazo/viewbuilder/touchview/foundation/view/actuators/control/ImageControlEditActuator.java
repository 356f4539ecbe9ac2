/*
 * Declares the image control edit actuator, which adds no operations. Its constructor only
 * forwards the observable and token actuator to the superclass, in swapped order.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;

public class ImageControlEditActuator extends AbstractTouchViewControlEditActuator {
    public ImageControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }


}
