/*
 * Holds the configurable description of one graphical control type: identity and version strings,
 * palette icon and placement, sizing rules, feature flags, supported view types, upgrade tasks and
 * a default style. A subclass constructor supplies the fixed parts. Callers then configure the
 * rest through setters and enable-methods, and the builder reads everything back through the
 * getters of InternalControlSpecification and PalettePlacementProvider. Properties are not stored
 * here: defineProperty returns a builder bound to the shared ControlPropertiesDefinition, and the
 * resource data search is read and written straight through that same object. Each enable-method
 * only sets its flag to true, and nothing here clears it again.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.editor.ControlEditorBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.palette.BuiltInControl;
import com.callazo.green.addonsupport.viewbuilder.control.palette.PalettePlacement;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ResourceDataSearch;
import com.callazo.green.addonsupport.viewbuilder.control.properties.StandardProperty;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeSizeCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.PropertyInitializer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SizeRestrictor;
import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleChangeListener;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.LanguagePackPropertyInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyBuilder;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyConverter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.style.StandardStyleBuilder;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;

import java.awt.Dimension;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractControlSpecification<C extends ControlInstance, IC extends ImmutableControlInstance> implements PalettePlacementProvider, InternalControlSpecification<C, IC> {
    @NotNull
    private String definitionID;
    @NotNull
    private String title;
    @NotNull
    private String currentControlVersion;
    @Nullable
    private String paletteIconRelativePath;
    @Nullable
    private Dimension initialSize;
    @NotNull
    private ControlEditorCreator controlEditorCreator;
    /**
     * Used only by the StandardProperty overload of defineProperty to look up a property
     * description.
     */
    private StandardPropertyConverter standardPropertyConverter;
    /**
     * Derived, not set directly: setUserResizable makes it true when either direction flag is
     * true.
     */
    private boolean isUserResizable;
    private boolean canResizeHorizontal;
    private boolean canResizeVertical;
    @Nullable
    private SelfSizingCalculator<IC> sizeCalculator;
    @Nullable
    private ValueChangeSizeCalculator valueChangeSizeCalculator;
    private boolean allowInsideTable;
    private boolean enableDisableSupport;
    private boolean linkingSupport;
    private boolean stylingSupport;
    private boolean variableColorExpressionSupport;
    private boolean showHideExpressionSupport;
    /**
     * Starts empty, and the constructor adds "graphic", so a new specification supports that view
     * until removeSupportedView takes it out.
     */
    private Set<String> supportedViews = new HashSet<String>();
    @Nullable
    private PropertyInitializer<C> propertyInitializer;
    @Nullable
    private StyleChangeListener<IC> styleChangeListener;
    private int currentFileVersion;
    @NotNull
    private ControlPropertiesDefinition controlPropertiesDefinition;
    /**
     * The placement and the three anchor fields below are written by the setPaletteLocation
     * overloads. Each overload writes only its own anchor fields, so values left by an earlier
     * call stay in place.
     */
    private PalettePlacement placement;
    private String anchorAddonName;
    private String anchorControl;
    private BuiltInControl builtInAnchorControl;
    /**
     * Set only by lockAspectRatio; no method here resets it to false.
     */
    private boolean isAspectRatioLocked = false;
    @Nullable
    private SizeRestrictor sizeRestrictor = null;
    /**
     * Starts as an immutable empty map, so getAllUpgradeTasks has a non-null result even before
     * setAllUpgradeTasks is called.
     */
    private Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks = Collections.emptyMap();
    private boolean useResourceProperties;
    /**
     * Stays null until defineDefaultStyle is called.
     */
    @Nullable
    private StandardStyleBuilder standardStyleBuilder;

    /**
     * Stores the identity, versions and helper objects and seeds the supported views with
     * "graphic". Every optional setting keeps its default (null, false or empty) until its setter
     * or enable-method is called.
     */
    public AbstractControlSpecification(@NotNull String definitionID,
                                        @NotNull String title,
                                        @NotNull String currentControlVersion,
                                        int currentFileVersion,
                                        @NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                        @NotNull ControlEditorCreator controlEditorCreator,
                                        @NotNull StandardPropertyConverter standardPropertyConverter) {
        this.definitionID = definitionID;
        this.title = title;
        this.currentControlVersion = currentControlVersion;
        this.currentFileVersion = currentFileVersion;
        this.controlPropertiesDefinition = controlPropertiesDefinition;
        this.controlEditorCreator = controlEditorCreator;
        this.standardPropertyConverter = standardPropertyConverter;
        supportedViews.add("graphic");
    }

    /**
     * Wraps the name and the free-text description in a plain PropertyInfo. It returns a builder
     * that writes into the shared controlPropertiesDefinition, so every property defined here ends
     * up in that one object.
     */
    @NotNull
    public PropertyBuilder defineProperty(@NotNull String propertyName,
                                          @NotNull String propertyDescription) {
        PropertyInfo propertyInfo = new PropertyInfo(propertyName, propertyDescription);
        return new StandardPropertyBuilder(controlPropertiesDefinition, propertyInfo);
    }

    /**
     * Takes the description from standardPropertyConverter instead of from the caller and wraps it
     * in LanguagePackPropertyInfo rather than a plain PropertyInfo. The builder is adjusted for
     * microblock paths before the caller receives it.
     */
    @NotNull
    public PropertyBuilder defineProperty(@NotNull String propertyName, @NotNull StandardProperty standardProperty) {
        String description = standardPropertyConverter.getDescription(standardProperty);
        PropertyInfo propertyInfo = new LanguagePackPropertyInfo(propertyName, description);
        StandardPropertyBuilder standardPropertyBuilder = new StandardPropertyBuilder(controlPropertiesDefinition, propertyInfo);
        setMicroblockPropertyAppropriately(standardProperty, standardPropertyBuilder);
        return standardPropertyBuilder;
    }

    /**
     * Only StandardProperty.MicroblockPath marks the builder; for any other value the builder is
     * returned unchanged.
     */
    private void setMicroblockPropertyAppropriately(@NotNull StandardProperty standardProperty, StandardPropertyBuilder standardPropertyBuilder) {
        if (standardProperty == StandardProperty.MicroblockPath)
            standardPropertyBuilder.isMicroblockPath();
    }

    /**
     * Returns the same object as getControlEditorCreator, seen through the builder interface, so a
     * later setControlEditorCreator call changes what both getters return.
     */
    @NotNull
    public ControlEditorBuilder getPropertiesEditorBuilder() {
        return controlEditorCreator;
    }

    @Override
    @NotNull
    public ControlEditorCreator getControlEditorCreator() {
        return controlEditorCreator;
    }

    @Override
    public void setControlEditorCreator(@NotNull ControlEditorCreator controlEditorCreator) {
        this.controlEditorCreator = controlEditorCreator;
    }

    @Override
    @NotNull
    public ControlPropertiesDefinition getControlPropertiesDefinition() {
        return controlPropertiesDefinition;
    }

    @Override
    @NotNull
    public String getDefinitionID() {
        return definitionID;
    }

    @Override
    @NotNull
    public String getTitle() {
        return title;
    }

    @Override
    @NotNull
    public String getCurrentControlVersion() {
        return currentControlVersion;
    }

    @Override
    public int getCurrentFileVersion() {
        return currentFileVersion;
    }

    public void setPaletteIconRelativePath(@Nullable String paletteIconRelativePath) {
        this.paletteIconRelativePath = paletteIconRelativePath;
    }

    @Override
    @Nullable
    public String getPaletteIconRelativePath() {
        return paletteIconRelativePath;
    }

    public void setInitialSize(@Nullable Dimension size) {
        initialSize = size;
    }

    @Override
    @Nullable
    public Dimension getInitialSize() {
        return initialSize;
    }

    /**
     * Set whether or not the control is user resizable, and if it is, whether is can be resized horizontally and/or
     * vertically.
     *
     * @param canResizeHorizontal true if the control can be resized horizontally by the user
     * @param canResizeVertical true if the control can be resized vertically by the user
     */
    public void setUserResizable(boolean canResizeHorizontal, boolean canResizeVertical) {
        // The control counts as user resizable when at least one direction is allowed. For
        // example, (true, false) allows horizontal resizing only, while (false, false) turns user
        // resizing off entirely.
        isUserResizable = canResizeHorizontal || canResizeVertical;
        this.canResizeHorizontal = canResizeHorizontal;
        this.canResizeVertical = canResizeVertical;
    }

    @Override
    public boolean isUserResizable() {
        return isUserResizable;
    }

    @Override
    public boolean canResizeHorizontal() {
        return canResizeHorizontal;
    }

    @Override
    public boolean canResizeVertical() {
        return canResizeVertical;
    }

    /**
     * The value is returned by getSelfSizeCalculator; passing null removes any calculator set
     * before.
     */
    public void setSelfSizing(@Nullable SelfSizingCalculator<IC> sizeCalculator) {
        this.sizeCalculator = sizeCalculator;

    }

    /**
     * Anchors the placement to a built-in control and leaves anchorControl and anchorAddonName as
     * they were.
     */
    public void setPaletteLocation(PalettePlacement placement, BuiltInControl anchorControl) {
        this.placement = placement;
        this.builtInAnchorControl = anchorControl;
    }

    /**
     * Anchors to a control given by name; builtInAnchorControl and anchorAddonName keep their
     * earlier values.
     */
    public void setPaletteLocation(PalettePlacement placement, String anchorControl) {
        this.placement = placement;
        this.anchorControl = anchorControl;
    }

    /**
     * Anchors to a named control inside the given add-on; builtInAnchorControl keeps its earlier
     * value.
     */
    public void setPaletteLocation(PalettePlacement placement, String addonName, String anchorControl) {
        this.placement = placement;
        this.anchorAddonName = addonName;
        this.anchorControl = anchorControl;
    }

    @Override
    public String getAnchorAddonName() {
        return anchorAddonName;
    }

    @Override
    public String getAnchorControl() {
        return anchorControl;
    }

    @Override
    public BuiltInControl getBuiltInAnchorControl() {
        return builtInAnchorControl;
    }

    @Override
    public PalettePlacement getPlacement() {
        return placement;
    }

    @Override
    @Nullable
    public SelfSizingCalculator<IC> getSelfSizeCalculator() {
        return sizeCalculator;
    }

    public void setValueChangeSizeCalculator(@Nullable ValueChangeSizeCalculator valueChangeSizeCalculator) {
        this.valueChangeSizeCalculator = valueChangeSizeCalculator;
    }


    @Override
    @Nullable
    public ValueChangeSizeCalculator getValueChangeSizeCalculator() {
        return valueChangeSizeCalculator;
    }

    public void enableShowHideExpressionSupport() {
        showHideExpressionSupport = true;
    }

    @Override
    public boolean hasShowHideExpressionSupport() {
        return showHideExpressionSupport;
    }

    public void enableVariableColorExpressionSupport() {
        variableColorExpressionSupport = true;
    }

    @Override
    public boolean hasVariableColorExpressionSupport() {
        return variableColorExpressionSupport;
    }

    public void enableStylingSupport() {
        stylingSupport = true;
    }

    @Override
    public boolean hasStylingSupport() {
        return stylingSupport;
    }

    public void enableLinkingSupport() {
        linkingSupport = true;
    }

    @Override
    public boolean hasLinkingSupport() {
        return linkingSupport;
    }

    public void enableEnableDisableSupport() {
        enableDisableSupport = true;
    }

    @Override
    public boolean hasEnableDisableSupport() {
        return enableDisableSupport;
    }

    public void allowInsideTable() {
        allowInsideTable = true;
    }

    @Override
    public boolean isAllowedInsideTable() {
        return allowInsideTable;
    }

    public void setPropertyInitializer(@Nullable PropertyInitializer<C> propertyInitializer) {
        this.propertyInitializer = propertyInitializer;
    }

    @Override
    @Nullable
    public PropertyInitializer<C> getPropertyInitializer() {
        return propertyInitializer;
    }

    public void setStyleChangeListener(@Nullable StyleChangeListener<IC> styleChangeListener) {
        this.styleChangeListener = styleChangeListener;
    }

    @Override
    @Nullable
    public StyleChangeListener<IC> getStyleChangeListener() {
        return styleChangeListener;
    }

    /**
     * The views are held in a set, so adding a view type that is already present changes nothing.
     */
    public void addSupportedView(String viewType) {
        supportedViews.add(viewType);
    }

    /**
     * This can also remove the "graphic" entry that the constructor added.
     */
    public void removeSupportedView(String viewType) {
        supportedViews.remove(viewType);
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later add or remove calls show
     * through in a set handed out earlier.
     */
    public Set<String> getSupportedViews() {
        return Collections.unmodifiableSet(supportedViews);
    }


    /**
     * Has no field of its own here and reads the value from controlPropertiesDefinition.
     */
    @Nullable
    public ResourceDataSearch getResourceDataSearch() {
        return controlPropertiesDefinition.getResourceDataSearch();
    }

    /**
     * Writes into the shared controlPropertiesDefinition, so the change is seen by every holder of
     * that definition object.
     */
    public void setResourceDataSearch(@Nullable ResourceDataSearch resourceDataSearch) {
        controlPropertiesDefinition.setResourceDataSearch(resourceDataSearch);
    }

    @Override
    @NotNull
    public Map<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks() {
        return allUpgradeTasks;
    }

    @Override
    public void setAllUpgradeTasks(@Nullable Map<Integer, SingleVersionUpgradeTask> upgradeTasks) {
        // A null argument is ignored and the current map is kept. A non-null map is stored by
        // reference, so later changes the caller makes to it show up in getAllUpgradeTasks.
        if (upgradeTasks != null)
            allUpgradeTasks = upgradeTasks;
    }

    @Override
    @Nullable
    public SizeRestrictor getSizeRestrictor() {
        return sizeRestrictor;
    }

    /**
     * Null removes the restrictor, and getSizeRestrictor then returns null.
     */
    public void setSizeRestrictor(@Nullable SizeRestrictor sizeRestrictor) {
        this.sizeRestrictor = sizeRestrictor;
    }

    public void lockAspectRatio() {
        isAspectRatioLocked = true;
    }

    @Override
    public boolean isAspectRatioLocked() {
        return isAspectRatioLocked;
    }

    public void setUseResourceProperties(boolean useResourceProperties) {
        this.useResourceProperties = useResourceProperties;
    }

    @Override
    public boolean useResourceProperties() {
        return useResourceProperties;
    }

    /**
     * Each call replaces the stored builder with a new StandardStyleBuilder. Styles defined on a
     * builder returned by an earlier call are then no longer reachable through
     * getDefaultStyleBuilder.
     */
    public StyleBuilder defineDefaultStyle() {
       standardStyleBuilder = new StandardStyleBuilder();
       return standardStyleBuilder;
    }

    @Override
    @Nullable
    public StandardStyleBuilder getDefaultStyleBuilder() {
        return standardStyleBuilder;
    }

}
