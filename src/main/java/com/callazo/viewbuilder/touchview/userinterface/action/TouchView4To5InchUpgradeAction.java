/*
 * Runs the touch view 4-to-5-inch upgrade on the active view while the wait cursor is shown. The
 * actuator is looked up once in the constructor, and each action call hands it whatever view is
 * active at that moment.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchView4To5InchUpgradeActuator;

import java.awt.event.ActionEvent;

public class TouchView4To5InchUpgradeAction extends InternationalizedAbstractAction
{
    private final WaitCursorAssistant waitCursor;
    private final TouchView4To5InchUpgradeActuator actuator;
    private final ViewDirector viewDirector;

    public TouchView4To5InchUpgradeAction(ViewDirector viewDirector, LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector, WaitCursorAssistant waitCursor)
    {
        super(languageInfo, "touchview-4to5-inch-upgrade", null, "touchview-4to5-inch-upgrade-mnemonic", "touchview-4to5-inch-upgrade-tooltip", null);
        this.viewDirector = viewDirector;
        this.waitCursor = waitCursor;
        // The looked-up actuator is cast to the upgrade actuator type, so the director must be
        // able to supply one.
        actuator = (TouchView4To5InchUpgradeActuator) actuatorsDirector.getActuator(TouchView4To5InchUpgradeActuator.class);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The upgrade runs on the calling thread between these two calls, so the wait cursor
        // covers exactly its duration.
        waitCursor.beginWaitCursor();
        // The view is passed on without a type check; the actuator receives it as is.
        actuator.upgradeTouchView(viewDirector.getActiveView());
        waitCursor.endWaitCursor();
    }
}
