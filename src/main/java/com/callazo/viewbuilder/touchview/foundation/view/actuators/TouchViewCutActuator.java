/*
 * Cuts controls by running the injected copy actuator and then the delete actuator on the same
 * list and view. The delete actuator records the undo step, sends the notifications and reselects
 * a control.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.CutActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

import javax.swing.ImageIcon;

public class TouchViewCutActuator extends ActuatorAbstract implements CutActuator {

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;
    private TouchViewCopyActuator copyActuator;
    private TouchViewDeleteActuator deleteActuator;

    public TouchViewCutActuator(final ModificationObservable modificationObservable,
                                final TokenActuator undoRedoTokenActuator,
                                final TouchViewCopyActuator copyActuator,
                                final TouchViewDeleteActuator deleteActuator) {

        this.modificationObservable = modificationObservable;
        this.copyActuator = copyActuator;
        this.deleteActuator = deleteActuator;
        // The hint carries LocationChanged; cut itself passes it nowhere, since the undo step
        // comes from the delete actuator.
        this.hint = new EntityModificationHint();
        this.hint.addHint(Hint.LocationChanged);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    @Override
    public void cut(List listFragmentToCut, View fromView, Object requestor) {

        // Copying must come first, while the controls are still in the view. If copy returns early
        // because an item is not a control, the delete below still runs.
        copyActuator.copy(listFragmentToCut, fromView);

        // Passing true asks the delete actuator to select a neighbouring control once the cut
        // items are gone.
        deleteActuator.delete(listFragmentToCut, fromView, requestor, true);
    }

    @Override
    public String getTitleResourceKey() {
        // Resource key for the menu title, not literal text.
        return "edit.cut";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_CUT.getIcon();
    }
}
