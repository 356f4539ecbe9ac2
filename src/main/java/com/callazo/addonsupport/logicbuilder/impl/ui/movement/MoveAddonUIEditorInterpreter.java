/*
 * Wraps a MoveUIEditorInterpreter so that a move started by add-on code follows plain mouse moves
 * and ends on a press, then reports the result to a MoveContextImpl. Painting, key events and
 * editor setup pass straight to the delegate. Mouse moves are forwarded as drags, and a press is
 * forwarded as a release that also marks the move complete. When finished() is called, the move
 * editor's last point goes to the context, which is completed if a press was seen and cancelled
 * otherwise.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.movement;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.MoveEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.editor.EditorInterpreterAdapter;
import com.callazo.logicbuilder.userinterface.graphical.editor.MoveUIEditorInterpreter;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * This class takes the UI move editor and plugs the add-on selection as its potential move items.
 */
class MoveAddonUIEditorInterpreter extends EditorInterpreterAdapter {
    MoveUIEditorInterpreter delegate;
    MoveEditor moveEditor;
    MoveContextImpl context;
    /**
     * Set by the first mouse press and never reset here; mouseMoveComplete reads it to choose
     * between completing and cancelling the context.
     */
    boolean complete;

    public MoveAddonUIEditorInterpreter(LanguageInfo languageInfo, MoveEditor moveEditor, MoveUIEditorInterpreter delegate, MoveContextImpl context) {
        super(languageInfo);
        this.moveEditor = moveEditor;
        this.delegate = delegate;
        this.context = context;
    }

    private synchronized void mouseMoveComplete(Point point) {
        if (context == null) return;
        // Clearing the field before acting makes any later call return early, so the context is
        // completed or cancelled at most once; synchronized stops two callers from both seeing it
        // non-null.
        MoveContextImpl tempContext = context;
        context = null;

        if (complete) {
            tempContext.setPoint(point);
            tempContext.complete();
        } else
            tempContext.cancel();
    }

    @Override
    public void setEditor(Object editor) {
        delegate.setEditor(editor);
    }


    //direct delegation
    @Override
    public void paint(Graphics2D g2, float zoom, DirtyRegion dirtyRegion, ValueSetIdentifier vsi) {
        delegate.paint(g2, zoom, dirtyRegion, vsi);
    }

    @Override
    public void paintDecorator(Graphics2D g2, LogicBlock logicBlock, float zoom, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier vsi) {
        delegate.paintDecorator(g2, logicBlock, zoom, dirtyRegion, languageInfo, vsi);
    }

    @Override
    public void mousePressed(Point point, boolean leftMouseButton) {
        complete = true;
        // The press is handed to the delegate as a release, which ends its drag at this point.
        delegate.mouseReleased(point, leftMouseButton);
    }

    @Override
    public void mouseMoved(Point point, boolean leftMouseButton) {
        // Sent as a drag, so the delegate treats every move as if the button were held down.
        delegate.mouseDragged(point, leftMouseButton);
    }

    @Override
    public void keyPressed(int keyCode, int modifiers) {
        delegate.keyPressed(keyCode, modifiers);
    }

    @Override
    public void keyReleased(int keyCode, int modifiers) {
        delegate.keyReleased(keyCode, modifiers);
    }

    @Override
    public void finished() {
        // Uses the editor's last point, not the press point; if no press came first, the context
        // is cancelled instead.
        mouseMoveComplete(moveEditor.getLastPoint());
    }
}
