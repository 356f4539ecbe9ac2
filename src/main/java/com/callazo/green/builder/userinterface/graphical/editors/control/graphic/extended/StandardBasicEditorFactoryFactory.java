/*
 * Holds the shared factories needed to build StandardBasicEditorFactory instances, so callers only
 * supply the control editor creator that differs between them. Each create call returns a new
 * factory wired to the same four collaborators.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistantFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.StandardEditorUtilsHelperFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.DelegatingControlFactory;

import org.jetbrains.annotations.NotNull;

public class StandardBasicEditorFactoryFactory {

    /**
     * All four collaborators are required and stay fixed for the lifetime of this object.
     */
    @NotNull
    private final DelegatingControlFactory delegatingControlFactory;
    @NotNull
    private final EditorUtilsFactory editorUtilsFactory;
    @NotNull
    private final StandardPropertyAssistantFactory standardPropertyAssistantFactory;
    @NotNull
    private final StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory;

    public StandardBasicEditorFactoryFactory(@NotNull DelegatingControlFactory delegatingControlFactory,
                                             @NotNull EditorUtilsFactory editorUtilsFactory,
                                             @NotNull StandardPropertyAssistantFactory standardPropertyAssistantFactory,
                                             @NotNull StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory) {
        this.delegatingControlFactory = delegatingControlFactory;
        this.editorUtilsFactory = editorUtilsFactory;
        this.standardPropertyAssistantFactory = standardPropertyAssistantFactory;
        this.standardEditorUtilsHelperFactory = standardEditorUtilsHelperFactory;
    }

    /**
     * Only the creator changes between factories; the other four instances are passed on as they
     * are, so every factory made here shares them.
     */
    public StandardBasicEditorFactory create(ControlEditorCreator controlEditorCreator) {
        return new StandardBasicEditorFactory(controlEditorCreator,
            delegatingControlFactory,
            editorUtilsFactory,
            standardPropertyAssistantFactory,
            standardEditorUtilsHelperFactory);
    }
}
