/*
 * Declares what the builder can ask of a control type. This covers identity and display data,
 * versions and upgrade tasks, sizing rules, supported traits and views, palette placement, and
 * localized text. Some methods take a ControlInstance or ControlStorage, so an implementation can
 * act on one placed control: initializing its properties, reacting to a style change, or reading
 * and writing its microblock path. createStorage and createResourceLookup return helper objects
 * instead of descriptive values.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorage;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicEditorFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ControlDefinition {
    @NotNull
    String getDefinitionID();

    @Nullable
    String getExtensionName();

    @NotNull
    String getTitle();

    @NotNull
    ImageIcon getIcon();

    Class getControlIdentifierClass();

    @NotNull
    String getCurrentControlVersion();

    int getCurrentFileVersion();

    @Nullable
    Dimension getInitialSize();

    @Nullable
    SelfSizingCalculator getSizeCalculator();

    @NotNull
    Sizable.Type getResizingType();

    void initializeProperties(@NotNull ControlInstance controlInstance);

    void notifyStyleChanged(@NotNull ControlInstance controlInstance, @Nullable ControlStyle style);

    @Nullable
    BasicEditorFactory getBasicEditorFactory();

    @NotNull
    SearchableControlStorage createStorage();

    /**
     * Takes the storage so an implementation could decide per control. AbstractControlDefinition
     * ignores it and checks only its configuration.
     */
    boolean supportsMicroblockPath(@NotNull ControlStorage storage);

    @Nullable
    String getMicroblockPath(@NotNull ControlStorage storage);

    /**
     * The boolean reports whether the path was actually stored. A false result covers controls
     * without microblock support.
     */
    boolean setMicroblockPath(@NotNull ControlStorage storage, String microblockPathValue);

    @NotNull
    Traits getSupportsTraits();

    @Nullable
    Style getDefaultStyle();

    boolean supports(ViewType viewType);

    @NotNull
    PaletteLocation getPaletteLocation();

    /**
     * Tasks keyed by integer version, for bringing stored control data up to the current version.
     */
    @NotNull
    Map<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks();

    boolean isAddOnVsBuiltIn();

    /**
     * A null result means no minimum size is defined for the instance.
     */
    @Nullable
    Dimension getMinimumSize(ControlInstance controlInstance);

    boolean isAspectRatioLocked();

    @Nullable
    String lookupText(@NotNull String key, @NotNull Locale locale);

    @NotNull
    ResourceLookupInternal createResourceLookup(LanguageInfo languageInfo);
}
