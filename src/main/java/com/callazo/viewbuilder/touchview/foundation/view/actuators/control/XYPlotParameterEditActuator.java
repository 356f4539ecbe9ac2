/*
 * Replaces a control's extended link parameters and records the replacement as one undoable change
 * carrying a LinkChanged hint. Null counts as a value. Null to null is no change, null on only one
 * side is a change, and two non-null values are compared with equals. With takeASnapShot false the
 * parameters are still replaced, but no snapshots are taken, so this call yields no undo step and
 * no REFRESH_VIEW.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;

public class XYPlotParameterEditActuator extends AbstractTouchViewControlEditActuator {

    /*
     * Constructor(s)
     */

    public XYPlotParameterEditActuator(ModificationObservable modificationObservable,
                                       TokenActuator undoRedoTokenActuator)
    {

        super(undoRedoTokenActuator, modificationObservable);

    }

    /*
     * Public Methods
     */

    public void setDatapath(ScreenLinkParameterData data, ExtendedParametersLink control,
                            TouchViewControlAdapter controlAdapter, Object modifiedBy,
                            TouchViewAdapter view, boolean takeASnapShot)
    {

        boolean hasChanged = false;
        // Read before anything changes, for comparison with the incoming data.
        ScreenLinkParameterData originalParameters = control.getExtendedLinkParameters();

        // If original is null and new is null, there is no change.
        if ((originalParameters == null) && (data == null)) {
            // No change.
            return;
        }

        // If one is null and the other is not, there is a change. Otherwise, they should equal each other.
        if ((data == null) || (originalParameters == null)) {
            hasChanged = true;
        } else if (!originalParameters.equals(data)) {
            // Whether two non-null values count as equal is decided entirely by
            // ScreenLinkParameterData.equals.
            hasChanged = true;
        }

        if (hasChanged) {
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LinkChanged);
            // The before snapshot must precede the change so the undo step can restore the old
            // parameters.
            if (takeASnapShot) {
                takeBeforeSnapshot(view);
            }
            // data may be null here, which clears the parameters.
            control.setExtendedLinkParameters(data);
            if (takeASnapShot) {
                takeAfterSnapshot(controlAdapter, view, hint, "event-descriptor.control-property-change",
                        modifiedBy, REFRESH_VIEW);
            }

        }

    }

}
