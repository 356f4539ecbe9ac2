package com.callazo.green.config.ui;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.LicensedState;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.controller.test.TestFoundation;
import com.callazo.green.config.ui.tree.ConfigSplitPane;
import com.callazo.green.config.ui.tree.ConfigView;
import com.callazo.green.config.ui.tree.SiteBuilderTreeNode;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration tool's window opened read-only on the system the server runs, as the server
 * starts it (Configurator.launchInConcurrentMode): after the login its trees draw, each under the
 * read-only marking, and a properties dialog opened there lets no choice be changed. Behind the
 * licence check (a web server licence of the WC family, which also shows the source trees). Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to
 * false here, before AWT loads.
 */
class ReadOnlyWindowTest {
    static {
        System.setProperty("java.awt.headless", "false");
    }

    private static JFrame frame;

    @BeforeAll
    static void runningSystem() throws Exception {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet", "product.config.devices=generic/*");
        harborCampus("readonly");
        frame = launchAndLogIn("readonly");
    }

    @AfterAll
    static void leave() {
        Configurator.stop();
        CoreTestSystems.leave();
    }

    @Test
    void opensReadOnlyAndDrawsItsTrees() throws Exception {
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

    @Test
    void aChoiceOfAPropertiesDialogOpenedReadOnlyStaysDisabled() throws Exception {
        // Dock Line clicked in the network tree, Edit > Properties...: its Media Type cannot be changed
        JTabbedPane east = onEventQueue(() -> (JTabbedPane) ((ConfigSplitPane) all(frame.getContentPane()).stream()
                .filter(c -> c instanceof ConfigSplitPane).findFirst().get()).getRightComponent());
        clickRow(onEventQueue(() -> (JTree) ((JScrollPane) east.getComponentAt(east.indexOfTab("Network"))).getViewport().getView()), "Harbor Campus", "Dock Line");
        EventQueue.invokeLater(menuItem(frame, "Properties...")::doClick);
        JDialog properties = dialog(null);
        JComboBox<?> mediaType = field(properties, "Media Type", JComboBox.class);
        assertFalse(onEventQueue(mediaType::isEnabled));
        press(properties, "Cancel");
    }

    /**
     * A new system made by the configuration tool's own calls, with the installation's control
     * programs and drivers as the product ships them: the site Harbor Campus with the BACnet/IP
     * network Dock Line and its Programmable Controller Berth Controller, the area Quay Hall with
     * the example program's Crane Drive and Winch and the phantom Tide Gauge, whose control program
     * tide_gauge is still to be written. It is open as the server opens it, the
     * Administrator's password pw123456 (a licence with the generic devices).
     */
    static void harborCampus(String system) throws Exception {
        FileUtils.copyDirectory(new File("install/programs"), new File(CoreTestSystems.enter(), "programs"));
        TestFoundation sitebuilder = new TestFoundation();
        sitebuilder.createDatabase(system);
        sitebuilder.openDatabaseDoNotUpgrade(system, "administrator", "12345678");
        FileUtils.copyDirectory(new File("install/drivers"), new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"));
        CoreBACnetNetwork line = sitebuilder.addBACnetNetwork(sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                "Harbor Campus", "harbor_campus", 8, null), "Dock Line", "dock_line", 3200, MediaType.BACNET_IP, null);
        sitebuilder.addBACnetDevice(line, "Berth Controller", "berth_controller", "Programmable Controller", "programmable_controller",
                Boolean.FALSE, null, "127.0.0.11", "255.255.255.0", "127.0.0.1", 1011, null, null);
        CoreNode hall = sitebuilder.addArea(sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType()),
                "Quay Hall", "quay_hall", null, null);
        sitebuilder.addBACnetEquipment(hall, "Crane Drive", "crane_drive", "example_integrator", 1, null, null, false);
        sitebuilder.addBACnetEquipment(hall, "Winch", "winch", "example_integrator", 1, null, null, false);
        sitebuilder.addBACnetEquipment(hall, "Tide Gauge", "tide_gauge", "tide_gauge", 1, null, null, true);
        sitebuilder.saveDatabase();
        sitebuilder.shutdown();
        CoreDatabaseServer.open(system, false, false, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "administrator").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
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

    /** The row of the node with the given names from the tree's root on, its parents expanded; -1 if not there. */
    static int row(JTree tree, String... path) {
        int row = 0;
        for (String name : path) {
            tree.expandRow(row);
            int parent = row;
            for (row = parent + 1; row < tree.getRowCount(); row++) {
                if (tree.getPathForRow(row).getPathCount() <= tree.getPathForRow(parent).getPathCount())
                    return -1;
                if (name.equals(((SiteBuilderTreeNode) tree.getPathForRow(row).getLastPathComponent()).getSiteBuilderNode().getDisplayName()))
                    break;
            }
            if (row == tree.getRowCount())
                return -1;
        }
        return row;
    }

    /**
     * A real click on the node with the given names, made again (after the double-click time) until
     * the tree has the node selected: a click while the window still settles may miss it, and on a
     * display without a window manager the toolkit may keep a stale place of the window, so the
     * window is moved by a pixel before the next click, which has the toolkit and the display agree.
     */
    static void clickRow(JTree tree, String... path) throws Exception {
        until(() -> {
            Rectangle bounds = onEventQueue(() -> {
                int row = row(tree, path);
                tree.scrollRowToVisible(row);
                return tree.getRowBounds(row);
            });
            click(tree, bounds);
            if (onEventQueue(() -> tree.getLeadSelectionRow() == row(tree, path)))
                return true;
            onEventQueue(() -> {
                Window window = SwingUtilities.getWindowAncestor(tree);
                window.setLocation(window.getX() + 1, window.getY());
                return null;
            });
            Thread.sleep(800);
            return null;
        });
    }

    /** The component of the given type in the field under the given header. */
    static <T> T field(JDialog dialog, String header, Class<T> type) throws Exception {
        return until(() -> onEventQueue(() -> {
            for (Component c : all(dialog.getContentPane()))
                if (c instanceof JLabel && header.equals(((JLabel) c).getText()))
                    for (Component field : all(c.getParent()))
                        if (type.isInstance(field))
                            return type.cast(field);
            return null;
        }));
    }

    /** A real click of the mouse's left button in the middle of the given part of the component. */
    static void click(Component component, Rectangle part) throws Exception {
        Point on = onEventQueue(component::getLocationOnScreen);
        Robot robot = new Robot();
        robot.mouseMove(on.x + part.x + part.width / 2, on.y + part.y + part.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    static JDialog dialog(String title) throws Exception {
        return until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
                    return (JDialog) w;
            return null;
        });
    }

    static void press(JDialog dialog, String button) throws Exception {
        JButton found = until(() -> onEventQueue(() -> (JButton) all(dialog.getContentPane()).stream()
                .filter(c -> c instanceof JButton && button.equals(((JButton) c).getText()) && c.isEnabled()).findFirst().orElse(null)));
        EventQueue.invokeLater(found::doClick);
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
