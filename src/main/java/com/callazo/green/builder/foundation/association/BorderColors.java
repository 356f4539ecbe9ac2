package com.callazo.green.builder.foundation.association;

import com.callazo.green.common.foundation.color.ColorList;

import java.awt.Color;
import java.util.Collection;

/**
 * The colours that mark zone borders for border-colour zone detection; black unless the user
 * chooses others.
 */
public class BorderColors extends ColorList {
    public BorderColors() {
        super();
    }

    public BorderColors(Collection<Color> colors) {
        super(colors);
    }

    @Override
    public BorderColors copy() {
        // Returns a BorderColors, so callers keep the subtype.
        return new BorderColors(this);
    }
}
