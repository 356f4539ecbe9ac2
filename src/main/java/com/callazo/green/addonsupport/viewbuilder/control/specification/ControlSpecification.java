package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.editor.ControlEditorBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.palette.BuiltInControl;
import com.callazo.green.addonsupport.viewbuilder.control.palette.PalettePlacement;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ResourceDataSearch;
import com.callazo.green.addonsupport.viewbuilder.control.properties.StandardProperty;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeSizeCalculator;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a custom control.
 *
 * <h2>Control Parameters and the Control Properties Editor</h2>
 * <p>A user configures each custom control instance on a View by setting a collection of
 * <i>control parameters</i>. With custom controls, you provide a
 * <i>control properties editor</i> using {@link #getPropertiesEditorBuilder()}
 * to allow users to set the required control parameters.</p>
 *
 * <p>For example, your control could consist of a single
 * temperature value to display and a couple of temperature thresholds.
 * To define such a parameter set as control properties, you call:</p>
 *
 * <pre>
 *   myControlSpecification.defineProperty("myTemperatureValue","number");
 *   myControlSpecification.defineProperty("alarmThreshold","number");
 *   myControlSpecification.defineProperty("warningThreshold","number");
 * </pre>
 *
 * <p>Then, to support editing of this parameter set when a user puts an instance of your control
 * on a View, you define a control properties editor dialog according to the rules
 * in {@link ControlEditorBuilder}.</p>
 */
@SuppressWarnings(value = "unused")
public interface ControlSpecification<C extends ControlInstance, IC extends ImmutableControlInstance>{

    /**
     * Returns the control's definition ID.
     * @return the definition ID
     */
    @NotNull
    String getDefinitionID();

    /** Returns the control's localized title
     *
     * @return the title
     */
    @NotNull
    String getTitle();

    /** Returns the current version of your control.
     *
     * @return your control's version number.
     */
    @NotNull
    String getCurrentControlVersion();

    /**
     * Returns the current version of the file format used to store your control.
     *
     * @return your control's file version number.
     */
    int getCurrentFileVersion();

    /**
     * Defines a control parameter for this control.
     *
     * @param parameterName the parameter name to use
     * @param parameterType the type of the parameter
     * @return the object to use to complete the definition
     */
    @NotNull
    PropertyBuilder defineProperty(@NotNull String parameterName, @NotNull String parameterType);

    /**
     * Defines a control parameter for this control using a standard property type.
     *
     * @param parameterName the parameter name to use
     * @param parameterType the standard property type of the parameter
     * @return the object to use to complete the definition
     */
    @NotNull
    PropertyBuilder defineProperty(@NotNull String parameterName, @NotNull StandardProperty parameterType);

    /**
     * Returns the properties editor builder to use with your control.
     * @return a builder
     */
    @NotNull
    ControlEditorBuilder getPropertiesEditorBuilder();

    /**
     * Sets the optional palette icon path.
     * @param relativePath either null, or the path from your jar
     */
    void setPaletteIconRelativePath(@Nullable String relativePath);

    /**
     * Returns the optional palette icon path.
     * @return the icon path or null, if not set.
     */
    @Nullable
    String getPaletteIconRelativePath();

    /**
     * Sets the control's property initializer.
     *
     * @param initializer the implementation
     */
    void setPropertyInitializer(@SuppressWarnings("ParameterHidesMemberVariable") @Nullable PropertyInitializer<C> initializer);

    /**
     * Returns the current property initializer -- may be null
     *
     * @return the instance as supplied to the {@link #setPropertyInitializer(PropertyInitializer) setter}
     */
    @Nullable
    PropertyInitializer<C> getPropertyInitializer();

    /**
     * Sets the default size for a control as created by a user. A value of null will use the default.
     *
     * <p>The actual control size could depend on whether
     * or not a user is allowed to re-size a control and if a self-sizing calculator is used.
     * See {@link #setUserResizable(boolean, boolean)} and {@link #setSelfSizing(SelfSizingCalculator)}.</p>
     *
     * @param initialSize the default.
     */
    void setInitialSize(@Nullable Dimension initialSize);

    /**
     * Returns the initial size for objects of this type.
     * @return the values supplied to the {@link #setInitialSize(Dimension) setter}.
     */
    @Nullable Dimension getInitialSize();

    /**
     * Defines if this control can be re-sized by the end user.
     *
     * @param horizontal can be re-sized horizontally
     * @param vertical can be re-sized vertically
     */
    void setUserResizable(boolean horizontal, boolean vertical);

    /**
     * Checks if the control is resizable by the end user.
     *
     * @return true if the control is resizable by the end user
     * @see #setUserResizable(boolean, boolean)
     */
    boolean isUserResizable();

    /**
     * Checks if the control is resizable horizontally by the end user.
     *
     * @return true if resizable horizontally
     * @see #setUserResizable(boolean, boolean)
     */
    boolean canResizeHorizontal();

    /**
     * Checks if the control is resizable vertically by the end user.
     *
     * @return true if resizable vertically
     * @see #setUserResizable(boolean, boolean)
     */
    boolean canResizeVertical();

    /**
     * Sets a calculator that determines the on-screen size of an instance of this control.
     *
     * @param sizeCalculator the calculator to use, can be null
     */
    void setSelfSizing(@SuppressWarnings("ParameterHidesMemberVariable") @Nullable SelfSizingCalculator<IC> sizeCalculator);

    /**
     * Returns the self-sizing calculator.
     *
     * @return the calculator as specified to the {@link #setSelfSizing(SelfSizingCalculator) setter}.
     */
    @Nullable SelfSizingCalculator<IC> getSelfSizeCalculator();

    /**
     * Sets a calculator that determines the on-screen size of an instance of this control when
     * the value changes.
     *
     * @param sizeCalculator the calculator to use, can be null
     */
    void setValueChangeSizeCalculator(@SuppressWarnings("ParameterHidesMemberVariable") @Nullable ValueChangeSizeCalculator sizeCalculator);
    /**
     * Returns the value change size calculator.
     *
     * @return the calculator as specified to the {@link #setValueChangeSizeCalculator(ValueChangeSizeCalculator) setter}.
     */
    @Nullable ValueChangeSizeCalculator getValueChangeSizeCalculator();

    /**
     * Specifies a {@link SizeRestrictor} which determines the minimum size that a user can re-size an instance of your control.
     *
     * @param restrictor the restrictor to use, <code>null</code> provides no minimum size restriction.
     */
    void setSizeRestrictor(@SuppressWarnings("ParameterHidesMemberVariable") @Nullable SizeRestrictor<IC> restrictor);

    /**
     * Returns the size restrictor set by {@link #setSizeRestrictor(SizeRestrictor)}.
     * @return the size restrictor, or null.
     */
    @Nullable SizeRestrictor<IC> getSizeRestrictor();

    /**
     * Specify that instances of the control have a fixed aspect ratio between height and width.
     */
    void lockAspectRatio();

    /**
     * Queries if the aspect ratio has been locked via {@link #lockAspectRatio()}.
     * @return true if locked, false if not locked.
     */
    boolean isAspectRatioLocked();

    /**
     * Enable the ability to use Show/Hide expressions via the editor for this control.
     */
    void enableShowHideExpressionSupport();

    /**
     * Returns if support for show/hide expressions has been set via {@link #enableShowHideExpressionSupport()}.
     *
     * @return true if set, false if not set
     */
    boolean hasShowHideExpressionSupport();

    /**
     * Enable the ability to use Variable Color expressions via the editor for this control.
     */
    void enableVariableColorExpressionSupport();

    /**
     * Returns if support for variable color expressions has been set via {@link #enableVariableColorExpressionSupport()}.
     *
     * @return true if set, false if not set
     */
    boolean hasVariableColorExpressionSupport();

    /**
     * Enable the ability to use Hyperlinks via the editor for this control.
     */
    void enableLinkingSupport();

    /**
     * Returns if support for Hyperlinks has been set via {@link #enableLinkingSupport()}.
     *
     * @return true if set, false if not set.
     */
    boolean hasLinkingSupport();

    /**
     * Enable the ability to use Enable/Disable expressions via the editor for this control.
     */
    void enableEnableDisableSupport();

    /**
     * Returns if support for enable/disable expressions has been set via {@link #enableEnableDisableSupport()}.
     *
     * @return true if set, false if not set.
     */
    boolean hasEnableDisableSupport();

    /**
     * Specifies that controls of this type are allowed inside a table.
     */
    void allowInsideTable();

    /**
     * Returns if this control can be placed inside tables.
     * @return true if allowed, false if not allowed inside a table
     */
    boolean isAllowedInsideTable();

    /**
     * Specifies where this control should be placed in the palette, relative to a built-in control.
     * @param location the palette placement location
     * @param builtInControl the built-in control the placement is relative to
     */
    public void setPaletteLocation(PalettePlacement location, BuiltInControl builtInControl);

    /**
     * Specifies where this control should be placed in the palette.
     * @param location the palette placement location
     * @param fileName the file name of the palette entry
     */
    public void setPaletteLocation(PalettePlacement location, String fileName);

    /**
     * Specifies where this control should be placed in the palette.
     * @param location the palette placement location
     * @param fileName the file name of the palette entry
     * @param displayName the name to use for the entry in the palette
     */
    public void setPaletteLocation(PalettePlacement location, String fileName, String displayName);

    /**
     * Enables styling with this control. If set, a user can assign specific fonts and text colors to instances
     * of your control.
     */
    void enableStylingSupport();

    /**
     * Returns if support for styling has been set via {@link #enableStylingSupport()}.
     *
     * @return true if set, false if not set.
     */
    boolean hasStylingSupport();

    /**
     * Sets a listener that is notified when the style of an instance of this control changes.
     * @param listener the listener
     */
    void setStyleChangeListener(@Nullable StyleChangeListener<IC> listener);

    /**
     * Returns the style change listener.
     * @return the listener as set by {@link #setStyleChangeListener(StyleChangeListener)}.
     */
    @Nullable
    StyleChangeListener<IC> getStyleChangeListener();

    /**
     * Starts the definition of a default style for instances of this control.
     *
     * @return a {@link StyleBuilder} to continue the definition of a default style.
     */
    StyleBuilder defineDefaultStyle();

    /**
     * Sets the resource data search to use with this control.
     * @param search the search or null to disable
     */
    void setResourceDataSearch(@Nullable ResourceDataSearch search);

    /**
     * Returns the resource data search if used
     * @return the search as defined by {@link #setResourceDataSearch(ResourceDataSearch)}
     */
    @Nullable
    ResourceDataSearch getResourceDataSearch();

    /**
     * Configures the control to use or not use resource properties.
     * @param use true to use resource properties.
     */
    void setUseResourceProperties(boolean use);

    /**
     * Returns if resource properties are used, as set by {@link #setUseResourceProperties(boolean)}.
     * @return true/false
     */
    boolean useResourceProperties();
}
