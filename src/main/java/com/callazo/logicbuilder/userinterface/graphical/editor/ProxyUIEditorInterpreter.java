/*
 * Forwards every paint, decorator, mouse and key callback to a swappable inner
 * UIEditorInterpreter, so one decorator object can stay in place while the active interpreter
 * changes. Swapping through setUiEditorInterpreter first calls finished() on the outgoing
 * interpreter. Each forwarding method except finished uses the inner interpreter without a null
 * check, so one must be set before any event or paint arrives. Language changes are deliberately
 * not forwarded.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A proxy implementation of UIEditorInterpreter used when needing to change out the actual UIEditorInterpreter
 * but not create a new Decorator
 */
public class ProxyUIEditorInterpreter implements UIEditorInterpreter {

    /**
     * Null until the first setUiEditorInterpreter call, and it can be replaced with null later.
     */
    private UIEditorInterpreter uiEditorInterpreter;

    public UIEditorInterpreter getUiEditorInterpreter() {
        return uiEditorInterpreter;
    }

    public void setUiEditorInterpreter(final UIEditorInterpreter editorInterpreter) {
        // Setting the same instance again still calls finished() on it before reassigning.
        if (uiEditorInterpreter != null) { // calling method before switching to new interpreter
            uiEditorInterpreter.finished();
        }
        uiEditorInterpreter = editorInterpreter;
    }

    public void paint(final Graphics2D g2d, final float zoomFactor, final DirtyRegion clippingRegion,
                      final ValueSetIdentifier valueSetIdentifier) {
        uiEditorInterpreter.paint(g2d, zoomFactor, clippingRegion, valueSetIdentifier);
    }

    public void paintDecorator(final Graphics2D g2d, final LogicBlock logicBlock, final float zoomFactor,
                               final DirtyRegion damagedArea, final LanguageInfo languageInfo,
                               final ValueSetIdentifier valueSetIdentifier) {
        uiEditorInterpreter.paintDecorator(g2d, logicBlock, zoomFactor, damagedArea, languageInfo, valueSetIdentifier);
    }

    /**
     * Does nothing when no inner interpreter is set, and it keeps the reference, so a later swap
     * calls finished() on the same interpreter a second time.
     */
    public void finished() {
        if (uiEditorInterpreter != null) {
            uiEditorInterpreter.finished();
        }
    }

    public void setEditor(final Object editorObject) {
        // Only the current inner interpreter receives the editor; an interpreter swapped in later
        // has to be given its own editor.
        uiEditorInterpreter.setEditor(editorObject);
    }

    public void languageInfoChanged(final LanguageInfo applicationLanguageInfo) {
        // no need to handle intl here - the subordinate UIEditorInterpreter will handle this
    }

    public void mouseClicked(final Point p, final boolean rightButton, final int modifiersDown, final int clicks) {
        uiEditorInterpreter.mouseClicked(p, rightButton, modifiersDown, clicks);
    }

    public void mouseEntered(final Point point) {
        uiEditorInterpreter.mouseEntered(point);
    }

    public void mouseExited(final Point point) {
        uiEditorInterpreter.mouseExited(point);
    }

    public void mousePressed(final Point p, final boolean rightButton) {
        uiEditorInterpreter.mousePressed(p, rightButton);
    }

    public void mouseReleased(final Point p, final boolean rightButton) {
        uiEditorInterpreter.mouseReleased(p, rightButton);
    }

    public void mouseDragged(final Point p, final boolean rightClick) {
        uiEditorInterpreter.mouseDragged(p, rightClick);
    }

    public void mouseMoved(final Point p, final boolean rightButton) {
        uiEditorInterpreter.mouseMoved(p, rightButton);
    }

    public void keyPressed(final int keyCode, final int modifiersDown) {
        uiEditorInterpreter.keyPressed(keyCode, modifiersDown);
    }

    public void keyReleased(final int keyCode, final int modifiersDown) {
        uiEditorInterpreter.keyReleased(keyCode, modifiersDown);
    }

    public void keyTyped(final int keyCode, final int modifiersDown) {
        uiEditorInterpreter.keyTyped(keyCode, modifiersDown);
    }

}
