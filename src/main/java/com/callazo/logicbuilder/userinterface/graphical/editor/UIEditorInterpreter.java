package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.userinterface.graphical.CanvasListener;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

/**
 * Interface that all UI Interpreters need to implement in order to listen for user interaction events and then map those
 * events out to the proper editor methods.  In addition, the interpreter is responsible for painting the user interaction
 * in progress.
 */
public interface UIEditorInterpreter extends LogicBlockCanvas.Decorator, Paintable, CanvasListener, InternationalizationObserver {

    /**
     * Receives the editor an input session drives; implementations cast it to their own editor
     * type.
     */
    public void setEditor(Object editorObject);

    /**
     * Called when this interpreter is replaced, so it can release or end work in progress.
     */
    public void finished();
}
