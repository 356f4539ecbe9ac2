package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyChangeInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder-side control backed by an extension definition and typed storage. The definition and
 * storage are never null.
 */
public interface ExtensionProvidedControlAdapter<D extends ControlDefinition, S extends ControlStorageInternal>
                extends Control, ControlInstanceInternal<S>
{
    @Override
    public @NotNull D getControlDefinition();
    @Override
    public @NotNull S getControlStorage();

    /**
     * Usually called after change, but before render frame
     * or when adjusting size rules in the properties editor
     */
    public void updateSizeAndPreview();

    /**
     * In order to prevent refresh loops, allow calls to revalidate to indicate which property changed.
     * Needed especially for property changes during font selection (text bounds boxes).
     */
    public void updateSizeAndPreview(@Nullable PropertyChangeInfo changedPropertyThatAffectsSize);

    /**
     * this might be null if the control has no property editor and uses the generic AbstractPropertyEditor instead.
     * @param view the view.
     * @param actuatorsDirector the director which implements the property editing features available to the editor.
     * @param languageInfo language information.
     * @param expressionPopupMenu expression popup menu.
     *
     * @return the control editor
     */
    @Nullable
    public BasicEditor createPropertiesEditor(View view, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, JPopupMenu expressionPopupMenu);

    /**
     * signal each object that deserialization has finished.  This is especially used to notify objects so they
     * can display any status info.
     */
    public void serializationInComplete(boolean wasUpgradePerformed);

    /**
     * Called before writing the control out; implementations may do nothing.
     */
    public void aboutToSerializeOut();
}
