/*
 * A non-breaking space cell whose preview draws NONBREAKING_SPACE_STANDIN_CHAR (U+00A4) as a
 * visible mark, while getCharacter reports U+00A0.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

import com.callazo.green.common.foundation.Style;

import java.awt.Dimension;

public class NonbreakingSpaceCell<CellType extends NonbreakingSpaceCell> extends CharacterCell<NonbreakingSpaceCell> {

    public final static char NONBREAKING_SPACE_STANDIN_CHAR = '\u00A4';
    public final static char NONBREAKING_SPACE_CHAR = '\u00A0';

    public NonbreakingSpaceCell(Style style) {
        super(NONBREAKING_SPACE_STANDIN_CHAR, style);
    }

    private NonbreakingSpaceCell(Character character) {
        super(character);
    }

    @Override
    public NonbreakingSpaceCell shallowCopy() {
        NonbreakingSpaceCell shallowCopy = new NonbreakingSpaceCell(character);
        shallowCopy.size = new Dimension(size);
        shallowCopy.previewImage = previewImage;
        return shallowCopy;
    }

    @Override
    public Character getCharacter() {
        return NONBREAKING_SPACE_CHAR;
    }
}
