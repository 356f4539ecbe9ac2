/*
 * Applies a new path expression to a control whose inner touch-view control uses a path, and
 * reports whether anything changed. The string overload skips the edit when the inner control is
 * not a PathUser or the expression equals the control's current microblock path. Otherwise it
 * builds a path through the injected factory and passes it to setPath with the adapter, view and
 * modifier. The selection overload accepts only tree-device selections, turns them into a path
 * string and delegates to the string overload.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.GqlExpressionActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.system.TouchViewTreeDeviceSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;

public class TouchViewControlAdapterActuator extends AbstractTouchViewControlEditActuator implements GqlExpressionActuator {

    /*
     * Member Data
     */

    private PathFactory pathFactory;

    /*
     * Constructor(s)
     */

    public TouchViewControlAdapterActuator(ModificationObservable modificationObservable,
                                           TokenActuator undoRedoTokenActuator, PathFactory pathfactory)
    {

        // The superclass takes the token actuator first and the observable second, the reverse of
        // this constructor's parameter order.
        super(undoRedoTokenActuator, modificationObservable);
        pathFactory = pathfactory;

    }

    /*
     * Public Methods
     */

    @Override
    public boolean setExpression(String expression, Control control, Object modifiedBy, View view) {

        // Precondition: the control must be a TouchViewControlAdapter, or ClassCastException is
        // thrown. The view is cast to TouchViewAdapter only once an edit is due.
        TouchViewControlAdapter adapter = ((TouchViewControlAdapter) control);
        TouchViewControl touchViewControl = adapter.getTouchViewControl();

        // A null expression throws NullPointerException here. An expression equal to the current
        // path returns false without building a path, so no edit is made.
        if((touchViewControl instanceof PathUser) && (!expression.equals(control.getMicroblockPath()))) {
               setPath(pathFactory.createPath(expression, (TouchViewAdapter) view), (PathUser) touchViewControl,
                       adapter, modifiedBy, (TouchViewAdapter) view);
               // true tells the caller the path was replaced.
               return true;
        }

        return false;

    }

    @Override
    public boolean setExpression(SystemSelection systemSelection, Control control, Object modifiedBy, View view) {

        // Any other selection type, or null, makes no change and returns false.
        if (systemSelection instanceof TouchViewTreeDeviceSelection touchViewTreeDeviceSelection) {
            return setExpression(touchViewTreeDeviceSelection.createPath(), control, modifiedBy, view);
        }

        return false;
    }

}
