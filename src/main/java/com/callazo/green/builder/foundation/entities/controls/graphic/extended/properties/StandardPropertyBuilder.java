/*
 * A fluent, single-use builder that fills a PropertyInfo with flags, validators and listeners. One
 * of the buildAs calls then sets the property's type and a string initial value and adds it to the
 * control's properties definition. The constructor rejects an id that the definition already holds
 * by throwing InvalidConfigurationException. Every setter and build step calls checkState first,
 * and building clears the held info, so any call after a build throws. The microblock-path flag is
 * kept on the builder, not on the info, and is handed to the definition only at build time.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;
import com.callazo.green.addonsupport.viewbuilder.control.specification.InvalidConfigurationException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardPropertyBuilder implements PropertyBuilder {
    @Nullable
    private PropertyInfo propertyInfo;

    /**
     * Read only by buildInternal, where it is passed to addProperty alongside the info.
     */
    private boolean isMicroblockPath = false;

    @NotNull
    private ControlPropertiesDefinition controlPropertiesDefinition;

    public StandardPropertyBuilder(@NotNull ControlPropertiesDefinition controlPropertiesDefinition, @NotNull PropertyInfo propertyInfo) {
        this.controlPropertiesDefinition = controlPropertiesDefinition;
        this.propertyInfo = propertyInfo;

        // The duplicate check runs once, here; buildInternal does not repeat it before adding the
        // property.
        verifyPropertyDoesNotAlreadyExist(controlPropertiesDefinition, propertyInfo.getPropertyID());
    }

    private void verifyPropertyDoesNotAlreadyExist(ControlPropertiesDefinition controlPropertiesDefinition, String propertyName) {
        if (controlPropertiesDefinition.hasProperty(propertyName)) {
            throw new InvalidConfigurationException("Property '" + propertyName + "' already defined.");
        }
    }

    @NotNull
    public PropertyBuilder isSearchable() {
        checkState();
        propertyInfo.isSearchable(true);
        return this;
    }

    @NotNull
    public PropertyBuilder affectsPreview() {
        checkState();
        propertyInfo.affectsPreview(true);
        return this;
    }

    @NotNull
    public PropertyBuilder affectsSize() {
        checkState();
        propertyInfo.affectsSize(true);
        return this;
    }

    @NotNull
    public PropertyBuilder isMicroblockPath() {
        checkState();
        isMicroblockPath = true;
        return this;
    }

    /**
     * Initial values are stored as strings, e.g. buildAsFloat(1.5f) stores "1.5",
     * buildAsInteger(7) stores "7" and buildAsBoolean(true) stores "true".
     */
    public void buildAsBoolean(boolean initialValue) {
        buildInternal(PropertyType.Boolean, Boolean.toString(initialValue));
    }

    public void buildAsFloat(float initialValue) {
        buildInternal(PropertyType.Float, Float.toString(initialValue));
    }

    public void buildAsInteger(int initialValue) {
        buildInternal(PropertyType.Integer, Integer.toString(initialValue));
    }

    public void buildAsString(String initialValue) {
        buildInternal(PropertyType.String, initialValue);
    }

    /**
     * Takes no value from the caller; the stored initial value is an empty string.
     */
    public void buildAsResource() {
        buildInternal(PropertyType.Resource, "");
    }

    public void buildAsOther(String initialValue) {
        buildInternal(PropertyType.Other, initialValue);
    }


    /**
     * Type and initial value are set before the info is added, so the definition receives a
     * complete property. The info is cleared only after addProperty returns, so if that call
     * throws, the builder can still be used.
     */
    private void buildInternal(PropertyType type, String initialValue) {
        checkState();
        propertyInfo.setType(type);
        propertyInfo.setInitialValue(initialValue);
        controlPropertiesDefinition.addProperty(propertyInfo.getPropertyID(), propertyInfo, isMicroblockPath);
        // Clearing the info makes every later call fail in checkState, which enforces single use.
        propertyInfo = null;
    }

    @NotNull
    public PropertyBuilder setValidator(Validator validator) {
        checkState();
        propertyInfo.setValidator(validator);
        return this;
    }

    @NotNull
    public PropertyBuilder setValueChangeListener(ValueChangeListener valueChangeListener) {
        checkState();
        propertyInfo.setValueChangeListener(valueChangeListener);
        return this;
    }

    /**
     * Passes the listed ids to the info as one array; a call with no arguments passes an empty
     * array.
     */
    @NotNull
    public PropertyBuilder validatePropertiesIfChanged(String... properties) {
        checkState();
        propertyInfo.addPropertiesToValidateOnChange(properties);
        return this;
    }

    @NotNull
    public PropertyBuilder setCharacterValidator(@NotNull CharacterValidator characterValidator) {
        checkState();
        propertyInfo.setCharacterValidator(characterValidator);
        return this;
    }

    @NotNull
    public PropertyBuilder affectsUiStateOfOtherProperties(@NotNull UiStateHandler uiStateHandler) {
        checkState();
        propertyInfo.setUiStateHandler(uiStateHandler);
        return this;
    }

    /**
     * Guards every mutator and build step. Reuse after a build is signalled with a plain
     * RuntimeException, not InvalidConfigurationException.
     */
    private void checkState() {
        if (propertyInfo == null) {
            throw new RuntimeException("Cannot reuse PropertyBuilders once build() is called.");
        }
    }

    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
