/*
 * Tests ScheduleGroupBase, the import of a schedule category and the cleanup of expired schedules
 * against a fresh Derby system, groups1, opened in tools mode. Each test opens a writable
 * CoreDataSession, builds nodes under /trees/geographic or under the group base, and commits. It
 * then checks the result in the same session or in a new one. All tests share the one system, so
 * each gives its areas and groups names of its own.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Schedule groups and categories on a new Derby system, behind the licence check: a group in a
 * folder with an area as its member, and a copy of that area pasted into the same group; a new
 * category imported from a clipping; schedules past their date deleted from the areas below the
 * geographic root and from the groups.
 */
class ScheduleGroupTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // Begun before the test system is entered and created, so the licence check in front of
        // schedule groups holds for every test in the class.
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
        CoreTestSystems.create("groups1");
        // Opened once for the class; every session in the tests below goes to this one system.
        CoreDatabaseServer.open("groups1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aGroupGetsAnAreaAsMember() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Type 9 children of the geographic root serve as the areas throughout these tests.
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            ScheduleGroupBase groups = new ScheduleGroupBase(session);
            // The folder sits under the group base and the group sits inside the folder, so the
            // queries below have to find a group nested one level down.
            CoreNode folder = groups.addGroupFolder(groups.getBase(), "lighting");
            CoreNode group = groups.addGroup(folder, "hall_lights");
            groups.addMember(group, hall);
            // Committed before the queries, which then run in the same session.
            session.commit();

            assertEquals("hall_lights", group.getReferenceName());
            assertEquals(List.of(group), groups.getAllGroups());
            assertEquals(List.of(group), groups.getGroupsContaining(hall));
            // A group whose only member is one area explodes to just that area.
            assertEquals(List.of(hall), groups.getExplodedMembers(group));
        }
    }

    @Test
    void aNewCategoryIsImportedFromAClipping() throws Exception
    {
        // Loaded from the classpath next to this test class. If the resource is missing,
        // getResource returns null and toURI throws a NullPointerException.
        File clipping = new File(getClass().getResource("lighting-category.xml").toURI());
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The clipping is pasted under the #schedulecategories node with default PasteRules
            // and null for the other two context arguments, which adds its category there.
            ProxyManager.create(ProxyManager.createPasteContext(clipping, new PasteRules(), null, null), session.getExpectedNode("#schedulecategories"));
            session.commit();
        }
        // A fresh read-only session after the commit, so the category is read from what was
        // stored.
        try (CoreDataSession session = CoreDataSession.open())
        {
            ScheduleCategory lighting = new ScheduleCategory(session, "lighting");
            assertEquals("Lighting", lighting.getDisplayName());
            assertTrue(lighting.isBoolean());
            // The allowed values of a boolean category read back as the strings false and true, in
            // that order.
            assertEquals(List.of("false", "true"), lighting.getAllowedValues().stream().map(CoreNode::getValueString).toList());
            assertEquals("off", lighting.getDefaultValueNode().getReferenceName());
            CoreNode level = lighting.getLevels().get(0);
            assertEquals(List.of("0:0:0:0 off", "18:0:0:0 on"), lighting.getDefaultScheduleForLevel(level).stream()
                    .map(t -> ((CoreNode) t).getValueString() + " " + ((CoreNode) t).getAttribute(CoreNode.DEFINITION).replaceAll(".*/", "")).toList());
        }
    }

    @Test
    void expiredSchedulesAreDeletedBelowTheRootAndInGroups() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode yard = session.getExpectedNode("/trees/geographic").createChild((short) 9, "yard");
            ScheduleGroupBase groups = new ScheduleGroupBase(session);
            CoreNode group = groups.addGroup(groups.getBase(), "yard_lights");
            // The same pair of schedules goes on an area below the geographic root and on a group,
            // the two places the cleanup has to reach.
            for (CoreNode location : new CoreNode[]{yard, group})
            {
                // Template type 21 gives a date schedule, which is what allows the cast to
                // CoreScheduleDateNode.
                CoreScheduleDateNode past = (CoreScheduleDateNode) ScheduleUtility.addSchedule(location, Schedule.getScheduleTemplate((short) 21, "occupancy", 0));
                // Dated long past, so the cleanup has to remove it; its twin below is dated far
                // ahead and has to survive.
                past.setDate(new CJDateContent(2001, 5, 4, -1));
                CoreScheduleDateNode coming = (CoreScheduleDateNode) ScheduleUtility.addSchedule(location, Schedule.getScheduleTemplate((short) 21, "occupancy", 0));
                coming.setDate(new CJDateContent(2101, 5, 4, -1));
            }
            session.commit();
        }
        // Called after the writable session has committed and closed, so only stored schedules
        // exist for it to work on.
        ScheduleUtility.deleteAllExpiredSchedules();
        try (CoreDataSession session = CoreDataSession.open())
        {
            for (String path : new String[]{"/trees/geographic/yard", "/trees/groups/schedulegroups/yard_lights"})
            {
                // Schedules are children of the location's ~schedules child. The group is found at
                // /trees/groups/schedulegroups, where addGroup on the base placed it.
                List<CoreNode> left = session.getExpectedNode(path).getExpectedChild("~schedules").getChildren();
                assertEquals(1, left.size(), path);
                // The one schedule left is the future-dated one, told apart by its year.
                assertEquals(2101, ((CoreScheduleDateNode) left.get(0)).getDate().year, path);
            }
        }
    }

    @Test
    void aPastedAreaJoinsTheGroupInAFolderOfItsOriginal() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode geo = session.getExpectedNode("/trees/geographic");
            CoreNode lobby = geo.createChild((short) 9, "lobby");
            ScheduleGroupBase groups = new ScheduleGroupBase(session);
            CoreNode group = groups.addGroup(groups.addGroupFolder(groups.getBase(), "entrances"), "lobby_lights");
            groups.addMember(group, lobby);
            session.commit();

            CopyRules copyRules = new CopyRules();
            // The duplicate-node helper rules plus lobby as the only top-level node make the
            // clipping carry the area.
            copyRules.applyDuplicateNodeHelperRules();
            copyRules.addTopLevelNode(lobby, null);
            ProxyHandle clipping = ProxyManager.copy(ProxyManager.createCopyContext(copyRules, null, null), session);
            PasteContext paste = ProxyManager.createPasteContext(clipping, new PasteRules(), null, null);
            // The pasted root is named lobby2 so it can sit beside the original lobby under the
            // same parent.
            paste.setNewRootName("lobby2");
            ProxyManager.create(paste, geo);
            session.commit();

            // The copy was never added to a group, yet it is found in lobby_lights: pasting
            // carried the original's group membership across.
            assertEquals(List.of(group), groups.getGroupsContaining(geo.getExpectedChild("lobby2")));
        }
    }
}
