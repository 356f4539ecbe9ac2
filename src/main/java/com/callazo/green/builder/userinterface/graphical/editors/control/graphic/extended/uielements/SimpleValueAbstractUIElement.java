/*
 * Base for elements whose property is one string in control storage. Subclasses make the component
 * from the stored value, read it back with getValue, and write to it with setValue. This class
 * reads storage on build and saves the component's value in saveImmediately, which also runs when
 * the editor closes. Stored changes are pushed into the component and then validated.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;

import java.util.Objects;

import javax.swing.JComponent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public abstract class SimpleValueAbstractUIElement<C extends JComponent> extends AbstractUIElement<C> {

    protected SimpleValueAbstractUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal controlInstance) {
        // Uses the shared SwingFactory.INSTANCE.
        this(descriptionInfo, controlInstance, SwingFactory.INSTANCE);
    }

    protected SimpleValueAbstractUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal<ControlStorageInternal> controlInstance, @NotNull SwingFactory swingFactory) {
        super(descriptionInfo, controlInstance, swingFactory);
    }

    @Override
    public void editorIsAboutToClose() {
        saveImmediately();
    }

    /**
     * Writes only on a real change, using Objects.equals so two nulls count as equal: with "a"
     * stored and "a" in the component, nothing is written.
     */
    protected void saveImmediately() {
        String value = getValue(component);
        String oldValue = controlStorage.getProperty(propertyID);

        if (!Objects.equals(value, oldValue)) {
            controlStorage.setProperty(propertyID, value);
        }
    }

    protected abstract String getValue(C component);

    protected abstract void setValue(C component, String currentValue);

    @NotNull
    public String getPropertyID() {
        return propertyID;
    }

    /**
     * Before the component is built this returns the stored value; after that, the component's
     * current value, which may not be saved yet.
     */
    public String getValue() {
        if (component == null) {
            return getStringValueInternal(propertyID);
        } else {
            return getValue(component);
        }
    }

    protected String getStringValueInternal(String propertyID) {
        return controlStorage.getProperty(propertyID);
    }

    @Override
    protected C createComponent(BuildUIHelper buildUIHelper) {
        String value = getStringValueInternal(propertyID);
        return createComponent(value, buildUIHelper);
    }

    protected abstract C createComponent(String currentValue, BuildUIHelper buildUIHelper);

    @Override
    public void propertyValueHasChanged() {
        String value = getStringValueInternal(propertyID);
        // Validating right after the update makes the error display follow changes made elsewhere.
        setValue(component, value);
        validateNow();
    }

    @Override
    String getValueForValidation() {
        return getValue();
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
