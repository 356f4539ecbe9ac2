/*
 * A rectangular shape registered under the type "multiblock" that sets both no-receptacle side
 * offsets to 8.
 */
package com.callazo.logicbuilder.foundation.shape.primitives;

public class MultiblockShape extends RectangularShape {
    public MultiblockShape() {
        type = "multiblock";
    }

    protected int getNoInputsOffsetFromLeft() {
        return 8;
    }

    protected int getNoOutputsOffsetFromRight() {
        return 8;
    }
}
