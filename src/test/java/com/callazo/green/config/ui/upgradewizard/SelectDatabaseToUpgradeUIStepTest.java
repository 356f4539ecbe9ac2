/*
 * Checks that closing the "Overwrite Existing System" question with the window's close control
 * counts as a no. The step is built on the event thread inside a wizard dialog. A separate thread
 * watches the open windows for that question and posts a WINDOW_CLOSING event to it, as a user
 * closing the window would. Meanwhile the event thread waits inside promptUserToConfirmOverwrite
 * until the question closes.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.ui.SwingWizardDialog;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The upgrade wizard asks before the new system overwrites a system of the same name; only Yes
 * lets it. Needs a display (DISPLAY, e.g. an Xvfb).
 */
class SelectDatabaseToUpgradeUIStepTest {
    static {
        // The property has to be set before AWT loads; with a headless toolkit no window could be
        // shown.
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void closingTheOverwriteQuestionKeepsTheExistingSystem() throws Exception {
        AtomicReference<SelectDatabaseToUpgradeUIStep> step = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> step.set(new SelectDatabaseToUpgradeUIStep(new SwingWizardDialog(null, null, "Upgrade System"))));
        // Checks every 200 ms for up to 60 s. It acts only on a showing JDialog with exactly that
        // title, then returns, so it closes the question once.
        Thread closer = new Thread(() -> {
            try {
                for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200))
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && "Overwrite Existing System".equals(((JDialog) w).getTitle())) {
                            // The close is posted to the event queue, not called directly, so it
                            // is handled on the event thread like a real window close.
                            EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                            return;
                        }
            } catch (InterruptedException ignored) {
            }
        });
        closer.start();
        // Starts as true, so a false at the end can only come from the prompt's answer.
        AtomicBoolean overwrite = new AtomicBoolean(true);
        EventQueue.invokeAndWait(() -> overwrite.set(step.get().promptUserToConfirmOverwrite("harbor")));
        // Joining first means the closer has finished before the result is checked.
        closer.join();
        assertFalse(overwrite.get());
    }
}
