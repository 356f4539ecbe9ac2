package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.validation.BackgroundValidationEditor;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

/**
 * Runs the background validation for the logic tool window: a control program is queued for
 * validation when it is opened, becomes the active one, or changes its modified state. The work
 * is done by the validation service's BackgroundValidationEditor; this class ties it to the
 * window's control programs and passes its results on to the observers.
 */
public class LogicBuilderBackgroundValidationEditor implements ValidationObservable, ActiveControlProgramObserver, ControlProgramObserver
{
    private BackgroundValidationEditor backgroundValidationEditor;

    public LogicBuilderBackgroundValidationEditor(ServiceDirector serviceDirector)
    {
        // The editor is fetched once here, so every call below goes to the same
        // BackgroundValidationEditor.
        backgroundValidationEditor = serviceDirector.getService(ValidationService.class).getBackgroundValidationEditor();
    }

    public void initialize(ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord)
    {
        // Until this is called no open, activation or modified-flag change reaches this object, so
        // nothing is queued for validation.
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, false);
        controlProgramLord.addControlProgramObserver(this, false);
    }

    public void addValidationObserver(ValidationResultsObserver observer, boolean observeInGreenEventQueue)
    {
        backgroundValidationEditor.addValidationObserver(observer, observeInGreenEventQueue);
    }

    public void removeValidationObserver(ValidationResultsObserver observer)
    {
        backgroundValidationEditor.removeValidationObserver(observer);
    }

    /**
     * A null program is ignored, so callers may pass the program of an empty view without
     * checking.
     */
    public void validateLater(ControlProgram controlProgram)
    {
        if (controlProgram != null)
            backgroundValidationEditor.validateLater(controlProgram);
    }

    /**
     * Pauses validation (calls nest) until resumeValidation is called as often.
     */
    public void delayValidation()
    {
        backgroundValidationEditor.delayValidation();
    }

    /**
     * Each call undoes one delayValidation; validation stays paused until every delay has been
     * matched.
     */
    public void resumeValidation()
    {
        backgroundValidationEditor.resumeValidation();
    }

    public boolean isDelayed()
    {
        return backgroundValidationEditor.isDelayed();
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // Null view info means no program is active; then nothing is queued.
        if (controlProgramViewInfo != null)
            validateLater(controlProgramViewInfo.getControlProgram());
    }

    public void availableControlProgramsChanged()
    {
        // nothing to do
    }

    public void controlProgramOpened(ControlProgram controlProgram)
    {
        validateLater(controlProgram);
    }

    /**
     * Closing and saving queue nothing; only opening, activation and flag changes do.
     */
    public void controlProgramClosed(ControlProgram controlProgram)
    {
        // nothing to do
    }

    public void controlProgramSaved(ControlProgram controlProgram)
    {
        // nothing to do
    }

    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram)
    {
        // Queued on every change of the flag, whether the program becomes modified or unmodified.
        validateLater(controlProgram);
    }
}
