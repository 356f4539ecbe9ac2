/*
 * Records undo-able edits to a table control's border color, background color and border flag, all
 * kept on the control's table screen, and re-renders its preview. Each setter casts the adapter's
 * control to TableControl and compares the new value with the screen's current one. Only when they
 * differ does it wrap the screen change in the inherited before- and after-snapshot calls, with a
 * descriptor key of its own.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;

import java.awt.Color;

public class TableControlEditActuator extends AbstractTouchViewControlEditActuator {
    public TableControlEditActuator(ModificationObservable modificationObservable,
                                    TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    public void updateBorderColor(
            Color newBorderColor,
            TouchViewControlAdapter controlAdapter,
            Object modifiedBy,
            TouchViewAdapter view) {
        TableControl tableControl = (TableControl) controlAdapter.getTouchViewControl();
        // The border color is stored as a packed int, so it is wrapped in a Color for comparison.
        // For example, a stored 0xFF0000 becomes Color(255, 0, 0) with alpha 255; that equals an
        // opaque red passed in, and the edit is skipped.
        var borderColorRGB = tableControl.getTableScreen().getBorderColor();
        var borderColor = new Color(borderColorRGB);

        if (!borderColor.equals(newBorderColor)) {
            takeBeforeSnapshot(view);

            // The color is written back through getRGB(), the same packed form that was read
            // above.
            tableControl.getTableScreen().setBorderColor(newBorderColor.getRGB());

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "view-port-control.update-border-color.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    public void updateBackgroundColor(Color newBackgroundColor, TouchViewControlAdapter controlAdapter, Object modifiedBy,
                                      TouchViewAdapter view) {
        TableControl tableControl = (TableControl) controlAdapter.getTouchViewControl();
        Color backgroundColor = tableControl.getTableScreen().getBackgroundAsColor();


        // Unlike the border color, the background is read and written as a Color directly.
        if (!backgroundColor.equals(newBackgroundColor)) {
            takeBeforeSnapshot(view);

            tableControl.getTableScreen().setBackgroundAsColor(newBackgroundColor);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "view-port-control.update-background-color.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    public void setBorderEnabled(
            boolean newBorderEnabled,
            TouchViewControlAdapter controlAdapter,
            Object modifiedBy,
            TouchViewAdapter view
    ) {
        TableControl tableControl = (TableControl) controlAdapter.getTouchViewControl();
        var oldBorderEnabled = tableControl.getTableScreen().getBorderEnabled();
        if (newBorderEnabled != oldBorderEnabled) {
            takeBeforeSnapshot(view);
            tableControl.getTableScreen().setBorderEnabled(newBorderEnabled);
            // A border change adds LoadEntityPropertiesWindow and LocationChanged to the hint,
            // while the color setters pass an empty hint.
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LoadEntityPropertiesWindow);
            hint.addHint(Hint.LocationChanged);
            takeAfterSnapshot(controlAdapter, view, hint,
                    "view-port-control.set-border-enabled.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * This is not an undo-able edit: it renders the table screen first, then the control's
     * preview, and takes no snapshots.
     */
    public void renderPreview(
            TouchViewControlAdapter controlAdapter,
            TouchViewAdapter view
    ) {
        TableControl tableControl = (TableControl) controlAdapter.getTouchViewControl();
        tableControl.getTableScreen().renderScreen();
        controlAdapter.renderPreview(view);
    }
}
