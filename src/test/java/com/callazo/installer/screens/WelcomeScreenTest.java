/*
 * Builds the welcome screen against an InstallerHost context seeded with compiler variables,
 * creates and shows its component in a real frame on the Swing event thread, and gathers the text
 * of every MultilineLabel in the component tree. The test then checks the welcome text and that
 * next() sets the program group variable; it is skipped when no display is set.
 */
package com.callazo.installer.screens;

import com.callazo.installer.InstallerHost;
import com.callazo.installer.MultilineLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The welcome screen's component as the installer shows it, in a window on the display (CI runs
 * an Xvfb).
 */
class WelcomeScreenTest
{
    static
    {
        // Set when the class loads, before the test makes any window, since creating a JFrame in
        // headless mode throws HeadlessException.
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    Path dir;

    /**
     * Depth-first walk that appends label texts in tree order; a MultilineLabel that is also a
     * Container has its children walked too.
     */
    private static void texts(Component component, List<String> into)
    {
        if (component instanceof MultilineLabel)
            into.add(((MultilineLabel) component).getText());
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                texts(child, into);
    }

    @Test
    void welcomeScreenShowsTheProductItInstalls() throws Exception
    {
        // An assumption skips the test instead of failing it where no display exists.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        InstallerHost host = new InstallerHost(dir.toFile());
        host.compilerVariables.put("application.fullName", "Building Automation");
        host.compilerVariables.put("application.version", "8.0");
        host.compilerVariables.put("sys.fullName", "Building Automation");
        WelcomeScreen screen = new WelcomeScreen();
        screen.setInstallerContext(host.context());
        List<String> texts = new ArrayList<String>();

        // invokeAndWait runs the Swing work on the event thread and blocks until it ends, so texts
        // is filled before the asserts.
        SwingUtilities.invokeAndWait(() -> {
            JComponent component = screen.createComponent();
            JFrame frame = new JFrame("installer");
            frame.add(component);
            frame.pack();
            frame.setVisible(true);
            screen.activated();
            // Read after activated() so any text the screen fills in on activation is included.
            texts(component, texts);
            frame.dispose();
        });

        // The angle brackets require the phrase to sit directly between tags in a label's text.
        assertTrue(texts.toString().contains(">Welcome to the Building Automation 8.0 Setup Wizard<"), texts.toString());
        assertTrue(screen.next());
        // next() copies the full name into sys.programGroupDir.
        assertEquals("Building Automation", host.variables.get("sys.programGroupDir"));
    }
}
