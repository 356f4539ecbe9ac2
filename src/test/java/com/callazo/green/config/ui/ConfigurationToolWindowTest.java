package com.callazo.green.config.ui;

import com.callazo.green.common.LicensedState;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.ui.tree.ConfigSplitPane;
import com.callazo.green.config.ui.tree.SiteBuilderTreeNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.main.Core;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;

import static com.callazo.green.config.ui.ReadOnlyWindowTest.all;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.click;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.clickRow;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.dialog;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.field;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.harborCampus;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.launchAndLogIn;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.menuItem;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.onEventQueue;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.press;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.row;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.until;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration tool's window on a system (opened as the server opens it, then put in edit
 * mode, behind the licence check), driven with real mouse clicks on its trees' tabs and nodes, its
 * menus and dialogs; nothing may be thrown on the event thread while an equipment is assigned and
 * unassigned. Needs a display (DISPLAY, e.g. an Xvfb).
 */
class ConfigurationToolWindowTest {
    static {
        System.setProperty("java.awt.headless", "false");
    }

    private static JFrame frame;

    @BeforeAll
    static void runningSystem() throws Exception {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet", "product.config.devices=generic/*");
        harborCampus("tide_works");
        frame = launchAndLogIn("tide_works");
        // the toolbar's Enter Edit Mode, its warning continued
        EventQueue.invokeLater(() -> ((AbstractButton) all(frame.getContentPane()).stream()
                .filter(c -> c instanceof AbstractButton && "Enter Edit Mode".equals(((JComponent) c).getToolTipText())).findFirst().get()).doClick());
        press(dialog("Warning! Entering edit mode!"), "Continue");
        until(() -> frame.getTitle().contains("Edit Mode") ? true : null);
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
        ConfigSplitPane trees = onEventQueue(() -> (ConfigSplitPane) all(frame.getContentPane()).stream().filter(c -> c instanceof ConfigSplitPane).findFirst().get());
        JTabbedPane west = (JTabbedPane) trees.getLeftComponent(), east = (JTabbedPane) trees.getRightComponent();
        JComboBox<?> location = onEventQueue(() -> (JComboBox<?>) all(frame.getContentPane()).stream()
                .filter(c -> c instanceof JComboBox && c.getParent() instanceof ReferenceNameSearchToolBar).findFirst().get());

        // the root of the Network tree clicked (what the other tests selected there is not shown in the location)
        clickRow(onEventQueue(() -> (JTree) ((JScrollPane) east.getComponentAt(east.indexOfTab("Network"))).getViewport().getView()));

        // a node of the Geographic tree clicked, then Tree > Add Custom Source Tree "Tide Flow"
        JTree geographic = onEventQueue(() -> (JTree) ((JScrollPane) west.getComponentAt(0)).getViewport().getView());
        click(geographic, onEventQueue(() -> geographic.getRowBounds(0)));
        EventQueue.invokeLater(menuItem(frame, "Add Custom Source Tree")::doClick);
        JDialog editor = dialog("System");
        JTextField treeName = field(editor, "Tree Name", JTextField.class);
        onEventQueue(() -> {
            treeName.setText("Tide Flow");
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

    @Test
    void aProgrammableControllerChosenInTheControllerBoxTakesTheExampleProgramsEquipment() throws Exception {
        ConfigSplitPane trees = onEventQueue(() -> (ConfigSplitPane) all(frame.getContentPane()).stream().filter(c -> c instanceof ConfigSplitPane).findFirst().get());
        JTabbedPane west = (JTabbedPane) trees.getLeftComponent(), east = (JTabbedPane) trees.getRightComponent();
        JTree geographic = onEventQueue(() -> (JTree) ((JScrollPane) west.getComponentAt(0)).getViewport().getView());
        JTree network = onEventQueue(() -> (JTree) ((JScrollPane) east.getComponentAt(east.indexOfTab("Network"))).getViewport().getView());
        click(east, onEventQueue(() -> east.getBoundsAt(east.indexOfTab("Network"))));

        // Dock Line clicked, Edit > Add BACnet Device... "Pier Controller" at 127.0.0.10, a Programmable Controller
        clickRow(network, "Harbor Campus", "Dock Line");
        EventQueue.invokeLater(menuItem(frame, "Add BACnet Device...")::doClick);
        JDialog editor = dialog(null);
        JTextField name = field(editor, "Name", JTextField.class);
        JTextField address = field(editor, "IP Address", JTextField.class);
        JComboBox<?> controller = field(editor, "Controller", JComboBox.class);
        onEventQueue(() -> {
            name.setText("Pier Controller");
            address.setText("127.0.0.10");
            assertTrue(controller.isEnabled());
            for (int i = 0; i < controller.getItemCount(); i++)
                if ("Programmable Controller".equals(String.valueOf(controller.getItemAt(i))))
                    controller.setSelectedIndex(i);
            return null;
        });
        press(editor, "OK");
        until(() -> onEventQueue(() -> editor.isShowing() || row(network, "Harbor Campus", "Dock Line", "Pier Controller") < 0 ? null : true));
        clickRow(network, "Harbor Campus", "Dock Line", "Pier Controller");
        CoreHWDevice pier = (CoreHWDevice) onEventQueue(() -> ((SiteBuilderTreeNode) network.getSelectionPath().getLastPathComponent()).getCoreNode());
        assertEquals("Programmable Controller", pier.getDeviceDefinition().getModelName());

        // Crane Drive clicked in the geographic tree, Pier Controller in the network tree, Edit > Assign Equipment
        clickRow(geographic, "Quay Hall", "Crane Drive");
        clickRow(network, "Harbor Campus", "Dock Line", "Pier Controller");
        EventQueue.invokeLater(editMenuItem("Assign Equipment")::doClick);
        until(() -> onEventQueue(() -> row(network, "Harbor Campus", "Dock Line", "Pier Controller", "Crane Drive") < 0 ? null : true));
        assertFalse(onEventQueue(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
                && "Failed Assignments".equals(((JDialog) w).getTitle()))));
    }

    @Test
    void anEquipmentUnassignedFromItsControllerIsAssignedAgainAndSavedUnassigned() throws Exception {
        // nothing may be thrown on the event thread
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        ConfigSplitPane trees = onEventQueue(() -> (ConfigSplitPane) all(frame.getContentPane()).stream().filter(c -> c instanceof ConfigSplitPane).findFirst().get());
        JTabbedPane west = (JTabbedPane) trees.getLeftComponent(), east = (JTabbedPane) trees.getRightComponent();
        JTree geographic = onEventQueue(() -> (JTree) ((JScrollPane) west.getComponentAt(0)).getViewport().getView());
        JTree network = onEventQueue(() -> (JTree) ((JScrollPane) east.getComponentAt(east.indexOfTab("Network"))).getViewport().getView());
        click(east, onEventQueue(() -> east.getBoundsAt(east.indexOfTab("Network"))));

        // Winch (Quay Hall) and Berth Controller (a Programmable Controller on Dock Line), twice:
        for (int round = 0; round < 2; round++) {
            // Winch and Berth Controller clicked, Edit > Assign Equipment
            clickRow(geographic, "Quay Hall", "Winch");
            clickRow(network, "Harbor Campus", "Dock Line", "Berth Controller");
            EventQueue.invokeLater(editMenuItem("Assign Equipment")::doClick);
            until(() -> onEventQueue(() -> row(network, "Harbor Campus", "Dock Line", "Berth Controller", "Winch") < 0 ? null : true));
            // Winch clicked below Berth Controller, Edit > Unassign Equipment
            clickRow(network, "Harbor Campus", "Dock Line", "Berth Controller", "Winch");
            EventQueue.invokeLater(editMenuItem("Unassign Equipment")::doClick);
            until(() -> onEventQueue(() -> row(network, "Harbor Campus", "Dock Line", "Berth Controller", "Winch") < 0 ? true : null));
            // the collector runs, then a click on each tree
            System.gc();
            clickRow(geographic, "Quay Hall");
            clickRow(network, "Harbor Campus", "Dock Line");
        }

        // File > Save: Winch reads as unassigned
        JMenuItem save = menuItem(frame, "Save");
        EventQueue.invokeLater(save::doClick);
        until(() -> onEventQueue(() -> save.isEnabled() ? null : true));
        EventQueue.invokeAndWait(() -> Thread.setDefaultUncaughtExceptionHandler(null));
        assertEquals(List.of(), thrown);
        CoreNode winch = onEventQueue(() -> ((SiteBuilderTreeNode) geographic.getPathForRow(row(geographic, "Quay Hall", "Winch")).getLastPathComponent()).getCoreNode());
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            assertFalse(((CoreEquipmentNode) cs.getCorrespondingCoreNode(winch)).isAttached());
        }
    }

    @Test
    void theMergeRulesOfAPhantomEquipmentWhoseProgramIsWrittenNowAreAskedOnTheEventThread() throws Exception {
        // Tide Gauge's control program is written now (the system's folder is kept from run to run: removed at the end)
        File program = new File(Core.getSystemDirectory(), "programs/tide_gauge.equipment");
        FileUtils.copyFile(new File("install/programs/example_integrator.equipment"), program);
        try {
            JTree geographic = onEventQueue(() -> (JTree) ((JScrollPane) ((JTabbedPane) all(frame.getContentPane()).stream()
                    .filter(c -> c instanceof ConfigSplitPane).map(c -> ((ConfigSplitPane) c).getLeftComponent()).findFirst().get()).getComponentAt(0)).getViewport().getView());

            // Tide Gauge clicked, Edit > Reload Control Program: the merge dialog is shown by the event thread
            clickRow(geographic, "Quay Hall", "Tide Gauge");
            EventQueue.invokeLater(editMenuItem("Reload Control Program")::doClick);
            JDialog merge = dialog("Control Program Merge");
            List<Thread> showing = Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> "showOptionDialog".equals(f.getMethodName()))).map(e -> e.getKey()).toList();
            assertEquals(List.of(onEventQueue(Thread::currentThread)), showing);
            press(merge, "Cancel");
            until(() -> onEventQueue(() -> merge.isShowing() ? null : true));
        } finally {
            program.delete();
        }
    }

    /** The item of the Edit menu, its texts and states updated as when the user opens the menu. */
    private static JMenuItem editMenuItem(String text) throws Exception {
        onEventQueue(() -> {
            frame.getJMenuBar().getMenu(1).setSelected(true);
            frame.getJMenuBar().getMenu(1).setSelected(false);
            return null;
        });
        return menuItem(frame, text);
    }
}
