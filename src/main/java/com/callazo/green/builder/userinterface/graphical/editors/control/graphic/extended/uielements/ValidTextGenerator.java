package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a copy of a text that keeps the characters the CharacterValidator accepts, puts the
 * validator's replacement character in place of invalid ones, and drops invalid characters
 * that have no replacement.
 */
public class ValidTextGenerator
{
    @NotNull private CharacterValidator characterValidator;
    /**
     * The builder is reused between calls, so one generator instance must not be used from two
     * threads at once.
     */
    @NotNull private StringBuilder builder = new StringBuilder();

    public ValidTextGenerator(@NotNull CharacterValidator characterValidator)
    {
        this.characterValidator = characterValidator;
    }

    public String generateValidString(String text)
    {
        // Clears the output of the previous call. For example, with '-' as the replacement for '
        // ', "a b" becomes "a-b"; with no replacement it becomes "ab".
        builder.setLength(0);
        for (int index = 0; index < text.length(); index++)
        {
            char character = text.charAt(index);
            if (characterValidator.isValid(character))
            {
                builder.append(character);
            }
            else
            {
                Character newValue = characterValidator.getReplacementCharacter(character);
                if (newValue != null)
                {
                    builder.append(newValue);
                }
            }
        }
        return builder.toString();
    }
}
