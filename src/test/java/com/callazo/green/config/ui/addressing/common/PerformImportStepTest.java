/*
 * Runs PerformImportStep with an importer that always throws, and checks that the wizard neither
 * moves on nor finishes. A StepManager subclass records any goNext call instead of changing steps.
 * The step is shown on the event thread, which starts the import. The test then polls the step's
 * label texts until the failure message appears, the step moves on, or ten seconds pass.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepManager;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The import step of the device address import wizards, whose importer fails.
 */
class PerformImportStepTest {
    @Test
    void aFailedImportStaysOnItsStepAndSaysWhy() throws Exception {
        AtomicBoolean movedOn = new AtomicBoolean();
        // The null argument is passed straight to StepManager's constructor; the two overrides are
        // all the step can see of the wizard here.
        StepManager steps = new StepManager(null) {
            @Override
            public boolean isGoingForward() {
                // Reporting a forward move puts the step on the path where a successful import
                // would go on by itself.
                return true;
            }

            @Override
            public void goNext() {
                movedOn.set(true);
            }
        };
        // The importer ignores its progress argument and fails at once, so each run takes the
        // failure path.
        PerformImportStep<SimpleDeviceAddressingNode> step = new PerformImportStep<>(new MainWizardPanel(steps), steps, progress -> {
            throw new IOException("the system is read-only");
        });
        EventQueue.invokeAndWait(step::displayed);
        // the import runs on a worker; its end is told on the event thread
        AtomicReference<String> status = new AtomicReference<>("");
        // Waits at most 10 s in 100 ms steps. It stops early either when goNext was called or when
        // a label mentions read-only. The labels are read on the event thread because the step
        // reports its result there.
        for (long end = System.currentTimeMillis() + 10000; !movedOn.get() && !status.get().contains("read-only")
                && System.currentTimeMillis() < end; Thread.sleep(100))
            EventQueue.invokeAndWait(() -> status.set(texts(step.getPanel())));
        assertFalse(movedOn.get());
        assertFalse(step.finish());
        assertTrue(status.get().contains("Import failed: the system is read-only"), status.get());
    }

    /**
     * Collects label texts depth first, one per line. The JLabel check comes first because a
     * JLabel is itself a Container, so a label's own children are never searched.
     */
    private static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        for (Component c : container.getComponents())
            texts.append(c instanceof JLabel ? ((JLabel) c).getText() + "\n" : c instanceof Container ? texts((Container) c) : "");
        return texts.toString();
    }
}
