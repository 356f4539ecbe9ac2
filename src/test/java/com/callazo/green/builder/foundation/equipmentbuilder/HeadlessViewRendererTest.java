package com.callazo.green.builder.foundation.equipmentbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.GridCell;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The equipment builder's view renderer, behind the licence check, creates a BACview and fills
 * its screens from the screen XML a BACview render request hands it; the tool's resources are
 * those of the installation.
 */
class HeadlessViewRendererTest
{
    /**
     * The directories in place before this class ran; stop() puts them back so later tests in the
     * same JVM see them again.
     */
    private static CJDirectory previous;
    private static HeadlessViewRenderer renderer;

    @BeforeAll
    static void start()
    {
        previous = CJProductDirectories.getDirectories();
        // The installation folder is taken relative to the working directory, both as the product
        // directories and, made absolute, as root.dir.
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
        System.setProperty("root.dir", new File("install").getAbsolutePath());
        // The licence state is begun before the renderer is made and initialized.
        LicensedState.begin("WC", "EB", "8.0");
        renderer = new HeadlessViewRenderer();
        renderer.initialize();
    }

    @AfterAll
    static void stop()
    {
        // Closed once after all tests of the class, and before the previous directories are put
        // back.
        Foundation.springContext.close();
        CJProductDirectories.init(previous);
    }

    /** Renders the screens into a new BACview as a render request does, and returns the view. */
    private static BacviewView render(String screens) throws Exception
    {
        // Each call makes a new BACview and must report success; the filled view is then the
        // active one.
        assertTrue(renderer.createNewView(new ViewCreatorInteraction()
        {
            public ViewType requestedViewType() { return ViewType.bacview2; }
            public boolean isForInternalUse() { return false; }
            public String getViewCreator() { return "Equipment Builder"; }
            public boolean viewIsLockedFromUser() { return false; }
            public Locale getLocale() { return Locale.US; }
        }));
        // The screens are wrapped in one bacview element with a password and handed over as UTF-8
        // bytes.
        renderer.addContentToBacview(new ByteArrayInputStream(("<bacview password=\"1111\">" + screens + "</bacview>").getBytes(StandardCharsets.UTF_8)));
        return (BacviewView) renderer.getFoundation().getViewDirector().getActiveView();
    }

    /** The text of a screen row, a control's cells shown as '#' and empty cells as '_'. */
    private static String row(BacviewScreen screen, int row)
    {
        StringBuilder text = new StringBuilder();
        // A controlled cell shows '#' whatever its value.
        for (GridCell cell : screen.getRow(row))
            text.append(cell.isControlled() ? "#" : cell.getValue() == null ? "_" : cell.getValue());
        // Trailing empty cells are dropped, so a short row compares equal to its bare text; a
        // trailing space cell would stay.
        return text.toString().replaceAll("_+$", "");
    }

    /** Text wrapped onto a second row ends that row; the next line keeps a row of its own. */
    @Test
    void wrappedTextKeepsTheNextLineOnItsOwnRow() throws Exception
    {
        BacviewScreen status = render("<screen name=\"status\">"
                + "<div>Supply air temperature setpoint for zone one of the north wing</div>"
                + "<div>Fan <input control=\"bacview_number\" object_name=\"fan\" digits_left=\"3\" digits_right=\"0\"/></div>"
                + "</screen>").getScreen("status");

        // The row holds 39 characters of the text and breaks inside a word: "zon" here, "e" on the
        // next row.
        assertEquals("Supply air temperature setpoint for zon", row(status, 0));
        assertEquals("e one of the north wing", row(status, 1));
        // digits_left 3 and digits_right 0 give the control three cells and no decimal point.
        assertEquals("Fan ###", row(status, 2));
    }

    /** A footer longer than a row is cut to the one footer row on the last display line. */
    @Test
    void longFooterFillsOneRow() throws Exception
    {
        BacviewScreen setup = render("<screen name=\"setup\" footer_count=\"1\"><div>Setup</div>"
                + "<footer><div>Press the previous key to return to the status screen</div></footer></screen>").getScreen("setup");

        assertEquals("Setup", row(setup, 0));
        // Row 3 is the last display line, so the screen has rows 0 to 3; the footer is cut after
        // the same 39 characters a row holds.
        assertEquals("Press the previous key to return to the", row(setup, 3));
    }

    /** A link wider than a whole row fits no row and is left out; the lines after it stay. */
    @Test
    void linkWiderThanARowLeavesTheRestOfTheScreen() throws Exception
    {
        BacviewScreen status = render("<screen name=\"status\">"
                + "<div><a control=\"bacview_link\" link_text=\"Return to the main equipment overview screen now\" link_to_screen=\"home\"/>Back</div>"
                + "<div>Fan</div></screen>").getScreen("status");

        // The link text has 48 characters, more than a row holds; only the text after it shows on
        // row 0.
        assertEquals("Back", row(status, 0));
        assertEquals("Fan", row(status, 1));
    }
}
