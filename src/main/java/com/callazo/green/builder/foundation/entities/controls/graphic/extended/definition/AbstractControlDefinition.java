/*
 * Describes one kind of graphical control. Every value is supplied through the constructor, and
 * the ControlDefinition queries are answered from those fields. Most methods return a stored field
 * as is. The rest hand off to optional helpers: the property initializer, the style listener and
 * the size restrictor. When a helper is absent, its method does nothing or returns null. Storage
 * creation passes the properties definition to the storage factory. Microblock-path access reads
 * or writes whichever storage property name was configured. Text lookups go through the resource
 * pack. No method changes a field after construction, although several fields are not declared
 * final.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeSizeCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.PropertyInitializer;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SizeRestrictor;
import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleChangeListener;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePack;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.BasicResourceLookup;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorage;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorageFactory;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicEditorFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each interface method is backed by a constructor-supplied field. getValueChangeSizeCalculator is
 * an extra accessor not declared on ControlDefinition, so callers need this concrete type to reach
 * it.
 */
public class AbstractControlDefinition implements ControlDefinition {
    @Nullable
    private final String extensionName;

    @NotNull
    private final String definitionID;

    @NotNull
    private final String currentControlVersion;

    /**
     * Integer file-format version reported by getCurrentFileVersion, kept apart from the string
     * control version above.
     */
    private int currentFileVersion;

    @NotNull
    private final Class controlIdentifierClass;

    /**
     * Not exposed by any getter. Its only use is as the argument to the storage factory on each
     * createStorage call.
     */
    private ControlPropertiesDefinition controlPropertiesDefinition;

    @NotNull
    private final String title;

    @NotNull
    private final ImageIcon icon;

    @NotNull
    private final Traits supportsTraits;

    @Nullable
    private final Style defaultStyle;

    @Nullable
    private final Dimension initialSize;

    @NotNull
    private final Sizable.Type resizingType;

    @Nullable
    private final PropertyInitializer propertyInitializer;

    @Nullable
    private final StyleChangeListener styleChangeListener;

    /**
     * Returned by getSizeCalculator. The separate valueChangeSizeCalculator below is reachable
     * only through this class.
     */
    @Nullable
    private final SelfSizingCalculator sizeCalculator;


    @Nullable
    private ValueChangeSizeCalculator valueChangeSizeCalculator;

    @NotNull
    private final SearchableControlStorageFactory standardStorageFactory;

    /**
     * Name of the storage property that holds the microblock path. When it is null,
     * supportsMicroblockPath reports false, getMicroblockPath returns null and setMicroblockPath
     * returns false, and none of them touches the storage.
     */
    @Nullable
    private final String microblockPathProperty;

    @Nullable
    private final BasicEditorFactory basicEditorFactory;

    @NotNull
    private final Set<ViewType> supportedViews;

    @NotNull
    private final PaletteLocation paletteLocation;

    /**
     * Upgrade tasks keyed by integer version. The reference passed to the constructor is kept and
     * returned without a copy, so later changes to that map by the caller show up through
     * getAllUpgradeTasks.
     */
    @NotNull
    private Map<Integer, SingleVersionUpgradeTask> upgradeTasks;

    private boolean isAddOnVsBuiltIn;

    /**
     * These field initializers have no lasting effect, because the constructor always assigns both
     * sizeRestrictor and isAspectRatioLocked.
     */
    @Nullable
    private SizeRestrictor sizeRestrictor = null;

    private boolean isAspectRatioLocked = false;

    /**
     * Carries no nullness annotation. lookupText calls it directly and createResourceLookup passes
     * it on, so text lookups need a non-null pack.
     */
    private ResourcePack resourcePack;

    /**
     * Assigns every argument to its field exactly as given. There are no null checks, no defaults
     * and no defensive copies, so the callers' objects, such as the views set and the upgrade map,
     * become shared state.
     */
    public AbstractControlDefinition(@Nullable String extensionName,
                                     @NotNull String definitionID,
                                     @NotNull String currentControlVersion,
                                     int currentFileVersion,
                                     @NotNull Class controlIdentifierClass,
                                     @NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                     @NotNull String title,
                                     @NotNull ImageIcon icon,
                                     @NotNull Traits supportsTraits,
                                     @Nullable Style defaultStyle,
                                     @Nullable Dimension initialSize,
                                     @NotNull Sizable.Type resizingType,
                                     @Nullable PropertyInitializer propertyInitializer,
                                     @Nullable StyleChangeListener styleChangeListener,
                                     @Nullable SelfSizingCalculator sizeCalculator,
                                     @Nullable ValueChangeSizeCalculator valueChangeSizeCalculator,
                                     @NotNull SearchableControlStorageFactory standardStorageFactory,
                                     @Nullable String microblockPathProperty,
                                     @Nullable BasicEditorFactory basicEditorFactory,
                                     @NotNull Set<ViewType> supportedViews,
                                     @NotNull PaletteLocation paletteLocation,
                                     @NotNull Map<Integer, SingleVersionUpgradeTask> upgradeTasks,
                                     boolean isAddOnVsBuiltIn,
                                     @Nullable SizeRestrictor sizeRestrictor,
                                     boolean isAspectRatioLocked,
                                     ResourcePack resourcePack) {

        this.extensionName = extensionName;
        this.definitionID = definitionID;
        this.currentControlVersion = currentControlVersion;
        this.currentFileVersion = currentFileVersion;
        this.controlIdentifierClass = controlIdentifierClass;
        this.controlPropertiesDefinition = controlPropertiesDefinition;
        this.title = title;
        this.icon = icon;
        this.supportsTraits = supportsTraits;
        this.defaultStyle = defaultStyle;
        this.initialSize = initialSize;
        this.resizingType = resizingType;
        this.propertyInitializer = propertyInitializer;
        this.styleChangeListener = styleChangeListener;
        this.sizeCalculator = sizeCalculator;
        this.valueChangeSizeCalculator = valueChangeSizeCalculator;
        this.standardStorageFactory = standardStorageFactory;
        this.microblockPathProperty = microblockPathProperty;
        this.basicEditorFactory = basicEditorFactory;
        this.supportedViews = supportedViews;
        this.paletteLocation = paletteLocation;
        this.upgradeTasks = upgradeTasks;
        this.isAddOnVsBuiltIn = isAddOnVsBuiltIn;
        this.sizeRestrictor = sizeRestrictor;
        this.isAspectRatioLocked = isAspectRatioLocked;
        this.resourcePack = resourcePack;
    }

    @Nullable
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @NotNull
    @Override
    public String getDefinitionID() {
        return definitionID;
    }

    @NotNull
    @Override
    public String getCurrentControlVersion() {
        return currentControlVersion;
    }

    @Override
    public int getCurrentFileVersion() {
        return currentFileVersion;
    }

    @NotNull
    @Override
    public String getTitle() {
        return title;
    }

    @NotNull
    @Override
    public ImageIcon getIcon() {
        return icon;
    }

    @NotNull
    @Override
    public Class getControlIdentifierClass() {
        return controlIdentifierClass;
    }

    @NotNull
    @Override
    public Traits getSupportsTraits() {
        return supportsTraits;
    }

    @Nullable
    @Override
    public Style getDefaultStyle() {
        return defaultStyle;
    }

    @Nullable
    @Override
    public Dimension getInitialSize() {
        return initialSize;
    }

    @Nullable
    @Override
    public SelfSizingCalculator getSizeCalculator() {
        return sizeCalculator;
    }

    @NotNull
    @Override
    public Sizable.Type getResizingType() {
        return resizingType;
    }

    /**
     * With no initializer configured this is a no-op, so callers can invoke it for any control
     * without checking first.
     */
    @Override
    public void initializeProperties(@NotNull ControlInstance controlInstance) {
        if (propertyInitializer != null) {
            propertyInitializer.initializeProperties(controlInstance);
        }
    }

    /**
     * The style may be null and is forwarded unchanged. Without a listener the notification is
     * silently dropped.
     */
    @Override
    public void notifyStyleChanged(@NotNull ControlInstance controlInstance, @Nullable ControlStyle style) {
        if (styleChangeListener != null) {
            styleChangeListener.styleChanged(controlInstance, style);
        }
    }

    @Override
    @Nullable
    public BasicEditorFactory getBasicEditorFactory() {
        return basicEditorFactory;
    }


    @NotNull
    @Override
    public SearchableControlStorage createStorage() {
        // Delegates on every call, always pairing the factory with the same properties definition.
        return standardStorageFactory.create(controlPropertiesDefinition);
    }

    @Override
    public boolean supportsMicroblockPath(@NotNull ControlStorage storage) {
        // The answer depends only on whether a property name was configured. The storage argument
        // is never consulted.
        return microblockPathProperty != null;
    }

    @Override
    @Nullable
    public String getMicroblockPath(@NotNull ControlStorage storage) {
        // Returns null without reading storage when no property name exists. Otherwise it returns
        // whatever the storage holds under that name.
        if (microblockPathProperty == null) {
            return null;
        }
        return storage.getProperty(microblockPathProperty);
    }

    @Override
    public boolean setMicroblockPath(@NotNull ControlStorage storage, String microblockPathValue) {
        // A false here means nothing was written. Otherwise the storage's own boolean result is
        // passed back unchanged.
        if (microblockPathProperty == null) {
            return false;
        }
        return storage.setProperty(microblockPathProperty, microblockPathValue);
    }

    @Override
    public boolean supports(ViewType viewType) {
        // Membership test against the view set fixed at construction.
        return supportedViews.contains(viewType);
    }

    @NotNull
    @Override
    public PaletteLocation getPaletteLocation() {
        return paletteLocation;
    }

    @NotNull
    @Override
    public Map<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks() {
        return upgradeTasks;
    }

    @Override
    public boolean isAddOnVsBuiltIn() {
        return isAddOnVsBuiltIn;
    }

    @Nullable
    @Override
    public Dimension getMinimumSize(ControlInstance controlInstance) {
        // Null when no restrictor is configured, meaning this definition sets no minimum.
        // Otherwise the restrictor computes the minimum for the given instance.
        if (sizeRestrictor != null)
           return sizeRestrictor.getMinimumSize(controlInstance);
        return null;
    }

    @Nullable
    public ValueChangeSizeCalculator getValueChangeSizeCalculator() {
        return valueChangeSizeCalculator;
    }

    @Override
    public boolean isAspectRatioLocked() {
        return isAspectRatioLocked;
    }

    @Override
    @Nullable
    public String lookupText(@NotNull String key, @NotNull Locale locale) {
        // Delegates directly to the resource pack with the caller's key and locale.
        return resourcePack.lookupText(key, locale);
    }

    @NotNull
    @Override
    public ResourceLookupInternal createResourceLookup(LanguageInfo languageInfo) {
        // Each call builds a new BasicResourceLookup that binds the same resource pack to the
        // given language.
        return new BasicResourceLookup(resourcePack, languageInfo);
    }
}
