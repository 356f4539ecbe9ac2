/*
 * Tests copying and pasting node clippings within system copy1, which is opened once before all
 * cases. Each case creates nodes under the geographic tree and commits them, then names one
 * top-level node in CopyRules and passes that to ProxyManager.copy. Pasting goes through a
 * PasteContext whose new root name sets the pasted node's name, then ProxyManager.create under the
 * target node and a commit. Results are read back in a new session. One case keeps the clipping in
 * memory; the other two write it to a file in a temporary directory.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Copy and paste of a clipping of nodes within a system, in memory and through a clipping file. */
class ProxyManagerTest {

    @BeforeAll
    static void installation() throws Exception {
        CoreTestSystems.enter();
        CoreTestSystems.create("copy1");
        CoreDatabaseServer.open("copy1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back() {
        CoreTestSystems.leave();
    }

    @Test
    void copyAnAreaAndPasteItUnderANewName() throws Exception {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            CoreNode geo = session.getExpectedNode("/trees/geographic");
            // A floor with one room, both given display names, so the paste can be checked for
            // copied names and for new node ids.
            CoreNode floor = geo.createChild((short) 9, "floor1");
            floor.setDisplayName("Floor 1");
            floor.createChild((short) 9, "room1").setDisplayName("Room 1");
            session.commit();

            CopyRules copyRules = new CopyRules();
            copyRules.applyDuplicateNodeHelperRules();
            copyRules.addTopLevelNode(floor, null);
            // The copy is taken from committed nodes; this overload takes no file and returns a
            // handle to the clipping.
            ProxyHandle clipping = ProxyManager.copy(ProxyManager.createCopyContext(copyRules, null, null), session);

            PasteContext paste = ProxyManager.createPasteContext(clipping, new PasteRules(), null, null);
            // Gives the pasted root a name that does not clash with floor1 under the same parent.
            paste.setNewRootName("floor2");
            ProxyManager.create(paste, geo);
            session.commit();
        }
        // A fresh read-only session, so the checks see what the commit stored.
        try (CoreDataSession session = CoreDataSession.open()) {
            CoreNode copy = session.getExpectedNode("/trees/geographic/floor2");
            assertEquals("Floor 1", copy.getDisplayName());
            assertEquals("Room 1", copy.getExpectedChild("room1").getDisplayName());
            // The pasted room must be a new node, so its dbid differs from the original room's.
            assertNotEquals(session.getExpectedNode("/trees/geographic/floor1/room1").getDbid(), copy.getExpectedChild("room1").getDbid());
        }
    }

    @Test
    void exportAClippingToAFileAndImportIt(@TempDir File dir) throws Exception {
        File clipping = new File(dir, "structure.xml");
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            CoreNode geo = session.getExpectedNode("/trees/geographic");
            geo.createChild((short) 9, "wing").setDisplayName("Wing");
            session.commit();

            CopyRules copyRules = new CopyRules();
            copyRules.applyDuplicateNodeHelperRules();
            copyRules.addTopLevelNode(geo.getExpectedChild("wing"), null);
            // This overload writes the clipping to the given file; the session then closes without
            // any paste.
            ProxyManager.copy(ProxyManager.createCopyContext(clipping, copyRules, null, null), session);
        }
        // The export must have written something before the import is attempted.
        assertTrue(clipping.length() > 0);

        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            // The paste reads the clipping back from the file, in a separate writable session.
            PasteContext paste = ProxyManager.createPasteContext(clipping, new PasteRules(), null, null);
            paste.setNewRootName("wing_imported");
            ProxyManager.create(paste, session.getExpectedNode("/trees/geographic"));
            session.commit();
        }
        try (CoreDataSession session = CoreDataSession.open()) {
            assertEquals("Wing", session.getExpectedNode("/trees/geographic/wing_imported").getDisplayName());
        }
    }

    @Test
    void exportAnAreaWhoseViewFileHasNoViewInfo(@TempDir File dir) throws Exception {
        File clipping = new File(dir, "structure.xml");
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            // The hall's action set refers to its own child actions, which holds one file entry of
            // process type jsp.
            hall.setAttribute(CoreNode.ACTION_SET, hall.createChild((short) 46, "actions").getReferenceName());
            CoreNode file = hall.getExpectedChild("actions").createChild((short) 47, "file");
            file.setValueString("hall.jsp");
            file.setAttribute(CoreNode.PROCESS_TYPE, "jsp");
            session.commit();

            CopyRules copyRules = new CopyRules();
            copyRules.applyDuplicateNodeHelperRules();
            copyRules.addTopLevelNode(hall, null);
            ProxyManager.copy(ProxyManager.createCopyContext(clipping, copyRules, null, null), session);
        }
        // Only the export is checked here: it must finish without an exception and write a
        // non-empty file.
        assertTrue(clipping.length() > 0);
    }
}
