/*
 * Drives add-on access to a newly created Derby system through the root SystemConnection. Reads
 * run as read actions and changes as named write actions; each action gets a SystemAccess that
 * reaches the geographic root, the network root and the schedule manager. The static setup builds
 * one system under a temporary folder for the whole class, and the teardown puts back the
 * directories, the Derby home property and the security Policy it replaced. Every test shares that
 * one database, so the schedule tests delete the occupancy schedules they add. The area count
 * relies on no other test here adding an area.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.aspect.Schedulable;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDateFactory;
import com.callazo.green.commissioningtree.nodes.Area;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.sched.ScheduleWildcard;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** An add-on reads and writes a Derby system through a root system connection. */
class SystemConnectionTest {
    /**
     * Static, so JUnit makes one temporary folder for the class, shared by setup and every test.
     */
    @TempDir
    static File base;
    /**
     * This and the next two saved values are put back by back() after all tests, so later test
     * classes see the settings that were in place before this one ran.
     */
    private static CJDirectory oldDirs;
    private static String derbyHome;
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception {
        oldDirs = CJProductDirectories.getDirectories();
        derbyHome = System.getProperty("derby.system.home");
        oldPolicy = Policy.getPolicy();
        // The core and xmlfiles resources are copied in before the product directories are pointed
        // at base, so the new directory already holds them when the system is created.
        FileUtils.copyDirectory(new File("install/resources/core"), new File(base, "resources/core"));
        FileUtils.copyDirectory(new File("install/resources/xmlfiles"), new File(base, "resources/xmlfiles"));
        CJProductDirectories.init(new StandardCJDirectory(base));
        // The system is created with the turnkey database type and only then opened in tools mode.
        CoreDatabaseServer.createSystem("site1", DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType()));
        CoreDatabaseServer.open("site1", false, true, CoreDatabaseServer.TOOLS_MODE);
        // Security is initialised last, with an addons folder under the temporary base.
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back() {
        Policy.setPolicy(oldPolicy);
        // The guard skips close when setup stopped before the database was opened.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CJProductDirectories.init(oldDirs);
        // A null saved value means the property was unset, so it is cleared rather than set, since
        // System.setProperty refuses a null value.
        if (derbyHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", derbyHome);
    }

    @Test
    void readTreeAndResolvePath() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The lambda's return value becomes the result of runReadAction; each entry is checked in
        // order against the expected list below.
        List<String> names = conn.runReadAction(access -> {
            List<String> out = new ArrayList<>();
            Location geo = access.getGeoRoot();
            out.add(geo.getReferenceName());
            out.add(String.valueOf(geo.getType()));
            // Resolving the root's own GQL path must give back a location with the same reference
            // name.
            out.add(access.resolveGQLPath(geo.getGQLPath()).getReferenceName());
            out.add(access.getNetRoot().getReferenceName());
            out.add(String.valueOf(geo.hasParent()));
            return out;
        });
        assertEquals(List.of("geographic", "System", "geographic", "network", "false"), names);

        // Asking for a child that does not exist fails inside the action, and runReadAction hands
        // the failure out as an ActionExecutionException; the cast picks the ReadAction overload,
        // which returns nothing.
        assertThrows(ActionExecutionException.class,
                () -> conn.runReadAction((ReadAction) access -> access.getGeoRoot().getChild("no_such_room")));
    }

    /** A write action is committed when it returns and leaves nothing behind when it aborts. */
    @Test
    void writeActionCommitsUnlessAborted() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // Kept as a value so the same count can run before and after the aborted write.
        ReadActionResult<Integer> areas = access -> access.getGeoRoot().getChildren().size();

        // Area.createArea works on the core node, so the geographic root is cast to
        // CoreNodeLocationInternal to reach it.
        conn.runWriteAction("add an area", access ->
                Area.createArea(((CoreNodeLocationInternal) access.getGeoRoot()).getNode()));
        assertEquals(1, conn.runReadAction(areas));
        // The new area gets the display name New Area and the reference name new_area.
        assertEquals("New Area", conn.runReadAction((ReadActionResult<String>) access -> access.getGeoRoot().getChild("new_area").getDisplayName()));

        conn.runWriteAction("add an area", access -> {
            Area.createArea(((CoreNodeLocationInternal) access.getGeoRoot()).getNode());
            // runWriteAction does not pass this abort exception on, since the test goes on. The
            // count staying at 1 shows that the area created in this action was not kept.
            throw new WriteActionAbortException();
        });
        assertEquals(1, conn.runReadAction(areas));
    }

    /** A schedule of the system is read through the Schedulable aspect; a dated one is added at its priority, then all are deleted. */
    @Test
    void readAndEditSchedule() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The weekly template comes from the core schedule API, so it is added through
        // ScheduleUtility on the core node instead of through the Schedulable aspect.
        conn.runWriteAction("weekly schedule", access -> ScheduleUtility.addSchedule(((CoreNodeLocationInternal) access.getGeoRoot()).getNode(),
                com.callazo.green.core.sched.Schedule.getScheduleTemplate((short)20, "occupancy", 0)));
        // Defined once, and run both as its own read action and, through execute(access), inside
        // the write actions below.
        ReadActionResult<List<Schedule<Boolean>>> schedules = access -> access.getGeoRoot().getAspect(Schedulable.class)
                .getSchedules(access.getScheduleManager().getBooleanScheduleCategoryByReferenceName("occupancy"));
        assertEquals(1, conn.runReadAction(schedules).size());

        conn.runWriteAction("holiday", access -> {
            Dated<Boolean> holiday = access.getScheduleManager().getScheduleTemplateFactory()
                    .createDated(schedules.execute(access).get(0).getPriority());
            holiday.setDateRule(new SimpleDateFactory().create(2026, 3, 10));
            holiday.addPeriod(holiday.makePeriod().from(8).to(17).useValue(true));
            access.getGeoRoot().getAspect(Schedulable.class).addSchedule(holiday);
        });
        assertEquals(2, conn.runReadAction(schedules).size());
        // The dated period runs from 8 to 17 with the value true. So 09:30 on that day falls
        // inside it and reads true, while 18:00 is past its end and reads false.
        assertEquals(List.of("true", "false"), conn.runReadAction((ReadActionResult<List<String>>) access -> {
            CoreNode geo = ((CoreNodeLocationInternal) access.getGeoRoot()).getNode();
            return List.of(ScheduleUtility.getScheduleState(geo, "occupancy", new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 30)),
                    ScheduleUtility.getScheduleState(geo, "occupancy", new GregorianCalendar(2026, Calendar.MARCH, 10, 18, 0)));
        }));

        // Every schedule found is deleted inside one write action, which leaves the root with
        // none, as checked next.
        conn.runWriteAction("no schedules", access -> {
            for (Schedule<Boolean> schedule : schedules.execute(access))
                access.getGeoRoot().getAspect(Schedulable.class).deleteSchedule(schedule);
        });
        assertEquals(0, conn.runReadAction(schedules).size());
    }

    /** A new period running to the end of the day overlaps a later period of that day, and is refused. */
    @Test
    void periodToTheEndOfTheDayOverlapsALaterOne() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        conn.runWriteAction("weekly schedule", access -> ScheduleUtility.addSchedule(((CoreNodeLocationInternal) access.getGeoRoot()).getNode(),
                com.callazo.green.core.sched.Schedule.getScheduleTemplate((short)20, "occupancy", 0)));
        try {
            conn.runWriteAction("periods", access -> {
                // The cast to ScheduleImpl gives the template of the one occupancy schedule, the
                // weekly one just added.
                ScheduleTemplate<Boolean> weekly = ((ScheduleImpl<Boolean>) occupancy(access).get(0)).getTemplate();
                weekly.addPeriod(weekly.makePeriod().from(13).to(17).useValue(true));
                // The assertion sits inside the action, so the refused period does not end the
                // write. The period from 8 to the end of the day overlaps the one from 13 to 17.
                assertThrows(IllegalArgumentException.class, () -> weekly.addPeriod(weekly.makePeriod().from(8).toEndOfDay().useValue(false)));
            });
        } finally {
            // Run in finally so the weekly schedule is removed even when an assertion fails,
            // leaving later tests with no occupancy schedule.
            deleteOccupancySchedules(conn);
        }
    }

    /** A wildcard schedule of the Mondays of the second-to-last week next applies on the Monday of June 17 to 23. */
    @Test
    void wildcardScheduleOfTheSecondToLastWeek() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The template is built outside any action, and the cast requires the template this call
        // returns to be a wildcard one; only adding it to the node needs the write action.
        ScheduleWildcard mondays = (ScheduleWildcard) com.callazo.green.core.sched.Schedule.getScheduleTemplate((short)25, "occupancy", 0);
        mondays.setWildCardDate(new CJDateContent(CJDateContent.ANY, CJDateContent.ANY, CJDateContent.ANY, 1));
        mondays.setWeek("7");
        conn.runWriteAction("second-to-last Mondays", access -> ScheduleUtility.addSchedule(((CoreNodeLocationInternal) access.getGeoRoot()).getNode(), mondays));
        try {
            // Finds the schedule whose template is a Wildcard among the occupancy schedules, and
            // fails with AssertionError when there is none.
            ReadActionResult<ScheduleImpl<Boolean>> wildcard = access -> {
                for (Schedule<Boolean> schedule : occupancy(access))
                    if (((ScheduleImpl<Boolean>) schedule).getTemplate() instanceof Wildcard)
                        return (ScheduleImpl<Boolean>) schedule;
                throw new AssertionError("no wildcard schedule");
            };
            conn.runWriteAction("office hours", access -> {
                ScheduleTemplate<Boolean> template = wildcard.execute(access).getTemplate();
                template.addPeriod(template.makePeriod().from(8).to(17).useValue(true));
            });
            // The view is taken before the matching week. Its first future period ends at 08:00 on
            // that week's Monday, the hour the office-hours period added above starts.
            Date end = conn.runReadAction((ReadActionResult<Date>) access -> wildcard.execute(access)
                    .getView(new GregorianCalendar(2026, Calendar.JUNE, 1, 9, 0).getTime()).getFuturePeriods().next().getEndDateTime());
            assertEquals(new GregorianCalendar(2026, Calendar.JUNE, 22, 8, 0).getTime(), end);
        } finally {
            deleteOccupancySchedules(conn);
        }
    }

    /**
     * Returns the geographic root's schedules in the occupancy boolean category; it needs an
     * access, so it runs only inside an action.
     */
    private static List<Schedule<Boolean>> occupancy(SystemAccess access) throws Exception {
        return access.getGeoRoot().getAspect(Schedulable.class)
                .getSchedules(access.getScheduleManager().getBooleanScheduleCategoryByReferenceName("occupancy"));
    }

    /**
     * Deletes every occupancy schedule within a single write action named no schedules.
     */
    private static void deleteOccupancySchedules(SystemConnection conn) throws Exception {
        conn.runWriteAction("no schedules", access -> {
            for (Schedule<Boolean> schedule : occupancy(access))
                access.getGeoRoot().getAspect(Schedulable.class).deleteSchedule(schedule);
        });
    }
}
