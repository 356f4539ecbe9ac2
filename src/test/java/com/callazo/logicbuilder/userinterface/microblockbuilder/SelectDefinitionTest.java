/*
 * Drives the microblock builder end to end on a real display. It starts
 * MicroblockBuilderApplication.main on its own thread and clicks OK on the start-up notice. It
 * then picks m$integ through File > Select Definition... and marks the second graphics property as
 * common. Clicks that may open a dialog go through EventQueue.invokeLater; steps whose result is
 * needed next use invokeAndWait. until polls a condition every 100 ms for up to a minute, and
 * components walks the container tree to find widgets by type. Standard error is copied into a
 * buffer for the final check.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.LicensedState;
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.apache.commons.io.output.TeeOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder, started as its launch file starts it, behind the licence check and on a
 * display: File > Select Definition... picks the integrator of the basic library, OK makes it the
 * definition being edited (the dialog stores its place in the user preferences on the way), and a
 * change on its Properties for Graphics tab marks the definition modified.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 */
class SelectDefinitionTest
{
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    static Path temp;

    @Test
    void selectAndEditADefinition() throws Exception
    {
        // Preferences written during the run, such as the dialog's stored place, go under the
        // JUnit temp directory.
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        // The licence state is begun before main runs, since the start passes the licence check.
        LicensedState.begin("WC", "LB", "8.0");
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Autoflush plus the tee keeps errors on the console while capturing them for the final
        // assertion.
        System.setErr(new PrintStream(new TeeOutputStream(System.err, errors), true));
        // main runs on its own thread, and the loop below keeps answering dialogs as long as that
        // thread lives.
        Thread start = new Thread(() -> MicroblockBuilderApplication.main(new String[0]), "microblock builder start");
        start.start();
        // the help notice at the start is answered OK
        Set<Window> answered = new HashSet<>();
        // Up to 600 rounds of 100 ms. Each visible dialog is added to answered once, and its OK
        // button is clicked on the event thread.
        for (int i = 0; i < 600 && start.isAlive(); i++)
        {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible() && answered.add(window))
                    for (AbstractButton ok : components(window, AbstractButton.class))
                        if ("OK".equals(ok.getText()))
                            EventQueue.invokeLater(ok::doClick);
        }
        // Returns the visible frame titled MicroblockBuilder as soon as it exists, or fails after
        // a minute.
        JFrame frame = until(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isVisible() && "MicroblockBuilder".equals(f.getTitle()))
                    return (JFrame) f;
            return null;
        });

        JMenu file = frame.getJMenuBar().getMenu(0);
        JMenuItem select = null;
        // getItem returns null for separators, hence the null check. If the item is missing,
        // select stays null and the method reference below fails at once.
        for (int i = 0; i < file.getItemCount(); i++)
            if (file.getItem(i) != null && "Select Definition...".equals(file.getItem(i).getText()))
                select = file.getItem(i);
        // invokeLater keeps the test thread free in case the click shows a modal dialog that
        // blocks until closed.
        EventQueue.invokeLater(select::doClick);
        // The selection dialog is the visible dialog that was not answered at start and holds a
        // JList.
        JDialog dialog = until(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible() && !answered.contains(window) && !components(window, JList.class).isEmpty())
                    return (JDialog) window;
            return null;
        });
        EventQueue.invokeAndWait(() -> {
            // Selects any entry whose text contains m$integ; if several match, the last stays
            // selected.
            for (JList<?> list : components(dialog, JList.class))
                for (int index = 0; index < list.getModel().getSize(); index++)
                    if (String.valueOf(list.getModel().getElementAt(index)).contains("m$integ"))
                        list.setSelectedIndex(index);
        });
        EventQueue.invokeAndWait(() -> button(dialog, "OK").doClick());
        // until needs a non-null value, so true signals that the dialog has hidden.
        until(() -> dialog.isVisible() ? null : true);
        assertTrue(until(() -> labels(frame).contains("Definition: m$integ") ? true : null));

        // Properties for Graphics: the integrator's rate becomes a common property
        EventQueue.invokeAndWait(() -> {
            // The tab is chosen by its title, not by its index.
            for (JTabbedPane tabs : components(frame, JTabbedPane.class))
                for (int index = 0; index < tabs.getTabCount(); index++)
                    if ("Properties for Graphics".equals(tabs.getTitleAt(index)))
                        tabs.setSelectedIndex(index);
        });
        EventQueue.invokeAndWait(() -> {
            // Only a showing list with exactly two entries qualifies; its second entry is
            // selected.
            for (JList<?> list : components(frame, JList.class))
                if (list.isShowing() && list.getModel().getSize() == 2)
                    list.setSelectedIndex(1);
        });
        EventQueue.invokeAndWait(() -> {
            // Only showing buttons count, so a button with the same tooltip on a hidden tab is not
            // clicked.
            for (AbstractButton button : components(frame, AbstractButton.class))
                if (button.isShowing() && "Mark as commonly shown on graphics".equals(button.getToolTipText()))
                    button.doClick();
        });
        assertTrue(until(() -> labels(frame).contains("*modified*") ? true : null));
        // The captured errors, which include the preference writes of the dialog, must not mention
        // Key too long.
        assertFalse(errors.toString().contains("Key too long"), errors.toString());
    }

    private static List<String> labels(Container container) throws Exception
    {
        // invokeAndWait returns nothing, so the label texts come back through an AtomicReference.
        AtomicReference<List<String>> texts = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> texts.set(components(container, JLabel.class).stream().map(JLabel::getText).toList()));
        return texts.get();
    }

    private static AbstractButton button(Container container, String text)
    {
        for (AbstractButton button : components(container, AbstractButton.class))
            if (text.equals(button.getText()))
                return button;
        // fail always throws; its generic return lets it stand as the return value.
        return fail("no button " + text);
    }

    /**
     * Depth-first: a matching component is still searched inside, so nested matches come back too,
     * in tree order.
     */
    private static <T> List<T> components(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }

    /** Waits up to a minute for a non-null answer. */
    private static <T> T until(Callable<T> condition) throws Exception
    {
        // The condition is checked before sleeping, so one that already holds returns without
        // delay. 600 tries of 100 ms make the minute.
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
