/*
 * Edits a view-port control's screen size, border colour, background colour and border switch as
 * undoable changes. Each edit compares the new value with the current one, takes a before snapshot
 * of the view, changes the screen or control, then takes an after snapshot with a
 * change-descriptor key, a modification hint and REFRESH_VIEW. Size edits span several calls.
 * While a drag is adjusting, observers are only notified, sizeAdjustInProgress carries over so one
 * before snapshot covers the whole drag, and the after snapshot comes with the first non-adjusting
 * call. Sizes are raised to fit the screen origin and its contained controls.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortScreen;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

public class ViewPortControlEditActuator extends AbstractTouchViewControlEditActuator {

    /**
     * True while a size drag is under way, because it holds the valueIsAdjusting flag of the last
     * call. It lives on the instance, so one instance tracks a single drag at a time.
     */
    private boolean sizeAdjustInProgress;

    /*
     * Constructor(s)
     */

    public ViewPortControlEditActuator(ModificationObservable modificationObservable,
                                       TokenActuator undoRedoTokenActuator)
    {

        super(undoRedoTokenActuator, modificationObservable);

    }

    /*
     * Public Methods
     */

    public void updateViewPortSize(Size newSize, boolean valueIsAdjusting, ViewPortScreen viewPortScreen,
                                   TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view)
    {

        // Check to see if the control size has changed.
        if (viewPortScreen.getSize().equals(newSize) && valueIsAdjusting) {
            // Only an unchanged size during a drag is skipped. An unchanged size on the final,
            // non-adjusting call still falls through, so the drag's undo step is recorded.
            return;
        }

        if (!sizeAdjustInProgress) {
            // The before snapshot is taken once, ahead of the first size change of a drag, so a
            // whole drag becomes one undo step instead of one per intermediate size.
            takeBeforeSnapshot(view);
        }
        // A non-adjusting call clears the flag, so the next call starts a new undo step. A lone
        // non-adjusting call takes both snapshots itself.
        sizeAdjustInProgress = valueIsAdjusting;

        // Adjust the size to fit the embedded controls.
        adjustSizeToFit(newSize, boundsOfContainedControls(viewPortScreen));
        // adjustSizeToFit has already changed newSize in place, so the caller's Size object holds
        // the raised values too.
        viewPortScreen.setSize(newSize);

        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(Hint.BoundaryChanged);

        // Only the final call records the undo step. Intermediate calls send the BoundaryChanged
        // hint straight to observers.
        if (!valueIsAdjusting) {
            takeAfterSnapshot(controlAdapter, view, hint, "view-port-control.update-view-port-size.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        } else {
            modificationObservable.notifyChange(controlAdapter, view, modifiedBy, hint);
        }
    }

    /**
     * Raises each dimension on its own and never lowers one: a requested 50 by 200 with bounds of
     * 120 by 80 becomes 120 by 200.
     */
    private void adjustSizeToFit(Size newSize, Rectangle smallestBounds) {

        if (newSize.getWidth() < smallestBounds.width) {
            newSize.setWidth(smallestBounds.width);
        }

        if (newSize.getHeight() < smallestBounds.height) {
            newSize.setHeight(smallestBounds.height);
        }

    }

    /**
     * Grows a SmallestRectangle from the screen origin and then from each contained control's
     * location, width and height, and returns its rectangle. Its width and height act as the
     * minimum screen size. With no contained controls only the origin feeds it.
     */
    private Rectangle boundsOfContainedControls(ViewPortScreen viewPortScreen) {

        SmallestRectangle smallestRectangle = new SmallestRectangle();
        Point origin = viewPortScreen.getOrigin();
        smallestRectangle.sizeToAccomodate(origin.x, origin.y);

        for (Control control : viewPortScreen.getAdaptedControls()) {
            smallestRectangle.sizeToAccommodate(control.getLocation().x, control.getLocation().y,
                                                control.getWidth(), control.getHeight());
        }

        return smallestRectangle.getRectangle();

    }

    public void updateBorderColor(Color newBorderColor, TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy, TouchViewAdapter view)
    {

        // Precondition: the adapter must wrap a ViewPortControl, otherwise ClassCastException.
        ViewPortControl viewPortControl = (ViewPortControl) controlAdapter.getTouchViewControl();
        int borderColorRGB = viewPortControl.getViewPortScreen().getBorderColor();
        // The stored colour is a packed int, and Color(int) builds it as fully opaque. equals then
        // compares red, green, blue and alpha with the new colour.
        Color borderColor = new Color(borderColorRGB);

        // An equal colour changes nothing and records no undo step.
        if (!borderColor.equals(newBorderColor)) {
            takeBeforeSnapshot(view);

            // Stored back as the packed int from getRGB.
            viewPortControl.getViewPortScreen().setBorderColor(newBorderColor.getRGB());
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                              "view-port-control.update-border-color.change-descriptor",
                              modifiedBy, REFRESH_VIEW);
        }

    }

    public void updateBackgroundColor(Color newBackgroundColor, TouchViewControlAdapter controlAdapter,
                                      Object modifiedBy, TouchViewAdapter view)
    {

        ViewPortControl viewPortControl = (ViewPortControl) controlAdapter.getTouchViewControl();
        int backgroundColorRGB = viewPortControl.getViewPortScreen().getBackgroundColor();
        Color backgroundColor = new Color(backgroundColorRGB);

        // As with the border colour, an equal colour records no undo step.
        if (!backgroundColor.equals(newBackgroundColor)) {
            takeBeforeSnapshot(view);

            viewPortControl.getViewPortScreen().setBackgroundColor(newBackgroundColor.getRGB());
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                              "view-port-control.update-background-color.change-descriptor",
                              modifiedBy, REFRESH_VIEW);
        }

    }

    public void setBorderEnabled(boolean newBorderEnabled, TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view)
    {

        ViewPortControl viewPortControl = (ViewPortControl) controlAdapter.getTouchViewControl();
        boolean oldBorderEnabled = viewPortControl.getBorderEnabled();

        // An unchanged flag takes no snapshots and records no undo step.
        if (newBorderEnabled != oldBorderEnabled) {
            takeBeforeSnapshot(view);

            viewPortControl.setBorderEnabled(newBorderEnabled);
            EntityModificationHint hint = new EntityModificationHint();
            // This hint asks for the properties window to be reloaded and flags a location change,
            // on top of REFRESH_VIEW.
            hint.addHint(Hint.LoadEntityPropertiesWindow);
            hint.addHint(Hint.LocationChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "view-port-control.set-border-enabled.change-descriptor",
                              modifiedBy, REFRESH_VIEW);
        }

    }

    /**
     * Renders the screen first and then the adapter's preview. No snapshot or notification is
     * made, so nothing here enters undo history.
     */
    public void renderPreview(TouchViewControlAdapter controlAdapter, TouchViewAdapter view) {

        ViewPortControl viewPortControl = (ViewPortControl) controlAdapter.getTouchViewControl();
        viewPortControl.getViewPortScreen().renderScreen();
        controlAdapter.renderPreview(view);

    }

}
