/*
 * Sets the calls the editor makes on each property element: build its UI into a state's panel,
 * register its properties, follow stored value changes, validate, and finish before the editor
 * closes.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.PropertyEditorField;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

public interface PropertyEditorUIElement extends PropertyEditorField {

    void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState);

    void registerProperties(StandardPropertyAssistant standardPropertyAssistant);

    void editorIsAboutToClose();

    void validateNow();

    void propertyValueHasChanged();
}
