/*
 * A CharacterValidator that accepts every character and so never supplies a replacement; the
 * shared constant is the default when no validator is given.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;

public class AllowEverythingCharacterValidator implements CharacterValidator {
    public final static AllowEverythingCharacterValidator ALLOW_EVERYTHING_CHARACTER_VALIDATOR = new AllowEverythingCharacterValidator();

    @Override
    public boolean isValid(char c) {
        return true;
    }

    @Override
    public Character getReplacementCharacter(char c) {
        return null;
    }
}
