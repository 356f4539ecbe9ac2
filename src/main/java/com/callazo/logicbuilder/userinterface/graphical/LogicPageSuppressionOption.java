/*
 * Follows two sources of change: activation of a control program, which sets the remembered active
 * program, and the suppress-logic-page service, which reports flag changes for any program. Both
 * end in notifySelectionChange under one key, which the synchronization group passes on to its
 * members. The menu item's enabled state is set apart from that, and the item may arrive before or
 * after the first activation, because updateMenuItem runs from both places and skips a missing
 * item.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBoxMenuItem;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.SuppressLogicPageCreationService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

/**
 * Keeps the "suppress logic page" check box in step with the flag of the active control program.
 * The check box is only enabled while a program is open.
 */
public class LogicPageSuppressionOption extends BasicSynchronizationGroup implements ActiveControlProgramObserver, SuppressLogicPageCreationService.SuppressLogicPageObserver
{
    /**
     * Selection key used by both notifications, so the synchronized controls see one option.
     */
    private static final String SUPPRESS_LOGIC_PAGE = "suppress-logic-page";
    private InternationalizedCheckBoxMenuItem menuItem;
    /**
     * Null while no program is active; kept so that flag changes of other programs can be ignored.
     */
    private ControlProgram activeControlProgram;

    public void initialize(ServiceDirector serviceDirector)
    {
        // Flag changes reach the check box only after this registration, so initialize has to be
        // called.
        serviceDirector.getService(SuppressLogicPageCreationService.class).addSuppressLogicPageObserver(this, true);
    }

    public void setMenuItem(InternationalizedCheckBoxMenuItem menuItem)
    {
        this.menuItem = menuItem;
        // Applies the enabled state at once, in case a program was activated before the item
        // existed.
        updateMenuItem();
    }

    public void availableControlProgramsChanged()
    {
        // nothing to do
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        activeControlProgram = controlProgramViewInfo == null ? null : controlProgramViewInfo.getControlProgram();
        updateMenuItem();
        // With no active program the option shows as not selected.
        notifySelectionChange(SUPPRESS_LOGIC_PAGE, activeControlProgram != null && activeControlProgram.suppressLogicPage());
    }

    /**
     * Only a change of the active program is shown.
     */
    public void suppressLogicPageChanged(ControlProgram controlProgram)
    {
        // Compared by identity: a flag change of any other program leaves the check box alone.
        if (controlProgram != null && controlProgram == activeControlProgram)
            notifySelectionChange(SUPPRESS_LOGIC_PAGE, controlProgram.suppressLogicPage());
    }

    private void updateMenuItem()
    {
        // Only the enabled state is set here; the check mark comes from the group's selection
        // notifications.
        if (menuItem != null)
            menuItem.setEnabled(activeControlProgram != null);
    }
}
