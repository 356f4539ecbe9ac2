/*
 * Runs MoveForwardActuator on the selection of the active view. The action is the actuator's
 * Interaction: actionPerformed passes itself in both argument positions, and the actuator then
 * asks getEntities and getView for its inputs. Both getters read the active view when they are
 * called rather than when the action fired, and getEntities returns the view's selection list as
 * it is.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.MoveForwardActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;

public class MoveForwardAction extends InternationalizedJavaResourceAbstractAction
        implements MoveForwardActuator.Interaction {

    private ViewDirector viewDirector;
    private MoveForwardActuator actuator;

    public MoveForwardAction(ActuatorsDirector actuatorsDirector,
                             ViewDirector viewDirector,
                             LanguageInfo languageInfo) {
        super(languageInfo, "move-forward", VbImage.MOVE_FORWARD.getIconResourcePath(),
                "move-forward-mnemonic",
                "move-forward-tooltip", "move-forward-accelerator");
        this.viewDirector = viewDirector;
        actuator = (MoveForwardActuator) actuatorsDirector.getActuator(MoveForwardActuator.class);
    }

    /**
     * Queried by the actuator during actuate; an empty selection is passed through unchanged.
     */
    public List getEntities() {
        View view = viewDirector.getActiveView();
        List entities = view.getSelectedEntities();
        return entities;
    }

    public View getView() {
        View view = viewDirector.getActiveView();
        return view;
    }


    public void actionPerformed(ActionEvent e) {
        actuator.actuate(this, this);
    }

}
