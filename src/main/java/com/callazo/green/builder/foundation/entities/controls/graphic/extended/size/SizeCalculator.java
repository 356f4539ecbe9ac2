/*
 * Adjusts a requested control size. It first raises each side to the definition's minimum, when
 * one exists, and then makes the two sides equal when the aspect ratio is locked.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.size;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;

import java.awt.Dimension;

public class SizeCalculator {
    public enum Field { Width, Height, Both };

    private ControlInstanceInternal controlInstance;

    public SizeCalculator(ControlInstanceInternal controlInstance) {
        this.controlInstance = controlInstance;
    }

    /**
     * The newSize object is changed in place and returned. For example, a new size of 30x50 with a
     * 40x40 minimum becomes 40x50. If the ratio is locked and Height changed, the width copies the
     * height, giving 50x50. With Width or Both, the height copies the width, giving 40x40.
     */
    public Dimension determineSize(Dimension currentSize, Dimension newSize, Field changedField) {

        // Go to control definition to get minimum size if available
        Dimension minimumSize = controlInstance.getControlDefinition().getMinimumSize(controlInstance);
        if (minimumSize != null) {
            newSize.width = Math.max(newSize.width, minimumSize.width);
            newSize.height = Math.max(newSize.height, minimumSize.height);
        }
        // Apply aspect ratio lock if enabled for this control
        if (controlInstance.getControlDefinition().isAspectRatioLocked()) {
            if (changedField == Field.Height) {
                newSize.width = newSize.height;
            } else {
                newSize.height = newSize.width;
            }
        }
        return newSize;
    }
}
