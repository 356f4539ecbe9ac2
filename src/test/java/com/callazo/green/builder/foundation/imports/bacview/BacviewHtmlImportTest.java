/*
 * Drives BACview HTML import end to end through actuators wired once for the whole class. A page
 * is written to a temporary folder and imported, and the resulting view's screens, password and
 * number controls are read back. The second test edits a number control's minimum limit through
 * its actuator, saves the view, closes it and opens the file again, so the import, edit, save and
 * open paths all run against the same wiring. The shared Spring context is started before the
 * first test and closed after the last.
 */
package com.callazo.green.builder.foundation.imports.bacview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.BuilderWiring;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.ImportBacviewHtmlActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewNumberControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A BACview HTML page is imported through the tool's import actuator as a BACview view with its
 * screens, controls and password, behind the licence check ({@link BuilderWiring}); the tool's
 * resources are those of the installation.
 */
class BacviewHtmlImportTest
{
    @BeforeAll
    static void wire()
    {
        // The tool's resources are looked up under root.dir, so it must point at the install
        // folder before the wiring starts; the path is made absolute because a relative one would
        // be taken against the working directory.
        System.setProperty("root.dir", new File("install").getAbsolutePath());
        // Wires the actuators, the view director and the interactions used below; both tests need
        // this to have run.
        BuilderWiring.wireAsFoundationDoes(BacviewView2.class, BacviewView1.class);
    }

    @AfterAll
    static void close()
    {
        // Closes the context that the wiring opened, so its beans are released once all tests are
        // done.
        Foundation.springContext.close();
    }

    @Test
    void importPage(@TempDir Path dir) throws Exception
    {
        File page = dir.resolve("ahu.html").toFile();
        // The two anchors, with their hotkey and access attributes, start the screens home and
        // setup. The test expects the input named zone_temp on the home screen to come back as a
        // number control, and the body's password attribute to come back as the admin password.
        Files.writeString(page.toPath(), """
                <html><body password="1234">
                <a name="home" hotkey="1" access="0"></a>
                <table><tbody>
                <tr><td>AHU 1</td></tr>
                <tr><td>Zone <input name="zone_temp" size="5.1" maxlength="0"></td></tr>
                <tr><td><a href="#setup">Setup</a></td></tr>
                </tbody></table>
                <a name="setup" hotkey="2" access="1"></a>
                <table><tbody><tr><td>Setpoints</td></tr></tbody></table>
                </body></html>
                """);

        // The import returns the new view and also makes it the active view, as the next
        // assertions check.
        View view = ((ImportBacviewHtmlActuator) BuilderWiring.actuators.getActuator(ImportBacviewHtmlActuator.class)).activate(page);

        assertTrue(view instanceof BacviewView2);
        assertEquals(view, BuilderWiring.viewDirector.getActiveView());
        BacviewView bacview = (BacviewView) view;
        assertEquals("1234", bacview.getAdminPassword());
        assertNotNull(bacview.getScreen("setup"));
        List<?> home = bacview.getScreen("home").getControlsInScreen();
        // The home screen's control list is passed as the failure message, so a mismatch shows
        // what was imported instead.
        assertTrue(home.stream().anyMatch(c -> c instanceof BacviewNumberControl
                && "zone_temp".equals(((BacviewNumberControl) c).getMicroblockPath())), home.toString());
    }

    /**
     * A minimum limit typed into a number control of an imported page and then cleared again, as
     * its editor sends both, stays cleared when the view is saved and opened again.
     */
    @Test
    void clearedNumberLimitStaysClearedAfterSaveAndReopen(@TempDir Path dir) throws Exception
    {
        File page = dir.resolve("vav.html").toFile();
        Files.writeString(page.toPath(), """
                <html><body>
                <a name="home" hotkey="1" access="0"></a>
                <table><tbody><tr><td>Zone <input name="zone_temp" size="5.1" maxlength="0"></td></tr></tbody></table>
                </body></html>
                """);
        View view = ((ImportBacviewHtmlActuator) BuilderWiring.actuators.getActuator(ImportBacviewHtmlActuator.class)).activate(page);
        BacviewNumberControlActuator numbers = (BacviewNumberControlActuator) BuilderWiring.actuators.getActuator(BacviewNumberControl.class);
        BacviewNumberControl zone = zoneTemp(view);
        // The limit is first set to 5 and then cleared with an empty string, the two calls an
        // editor makes when a value is typed and then erased; after both, the control must hold no
        // limit.
        numbers.setMinLimitValue("5", zone, this, view);
        numbers.setMinLimitValue("", zone, this, view);

        File file = dir.resolve("vav.bacview").toFile();
        // Saves through the save actuator with an out-interaction for the target file; activate
        // reports whether the save succeeded.
        assertTrue(((SaveViewActuator) BuilderWiring.actuators.getActuator(SaveViewActuator.class)).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, file)));
        ((CloseViewActuator) BuilderWiring.actuators.getActuator(CloseViewActuator.class)).activate(null, null, false);
        // The view is opened again after the close, so it is read from the file; a null limit on
        // it shows the cleared limit was stored as no value.
        View reopened = ((OpenViewActuator) BuilderWiring.actuators.getActuator(OpenViewActuator.class)).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeInInteraction.class, null, file), BuilderWiring.languageInfo);

        assertNull(zoneTemp(reopened).getMinLimitValue());
    }

    private static BacviewNumberControl zoneTemp(View view)
    {
        // Finds the number control bound to zone_temp on the home screen; orElseThrow fails the
        // test with NoSuchElementException when the import produced none.
        return (BacviewNumberControl) ((BacviewView) view).getScreen("home").getControlsInScreen().stream()
                .filter(c -> c instanceof BacviewNumberControl && "zone_temp".equals(((BacviewNumberControl) c).getMicroblockPath()))
                .findFirst().orElseThrow();
    }
}
