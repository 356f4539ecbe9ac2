package com.callazo.green.config.ui;

import com.callazo.green.common.LicensedState;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.ui.tree.ConfigSplitPane;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;

import static com.callazo.green.config.ui.ReadOnlyWindowTest.all;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.launchAndLogIn;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.menuItem;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.onEventQueue;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.until;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration tool's window on a system (opened as the server opens it, then put in edit
 * mode, behind the licence check), driven with real mouse clicks on its trees' tabs. Needs a
 * display (DISPLAY, e.g. an Xvfb).
 */
class ConfigurationToolWindowTest {
    static {
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeAll
    static void runningSystem() throws Exception {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        CoreTestSystems.enter();
        CoreTestSystems.create("tide_works");
        CoreDatabaseServer.open("tide_works", false, false, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "administrator").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
    }

    @AfterAll
    static void leave() {
        // closing asks whether to save the changes: not saved
        Thread answer = new Thread(() -> {
            try {
                press(dialog("Confirm Save"), "No");
            } catch (Throwable none) {
            }
        });
        answer.setDaemon(true);
        answer.start();
        Configurator.stop();
        CoreTestSystems.leave();
    }

    @Test
    void aClickOnATreesTabMakesItTheActiveTree() throws Exception {
        JFrame frame = launchAndLogIn("tide_works");
        ConfigSplitPane trees = onEventQueue(() -> (ConfigSplitPane) all(frame.getContentPane()).stream().filter(c -> c instanceof ConfigSplitPane).findFirst().get());
        JTabbedPane west = (JTabbedPane) trees.getLeftComponent(), east = (JTabbedPane) trees.getRightComponent();
        JComboBox<?> location = onEventQueue(() -> (JComboBox<?>) all(frame.getContentPane()).stream()
                .filter(c -> c instanceof JComboBox && c.getParent() instanceof ReferenceNameSearchToolBar).findFirst().get());

        // the toolbar's Enter Edit Mode, its warning continued
        EventQueue.invokeLater(() -> ((AbstractButton) all(frame.getContentPane()).stream()
                .filter(c -> c instanceof AbstractButton && "Enter Edit Mode".equals(((JComponent) c).getToolTipText())).findFirst().get()).doClick());
        press(dialog("Warning! Entering edit mode!"), "Continue");
        until(() -> frame.getTitle().contains("Edit Mode") ? true : null);

        // a node of the Geographic tree clicked, then Tree > Add Custom Source Tree "Tide Flow"
        JTree geographic = onEventQueue(() -> (JTree) ((JScrollPane) west.getComponentAt(0)).getViewport().getView());
        click(geographic, onEventQueue(() -> geographic.getRowBounds(0)));
        EventQueue.invokeLater(menuItem(frame, "Add Custom Source Tree")::doClick);
        JDialog editor = dialog("System");
        onEventQueue(() -> {
            for (Component c : all(editor.getContentPane()))
                if (c instanceof JLabel && "Tree Name".equals(((JLabel) c).getText()))
                    for (Component field : c.getParent().getComponents())
                        if (field instanceof JTextField)
                            ((JTextField) field).setText("Tide Flow");
            return null;
        });
        JMenuItem remove = menuItem(frame, "Remove Custom Source Tree");
        press(editor, "OK");
        // its tab opens and it is the active tree
        int tideFlow = until(() -> onEventQueue(() -> remove.isEnabled() ? east.indexOfTab("Tide Flow") : null));

        // the Geographic tab, then the Tide Flow tab
        click(west, onEventQueue(() -> west.getBoundsAt(0)));
        assertFalse(onEventQueue(remove::isEnabled));
        assertEquals("/trees/geographic", onEventQueue(location::getSelectedItem));
        click(east, onEventQueue(() -> east.getBoundsAt(tideFlow)));
        assertTrue(onEventQueue(remove::isEnabled));

        // Remove Custom Source Tree, Yes on its question
        EventQueue.invokeLater(remove::doClick);
        press(dialog("Select An Option"), "Yes");
        until(() -> onEventQueue(() -> east.indexOfTab("Tide Flow") < 0 ? true : null));

        // the Network tab: the network tree is the active one
        int network = onEventQueue(() -> east.indexOfTab("Network"));
        click(east, onEventQueue(() -> east.getBoundsAt(network)));
        assertSame(east.getComponentAt(network), onEventQueue(() -> trees.getActiveView().getComponent()));
        assertEquals("/trees/network", onEventQueue(location::getSelectedItem));
    }

    /** A real click of the mouse's left button in the middle of the given part of the component. */
    private static void click(Component component, Rectangle part) throws Exception {
        Point on = onEventQueue(component::getLocationOnScreen);
        Robot robot = new Robot();
        robot.mouseMove(on.x + part.x + part.width / 2, on.y + part.y + part.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    private static JDialog dialog(String title) throws Exception {
        return until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
                    return (JDialog) w;
            return null;
        });
    }

    private static void press(JDialog dialog, String button) throws Exception {
        JButton found = until(() -> onEventQueue(() -> (JButton) all(dialog.getContentPane()).stream()
                .filter(c -> c instanceof JButton && button.equals(((JButton) c).getText()) && c.isEnabled()).findFirst().orElse(null)));
        EventQueue.invokeLater(found::doClick);
    }
}
