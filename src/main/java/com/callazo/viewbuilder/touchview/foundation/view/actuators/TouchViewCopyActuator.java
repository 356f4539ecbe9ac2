/*
 * Copies controls out of the active view. The copy is handed to the adapter only when every item
 * in the list is a TouchViewControlAdapter. The view is cast to TouchViewAdapter without a check.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.CopyActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.util.List;

public class TouchViewCopyActuator extends ActuatorAbstract implements CopyActuator {

    @Override
    public void copy(List contentsToCopy, View activeView) {

        TouchViewAdapter touchViewAdapter = (TouchViewAdapter)activeView;

        // A single item that is not a control cancels the whole copy. An empty list passes
        // straight to copyControls.
        for (Object content: contentsToCopy) {
            if (!(content instanceof TouchViewControlAdapter)) {
                return;
            }
        }

        touchViewAdapter.copyControls(contentsToCopy);
    }
}
