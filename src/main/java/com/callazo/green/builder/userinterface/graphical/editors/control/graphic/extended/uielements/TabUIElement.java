/*
 * Builds one tab's contents by passing its sub-descriptions to a helper from the build helper,
 * then initializing that helper with the current parent panel and control instance. No created
 * elements are kept here.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.UIElementDescriptionBasedControlEditorHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TabUIElement extends VisualOnlyUIElement {
    @NotNull
    private String titleOrResourceKey;
    @NotNull
    private List<PropertyEditorUIElementDescription> subDescriptions;

    /**
     * Stores the title or resource key and the list of sub-descriptions as given, without copying.
     */
    public TabUIElement(@NotNull String titleOrResourceKey, @NotNull List<PropertyEditorUIElementDescription> subDescriptions) {
        this.titleOrResourceKey = titleOrResourceKey;
        this.subDescriptions = subDescriptions;
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState) {
        UIElementDescriptionBasedControlEditorHelper helper = buildUIHelper.createUIElementDescriptionBasedControlEditorHelper(subDescriptions);
        helper.initialize(buildUIState.getParentPanel(), controlInstance);
    }
}
