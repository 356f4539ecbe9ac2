package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyMatch;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.LockedAspectRatio;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorage;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicEditorFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapts an extension-provided control definition into a builder control. The definition is the
 * source of name, icon, title, sizing rules, traits, microblock path and rendering; the storage
 * created from it holds the property values.
 */
public abstract class AbstractControlAdapter<D extends ControlDefinition>
        extends ControlAbstract
        implements ControlInstanceInternal<SearchableControlStorage>, Sizable, ExtensionProvidedControlAdapter<D,SearchableControlStorage>, MinimumSize, LockedAspectRatio, DefaultStyleable
{
    /**
     * Passed to VersionHelper in the constructor, so every adapter instance shares this
     * current/minimum version pair.
     */
    protected static String CURRENT_VERSION = "2.5.009";
    protected static String MINIMUM_VERSION_REQUIRED = "2.5";

    protected @NotNull D controlDefinition;
    protected @NotNull SearchableControlStorage controlStorage;
    protected @NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator;
    private @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory;

    protected @Nullable View view;
    private boolean enableRendering = false;

    public
    AbstractControlAdapter(@NotNull D controlDefinition
                  , @NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator
                  , @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory)
    {
        this.controlDefinition = controlDefinition;
        this.extensionProvidedControlActuator = extensionProvidedControlActuator;
        this.resourceLookupAdapterFactory = resourceLookupAdapterFactory;
        // version is inherited from ControlAbstract; it is set here before any property
        // initialization so it is in place for anything that reads it.
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);

        // Storage must exist before initializeProperties, which receives this adapter and may
        // reach the storage through getControlStorage.
        this.controlStorage = controlDefinition.createStorage();
        // Runs again in serializationInComplete once stored values are loaded, so initialization
        // must tolerate being repeated.
        controlDefinition.initializeProperties(this);

        // some controls don't resize in the definition, but instead specify an initial size
        Dimension initialSize = controlDefinition.getInitialSize();
        // setSize triggers updateSizeAndPreview, but rendering is still disabled here, so only a
        // blank preview image is produced.
        if (initialSize != null) setSize(initialSize);
    }

    /**
     * get definition is for derived class (builder code) usage.  Not part of Control interface.
     * @return all things known about this control from the extension before it was adapted.
     */
    @Override
    public @NotNull D getControlDefinition() {
        return controlDefinition;
    }

    @Override
    public @NotNull SearchableControlStorage getControlStorage() {
        return controlStorage;
    }

    @Override
    public String getName() {
        return controlDefinition.getDefinitionID();
    }

    @Override
    public ImageIcon getIconForPalette() {
        return controlDefinition.getIcon();
    }

    @Override
    public String getTitle(com.callazo.green.common.foundation.languages.LanguageInfo languageInfo) {
        return controlDefinition.getTitle();
    }

    @Override
    public Class getControlClass() {
        return controlDefinition.getControlIdentifierClass();
    }

    @Override
    public void setCustomBounds(Rectangle newSize) {
        // Routes through the overridden setBounds, so a rectangle with the same size but a new
        // location still moves the control.
        setBounds(newSize);  // alternative could be to have a newInitialSize field
    }

    @Override
    public boolean isSizable() {
        // Any resizing type other than None counts as sizable, including partial directions.
        return controlDefinition.getResizingType() != Type.None;
    }

    @Override
    public Type getSizableType() {
        return controlDefinition.getResizingType();
    }

    protected @NotNull Type getResizingDirection() {
        return controlDefinition.getResizingType();
    }

    @Override
    public Traits getTraits() {
        return controlDefinition.getSupportsTraits();
    }

    @Override
    public BasicEditor createPropertiesEditor(View view
                                            , ActuatorsDirector actuatorsDirector
                                            , LanguageInfo languageInfo
                                            , JPopupMenu expressionPopupMenu)
    {
        BasicEditorFactory factory = controlDefinition.getBasicEditorFactory();
        // Returning null tells callers to fall back to a generic property editor, as the interface
        // allows.
        if (factory == null) return null;

        return factory.create(this, view, actuatorsDirector, languageInfo, expressionPopupMenu);
    }

    @Override
    public void renderPreview(View view) {
        setView(view);
        // The view is stored first because a size change during the update calls
        // controlResizedItself, which does nothing while view is null.
        updateSizeAndPreview();
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * this looks weird, because this thing is a control instance and a control both, but really the control instance
     * part of it reaches back to the delegate rather than really is it.
     *
     * @return same as delegate.
     */
    @Override
    public boolean supportsMicroblockPath() {
        return controlDefinition.supportsMicroblockPath(controlStorage);
    }

    @Override
    public String getMicroblockPath() {
        return controlDefinition.getMicroblockPath(controlStorage);
    }

    @Override
    public void setMicroblockPath(String microblockPathValue) {
        // The local copy is only updated when the definition accepts the path, so both stay in
        // step.
        if (controlDefinition.setMicroblockPath(controlStorage, microblockPathValue)) {
            super.setMicroblockPath(microblockPathValue);  // push the value to here also so we don't have to constantly
                                                          // dive down through the delegate,
        }
    }

    @Override
    public void setSize(Dimension size) {
        // Skipping equal sizes stops the resize/update loop: updateSizeAndPreview calls setSize
        // when the calculated size differs, and that calls back here.
        if (size.equals(boundary.getSize())) return;

        boundary.setSize(size);
        updateSizeAndPreview();
    }

    @Override
    public void setBounds(Rectangle newBounds) {
        // Location and size are both compared, so a bounds change that moves the control without
        // resizing it is kept.
        if (newBounds.equals(boundary)) return;

        boundary.setBounds(newBounds);
        updateSizeAndPreview();
    }

    @Override
    public Trait setTrait(Class traitClass, Trait trait, View view) {
        // The variant without preview rendering is used because updateStyle renders once after the
        // definition has seen the new style.
        Trait addedTrait = super.setTraitWithoutRenderingPreview(traitClass, trait, view);
        updateStyle();
        return addedTrait;
    }

    @Override
    public void setAssignedTraits(Trait[] traits) {
        super.setAssignedTraits(traits);
        updateStyle();
    }

    @Override
    public Trait removeTrait(Class traitClass) {
        Trait trait = super.removeTrait(traitClass);
        updateStyle();
        return trait;
    }

    protected void updateStyle() {
        Trait style = getTrait(Style.class);
        // The Style trait may be null after removal; the cast passes null through to the
        // definition.
        controlDefinition.notifyStyleChanged(this, (ControlStyle)style);
        updateSizeAndPreview();
    }

    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        // Resources are looked up in the view's language so matches agree with the text the user
        // sees.
        ResourceLookupInternal resourceLookup = controlDefinition.createResourceLookup(view.getLanguageInfo());
        List<PropertyMatch> matches = controlStorage.search(forWhat, caseSensitive, resourceLookup);
        for (PropertyMatch searchResult : matches) {
            // Each match is wrapped with this control so the result can lead back to it.
            interaction.foundAMatch(new PropertySearchResult(this, searchResult, resourceLookupAdapterFactory), true);
        }
    }

    @Override
    public void serializationInComplete(boolean wasUpgradePerformed) {
        // initialize all the properties again now that the stored values are in.
        controlDefinition.initializeProperties(this);

        // rendering is not enabled until the moment after the control is serialized in.  Prevents any rendering during
        // deserialization set-up.
        enableRendering = true;
    }

    @Override
    public void aboutToSerializeOut() {}

    @Override
    public void controlResizedItself() {
        if (view != null) {
            extensionProvidedControlActuator.controlResizedItself(this, view);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Reflection equality compares every field, including the definition, storage, view and
        // rendering flag, so two adapters are equal only when all of them match.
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

    @Override
    public boolean isAspectRatioLocked() {
        return controlDefinition.isAspectRatioLocked();
    }

    @Override
    public void setMinimumSize(Dimension minimumSize) {
        // intentionally do nothing
    }

    @Override
    public Dimension getMinimumSize() {
        return controlDefinition.getMinimumSize(this);
    }

    @Override
    public Style getDefaultStyle(Style baseStyle) {
        return controlDefinition.getDefaultStyle();
    }

    @Override
    public void aboutToBeAddedToView() {
        // Controls created directly rather than deserialized become renderable here.
        enableRendering = true;
    }

    /**
     * rendering is enabled once the control is serialized in or about to be added to a view.
     *
     * @return can preview be rendered right now?
     */
    public boolean isRenderingEnabled() {
        return enableRendering;
    }

}
