/*
 * Bundles the services UI elements need while building: the editor utilities, the property
 * assistant and a factory for nested description-based editor helpers. The locale and text lookups
 * pass straight through to the editor utilities, so elements depend on this one object. It also
 * starts a fresh header-tracking state for each panel being filled.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.UIElementDescriptionBasedControlEditorHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.UIElementDescriptionBasedControlEditorHelperFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class BuildUIHelper {
    @NotNull
    private final StandardEditorUtils editorUtils;
    @NotNull
    private final StandardPropertyAssistant standardPropertyAssistant;
    @NotNull
    private final UIElementDescriptionBasedControlEditorHelperFactory uiElementDescriptionBasedControlEditorHelperFactory;

    public BuildUIHelper(@NotNull StandardEditorUtils editorUtils, @NotNull StandardPropertyAssistant standardPropertyAssistant, @NotNull UIElementDescriptionBasedControlEditorHelperFactory uiElementDescriptionBasedControlEditorHelperFactory) {
        this.editorUtils = editorUtils;
        this.standardPropertyAssistant = standardPropertyAssistant;
        this.uiElementDescriptionBasedControlEditorHelperFactory = uiElementDescriptionBasedControlEditorHelperFactory;
    }

    public UIElementDescriptionBasedControlEditorHelper createUIElementDescriptionBasedControlEditorHelper(@NotNull List<PropertyEditorUIElementDescription> UIElements) {
        // Delegates to the factory, giving nested elements a helper built from their own list of
        // descriptions.
        return uiElementDescriptionBasedControlEditorHelperFactory.create(UIElements);
    }

    @NotNull
    public StandardEditorUtils getEditorUtils() {
        return editorUtils;
    }

    @NotNull
    public StandardPropertyAssistant getStandardPropertyAssistant() {
        return standardPropertyAssistant;
    }

    public BuildUIState createStateForNewPanel(@NotNull JPanel parentPanel) {
        // Each panel gets its own new mutable list, so headers of one panel are aligned only with
        // each other and adding to it never touches another panel's state.
        return new BuildUIState(parentPanel, new ArrayList<JComponent>());
    }

    @NotNull
    public Locale getUserLocale() {
        return editorUtils.getUserLocale();
    }

    /**
     * Both lookups forward the key unchanged to the editor utilities; they differ only in which
     * lookup method is called there.
     */
    public String lookupTextFromWebCTRLLanguagePack(String propertyName) {
        return editorUtils.lookupTextFromWebCTRLLanguagePack(propertyName);
    }

    public String lookupTextFromAddOn(String fullKey) {
        return editorUtils.lookupTextFromAddOn(fullKey);
    }
}
