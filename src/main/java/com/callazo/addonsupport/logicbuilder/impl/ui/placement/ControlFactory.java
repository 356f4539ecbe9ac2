/*
 * Builds the toolbar button for an action, always as a BuilderButton wrapping that action.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.green.common.BuilderButton;

import javax.swing.Action;
import javax.swing.JButton;

public class ControlFactory {

    public JButton createButton(Action action) {
        return new BuilderButton(action);
    }

}
