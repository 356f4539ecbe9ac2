/*
 * Provides an interpreter with empty paint, decorator painting and setEditor, and it hands a null
 * LanguageInfo to its superclass. Every other callback is whatever EditorInterpreterAdapter
 * supplies.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;

/**
 * A null implementation of UIEditorInterpreter
 */
public class NoOpUIEditorInterpreter extends EditorInterpreterAdapter {

    public NoOpUIEditorInterpreter() {
        // No language info is passed because nothing here displays text.
        super(null);
    }

    public void paint(final Graphics2D g2d, final float zoomFactor, final DirtyRegion clippingRegion,
                      final ValueSetIdentifier valueSetIdentifier) {
    }

    public void paintDecorator(final Graphics2D g2d, final LogicBlock logicBlock, final float zoomFactor,
                               final DirtyRegion clippingRegion, final LanguageInfo applicationLanguageInfo,
                               final ValueSetIdentifier valueSetIdentifier) {
    }

    /**
     * The editor object is discarded, so any object or null is accepted.
     */
    public void setEditor(final Object editorObject) {
    }

}
