package com.callazo.green.addonsupport.viewbuilder.control.properties;

import org.jetbrains.annotations.NotNull;

/**
 * Configures one property through chained calls; a buildAs call finishes it with its value type
 * and default.
 */
public interface PropertyBuilder
{
    /**
     * Indicates whether if the text value of the property should be a part Control search, e.g.
     * the property value is shown in the search Results tree.
     * @return the same builder
     */
    @NotNull PropertyBuilder isSearchable();

    /**
     * Indicates whether if the value of the property affects how the Control appears in the preview.
     * In most cases, this is true and is by default. However some properties might affect only the binding
     * of the control but not its actual visual appearance. In this case, setting this to false would
     * prevent a refresh of the preview render if this property were modified.
     *
     * If one or more properties are marked as not affecting the preview, the values of these properties
     * will not be passed to the {@link Control#render render} method of the Control.
     * @return the same builder
     */
    @NotNull PropertyBuilder affectsPreview();

    /**
     * Indicates whether if the value of the property should affect the size of the Control if
     * modified. This can be used to automatically control resize of the Control. In most cases
     * this is not the case and as such this value is false by default.
     * @return the same builder
     */
    @NotNull PropertyBuilder affectsSize();

    /**
     * The validator runs on the property's text value.
     */
    @NotNull PropertyBuilder setValidator(Validator validator);

    @NotNull PropertyBuilder setValueChangeListener(ValueChangeListener listener);

    /**
     * The handler is called when this property changes so it can enable or show other properties.
     */
    @NotNull PropertyBuilder affectsUiStateOfOtherProperties(@NotNull UiStateHandler uiStateHandler);

    /**
     * Go through property validation of the specified other properties after the value of this property changes.
     * This allows the validation of multi-dependent properties at different times.
     *
     * For instance, in the following list
     *
     *      Control 5
     *      Control 4     5
     *      Control 3    4
     *      Control 2   3
     *      Control 1  2
     *
     * Controls 2, 3, and 4 are consecutive controls and must be consecutive in ascending order. Since the
     * validation of the editor does not currently support multiple simultaneous values (where that would
     * actually work too) and there is no strict ordering to which property validation occurs first (we would
     * have to order the properties of this specific Control in that case), problems would pseudo-randomly occur
     * if the values are allowed to differ from this requirement.
     *
     * The fix is to use this method to revalidate the other property values when this one changes.
     *
     * @param otherPropertyIds property IDs of the properties to be revalidated (the must be in the same Control)
     * @return the same builder
     */
    @NotNull PropertyBuilder validatePropertiesIfChanged(String... otherPropertyIds);

    /**
     * Filters each typed character before it reaches the property value.
     */
    @NotNull PropertyBuilder setCharacterValidator(@NotNull CharacterValidator validator);

    void buildAsBoolean(boolean defaultValue);

    void buildAsFloat(float defaultValue);

    void buildAsInteger(int defaultValue);

    void buildAsString(String defaultValue);

    /**
     * When the editor saves its data to the ControlInstance, the emphemeral UI use it and a callback will be made to retrieve the value.
     * Saving and recalling of the value must be handled out of band between the UI and the ControlInstance.
     */
    void buildAsResource();

    /**
     * Builds the property with a value type named by the caller instead of one of the fixed types.
     */
    void buildAsOther(String valueType);
}
