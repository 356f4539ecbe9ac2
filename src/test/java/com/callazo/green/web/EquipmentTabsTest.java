/*
 * Runs the equipment web pages end to end against one web test system that start() builds once for
 * the whole class. start() writes equipment archives, JSP templates and a view into the system
 * directory, then creates the matching nodes in a single writable session and commits them. Each
 * test logs in with a new Browser, opens a page through WebPagesTest.at and checks the returned
 * HTML, images or reports. The tests share that system: the logic-page test changes the fan value
 * to 60, the view test breaks room2.view, and the graphics tests add files under graphics. A test
 * that reads state another one changes must accept either outcome.
 */
package com.callazo.green.web;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CMnetGraphicsPageBuilder_lvl5;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.WebTestSystem.Browser;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static com.callazo.green.web.WebPagesTest.at;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The equipment pages and tabs of the web UI, behind the licence check, over HTTP: an equipment
 * (vav1, from a control program of its own) with its property page, its logic page and its live
 * value, its ERL export; a CMnet equipment's logic page (drawn from its logic file); an equipment's
 * protocol mapping (an N2 element naming a microblock) and its report; a view whose pages cannot be
 * made; a legacy CMnet graphic's page, with or without images.
 */
class EquipmentTabsTest
{
    /**
     * Image bytes used as the vav equipment's logic image and as the pump graphic's image.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /**
     * Set only after commit in start(); the ERL export test sends it as newdbid.
     */
    private static long vavDbid;

    @BeforeAll
    static void start() throws Exception
    {
        // The pages under test sit behind the licence check, so the licence state is begun before
        // the web system starts.
        LicensedState.begin("WC", "WS", "8.0");
        // The name given here is the path prefix of the system's own pages fetched below, such as
        // /eqtabs/logic/lvl5/ and /eqtabs/graphics/lvl5/.
        WebTestSystem.start("eqtabs", "Secret-1", false);
        File system = Core.getSystemDirectory();
        File equipment = new File(system, "programs/vav.equipment");
        equipment.getParentFile().mkdirs();
        // The archive holds only vav.png; the logic-page test expects an image src beginning
        // "vav%40", i.e. "vav@" URL-encoded.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            // its logic image
            zip.putNextEntry(new ZipEntry("vav.png"));
            zip.write(PNG);
        }
        // the fan microblock's property template, written as a page of its own (a driver's template)
        File template = new File(system, "properties/lvl5/vav_fan.jsp");
        template.getParentFile().mkdirs();
        // Shows the fan's present_value read-only inside a <p class="fan"> line, which the
        // property-page test finds with a regex.
        FileUtils.writeStringToFile(template, "<%@ include file=\"/_common/lvl5/includes/properties_include.jsp\" %>\n"
                + "<p class=\"fan\">Fan speed <cj:number primname=\"present_value\" editable=\"false\"/></p>\n", StandardCharsets.UTF_8);
        // the fan microblock's part of the logic page
        File logicTemplate = new File(system, "logic/lvl5/vav_fan_logic.jsp");
        logicTemplate.getParentFile().mkdirs();
        // Unlike the property template this number is editable, which lets a second browser submit
        // a new fan value through its prim id.
        FileUtils.writeStringToFile(logicTemplate, "<span class=\"fanlogic\"><cj:number primname=\"present_value\" editable=\"true\"/></span>\n", StandardCharsets.UTF_8);
        // a CMnet equipment's file: its logic drawing (a background and a labelled symbol)
        File cmnet = new File(system, "programs/cmv.equipment");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cmnet)))
        {
            zip.putNextEntry(new ZipEntry("cmv_logic.xml"));
            zip.write("<logic><img src=\"background.gif\"/><symbol name=\"M$threq\" position-left=\"10\" position-top=\"10\" initial-source=\"SAT\"/></logic>"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("cmv_logic_background.gif"));
            // The 120x60 background matches the logicimage WIDTH of 120 set on the CMnet
            // definition below, and the CMnet tests expect a served image 120 wide.
            ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "gif", zip);
        }
        // room2's view (its file is broken after its pages are shown once)
        File view = new File(system, "views/room2.view");
        // Copied from the floor1.view resource beside this class; the view test later rewrites
        // this same file.
        FileUtils.copyURLToFile(EquipmentTabsTest.class.getResource("floor1.view"), view);
        // Every node below is made in this one session and committed once at the end; an exception
        // before commit leaves none of them saved.
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            // Floor1's zone_temp/present_value of 21.5 is what the pump graphic's value expression
            // reads in the legacy-graphic test.
            floor.createChild((short) 4, "zone_temp").createChild((short) 404, "present_value").setValueString("21.5");
            CoreNode room = CloneNodeHelper.createChildByClone(floor, "/defs/core/new_area", "room2", true);
            ActionSetFileManager roomFiles = new ActionSetFileManager(room);
            // Registers the view file on room2's action set; save() stores the list.
            roomFiles.add(view);
            roomFiles.save();

            // the control program: one microblock, fan, whose definition names its property template
            CoreNode program = cs.getExpectedNode("/defs/gcps").createChild((short) 200, "vav");
            CoreNode fan = program.createChild((short) 4, "blocks").createChild((short) 4, "fan");
            // The definition attribute "cbs" matches the child made next, which holds the template
            // names: "vav_fan" matches properties/lvl5/vav_fan.jsp, and the logic template is
            // given as the full web path of logic/lvl5/vav_fan_logic.jsp.
            fan.setAttribute(CoreNode.DEFINITION, "cbs");
            CoreNode fanDefinition = fan.createChild((short) 4, "cbs");
            fanDefinition.createChild((short) 407, "propertytemplate").setValueString("vav_fan");
            fanDefinition.createChild((short) 407, "logictemplate").setValueString("/eqtabs/logic/lvl5/vav_fan_logic");
            fan.createChild((short) 407, "extents").setValueString("10,20,60,40");
            program.createChild((short) 4, "logicimage").setIntAttribute(CoreNode.WIDTH, 1);
            program.createChild((short) 4, "display").createChild((short) 4, "fan");
            // its control program, made as the configuration tool makes one: the equipment's definition before its children
            CoreNode definition = CoreTestSystems.controlProgram(cs, "vav");
            // Links make a chain: vav1 names the control program node, and that node names the
            // program under /defs/gcps built above.
            definition.setAttribute(CoreNode.DEFINITION, program.getPath());
            CoreNode vav = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "vav1", true);
            vav.setDisplayName("VAV 1");
            vav.setAttribute(CoreNode.DEFINITION, definition.getPath());
            // Type 47 child "file" of the action set points at the equipment archive by portable
            // path with process type "equip"; cm1 is wired the same way below.
            CoreNode vavFile = vav.getCoreNodeAttribute(CoreNode.ACTION_SET).createChild((short) 47, "file");
            vavFile.setValueString(PlatformUtility.makePortablePath(equipment));
            vavFile.setAttribute(CoreNode.PROCESS_TYPE, "equip");
            CoreNode fanValues = vav.createChild((short) 4, "fan");
            fanValues.setAttribute(CoreNode.PRIV_EDIT, "214");
            // Starting fan value 55, the value the property page shows unless the logic-page test
            // has already set 60.
            fanValues.createChild((short) 404, "present_value").setValueString("55");
            // a network point of the equipment (ERL export)
            CoreNode point = vav.createChild((short) 609, "supply_temp");
            point.setDisplayName("Supply temperature");
            // Both this address and the point's name and display name are matched verbatim in the
            // ERL export.
            point.createChild((short) 407, "address").setValueString("bacnet://1200/av:3/present_value");
            // Pages for vav are made inside the session, after the program, definition and
            // equipment nodes exist.
            EquipmentPageMaker.makeEquipmentPages(program, definition, "vav", null, null);

            // the CMnet equipment: its definition's logic information names its logic image
            CoreNode cmProgram = cs.getExpectedNode("/defs/gcps").createChild((short) 200, "cmv");
            // The CMnet definition is a clone of the master equdef placed under /defs/equipment as
            // "cmv", then pointed at its own program.
            CoreNode cmDefinition = cs.getExpectedNode("/defs/master/cmnet/equdef").clone(cs.getExpectedNode("/defs/equipment"), "cmv");
            cmDefinition.setAttribute(CoreNode.DEFINITION, cmProgram.getPath());
            CoreNode logicInfo = cmDefinition.createChild((short) 4, "~logic_info");
            logicInfo.createChild((short) 4, "logicimage").setIntAttribute(CoreNode.WIDTH, 120);
            CoreNode cm = CloneNodeHelper.createChildByClone(floor, "/defs/master/cmnet/new_equipment", "cm1", true);
            cm.setAttribute(CoreNode.DEFINITION, cmDefinition.getPath());
            CoreNode cmFile = cm.getCoreNodeAttribute(CoreNode.ACTION_SET).createChild((short) 47, "file");
            cmFile.setValueString(PlatformUtility.makePortablePath(cmnet));
            cmFile.setAttribute(CoreNode.PROCESS_TYPE, "equip");
            EquipmentPageMaker.makeEquipmentPages(cmProgram, cmDefinition, "cmv", null, null);

            // an equipment with an N2 protocol whose mapped element names its microblock av1, a BACnet
            // analog value of the basic library (present value 12.5)
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "ahu1", true);
            // ahu1's definition comes from CoreTestSystems.controlProgram, like vav's, but needs
            // no pages of its own.
            ahu.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "ahu").getPath());
            ahu.createChild((short) 503, "n2").setDisplayName("N2");
            CoreNode av = ahu.createChild((short) 4, "av1");
            av.setDisplayName("Mixed air");
            av.setAttribute(CoreNode.DEFINITION, "cbs");
            av.createChild((short) 4, "cbs").setAttribute(CoreNode.DEFINITION, "lib/m$mbav/data/mb");
            // The mapping tab and its report are expected to show this 12.5 as the element's
            // value.
            av.createChild((short) 404, "locked_value").setValueString("12.5");
            av.createChild((short) 402, "object_id").setValueString("7");
            av.createChild((short) 401, "network_visible").setValueString("true");
            // The N2 mapping lives at cpmeta/context_list/n2_1/context_body; its element's text
            // "av1" names the microblock made just above.
            CoreNode n2 = ahu.createChild((short) 4, "cpmeta").createChild((short) 4, "context_list").createChild((short) 4, "n2_1").createChild((short) 4, "context_body");
            CoreNode element = n2.createChild((short) 407, "element");
            element.setValueString("av1");
            element.createChild((short) 402, "object_pointer").setValueString("0");
            element.createChild((short) 402, "property").setValueString("85");
            n2.createChild((short) 402, "enabled").setValueString("1");
            n2.createChild((short) 402, "register_type").setValueString("1");
            n2.createChild((short) 402, "register_number").setValueString("3");
            cs.commit();
            // Read after commit, so the id is the stored node's.
            vavDbid = vav.getDbid();
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    @Test
    void propertyPageOfAnEquipment() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/vav1?a=properties&f=view", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        // the fan's value (60 once the logic page's test has changed it)
        assertTrue(Pattern.compile("<p class=\"fan\">Fan speed <span id=\"prim_[^\"]*\"[^>]*>(55|60)</span></p>").matcher(browser.body).find(), browser.body);
        assertTrue(browser.body.contains("cjStartUpdates(pageRealm)"), browser.body);
        // With an empty asid the action-set servlet reports the page just opened; 'view' in single
        // quotes is the category expected for the properties page.
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        assertTrue(browser.body.contains("'view'"), browser.body);
    }

    @Test
    void logicPageOfAnEquipmentWithLiveValues() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/vav1?a=logic", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("<div id=\"cjLogicOuter\"") && browser.body.contains("src=\"vav%40"), browser.body);
        // Takes the first prim id on the fanlogic line so later updates can be matched to this
        // page's number.
        String prim = WebPagesTest.group(browser.body, "class=\"fanlogic\">[^\\n]*?(prim_[0-9]+)");

        // another operator changes the value from the same page: this page's next update shows it
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, WebPagesTest.bundle("pageRealm", "PrimitiveRegistrant", "<PRIMITIVE_UPDATE firstUpdate=\"true\"/>"));
        Browser other = new Browser();
        String otherWbs = other.login("alice", "Secret-1").wbs();
        other.send(at("/~abspath/trees/geographic/floor1/vav1?a=logic", otherWbs, 1), null);
        String otherPrim = WebPagesTest.group(other.body, "class=\"fanlogic\">[^\\n]*?(prim_[0-9]+)");
        // The second browser commits 60 through its own prim id, not the first page's.
        other.send("/_common/servlet/lvl5/msg?wbs=" + otherWbs, WebPagesTest.bundle("pageRealm", "PrimitiveRegistrant",
                "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"" + otherPrim + "\">60</P></PRIMITIVE_SUBMIT>"));
        String update = "setPrimitiveMasterValue(\"" + prim + "\", \"60\")";
        // Polls at most 50 times, 100 ms apart (about 5 s). The first check reads the reply to the
        // firstUpdate message; later checks read each new poll's reply for this page's prim set to
        // 60.
        for (int i = 0; i < 50 && !browser.body.contains(update); i++)
        {
            Thread.sleep(100);
            browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, WebPagesTest.bundle("pageRealm", "PrimitiveRegistrant", "<PRIMITIVE_UPDATE/>"));
        }
        assertTrue(browser.body.contains(update), browser.body);
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        // For the logic page the action set reports "logic" in double quotes, unlike 'view' above.
        assertTrue(browser.body.contains("\"logic\""), browser.body);
    }

    @Test
    void logicPageOfACMnetEquipment() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/cm1?a=logic", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        // The logic page links a PNG named from cmv; it is fetched under the system's logic path
        // and must decode to 120 pixels wide.
        String image = WebPagesTest.group(browser.body, "<img border=\"0\" src=\"(cmv[^\"]*\\.png)\"");
        assertEquals(200, browser.send("/eqtabs/logic/lvl5/" + image, null).code);
        assertEquals(120, ImageIO.read(new ByteArrayInputStream(browser.bytes)).getWidth());
    }

    @Test
    void partOfALogicImageIsSentAlone() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/cm1?a=logic", wbs, 1), null);
        String image = WebPagesTest.group(browser.body, "<img border=\"0\" src=\"(cmv[^\"]*\\.png)\"");
        // With pt=1 only a part is requested. The body is read as ISO-8859-1 so each byte maps to
        // one char. One PNG IEND marker means no second image follows the part.
        assertEquals(200, browser.send("/eqtabs/logic/lvl5/" + image + "?pt=1", null).code);
        // the part's image ends the body: the whole file is not sent after it
        String body = new String(browser.bytes, StandardCharsets.ISO_8859_1);
        assertEquals(body.indexOf("IEND"), body.lastIndexOf("IEND"));
        assertEquals(120, ImageIO.read(new ByteArrayInputStream(browser.bytes)).getWidth());
    }

    @Test
    void protocolMappingTabAndReportOfAnEquipment() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/ahu1?a=protocolmapping&c=default&i=default&f=n2", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        // the element's microblock av1 as the BACnet object it is, its present value kept current
        assertTrue(Pattern.compile("<tr><td>Mixed air</td><td></td><td></td><td>AV</td><td>av1</td><td>present-value</td><td>AI</td><td>3</td><td><span id=\"prim_[^\"]*\"[^>]*>12.5</span></td></tr>")
                .matcher(browser.body).find(), browser.body);
        // The report URL is taken from the excel link and its &amp; unescaped before it is
        // requested.
        String report = WebPagesTest.group(browser.body, "id=\"excel\" href=\"([^\"]*)\"").replace("&amp;", "&");
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        assertTrue(browser.body.contains("'n2'"), browser.body);

        // the report, as a spreadsheet and as a PDF
        browser.send(report, null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("<td colspan=1>AV</td><td colspan=1>av1</td><td colspan=1>present-value</td><td colspan=1>AI</td><td colspan=1>3</td><td colspan=1>12.5</td>"), browser.body);
        // Same report with type=pdf; only the %PDF file signature in its first four bytes is
        // checked.
        browser.send(report.replace("type=excel", "type=pdf"), null);
        assertEquals("%PDF", new String(browser.bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    void erlExportOfAnEquipment() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/vav1?a=properties", wbs, 1), null);
        // The properties page is opened first, then the export is asked for vav1 by the dbid saved
        // in start().
        browser.send("/_common/servlet/lvl5/erlexport?wbs=" + wbs + "&newdbid=" + vavDbid, null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("<point name=\"supply_temp\" display-name=\"Supply temperature\""), browser.body);
        assertTrue(browser.body.contains("<address value=\"bacnet://1200/av:3/present_value\""), browser.body);
    }

    @Test
    void viewWhosePagesCannotBeMadeShowsTheErrorPage() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/room2?a=graphics", wbs, 1), null);
        assertTrue(browser.body.contains("<div id=\"region0\""), browser.body);
        // the view is replaced by one whose drawing (source.cjv) cannot be read: its pages cannot be made again
        File view = new File(Core.getSystemDirectory(), "views/room2.view");
        // The time the view had when its pages were first shown, used below to move the rewritten
        // file's time past it.
        long shown = view.lastModified();
        try (ZipInputStream in = new ZipInputStream(EquipmentTabsTest.class.getResourceAsStream("floor1.view"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(view)))
        {
            // Every entry of the original view is copied by name, and only source.cjv gets text
            // that is not a drawing.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals("source.cjv") ? "not a drawing".getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        // Puts the modification time 2 s past the earlier one, so the rewritten file shows as
        // newer even if the rewrite lands within the same clock tick.
        view.setLastModified(shown + 2000);
        browser.send(at("/~abspath/trees/geographic/floor1/room2?a=graphics", wbs, 2), null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("This file was created by an incorrect version of the graphics builder."), browser.body);
    }

    @Test
    void legacyCMnetGraphicGetsItsPage() throws Exception
    {
        File graphic = new File(Core.getSystemDirectory(), "graphics/pump.graphic");
        graphic.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(graphic)))
        {
            zip.putNextEntry(new ZipEntry("pump.xml"));
            zip.write(("<graphic title=\"Pump\"><image x=\"0\" y=\"0\" src=\"pump.png\"/><text x=\"10\" y=\"20\">Zone &amp; temp</text>"
                    + "<value x=\"90\" y=\"20\" expression=\"zone_temp/present_value\" digits=\"1\"/></graphic>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("pump.png"));
            zip.write(PNG);
        }
        // The page and its image are built from the graphic archive before any request is made.
        CMnetGraphicsPageBuilder_lvl5.buildGraphicPage(graphic);

        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // Floor1 is opened first; the graphic's zone_temp/present_value expression then shows
        // floor1's 21.5.
        browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null);
        browser.send("/eqtabs/graphics/lvl5/pump.jsp?wbs=" + wbs, null);
        assertEquals(200, browser.code, browser.body);
        // The escaped ampersand in the graphic's text is kept escaped in the page.
        assertTrue(browser.body.contains("<span class=\"text\" style=\"position:absolute; left:10px; top:20px\">Zone &amp; temp</span>"), browser.body);
        assertTrue(browser.body.contains(">21.5</span>"), browser.body);
        assertEquals(200, browser.send("/eqtabs/graphics/lvl5/pump.png", null).code);
    }

    @Test
    void legacyCMnetGraphicWithoutImagesGetsItsPage() throws Exception
    {
        File graphic = new File(Core.getSystemDirectory(), "graphics/fan.graphic");
        graphic.getParentFile().mkdirs();
        // Clears graphics/lvl5, where built pages are served from, so this build starts with
        // nothing left by the pump test.
        FileUtils.deleteDirectory(new File(graphic.getParentFile(), "lvl5"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(graphic)))
        {
            zip.putNextEntry(new ZipEntry("fan.xml"));
            zip.write("<graphic title=\"Fan\"><text x=\"5\" y=\"8\">Fan status</text></graphic>".getBytes(StandardCharsets.UTF_8));
        }
        CMnetGraphicsPageBuilder_lvl5.buildGraphicPage(graphic);

        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null);
        browser.send("/eqtabs/graphics/lvl5/fan.jsp?wbs=" + wbs, null);
        assertEquals(200, browser.code, browser.body);
        // With no image in the archive, only the text span at left 5px, top 8px is checked.
        assertTrue(browser.body.contains("<span class=\"text\" style=\"position:absolute; left:5px; top:8px\">Fan status</span>"), browser.body);
    }
}
