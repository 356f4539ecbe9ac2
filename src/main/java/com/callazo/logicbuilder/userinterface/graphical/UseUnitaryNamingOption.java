package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.UnitaryNamingService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

/**
 * Keeps the "use unitary naming" option synchronized with the unitary naming state
 * of the active control program.
 */
public class UseUnitaryNamingOption extends BasicSynchronizationGroup implements ActiveControlProgramObserver, UnitaryNamingService.UnitaryNamingObserver {
    private static final String USE_UNITARY_NAMING = "use-unitary-naming";
    private Boolean useUnitaryNaming = Boolean.FALSE;

    /**
     * Initializes this class, registering with services to fully implement synchronization of checkboxes set
     * based on a state of unitary naming
     * @param serviceDirector director to provide services
     */
    public void initialize(ServiceDirector serviceDirector) {
        UnitaryNamingService unitaryNamingService = serviceDirector.getService(UnitaryNamingService.class);
        unitaryNamingService.addUnitaryNamingObserver(this, true);
    }

    public void availableControlProgramsChanged() {
        // no action performed for this observer
    }

    /**
     * If the unitary naming setting of the active control program differs from the
     * state of this option, update the state of this option.
     * @param controlProgramViewInfo new activated control program
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        if (controlProgramViewInfo == null)
            return;

        ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();

        if (controlProgram == null)
            return;

        // If the option already matches the program, nothing is sent, so observers see no
        // redundant change. useUnitaryNaming is unboxed for this comparison.
        if (useUnitaryNaming == controlProgram.useUnitaryNaming())
            return;

        // Activating another program pushes that program's setting to the synchronized checkboxes.
        notifySelectionChange(USE_UNITARY_NAMING, controlProgram.useUnitaryNaming());
    }

    /**
     * Sets the internal state to correspond to the new selection.
     * @param selectionID id governing selection
     * @param isSelected new selection state
     */
    public void notifySelectionChange(Object selectionID, boolean isSelected) {
        // The state is stored before the group is notified, so it already holds the new value
        // during that notification.
        useUnitaryNaming = isSelected;
        super.notifySelectionChange(selectionID, isSelected);
    }

    /**
     * Whenever unitary naming of a control program changes, update the state of this
     * check box for synchronization purposes.
     * @param callingObject control program whose unitary naming changed
     */
    public void usedUnitaryNamingChanged(ControlProgram callingObject) {
        // Every change reported by the service is pushed through notifySelectionChange, even when
        // the value matches the stored state.
        notifySelectionChange(USE_UNITARY_NAMING, callingObject.useUnitaryNaming());
    }
}
