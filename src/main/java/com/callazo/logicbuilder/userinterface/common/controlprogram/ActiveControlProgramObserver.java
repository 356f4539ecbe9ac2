/*
 * Callback contract: one method receives the view info of the newly activated control program, the
 * other signals that the available set changed.
 */
package com.callazo.logicbuilder.userinterface.common.controlprogram;

import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

public interface ActiveControlProgramObserver
{
    void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo);
    void availableControlProgramsChanged();
}
