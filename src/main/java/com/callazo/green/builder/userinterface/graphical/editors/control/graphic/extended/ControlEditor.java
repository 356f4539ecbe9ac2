package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Contract between the generic editor host and a control-specific editor implementation.
 */
public interface ControlEditor {
    /**
     * Called when the editor is initialized. It is through this method that a ControlEditor implementation
     * creates the Swing user interface it needs.
     *
     * @param callingParent     The Swing JPanel used as the parent.
     * @param undoableControl   Undoable version of the Control instance
     * @param editorUtils       Editor utilities
     * @param languageInfo      Language information for the editor
     */
    void createUI(@NotNull JPanel callingParent,
                  @NotNull ControlInstanceInternal undoableControl,
                  @NotNull StandardEditorUtils editorUtils,
                  @NotNull LanguageInfo languageInfo);

    /**
     * Called when the editor is loaded, to refresh the displayed property values.
     */
    void updatePropertyValues();

    /**
     * Called when the host editor saves, which is the last chance to flush pending edits.
     */
    void editorClosing();
}
