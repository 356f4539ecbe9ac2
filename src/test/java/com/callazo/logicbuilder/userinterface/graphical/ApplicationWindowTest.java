package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.LicensedState;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The logic tool's window, started as its launch file starts it (Application.main, the foundation
 * in the background), behind the licence check (a logic tool licence of version 8.0) and on a
 * display: the menus carry their texts, and File > New opens an untitled control program whose
 * Microblocks menu offers the palette of install/resources/logicbuilder/microblocks/basic.mbs; no
 * file the start reads is missing.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 */
class ApplicationWindowTest
{
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    static Path temp;

    @Test
    void opensWithItsMenusAndMakesANewProgram() throws Exception
    {
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        LicensedState.begin("WC", "LB", "8.0", "product.config.mb.type=logicbuilder");
        // what the start prints to standard error and output, kept as well as shown
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new TeeOutputStream(System.err, errors), true));
        System.setOut(new PrintStream(new TeeOutputStream(System.out, errors), true));
        Application.main(new String[0]);

        JFrame frame = until(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && f.isVisible() && onEventQueue(() -> menus((JFrame) f)).containsKey("Multiblock"))
                    return (JFrame) f;
            return null;
        });
        Map<String, List<String>> menus = onEventQueue(() -> menus(frame));
        assertEquals(List.of("File", "Edit", "Reorder", "Control Program", "Options", "Microblocks", "Multiblock", "Favorites", "Plugins", "Window", "Help"),
                new ArrayList<>(menus.keySet()));
        assertEquals(List.of("New", "Open...", "Reopen", "Close", "-", "Save", "Save As..."), menus.get("File").subList(0, 7));
        assertEquals("Exit", menus.get("File").get(menus.get("File").size() - 1));
        assertTrue(menus.get("Edit").containsAll(List.of("Undo", "Redo", "Cut", "Copy", "Paste", "Delete", "Find...", "Select All")));
        assertTrue(menus.get("Control Program").containsAll(List.of("Simulate", "Errors")));
        assertEquals(List.of("Add New Multiblock", "-", "Step Inside Multiblock", "Step Outside of Multiblock"), menus.get("Multiblock"));

        EventQueue.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        assertTrue(until(() -> frame.getTitle().contains("Untitled") ? frame.getTitle() : null).startsWith("EIKON - Untitled"));
        assertEquals(List.of("Basic"), until(() -> {
            List<String> palettes = onEventQueue(() -> menus(frame)).get("Microblocks");
            return palettes.isEmpty() ? null : palettes;
        }));
        // the files the tool reads at its start are there: no stack trace of a missing one
        assertFalse(errors.toString().contains("FileNotFoundException"), errors.toString());
        assertFalse(errors.toString().contains("Logo resource not found"), errors.toString());
        assertFalse(errors.toString().contains("help properties file"), errors.toString());
    }

    /** The menu bar's menus by their text, with the texts of their items ("-" for a separator). */
    private static Map<String, List<String>> menus(JFrame frame)
    {
        Map<String, List<String>> menus = new LinkedHashMap<>();
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; bar != null && i < bar.getMenuCount(); i++)
        {
            JMenu menu = bar.getMenu(i);
            if (menu == null)
                continue;
            List<String> items = new ArrayList<>();
            for (int j = 0; j < menu.getItemCount(); j++)
            {
                JMenuItem item = menu.getItem(j);
                if (item == null)
                    items.add("-");
                else if (item.isVisible())
                    items.add(item.getText());
            }
            menus.put(menu.getText(), items);
        }
        return menus;
    }

    private static <T> T onEventQueue(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try
            {
                result.set(call.call());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** Waits up to a minute for a non-null answer. */
    private static <T> T until(Callable<T> condition) throws Exception
    {
        for (int i = 0; i < 600; i++)
        {
            T value = condition.call();
            if (value != null)
                return value;
            Thread.sleep(100);
        }
        return fail("the window did not get there in time");
    }
}
