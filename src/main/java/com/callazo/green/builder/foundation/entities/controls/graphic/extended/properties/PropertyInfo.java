package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one control property: its type, its default value, and the hooks called when it is
 * edited. The description field holds a lookup key that subclasses resolve in different ways.
 */
public class PropertyInfo {
    @NotNull
    private String propertyID;
    @NotNull
    protected String description;
    @Nullable
    private String initialValue;
    private boolean isSearchable;
    private boolean affectsPreview;
    private boolean affectsSize;
    /**
     * This default applies only to the short constructor. The full constructor overwrites it with
     * its type argument, even when that argument is null.
     */
    private PropertyType type = PropertyType.String;
    @Nullable
    private ValueChangeListener valueChangeListener;
    @Nullable
    private Validator validator;
    @NotNull
    private List<String> propertiesToValidateOnChange;
    @NotNull
    private CharacterValidator characterValidator = AllowEverythingCharacterValidator.ALLOW_EVERYTHING_CHARACTER_VALIDATOR;
    @Nullable
    private UiStateHandler uiStateHandler;

    /**
     * Constructs a PropertyInfo object with the specified definition details.
     *
     * @param propertyID       Property ID for the property this object will represent.
     * @param initialValue     Initial value for the property.
     * @param isSearchable     Specifies whether this property should affect the
     *                         resource search if it is in VEA and is also @Resource.
     *                         There are situations where a special resource search
     *                         is perform compared to the normal search or visa-versa.
     * @param description      Description of the property.
     * @param affectsPreview   Does a change in this property value
     *                         affect the appearance of the control within the VEA Control Preview,
     *                         or would re-instancing a control need to occur, when updating this property
     *                         to a new value, in order to have that property change within the preview,
     *                         in VEA.
     * @param affectsSize      Does a change in this property need to trigger
     *                         an update of the size property.  This is for times
     *                         that this change would cause the control's size on the display
     *                         to change.
     * @param type             What base datatype is suitable for the control property value.
     * @param valueChangeListener The object that will be called when the VEA property value
     *                         has been updated.
     * @param validator        The object that will be called to validate a change to the
     *                         property value within the VEA.
     * @param propertiesToValidateOnChange Other properties that should be re-validated when this property is changed
     * @param characterValidator The object that will be called to validate each character as
     *                           it is typed inside a text property field.  It can also be used to supply
     *                           substitute characters when one or more characters in the input string is
     *                           invalid.  This character validation is triggered once the text input focus
     *                           has removed from the field, attempting to help prevent errors in the property
     *                           text contents in VEA.
     *                           If null, then a character validator that allows everything (all characters to pass)
     *                           will be used instead.
     */
    public PropertyInfo(@NotNull final String propertyID,
                        @Nullable final String initialValue,
                        final boolean isSearchable,
                        @NotNull final String description,
                        final boolean affectsPreview,
                        final boolean affectsSize,
                        final PropertyType type,
                        @Nullable final ValueChangeListener valueChangeListener,
                        @Nullable final Validator validator,
                        @Nullable CharacterValidator characterValidator,
                        @NotNull List<String> propertiesToValidateOnChange) {

        this.propertyID = propertyID;
        this.description = description;
        this.initialValue = initialValue;
        this.isSearchable = isSearchable;
        this.affectsPreview = affectsPreview;
        this.affectsSize = affectsSize;
        this.type = type;
        this.valueChangeListener = valueChangeListener;
        this.validator = validator;
        // The list is stored without copying, so addPropertiesToValidateOnChange also adds to the
        // caller's list, and fails if that list is fixed-size.
        this.propertiesToValidateOnChange = propertiesToValidateOnChange;
        if (characterValidator != null) {
            this.characterValidator = characterValidator;
        }
    }

    /**
     * Allows a derived class to construct an object without having to
     * supply potentially unused values to the other parameters in the
     * constructor above.
     *
     * @param propertyID  Property ID for the property
     *                    this object will represent.
     * @param description Description of the property
     */
    public PropertyInfo(@NotNull final String propertyID, @NotNull final String description) {
        this.propertyID = propertyID;
        this.description = description;
        // A mutable list, so addPropertiesToValidateOnChange works on objects built by subclasses.
        propertiesToValidateOnChange = new ArrayList<String>();
    }

    public void setPropertyID(@NotNull String propertyID) {
        this.propertyID = propertyID;
    }

    @NotNull
    public String getPropertyID() {
        return propertyID;
    }

    /**
     * Returns a localized text description for this property.
     *
     * @param resourceLookup The object that provides a localized
     *                       description for this property.
     * @return The localized text description.
     */
    @NotNull
    String getDescription(ResourceLookupInternal resourceLookup) {
        // Resolves the description through the add-on's resources. LanguagePackPropertyInfo
        // overrides this to use the language pack instead.
        return resourceLookup.lookupTextFromAddOn(description);
    }

    @Nullable
    String getInitialValue() {
        return initialValue;
    }

    void setInitialValue(@Nullable final String initialValue) {
        this.initialValue = initialValue;
    }

    boolean isSearchable() {
        return isSearchable;
    }

    /**
     * Several setters reuse the getter's name and differ only by taking an argument.
     */
    void isSearchable(boolean v) {
        isSearchable = v;
    }

    boolean affectsPreview() {
        return affectsPreview;
    }

    void affectsPreview(final boolean affectsPreview) {
        this.affectsPreview = affectsPreview;
    }

    boolean affectsSize() {
        return affectsSize;
    }

    void affectsSize(final boolean affectsSize) {
        this.affectsSize = affectsSize;
    }

    @NotNull
    public List<String> getPropertiesToValidateOnChange() {
        return propertiesToValidateOnChange;
    }

    public void addPropertiesToValidateOnChange(final String... properties) {
        // Duplicate IDs are kept, not merged.
        propertiesToValidateOnChange.addAll(Arrays.asList(properties));
    }

    @NotNull
    public PropertyType getType() {
        return type;
    }

    void setType(@NotNull final PropertyType value) {
        type = value;
    }

    @Nullable
    ValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    void setValueChangeListener(@Nullable ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @Nullable
    Validator getValidator() {
        return validator;
    }

    void setValidator(@Nullable final Validator validator) {
        this.validator = validator;
    }

    @NotNull
    public CharacterValidator getCharacterValidator() {
        return characterValidator;
    }

    public void setCharacterValidator(@NotNull CharacterValidator characterValidator) {
        this.characterValidator = characterValidator;
    }

    public void setUiStateHandler(@Nullable UiStateHandler uiStateHandler) {
        this.uiStateHandler = uiStateHandler;
    }

    @Nullable
    public UiStateHandler getUiStateHandler() {
        return uiStateHandler;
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
