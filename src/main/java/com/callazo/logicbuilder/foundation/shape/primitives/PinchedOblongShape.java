/*
 * An oblong shape that differs from its parent only by the type name "pinched-oblong".
 */
package com.callazo.logicbuilder.foundation.shape.primitives;

public class PinchedOblongShape extends OblongShape {

    PinchedOblongShape() {
        super("pinched-oblong");
    }
}
