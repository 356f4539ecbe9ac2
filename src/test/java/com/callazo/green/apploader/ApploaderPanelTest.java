/*
 * Runs the loader's window in a child JVM started in install/ with this test's class path, then
 * checks the child's captured output. The child runs this class's main, which builds the
 * ApploaderPanel on the event thread, prints whether it is showing and the text of every menu and
 * nested submenu, disposes it and exits with 0 only if nothing was thrown. The test is skipped
 * when DISPLAY is unset and fails if the child has not exited within 120 seconds.
 */
package com.callazo.green.apploader;

import org.junit.jupiter.api.Test;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The application loader's window opens on a display (an Xvfb; DISPLAY): its menus list the
 * serial ports through gnu.io (nrjavaserial, which loads its own bundled native library). The
 * window is opened in a JVM of its own, started in install/ as the launcher starts the loader.
 */
class ApploaderPanelTest
{
    @Test
    void theWindowOpensWithItsPortMenus(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception
    {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=false");
        command.add("-Dcjprogramdata.dir=" + dir.resolve("programdata"));
        command.add("-cp");
        List<String> classPath = new ArrayList<>();
        // Entries are made absolute because the child's working directory is install/, where
        // relative entries would resolve elsewhere.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            classPath.add(new File(entry).getAbsolutePath());
        command.add(String.join(File.pathSeparator, classPath));
        command.add(ApploaderPanelTest.class.getName());
        Path output = dir.resolve("panel.txt");
        // started in install/, as the launcher starts it
        Process child = new ProcessBuilder(command).directory(new File("install")).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // waitFor returns false on timeout; the child is then killed so it cannot outlive the
        // test.
        if (!child.waitFor(120, TimeUnit.SECONDS))
        {
            child.destroyForcibly();
            fail("the window did not close: " + Files.readString(output, StandardCharsets.UTF_8));
        }
        String printed = Files.readString(output, StandardCharsets.UTF_8);
        assertEquals(0, child.exitValue(), printed);
        assertFalse(printed.contains("apploader.properties"), printed);
        assertTrue(printed.contains("shown true"), printed);
        // Nested submenus are printed too, so these names may come from any depth.
        assertTrue(printed.contains("menu Access Port"), printed);
        assertTrue(printed.contains("menu Baud Rate"), printed);
    }

    /** In the child JVM: opens the window, prints its menus and closes it. */
    public static void main(String[] args)
    {
        int status = 1;
        try
        {
            // A one-element array lets the lambda hand the panel out of invokeAndWait.
            ApploaderPanel[] panel = new ApploaderPanel[1];
            // Swing components are built and used on the event thread; invokeAndWait blocks until
            // the task ends and rethrows its failure as InvocationTargetException, which the catch
            // below turns into exit status 1.
            SwingUtilities.invokeAndWait(() -> {
                panel[0] = new ApploaderPanel();
                panel[0].showEmptyPanel();
            });
            SwingUtilities.invokeAndWait(() -> {
                // The assignment shows ApploaderPanel is a JFrame.
                JFrame frame = panel[0];
                System.out.println("shown " + frame.isShowing());
                JMenuBar bar = frame.getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++)
                    if (bar.getMenu(i) != null)
                        printMenus(bar.getMenu(i));
                frame.dispose();
            });
            // Reached only if both event-thread tasks finished without throwing.
            status = 0;
        }
        catch (Throwable t)
        {
            // The trace goes to System.out, which the parent captures in panel.txt.
            t.printStackTrace(System.out);
        }
        // exit ends the JVM whatever AWT threads remain, and the status becomes the parent's
        // exitValue.
        System.exit(status);
    }

    private static void printMenus(JMenu menu)
    {
        // Prints the menu's text, then recurses only into items that are themselves menus.
        System.out.println("menu " + menu.getText());
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) instanceof JMenu)
                printMenus((JMenu) menu.getItem(i));
    }
}
