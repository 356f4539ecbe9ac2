/*
 * Locks the entities currently selected in the active view through the shared
 * ToggleEntityLockActuator. The actuator is fetched once at construction, while the view and its
 * selection are read anew on each action event, so the command always applies to the selection at
 * the moment it fires.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ToggleEntityLockActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * This action encapsulates the process of locking an entity into a view.  This user action will perform the appropriate
 * interaction with the ToggleEntityLockActuator associated with "lock"
 */
public class LockEntitiesAction extends InternationalizedAbstractAction {

    private ViewDirector viewDirector;
    private ToggleEntityLockActuator actuator;

    public LockEntitiesAction(ActuatorsDirector actuatorsDirector,
                              ViewDirector viewDirector,
                              LanguageInfo languageInfo) {
        super(languageInfo, "lock", "resources/toolbar/empty.gif",
                "lock-mnemonic",
                "lock-tooltip", "lock-accelerator");
        this.viewDirector = viewDirector;
        actuator = (ToggleEntityLockActuator) actuatorsDirector.getActuator(ToggleEntityLockActuator.class);
    }


    public void actionPerformed(ActionEvent e) {
        View activeView = viewDirector.getActiveView();
        List entities = activeView.getSelectedEntities();
        // The fixed true argument is the only value this action adds beyond the selection and the
        // view, and the action itself is passed as the caller.
        actuator.activate(entities, activeView, true, this);
    }

}
