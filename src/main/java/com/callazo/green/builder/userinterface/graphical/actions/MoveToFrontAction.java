/*
 * Runs MoveToFrontActuator on the selection of the active view. The action is the actuator's
 * Interaction: actionPerformed passes itself in both argument positions, and the actuator then
 * asks getEntities and getView for its inputs. Both getters read the active view when they are
 * called rather than when the action fired, and getEntities returns the view's selection list as
 * it is.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.MoveToFrontActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;

public class MoveToFrontAction extends InternationalizedJavaResourceAbstractAction
        implements MoveToFrontActuator.Interaction {

    private ViewDirector viewDirector;
    private MoveToFrontActuator actuator;

    public MoveToFrontAction(ActuatorsDirector actuatorsDirector,
                             ViewDirector viewDirector,
                             LanguageInfo languageInfo) {
        super(languageInfo, "move-to-front", VbImage.MOVE_TO_FRONT.getIconResourcePath(),
                "move-to-front-mnemonic",
                "move-to-front-tooltip", "move-to-front-accelerator");
        this.viewDirector = viewDirector;
        actuator = (MoveToFrontActuator) actuatorsDirector.getActuator(MoveToFrontActuator.class);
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
