package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * For elements where there is a String value and that string can have characters which don't have to be valid.
 */
public abstract class AbstractTextUIElement<C extends JComponent> extends SimpleValueAbstractUIElement<C> {
    /**
     * Checks single characters in the string value, separately from the whole-value validator in
     * the base class.
     */
    @NotNull
    protected final CharacterValidator characterValidator;

    public AbstractTextUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal controlInstance, @NotNull CharacterValidator characterValidator) {
        super(descriptionInfo, controlInstance);
        this.characterValidator = characterValidator;
    }
}
