/*
 * Extends the add-on editor builder contract with a method that creates a control editor.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.editor.ControlEditorBuilder;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

public interface ControlEditorCreator extends ControlEditorBuilder {
    /**
     * Receives the property assistant that StandardBasicEditorFactory also shares with the
     * undoable control and the editor utilities.
     */
    ControlEditor create(StandardPropertyAssistant standardPropertyAssistant);
}
