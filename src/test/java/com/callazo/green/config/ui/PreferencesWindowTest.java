/*
 * Launches the tool on a new test system, opens Preferences from the menu and gathers the items
 * shown by the language, font and connection panels. Setup sets the administrator's password and
 * commits it before the window is launched. The gathering and the dialog's disposal run on the
 * event thread. Teardown stops the tool before leaving the test system.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.LicensedState;
import com.callazo.green.config.Configurator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import static com.callazo.green.config.ui.ReadOnlyWindowTest.all;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.launchAndLogIn;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.menuItem;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.onEventQueue;
import static com.callazo.green.config.ui.ReadOnlyWindowTest.until;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Configure > Preferences of the configuration tool's window (opened on a system as the server
 * opens it, behind the licence check): its Language and Font tabs list the system's language, and
 * its serial-port settings show their texts. Needs a display (DISPLAY, e.g. an Xvfb).
 */
class PreferencesWindowTest {
    static {
        // This is set in a static block so it takes effect before any AWT class reads the headless
        // setting.
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeAll
    static void runningSystem() throws Exception {
        // Only the bacnet protocol is licensed for this system.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        CoreTestSystems.enter();
        CoreTestSystems.create("prefs");
        CoreDatabaseServer.open("prefs", false, false, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            // The password is written and committed in its own session, which closes before the
            // window opens.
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
    void theLanguageAndFontTabsListTheSystemsLanguageAndTheSerialPortSettingsShowTheirTexts() throws Exception {
        JFrame frame = launchAndLogIn("prefs");

        // Configure > Preferences
        JMenuItem preferences = menuItem(frame, "Preferences");
        // The click is posted rather than made here, so the test thread stays free to look for the
        // dialog while the event thread opens it.
        EventQueue.invokeLater(preferences::doClick);
        // Scans the open windows on each pass until the Preferences dialog shows, closing the
        // validation error message whenever it appears.
        JDialog dialog = until(() -> {
            for (Window w : Window.getWindows()) {
                // the web server tab reads the server's settings relative to the installation, which
                // the test's working directory is not: its message is closed
                if (w instanceof JDialog && w.isShowing() && "Error Validating Field".equals(((JDialog) w).getTitle()))
                    EventQueue.invokeLater(w::dispose);
                if (w instanceof JDialog && w.isShowing() && "Preferences".equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            }
            return null;
        });
        // These lists are filled inside the event-thread tasks and read afterwards on the test
        // thread.
        List<String> languages = new ArrayList<>();
        List<String> fontLanguages = new ArrayList<>();
        List<String> serialTexts = new ArrayList<>();
        // each tab is made when it is first chosen
        onEventQueue(() -> {
            // Selecting every tab in turn makes each panel get built, so the scan below can find
            // all three.
            for (Component c : all(dialog.getContentPane()))
                if (c instanceof JTabbedPane)
                    for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++)
                        ((JTabbedPane) c).setSelectedIndex(i);
            return null;
        });
        onEventQueue(() -> {
            for (Component c : all(dialog.getContentPane())) {
                // From the language panel, every combo box item is collected, and English only
                // needs to be among them.
                if (c instanceof LanguageSettingsPanel)
                    for (Component inner : all((LanguageSettingsPanel) c))
                        if (inner instanceof JComboBox)
                            for (int i = 0; i < ((JComboBox<?>) inner).getItemCount(); i++)
                                languages.add(String.valueOf(((JComboBox<?>) inner).getItemAt(i)));
                // From the font panel, the first column of each table row is collected, and it
                // must list exactly one language, English.
                if (c instanceof FontSettingsPanel)
                    for (Component inner : all((FontSettingsPanel) c))
                        if (inner instanceof JTable)
                            for (int i = 0; i < ((JTable) inner).getRowCount(); i++)
                                fontLanguages.add(String.valueOf(((JTable) inner).getValueAt(i, 0)));
                // From the connection panel, every combo box item is collected, and these must
                // include the parity names and the stop-bit counts.
                if (c instanceof ConnectionPanel)
                    for (Component inner : all((ConnectionPanel) c))
                        if (inner instanceof JComboBox)
                            for (int i = 0; i < ((JComboBox<?>) inner).getItemCount(); i++)
                                serialTexts.add(String.valueOf(((JComboBox<?>) inner).getItemAt(i)));
            }
            // The dialog is disposed on the event thread once the scan is done, so it is not left
            // open.
            dialog.dispose();
            return null;
        });
        assertTrue(languages.contains("English"), languages.toString());
        assertEquals(List.of("English"), fontLanguages);
        assertTrue(serialTexts.containsAll(List.of("None", "Odd", "Even", "1", "1.5", "2")), serialTexts.toString());
        // An item that starts with two question marks counts as a setting whose text was not
        // shown, so none may.
        assertTrue(serialTexts.stream().noneMatch(text -> text.startsWith("??")), serialTexts.toString());
    }
}
