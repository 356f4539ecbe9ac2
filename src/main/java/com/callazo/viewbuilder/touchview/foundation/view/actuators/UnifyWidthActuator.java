package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.AbstractTouchViewControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewSizableControlAdapter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Resizes a selection of touchview controls to the width of the widest one, as a single undoable
 * edit.
 */
public class UnifyWidthActuator extends AbstractTouchViewControlEditActuator {

    public UnifyWidthActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        // The superclass takes these arguments in reverse order.
        super(undoRedoTokenActuator, modificationObservable);

    }

    /**
     * Unify the width of the provided list of controls. The width of the widest
     * control in the list is used and all other sizable controls will be resized to
     * that width (leaving other dimensions intact).
     *
     * @param touchViewControlAdapters controls
     * @param modifiedBy caller context
     * @param touchViewAdapter the touchview
     */
    public void unifyWidth(List<TouchViewControlAdapter> touchViewControlAdapters, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        // get the widest TouchViewControlAdapter
        TouchViewControlAdapter widestTouchViewControlAdapter = getWidestControl(touchViewControlAdapters);

        // ignore the widest TouchViewControlAdapter in our list
        touchViewControlAdapters.remove(widestTouchViewControlAdapter);

        // save the widest TouchViewControlAdapter's bounds
        Rectangle widestControlsBounds = widestTouchViewControlAdapter.getBounds();

        // store affected TouchViewControlAdapters, we do not include ones that are not TouchViewSizableControlAdapters
        List<TouchViewControlAdapter> effectedTouchViewControlAdapters = new ArrayList<>();

        // The width changes, and location is flagged too. The properties window is reloaded so
        // that it shows the new size.
        EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged, Hint.LocationChanged, Hint.LoadEntityPropertiesWindow);

        // lets get a snapshot for any updates
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter);

        // The widest control has already been removed from this list. The caller's list is changed
        // by that removal, and it must be mutable.
        for (TouchViewControlAdapter touchViewControlAdapter : touchViewControlAdapters) {
            // if this not a sizable TouchViewControlAdapter then it cannot have a width to change
            if (touchViewControlAdapter instanceof TouchViewSizableControlAdapter) {
                effectedTouchViewControlAdapters.add(touchViewControlAdapter);

                // First we get the adjusted bounds for this TouchViewControlAdapter
                Rectangle adjustedControlsBounds = touchViewControlAdapter.getBounds();

                // As our width is the same as the widest control we simply set the size of this TouchViewControlAdapter to new width and original height
                touchViewControlAdapter.setSize(new Dimension(widestControlsBounds.width, adjustedControlsBounds.height));

                // if the control supports fixed widths then fix its width
                if(touchViewControlAdapter.getTouchViewControl() instanceof FixedWidthMode) {
                    ((FixedWidthMode) touchViewControlAdapter.getTouchViewControl()).setInFixedWidth(true);
                }

                // regenerate the preview
                touchViewControlAdapter.renderPreview(touchViewAdapter);
            }
        }

        // if we have some effective TouchViewControlAdapters then create the change event, can be undone/redone
        if(effectedTouchViewControlAdapters.size() > 0) {
            // If nothing sizable was changed, no after snapshot or undo entry is made. Controls
            // that are not sizable are left untouched.
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter);
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, "touchview.unify-width.descriptor");

            // The notification is made with this actuator as the source, not with modifiedBy,
            // which is never used.
            modificationObservable.notifyChange(effectedTouchViewControlAdapters, touchViewAdapter, this, hint);
        }
    }

    /**
     * Iterates over a list of controls and returns the widest control
     *
     * @param touchViewControlAdapters the list of controls
     * @return widest the widest control
     */
    private TouchViewControlAdapter getWidestControl(List<TouchViewControlAdapter> touchViewControlAdapters) {

        // start with the first control as the default
        TouchViewControlAdapter widestTouchViewControlAdapter = touchViewControlAdapters.get(0);

        // The comparison is strict, so on a tie the earliest widest control is kept. For example,
        // widths 80, 120, 120 choose the first 120. An empty list fails at get(0).
        for (TouchViewControlAdapter touchViewControlAdapter : touchViewControlAdapters) {
            if (touchViewControlAdapter.getSize().width > widestTouchViewControlAdapter.getSize().width) {
                widestTouchViewControlAdapter = touchViewControlAdapter;
            }
        }

        return widestTouchViewControlAdapter;
    }
}
