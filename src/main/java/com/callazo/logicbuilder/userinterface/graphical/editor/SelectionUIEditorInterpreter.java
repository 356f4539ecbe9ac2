/*
 * Routes mouse input to a SelectionEditor, opens the context menu on a right-button release, and
 * relays selection changes that it receives by registering with the SelectionService in its
 * constructor. A press starts a selection unless a rectangle selection is in progress, left drags
 * extend it, and a release deselects where needed and then ends the selection. A right release
 * that did not finish a rectangle selection opens the menu for the current logic block at a point
 * corrected for scrolling and zooming. Whether the last press made a selection is recorded for
 * callers.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ContextMenuLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;

import java.awt.Graphics2D;
import java.awt.Point;

public class SelectionUIEditorInterpreter extends EditorInterpreterAdapter implements SelectionObserver {

    /**
     * Null until setEditor; selectionChanged checks for null because registration in the
     * constructor lets selection events arrive before an editor is set, while the mouse and paint
     * methods do not check.
     */
    private SelectionEditor editor = null;
    // whether the last mouse press made a selection
    private boolean selectionMadeOnLastMousePress = false;
    private ContextMenuLord contextMenuLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private KeyStateManager keyStateManager;
    private ControlProgramUI controlProgramUI;

    public SelectionUIEditorInterpreter(final ControlProgramUI controlProgramUI, final ContextMenuLord contextMenuLord,
                                        final ControlProgramViewInfoLord controlProgramViewInfoLord,
                                        final KeyStateManager keyStateManager, final ServiceDirector serviceDirector,
                                        final LanguageInfo languageInfo) {
        super(languageInfo);
        this.controlProgramUI = controlProgramUI;
        this.contextMenuLord = contextMenuLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.keyStateManager = keyStateManager;
        // Registration happens during construction, so this object starts receiving selection
        // events as soon as it is built.
        SelectionService selectionService = serviceDirector.getService(SelectionService.class);
        selectionService.addSelectionObserver(this, true);
    }

    public void setEditor(final Object editorObject) {
        editor = (SelectionEditor) editorObject;
    }


    public void mousePressed(final Point point, final boolean rightButton) {
        // a selection rectangle in progress is left to the editor
        if (!editor.isSelectionViaRectangle()) {
            // Only updated when no rectangle selection is in progress; otherwise the value from
            // the previous press is kept.
            selectionMadeOnLastMousePress =
                    editor.startSelection(point, keyStateManager.isShiftKeyPressed(), rightButton);
        }

    }

    public void mouseDragged(final Point point, final boolean rightClick) {
        // right button drags are ignored
        if (!rightClick) {
            // The current Shift state goes to the editor with each left-button drag point.
            editor.drag(point, keyStateManager.isShiftKeyPressed());
        }
    }

    public void mouseReleased(final Point point, final boolean rightButton) {
        // Captured before deselectIfNecessary and endSelection run, so the context-menu decision
        // reflects the state at the moment of release.
        final boolean wasSelectingViaRectangle = editor.isSelectionViaRectangle();
        // Deselection runs before endSelection, and both receive the current Control state.
        editor.deselectIfNecessary(point, keyStateManager.isControlKeyPressed());
        editor.endSelection(point, keyStateManager.isControlKeyPressed());

        // Example: a right-click on a block opens the menu, but a right release that ends a
        // rectangle selection shows none.
        if (rightButton && !wasSelectingViaRectangle) {
            displayContextMenu(point);
        }

    }

    private void displayContextMenu(Point point) {
        final LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // be sure to compensate for scrolling and zooming
        point = new Point(point);
        // Applied to the copy made above, so the Point passed into mouseReleased is left
        // unchanged.
        controlProgramUI.getLogicBlockCanvas().compensateForScrollingAndZooming(point);
        // The menu is positioned relative to the canvas component at the corrected coordinates.
        contextMenuLord.showPopup(logicBlock, controlProgramUI.getCanvasComponent(), point.x, point.y);
    }

    /**
     * Ignores the logicBlock and language arguments and draws exactly what paint draws.
     */
    public void paintDecorator(final Graphics2D g2d, final LogicBlock logicBlock, final float zoomFactor,
                               final DirtyRegion clippingRegion, final LanguageInfo applicationLanguageInfo,
                               final ValueSetIdentifier valueSetIdentifier) {
        editor.paint(g2d, zoomFactor, clippingRegion, valueSetIdentifier);
    }

    public void paint(final Graphics2D g2d, final float zoomFactor, final DirtyRegion clippingRegion,
                      final ValueSetIdentifier valueSetIdentifier) {
        editor.paint(g2d, zoomFactor, clippingRegion, valueSetIdentifier);
    }


    public boolean isOnSelectedItem(final Point point, final int marginOfError) {
        // Hit-testing is done by the editor, with marginOfError passed through unchanged.
        return editor.isOnSelectedItem(point, marginOfError);
    }

    /**
     * @return true if a selection was made when the mouse button was pressed
     */
    public boolean wasSelectionMadeOnLastMousePress() {
        // This value is not reset on release, so it describes the most recent press that was not
        // part of a rectangle selection.
        return selectionMadeOnLastMousePress;
    }

    public void selectionChanged(final LogicList logicList, final SelectionLord selectionLord,
                                 final Object changedBy, final DirtyRegion dirtyRegion) {
        if (editor != null) {
            editor.selectionChanged(logicList, selectionLord, changedBy, dirtyRegion);
        }

    }
}
