/*
 * Opens the starting build value dialog on the event thread and waits for its option pane to show.
 * It then cancels the pane and checks that the editor was never given a new starting value. The
 * editor is a proxy that records every setStartingValue argument. A latch shows that the action
 * returned after the cancel.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The starting build value asked for in a dialog. Needs a display (DISPLAY, e.g. an Xvfb).
 */
class SetStartingBuildValueActionTest
{
    /**
     * Runs when the class loads, before the test touches AWT, so that a real dialog can be shown.
     */
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void cancelKeepsTheStartingValue() throws Exception
    {
        // Both getText forms return the key itself, ignoring any arguments.
        LanguageInfo keys = new LanguageInfo(null, null)
        {
            @Override
            public String getText(String resourceKey) { return resourceKey; }

            @Override
            public String getText(String resourceKey, Object... arguments) { return resourceKey; }
        };
        List<Object> set = new ArrayList<>();
        // The proxy answers 50 for getStartingValue and records every setStartingValue argument;
        // any other call returns null.
        ViewEditor editor = (ViewEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ViewEditor.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getStartingValue"))
                        return 50;
                    if (method.getName().equals("setStartingValue"))
                        set.add(args[0]);
                    return null;
                });
        SetStartingBuildValueAction action = new SetStartingBuildValueAction(keys, "pmt-set-starting-value", editor, 1, 100);

        CountDownLatch finished = new CountDownLatch(1);
        // Runs the action later on the event thread because its dialog blocks the action until it
        // closes; the latch drops when the action returns.
        EventQueue.invokeLater(() -> { action.actionPerformed(null); finished.countDown(); });
        JOptionPane[] pane = new JOptionPane[1];
        // Polls every 100 ms, at most 100 times (about 10 s), for a showing dialog whose content
        // pane starts with an option pane.
        for (int i = 0; i < 100 && pane[0] == null; i++)
        {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
                        pane[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            });
        }
        // Setting the value of an option pane shown in a dialog closes that dialog, as if Cancel
        // had been pressed.
        EventQueue.invokeAndWait(() -> pane[0].setValue(JOptionPane.CANCEL_OPTION));
        // Waits up to 10 s for the action to return after the cancel.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // An empty list means setStartingValue was never called.
        assertEquals(List.of(), set);
    }
}
