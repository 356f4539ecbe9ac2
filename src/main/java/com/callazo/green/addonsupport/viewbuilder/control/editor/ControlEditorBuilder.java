package com.callazo.green.addonsupport.viewbuilder.control.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a control's property editor; each add call appends a component in call order, and nested
 * builders from createWithinTab or createWithinTitledBorder place their components inside that tab
 * or border.
 */
public interface ControlEditorBuilder
{
    /**
     * <p>
     * Creates a separate Tab for the sub-set of the Editor specified by {@link EditorRenderer}
     * This returns a ControlEditorBuilder.
     *
     * This can be nested for multiple levels
     *
     * Code example:
     *
     * public void Renderer(ImmutableControlInstance instance, ControlEditorBuilder builder)
     * {
     *      builder.addTextField... ;
     *      builder.createWithinTab("label").addTextField(...);
     *      builder.addTextField(...);
     * }
     * </p>
     * @param label the label for this tab. It should be globalized
     * @return instance of the ControlEditorBuilder that can be used to add components to the Editor within this tab
     * @see #createWithinTitledBorder(String)
     */
    ControlEditorBuilder createWithinTab(String label);

    /**
     * <p>
     * Creates a separate bordered Panel for the sub-set of the Editor specified by {@link EditorRenderer}
     * This returns a ControlEditorBuilder.
     *
     * This can be nested for multiple levels
     *
     * Code example:
     *
     * public void Renderer(ControlView view, ControlEditorBuilder builder)
     * {
     *      builder.addTextField... ;
     *      builder.createWithinTitledBorder("label").addTextField(...);
     *      builder.addTextField(...);
     * }
     * </p>
     * @param label the label for this border. It should be globalized.
     * @return instance of the ControlEditorBuilder that can be used to add components to the Editor within this tab
     * @see #createWithinTab(String)
     */
    ControlEditorBuilder createWithinTitledBorder(String label);

    // non-standard properties

    void addTextField(@NotNull String propertyId);

    /**
     * Binds a check box to the given property; the property is expected to be built as a boolean.
     */
    void addCheckBox(@NotNull String propertyId);

    /**
     * Adds a drop list for the property and returns a ChoiceBuilder for its entries; addEmptyItem
     * puts a blank entry in the list.
     */
    ChoiceBuilder addDropList(@NotNull String property, boolean addEmptyItem);

    /**
     * Same as addDropList, but presented as a radio group; addEmptyItem adds a blank option.
     */
    ChoiceBuilder addRadioGroup(@NotNull String property, boolean addEmptyItem);

    /**
     * Adds a text, fully filled-in view to the Editor to browse and select a BACnet microblock GQL expression path.
     *
     * The first property must be a String type property and used to store the GQL expression for the microblock's path.
     *
     * The second property if provided (not null) must be an integer property and used to store the associated property-id
     * of the microblock for that microblock. If not provided, the intrinsicValue will be used (e.g. "Present_Value")
     *
     * If this method is called multiple times for different microblock property references,
     * those microblock paths and property will all be displayed in the same row to the user.
     *
     * @param pathPropertyId the property used to store the BACnet object path
     * @param miscPropertyId a property ID used to store the BACnet object property or -1 for the intrinsic value of the object
     */
    void addMicroblockPathAndProperty(@NotNull String pathPropertyId, @NotNull String miscPropertyId);

    /**
     * Adds a file chooser that stores its path in pathPropertyId; extensions filter selectable
     * files, and listener, which may be null, is told when a file is set or cleared.
     */
    void addFileField(@NotNull String pathPropertyId, @Nullable FileFieldListener listener, @NotNull String description, @NotNull String... extensions);

    // no automatic enable/show for this property as we do not know how it's storing the data behind the scene vs a property
    void addColorPicker(@NotNull String propertyId);

    // standard properties
    // These append the standard editor component to the builder. It would not be possible for the user to execute
    // this instruction own their own accord.
    void addControlSizeFields();


    // 1-(pixels) space and the vertical space moves down that many pixels
    void addVerticalSpace(int pixels);

    // code callback for custom components,
    void addCustomComponent(@NotNull CustomComponentFactory customComponentFactory);
}
