/*
 * Turns mouse and arrow-key events into calls on a ReroutingMoveEditor, which must be supplied
 * through setEditor before any paint, mouse or key callback, since each of them uses it without a
 * null check. A press records the starting point, drags report waypoints and the release sets the
 * final location. Drag and release both snap to the grid when the magnetism option is on, and
 * holding Shift inverts that choice. Arrow keys nudge the move, releasing any arrow ends nudging,
 * and Escape cancels the edit. Plain painting and decorator painting both delegate to the same
 * editor paint.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Performs all of the necessary methods for a basic block move editor.
 */
public class MoveUIEditorInterpreter extends EditorInterpreterAdapter {

    /**
     * Null until setEditor is called; every callback below assumes it has been set.
     */
    private ReroutingMoveEditor moveEditor;
    /**
     * Queried at event time for Shift, Control and Alt, so the modifiersDown arguments passed to
     * the key handlers are not used.
     */
    private KeyStateManager keyStateManager;
    /**
     * Read afresh on every drag and release, so toggling magnetism takes effect in the middle of a
     * move.
     */
    private MagnetismOption magnetismOption;

    public MoveUIEditorInterpreter(final KeyStateManager keyStateManager, final LanguageInfo languageInfo,
                                   final MagnetismOption magnetismOption) {
        super(languageInfo);
        this.keyStateManager = keyStateManager;
        this.magnetismOption = magnetismOption;
    }

    public void setEditor(final Object editor) {
        // The cast throws ClassCastException for any other editor type; UIEditorLord registers
        // this interpreter only under ReroutingMoveEditor.class.
        moveEditor = (ReroutingMoveEditor) editor;
    }

    public void paint(final Graphics2D g2d, final float zoomFactor, final DirtyRegion clippingRegion,
                      final ValueSetIdentifier valueSetIdentifier) {
        moveEditor.paint(g2d, zoomFactor, clippingRegion, valueSetIdentifier);
    }

    public void paintDecorator(final Graphics2D g2d, final LogicBlock logicBlock, final float zoomFactor,
                               final DirtyRegion damagedArea, final LanguageInfo languageInfo,
                               final ValueSetIdentifier valueSetIdentifier) {
        // Ignores the logicBlock and languageInfo arguments and draws exactly what paint draws.
        moveEditor.paint(g2d, zoomFactor, damagedArea, valueSetIdentifier);
    }

    public void mousePressed(final Point point, final boolean rightButton) {
        // The second argument is true unless Control is held, so a Control-press passes false.
        moveEditor.setStartingPoint(point, !keyStateManager.isControlKeyPressed());
    }

    public void mouseReleased(final Point point, final boolean rightButton) {
        // Example: with magnetism on and Shift held, snapToGrid becomes false and the final
        // location is not snapped.
        boolean snapToGrid = magnetismOption.isMagnetism();
        if (keyStateManager.isShiftKeyPressed()) {
            snapToGrid = !snapToGrid;
        }
        moveEditor.setFinalLocation(point, snapToGrid);
    }

    public void mouseDragged(final Point point, final boolean rightButton) {
        // Uses the same rule as mouseReleased, so the dragged preview and the final drop agree on
        // snapping.
        boolean snapToGrid = magnetismOption.isMagnetism();
        if (keyStateManager.isShiftKeyPressed()) {
            snapToGrid = !snapToGrid;
        }
        moveEditor.setWayPoint(point, snapToGrid);
    }

    public void keyPressed(final int keyCode, final int modifiersDown) {
        switch (keyCode) {
            case KeyEvent.VK_ESCAPE:
                moveEditor.cancelEditing();
                break;
            // The first argument true selects the leftward direction, and the third argument turns
            // rerouting off while Alt is held.
            case KeyEvent.VK_LEFT:
                // nudge fast if shift is pressed - otherwise slow
                moveEditor.nudgeHorizontally(true, keyStateManager.isShiftKeyPressed(),
                        !keyStateManager.isAltKeyPressed()); // don't try to reroute on when alt is pressed
                break;
            // true selects upward, while the VK_RIGHT and VK_DOWN cases pass false for the
            // opposite direction.
            case KeyEvent.VK_UP:
                moveEditor.nudgeVertically(true, keyStateManager.isShiftKeyPressed(),
                        !keyStateManager.isAltKeyPressed()); // don't try to reroute on when alt is pressed
                break;
            case KeyEvent.VK_RIGHT:
                moveEditor.nudgeHorizontally(false, keyStateManager.isShiftKeyPressed(),
                        !keyStateManager.isAltKeyPressed()); // don't try to reroute on when alt is pressed
                break;
            case KeyEvent.VK_DOWN:
                moveEditor.nudgeVertically(false, keyStateManager.isShiftKeyPressed(),
                        !keyStateManager.isAltKeyPressed()); // don't try to reroute on when alt is pressed
                break;
        }
    }

    public void keyReleased(final int keyCode, final int modifiersDown) {
        switch (keyCode) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
                // Releasing any arrow key ends nudging, whichever arrow started it; other keys are
                // ignored here.
                moveEditor.endNudging();
                break;
        }
    }

}
