package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.LicensedState;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder's window, started as its launch file starts it
 * (MicroblockBuilderApplication.main), behind the licence check (the logic tool's licence: its
 * family is read when the definitions load) and on a display, with preferences of its own (no
 * definition to open at startup). At its start it says where help is; the user answers OK, and the
 * window shows its menus; no file the start reads is missing.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 */
class MicroblockBuilderWindowTest
{
    /**
     * This runs when the class loads, before any AWT class reads the property; AWT fixes headless
     * mode once, so setting it later would have no effect.
     */
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    static Path temp;

    @Test
    void opensWithItsMenus() throws Exception
    {
        // Preferences go under the temporary folder, so the start finds none of the user's own (no
        // definition to open) and leaves them untouched.
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        // The start's files are resolved against user.dir, here the install folder under the
        // working directory.
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        // The licence must be begun before main runs its check.
        LicensedState.begin("WC", "LB", "8.0");
        // what the start prints to standard error and output, kept as well as shown
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Both streams go into one buffer and are still printed. Autoflush pushes each println
        // into the buffer as it happens.
        System.setErr(new PrintStream(new TeeOutputStream(System.err, errors), true));
        System.setOut(new PrintStream(new TeeOutputStream(System.out, errors), true));
        // main runs on its own thread because it waits on the help notice; this thread stays free
        // to press OK.
        Thread start = new Thread(() -> MicroblockBuilderApplication.main(new String[0]), "microblock builder start");
        start.start();

        Set<Window> answered = new HashSet<>();
        // The loop polls every 100 ms for at most 600 rounds, about a minute, and ends early once
        // the start has finished.
        for (int i = 0; i < 600 && start.isAlive(); i++)
        {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
            {
                AbstractButton ok = window instanceof JDialog && window.isVisible() ? find((JDialog) window, "OK") : null;
                // The set ensures each dialog is clicked only once, even while it stays visible
                // over later polls. The click itself runs on the event thread.
                if (ok != null && answered.add(window))
                    EventQueue.invokeLater(ok::doClick);
            }
        }
        assertFalse(start.isAlive(), "the start did not finish in time");
        // Exactly one dialog, the help notice, is expected during the start.
        assertEquals(1, answered.size());

        AtomicReference<Map<String, List<String>>> menus = new AtomicReference<>();
        // Swing state is read on the event thread, and the call waits there until it is done.
        EventQueue.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames())
                if (frame.isVisible() && "MicroblockBuilder".equals(frame.getTitle()))
                    menus.set(menus(((JFrame) frame).getJMenuBar()));
        });
        assertNotNull(menus.get());
        // The LinkedHashMap keeps the menus in menu bar order.
        assertEquals(List.of("File", "Edit", "Tools", "Help"), new ArrayList<>(menus.get().keySet()));
        assertEquals(List.of("Create New Definition...", "Select Definition...", "Select Previous Definition", "Select Next Definition",
                "Edit Multiple Definitions...", "-", "Save", "-", "Exit"), menus.get().get("File"));
        assertEquals(List.of("Validate All Definitions...", "View Eikon Dialog..."), menus.get().get("Tools"));
        // the files the builder reads at its start are there: no stack trace of a missing one
        assertFalse(errors.toString().contains("FileNotFoundException"), errors.toString());
        assertFalse(errors.toString().contains("help properties file"), errors.toString());
    }

    /**
     * This is a depth-first search that returns the first button with exactly this text, or null
     * if there is none.
     */
    private static AbstractButton find(Container container, String text)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
                return (AbstractButton) component;
            if (component instanceof Container)
            {
                AbstractButton button = find((Container) component, text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    private static Map<String, List<String>> menus(JMenuBar bar)
    {
        Map<String, List<String>> menus = new LinkedHashMap<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenu menu = bar.getMenu(i);
            List<String> items = new ArrayList<>();
            for (int j = 0; j < menu.getItemCount(); j++)
            {
                JMenuItem item = menu.getItem(j);
                // getItem returns null for a separator, which is recorded as "-".
                items.add(item == null ? "-" : item.getText());
            }
            menus.put(menu.getText(), items);
        }
        return menus;
    }
}
