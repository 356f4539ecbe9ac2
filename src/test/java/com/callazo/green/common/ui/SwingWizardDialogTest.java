/*
 * Builds a wizard dialog with one step whose page and foundation step both record into a shared
 * list. It then presses the dialog's default button and checks the order of the recorded calls.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.WizardFoundationStep;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Next hands what the user entered on the page to its step before the step goes on. Needs a display
 * (DISPLAY, e.g. an Xvfb).
 */
class SwingWizardDialogTest {
    static {
        // Set when the class loads, before any Swing component is built, so the dialog is not
        // refused as headless.
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void nextSavesThePageBeforeTheStepGoesOn() throws Exception {
        // Both anonymous steps add to this list, and only the order of its entries is asserted.
        List<String> calls = new ArrayList<>();
        WizardFoundationStep foundationStep = new WizardFoundationStep() {
            public void beginStep() { }
            public void next() { calls.add("next"); }
            public void previous() { }
            public void cancel() { }
            public boolean isNextEnabled() { return true; }
            public boolean isPreviousEnabled() { return false; }
            public boolean isCancelEnabled() { return true; }
        };
        // The dialog is built and clicked on the event dispatch thread, and invokeAndWait blocks
        // until that work ends, so calls is complete when it is asserted.
        EventQueue.invokeAndWait(() -> {
            SwingWizardDialog wizard = new SwingWizardDialog(null, null, "Wizard");
            wizard.setStep(new SwingWizardDialog.WizardStep() {
                public void aboutToBeDisplayed() { }
                public Component getComponent() { return new JPanel(); }
                public WizardFoundationStep getWizardFoundationStep() { return foundationStep; }
                public void saveCurrentStepValues() { calls.add("save"); }
                public String getHelpID() { return null; }
            });
            // The test presses Next by clicking the root pane's default button.
            wizard.getDialog().getRootPane().getDefaultButton().doClick();
            wizard.close();
        });
        assertEquals(List.of("save", "next"), calls);
    }
}
