package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.DeleteActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.util.List;

import javax.swing.ImageIcon;

public class TouchViewDeleteActuator extends ActuatorAbstract implements DeleteActuator {

    private static final Boolean MULTI_SELECTION_ENABLED = true;
    private static final String EVENT_DESCRIPTOR = "event-descriptor.delete-key-typed-descriptor";

    private ModificationObservable modificationObservable;
    private SelectActuator selectActuator;
    private EntityModificationHint hint;

    public TouchViewDeleteActuator(ModificationObservable modificationObservable,
                                   TokenActuator undoRedoTokenActuator,
                                   SelectActuator selectActuator) {
        this.modificationObservable = modificationObservable;
        this.selectActuator = selectActuator;
        this.hint = new EntityModificationHint();
        this.hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    @Override
    public void delete(List screenContent, View view, Object modificationRequestor, boolean reselectAfterDelete) {

        TouchViewAdapter touchViewAdapter = (TouchViewAdapter)view;

        ControlContainer activeControlContainer = touchViewAdapter.activeControlContainer();

        Screen activeScreen = touchViewAdapter.activeScreen();
        // The snapshot is limited to the active screen, so undo restores only that screen.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, activeScreen);

        Control nextControl = null;

        // Each item must be a Control or the cast throws; the next control is computed before each
        // removal, so the last item decides what gets selected.
        for (Object object: screenContent) {

            Control control = (Control)object;
            nextControl = getNextControl(control, screenContent, activeControlContainer);
            touchViewAdapter.remove(control);
        }

        view.removeSelection(screenContent);

        if (reselectAfterDelete) {
            // nextControl may be null when nothing unlocked remains or the list was empty.
            selectActuator.selectControl(nextControl, view, MULTI_SELECTION_ENABLED);
        }
        modificationObservable.notifyRemoval(screenContent, view, modificationRequestor);
        modificationObservable.viewChange(view, modificationRequestor);

        afterState = undoRedoTokenActuator.takeSnapshot(view, activeScreen);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, EVENT_DESCRIPTOR);

        resetToken();
    }


    @Override
    public String getTitleResourceKey() {
        return "edit.delete";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_DELETE.getIcon();
    }

    /**
     * This method is responsible for returning the next currently selectable upper most Control in the parent container when all
     * selected Controls are deleted.  The call to ContainerFacility.getHighestLevelContainer(controlBeingDeleted) returns
     * the upper most parent Control.  In the case of deleting a single Control like a label that is not attached to any parent, parentPanel ==
     * null.  In this case we delegate to another Private method to return the next topmost available Control that exists immediately under
     * the currently selected Control (label).
     * @param controlBeingDeleted - The current Control that is being deleted.
     * @param entitiesBeingDeleted - List of all Controls that are being deleted.
     * @param activeScreen - Tracks the active Screen used to pick the next Control for focus.
     * @return Control - The next Control that should have focus once the deletes complete.
     */
    private Control getNextControl(Control controlBeingDeleted, List entitiesBeingDeleted, ControlContainer activeScreen) {

        // Returns the enclosing container of the deleted control, if any; it is chosen unless it
        // is being deleted too.
        com.callazo.green.builder.foundation.entities.ControlContainer parentPanel =
                ContainerFacility.getHighestLevelContainer(controlBeingDeleted);

        if ((parentPanel != null) && (!entitiesBeingDeleted.contains(parentPanel))) {
            return parentPanel;
        }

        return pickNextHigherControlInZOrderFrom(controlBeingDeleted, activeScreen);
    }

    /**
     * This helper method will return the closest Control above and adjacent to the passed in Control who is not locked.
     * If no Control is found return null.  The focus logic is based off of next focus shifting upward and then downward
     * once no Controls exist above.
     * @param controlBeingDeleted - The current Control that is being deleted.
     * @param activeScreen - Tracks the active Screen used to pick the next Control for focus.
     * @return Control - The next unlocked Control, or null if there is none.
     */
    private Control pickNextHigherControlInZOrderFrom(Control controlBeingDeleted, ControlContainer activeScreen) {

        List entitiesInZOrder = activeScreen.getAdaptedControls();
        Control nextControl = null;

        // Needs at least two controls, since the deleted one cannot be its own successor.
        if ((entitiesInZOrder.size() > 1) && (entitiesInZOrder.size() > 0)) {

            // If the control is not a direct child of the screen the index is -1, so nothing is
            // found above and the search below covers the whole list.
            int indexOfControl = entitiesInZOrder.indexOf(controlBeingDeleted);
            nextControl = findControlAbove(indexOfControl, entitiesInZOrder);

            if (nextControl == null) {
                nextControl = findControlBelow(indexOfControl, entitiesInZOrder);
            }
        }

        return nextControl;
    }

    private Control findControlBelow(int indexOfControl, List entitiesInZOrder) {

        // Scans from the end of the list back toward the deleted control, so the furthest unlocked
        // control below it is picked, not the adjacent one.
        for (int x = entitiesInZOrder.size() - 1; x > indexOfControl; x--) {

            Control control = (Control) entitiesInZOrder.get(x);
            if (!control.isLocked()) {
                return control;
            }
        }
        return null;
    }

    private Control findControlAbove(int indexOfControl, List entitiesInZOrder) {

        // If we are the bottom of container pickup nearest neighbor above in the list.
        for (int x = indexOfControl - 1; x >= 0; x--) {

            Control control = (Control) entitiesInZOrder.get(x);
            if (!control.isLocked()) {
                return control;
            }
        }

        return null;
    }
}
