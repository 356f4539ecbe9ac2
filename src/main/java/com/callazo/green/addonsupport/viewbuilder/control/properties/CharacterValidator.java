/*
 * Decides for each character whether it is valid and what may replace it.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

public interface CharacterValidator
{
    boolean isValid(char value);

    Character getReplacementCharacter(char value);
}
