package com.callazo.green.config.ui;

import com.callazo.green.common.LicensedState;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.ui.tree.ConfigView;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTree;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration tool's window opened read-only on the system the server runs, as the server
 * starts it (Configurator.launchInConcurrentMode): after the login its trees draw, each under the
 * read-only marking. Behind the licence check (a web server licence of the WC family, which also
 * shows the source trees). Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to
 * false here, before AWT loads.
 */
class ReadOnlyWindowTest {
    static {
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeAll
    static void runningSystem() throws Exception {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        CoreTestSystems.enter();
        CoreTestSystems.create("readonly");
        CoreDatabaseServer.open("readonly", false, false, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "administrator").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
    }

    @AfterAll
    static void leave() {
        Configurator.stop();
        CoreTestSystems.leave();
    }

    @Test
    void opensReadOnlyAndDrawsItsTrees() throws Exception {
        JFrame frame = launchAndLogIn("readonly");
        List<ConfigView> views = until(() -> onEventQueue(() -> {
            List<ConfigView> shown = new ArrayList<>();
            for (Component c : all(frame.getContentPane()))
                if (c instanceof ConfigView && c.isShowing() && ((JTree) ((ConfigView) c).getViewport().getView()).getRowCount() > 0)
                    shown.add((ConfigView) c);
            return shown.isEmpty() ? null : shown;
        }));
        for (ConfigView view : views) {
            int[] corner = onEventQueue(() -> {
                BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                view.paint(image.getGraphics());
                return new int[] {image.getRGB(view.getWidth() - 8, view.getHeight() - 8)};
            });
            // the pale red read-only background (ConfigMainFrame's ReadOnlyDecorator) fills the tree
            assertEquals(new Color(255, 220, 220).getRGB(), corner[0]);
        }
    }

    /** Opens the window as the server does and logs the Administrator in: the window of the system. */
    static JFrame launchAndLogIn(String system) throws Exception {
        Configurator.launchInConcurrentMode();
        JDialog login = until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    return (JDialog) w;
            return null;
        });
        onEventQueue(() -> {
            for (Component c : all(login.getContentPane())) {
                if (c instanceof JComboBox) {
                    JComboBox<?> users = (JComboBox<?>) c;
                    for (int i = 0; i < users.getItemCount(); i++)
                        if ("Administrator".equals(String.valueOf(users.getItemAt(i))))
                            users.setSelectedIndex(i);
                }
                if (c instanceof JPasswordField)
                    ((JPasswordField) c).setText("pw123456");
            }
            return null;
        });
        EventQueue.invokeLater(() -> login.getRootPane().getDefaultButton().doClick());
        return until(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && f.isShowing() && f.getTitle().contains(system))
                    return (JFrame) f;
            return null;
        });
    }

    /** The item of the window's menus with the given text. */
    static JMenuItem menuItem(JFrame frame, String text) throws Exception {
        return onEventQueue(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                JMenu menu = frame.getJMenuBar().getMenu(i);
                for (int j = 0; menu != null && j < menu.getItemCount(); j++)
                    if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
                        return menu.getItem(j);
            }
            return null;
        });
    }

    static List<Component> all(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container)
                all.addAll(all((Container) c));
        }
        return all;
    }

    static <T> T onEventQueue(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    static <T> T until(Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T value = probe.call();
            if (value != null)
                return value;
        }
        StringBuilder windows = new StringBuilder();
        for (Window w : Window.getWindows())
            windows.append(w.getClass().getSimpleName()).append(' ').append(w instanceof Frame ? ((Frame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : "").append(w.isShowing() ? " (shown); " : "; ");
        for (Window w : Window.getWindows())
            if (w instanceof JDialog)
                for (Component c : all(((JDialog) w).getContentPane()))
                    if (c instanceof javax.swing.JOptionPane)
                        windows.append(" message: ").append(((javax.swing.JOptionPane) c).getMessage());
        fail("timed out; windows: " + windows);
        return null;
    }
}
