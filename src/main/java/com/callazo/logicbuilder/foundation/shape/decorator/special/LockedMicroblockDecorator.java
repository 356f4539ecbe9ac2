/*
 * Switches between the inherited trueImage and falseImage according to the text the expression
 * evaluates to for a value set.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.special;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableImageDecorator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Rectangle;

public class LockedMicroblockDecorator extends VariableImageDecorator {

    public static final String NAME = "locked-microblock-decoration";
    public LockedMicroblockDecorator(Rectangle bounds, Path expression) {
        this.expression = expression;
        this.origin.setLocation(bounds.x, bounds.y);
    }

    public String getName() {
        return NAME;
    }

    protected LBImage getImage(Evaluator evaluator, ValueSetIdentifier vsi) {
        String result = evaluator.evaluateTextValue(expression, vsi);
        // Matching ignores case, so "True" and "TRUE" count as locked; null or any other text, "1"
        // included, returns falseImage.
        boolean locked = result != null && "true".equalsIgnoreCase(result);
        if (locked)
            return trueImage;
        return falseImage;
    }

    public boolean isDynamic() {
        return true;
    }

}
