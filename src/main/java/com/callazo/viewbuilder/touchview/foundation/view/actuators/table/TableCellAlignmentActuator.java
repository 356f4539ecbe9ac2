/*
 * Aligns the cells of a table screen horizontally or vertically, as one undoable step per call.
 * Both methods snapshot the active screen, let the table screen align its controls and snapshot
 * again. They then hand both snapshots to the token actuator with the shared hint and a descriptor
 * of the prefix plus the alignment, reset the token and notify observers with the moved controls.
 * The horizontal path also reassigns the style key of each moved control that uses styles and
 * re-renders that control's preview. The vertical path touches no styles.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.table;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.util.List;

public class TableCellAlignmentActuator extends ActuatorAbstract {

    /*
     * Private Data
     */

    private ModificationObservable modificationObservable;
    private TokenActuator undoRedoTokenActuator;

    /**
     * Both methods append the alignment's string form to this prefix to build the descriptor.
     */
    private static final String EVENT_DESCRIPTOR = "event-descriptor.horizontal-align-table-cells-";

    /**
     * Built once in the constructor and shared by every call, so a hint added to it later would
     * reach all later alignments.
     */
    private EntityModificationHint hint;

    /*
     * Constructor(s)
     */

    public TableCellAlignmentActuator(ModificationObservable modificationObservable,
                                      TokenActuator undoRedoTokenActuator)
    {

        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
        hint.addHint(Hint.BoundaryChanged);
        hint.addHint(Hint.LoadEntityPropertiesWindow);

    }

    /*
     * Public Methods
     */

    public void updateHorizontalAlignment(HorizontalAlignment alignment, TableScreen tableScreen, Object modifiedBy,
                                          TouchViewAdapter touchViewAdapter)
    {

        Screen activeScreen = touchViewAdapter.activeScreen();
        // Taken before alignControls runs, so the undo step spans the move and the style changes.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        
        // Only the controls returned here are restyled and notified. An empty list still records
        // an undo step.
        List<Control> movedControls = tableScreen.alignControls(alignment);
        for (Control control : movedControls) {
            // Precondition: every moved control is a TouchViewControlAdapter, otherwise
            // ClassCastException.
            TouchViewControlAdapter controlAdapter = ((TouchViewControlAdapter) control);
            // A control whose inner control is not a StyleUser keeps its style and gets no preview
            // render.
            if (controlAdapter.getTouchViewControl() instanceof StyleUser) {
                updateControlAlignment(((StyleUser) controlAdapter.getTouchViewControl()), alignment, touchViewAdapter);
                // Rendered after the style key changes, so the preview shows the new alignment.
                control.renderPreview(touchViewAdapter);
            }
        }

        // Taken only after every moved control has been restyled.
        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0,
                                      EVENT_DESCRIPTOR+alignment);
        resetToken();
        // Observers receive the moved controls as a list rather than as a single control.
        modificationObservable.notifyChange(movedControls, touchViewAdapter, modifiedBy, hint);

    }

    /**
     * Reads the control's current style and registers one with the same font size type, colour and
     * vertical alignment but the new horizontal alignment. It then stores the key that addStyle
     * returns. The old key must resolve to a style, since the lookup's result is used with no null
     * check.
     */
    private void updateControlAlignment(StyleUser styleUser, HorizontalAlignment alignment, TouchViewAdapter view) {

        Style style = view.retrieveControlStyle(styleUser.getStyleKey());
        styleUser.setStyleKey(view.addStyle(style.getFontSizeType(), style.getColor(), alignment,
                                            style.getVerticalAlignment()));

    }

    /**
     * Follows the same undo flow as the horizontal case but leaves styles and previews alone.
     */
    public void updateVerticalAlignment(VerticalAlignment alignment, TableScreen tableScreen, Object modifiedBy,
                                        TouchViewAdapter touchViewAdapter)
    {

        Screen activeScreen = touchViewAdapter.activeScreen();
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);

        List<Control> movedControls = tableScreen.alignControls(alignment);

        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0,
                                      EVENT_DESCRIPTOR+alignment);
        resetToken();
        modificationObservable.notifyChange(movedControls, touchViewAdapter, modifiedBy, hint);

    }

}
