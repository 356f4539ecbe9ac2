package com.callazo.green.common.wizard;

import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

/**
 * What shows a wizard: the current step and the Previous, Next, Cancel and Help buttons.
 */
public interface WizardUI
{
    void changeStep(Step step);

    /**
     * Ends the wizard.
     */
    void close(boolean wasCanceled, boolean restartOnExit);

    /**
     * The mnemonic is an int key code, the form Swing buttons take.
     */
    void setNextButtonText(String text, int mnemonic);

    void setNextButtonText(String text);

    void setCancelButtonText(String text);

    void setCancelButtonAction(InternationalizedAbstractAction action);

    void enableNextButton(boolean enable);

    void enablePreviousButton(boolean enable);

    void enableCancelButton(boolean enable);

    void enableHelpButton(boolean enable);

    void showNextButton(boolean show);

    void showPreviousButton(boolean show);

    void showHelpButton(boolean show);
}
