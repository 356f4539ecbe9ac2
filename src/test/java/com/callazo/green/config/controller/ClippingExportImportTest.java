/*
 * Covers clippings in both directions and two failures. The first test exports a site and its IP
 * network from one system into a zip clipping, then imports it into a second system and reads the
 * site back by path. The other two tests feed plain text files to LibraryInfo's export and to the
 * import wizard's select step, and expect an error to be recorded or reported. licensed runs once
 * before the tests, and open makes each system in turn with its administrator's password set.
 */
package com.callazo.green.config.controller;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.test.TestFoundation;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.utility.library.importing.SysFragSelectLibraryStep;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.config.utility.wizard.WizardDialog;
import com.callazo.green.controller.proxy.ExportConflictListener;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LibraryUtility;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.ZipLibrary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A clipping exported by the configuration tool (its export of selected nodes, as
 * ExportSystemFragment makes it) imports into another system (as the import wizard's steps do it:
 * LibraryUtility.addZipToInfo, a location for each fragment, LibraryInfo.applySystemClipping).
 * Both systems are made behind the licence check, which stamps them with the licensed family a
 * clipping is checked against.
 */
class ClippingExportImportTest {
    /**
     * The test-systems folder returned by CoreTestSystems.enter; the clipping and the plain text
     * files are written here.
     */
    private static File base;

    @BeforeAll
    static void licensed() throws Exception {
        // This runs before CoreTestSystems.enter and before any system is created by open.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        base = CoreTestSystems.enter();
    }

    @AfterAll
    static void leave() {
        CoreTestSystems.leave();
    }

    @Test
    void aSiteExportedFromOneSystemImportsIntoAnother() throws Exception {
        File clipping = new File(base, "site.clipping");
        TestFoundation first = open("first");
        try {
            CoreSiteNode site = first.addSite(first.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()), "Main Site", "mainsite", 3, "the campus");
            first.addBACnetNetwork(site, "IP", "ip", 1600, MediaType.BACNET_IP, "ip trunk");
            // Saved before the export so the separate session opened below can find the site and
            // network through getCorrespondingCoreNode.
            first.saveDatabase();

            CopyRules rules = new CopyRules();
            // The site becomes top-level node "frag1" under these rules. The fragment entry below
            // carries the same id, which is how the import later finds its proxy.
            rules.applyExportSystemFragmentRules(null);
            ExportConflictListener conflicts = new ExportConflictListener(Locale.ENGLISH);
            // Opened in write mode; commit writes the clipping, and close in finally runs even if
            // the copy throws.
            ZipLibrary library = new ZipLibrary(clipping.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE);
            try (CoreDataSession session = DatabaseLord.open(first.getUserSession())) {
                CoreNode node = session.getCorrespondingCoreNode(site);
                rules.addTopLevelNode(node, "frag1");
                library.selectEntry("sysfrag").addFragment(new ZipLibrary.FragmentInfo("frag1", NodeType.toString(node.getNodeType()),
                        node.getDisplayName(), node.getParent().getPath()));
                // Copies the selected node into the library under the export rules; any conflict
                // goes to the listener, which must end up empty.
                ProxyManager.copy(ProxyManager.createCopyContext(library, rules, conflicts, null));
                library.commit();
            } finally {
                library.close();
            }
            assertEquals(List.of(), conflicts.getConflicts());
        } finally {
            // The first system is shut down before the second is opened.
            first.shutdown();
        }

        TestFoundation second = open("second");
        try {
            LibraryInfo info = new LibraryInfo(Locale.ENGLISH);
            // addZipToInfo returns null when the clipping was read; any other result is a failure.
            assertNull(LibraryUtility.addZipToInfo(clipping, info));
            CoreNode networkTree = second.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType());
            // Each fragment is placed at the root of the second system's network tree, found among
            // the paste context's proxies by the fragment's id.
            for (ZipLibrary.FragmentInfo fragment : info.getZipLibraryEntry().getFragments())
                info.getPasteContext().getRules().addTopLevelProxy(info.getPasteContext().getProxyHandle().findProxyWithId(fragment.id), networkTree);
            try (CoreDataSession session = CoreDataSession.open(5)) {
                // The clipping is applied inside this session and kept only by the commit after
                // it; the library is closed whether or not that succeeds.
                info.applySystemClipping(session);
                session.commit();
            } finally {
                info.getZipLibrary().close();
            }
            assertNull(info.getError());
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                // The paths come from the export's reference names "mainsite" and "ip", and the
                // values checked are those given to addSite (3) and addBACnetNetwork (1600).
                CoreSiteNode site = (CoreSiteNode) cs.getExpectedNode("/trees/network/mainsite");
                assertEquals("Main Site", site.getDisplayName());
                assertEquals(3, site.getSiteNumber());
                assertTrue(site.isGroupCacheSetToNone());
                assertEquals(1600, ((CoreBACnetNetwork) cs.getExpectedNode("/trees/network/mainsite/ip")).getNetworkNumber());
            }
        } finally {
            second.shutdown();
        }
    }

    @Test
    void anExportToAFileThatIsNoLibraryRecordsWhyItFailed() throws Exception {
        File notes = new File(base, "notes.library");
        // The file holds plain text, so it cannot be opened as a library; instantiateForExport
        // returns false and records the error rather than throwing.
        Files.writeString(notes.toPath(), "plain notes, not a library");
        LibraryInfo info = new LibraryInfo(Locale.ENGLISH);
        assertFalse(info.instantiateForExport(new LibraryEntry(notes, "ahu", "an air handler", "Equipment"), null));
        assertTrue(info.hasErrorOccurred());
        assertNotNull(info.getError());
    }

    @Test
    void aFileThatIsNoClippingIsReportedOnTheEventThread() throws Exception {
        File notes = new File(base, "notes.clipping");
        Files.writeString(notes.toPath(), "plain notes, not a clipping");
        // File > Clipping > Import, the file chosen, Next: its error is shown over the wizard from the event thread
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        CountDownLatch unblocked = new CountDownLatch(1);
        // getWizardDialog is overridden only to record whether it is called on the event dispatch
        // thread; it returns null.
        StepManager wizard = new StepManager(null) {
            public WizardDialog getWizardDialog() {
                onEventThread.add(EventQueue.isDispatchThread());
                return null;
            }
        };
        // block(false) counts down the latch, so the test can wait until the step has unblocked
        // its parent after the failure.
        BlockingParent parent = new BlockingParent() {
            public Window getWindow() { return null; }
            public Image getIconImage() { return null; }
            public void block(boolean block) { if (!block) unblocked.countDown(); }
        };
        // The step is built and driven on the event thread. The instance initializer calls
        // getPanel first, since that must run before fileTextField is used. finish then fails on
        // the plain text file.
        EventQueue.invokeAndWait(() -> new SysFragSelectLibraryStep(parent, wizard, new LibraryInfo(Locale.ENGLISH)) {{
            getPanel();
            fileTextField.setText(notes.getPath());
            assertFalse(finish());
        }});
        // After waiting up to 60 seconds for the unblock, exactly one call to getWizardDialog is
        // expected, made on the event thread.
        assertTrue(unblocked.await(60, TimeUnit.SECONDS));
        assertEquals(List.of(true), onEventThread);
    }

    /** A new system whose administrator logs into the tool. */
    private static TestFoundation open(String name) throws Exception {
        // Closes any database an earlier system left open before the next one is created and
        // opened in tools mode.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CoreTestSystems.create(name);
        CoreDatabaseServer.open(name, false, false, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            // The password set and committed here is the one the TestFoundation login below uses.
            Operator.getOperatorNode(cs, "administrator").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
        // The returned foundation is logged in; the caller must shut it down.
        TestFoundation sitebuilder = new TestFoundation();
        sitebuilder.openDatabaseDoNotUpgrade(name, "administrator", "pw123456");
        return sitebuilder;
    }
}
