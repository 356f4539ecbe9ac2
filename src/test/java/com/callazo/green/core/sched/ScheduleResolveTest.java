/*
 * Runs schedule resolution against a fresh Derby system, sched1. The first test stores a date
 * schedule with two transitions on an area and asks getScheduleState for the occupancy value at
 * several instants. The second test puts one schedule on an area and one on a group holding that
 * area. It then drives ScheduleResolutionManager with a Resolver stub that only records which
 * schedule nodes it is handed. Both tests build and query in one writable session and commit
 * before querying.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A date schedule made on an area of a new Derby system resolves for its date, and not for another;
 * an area with a schedule of its own in a group with a schedule gets both resolved for its device.
 */
class ScheduleResolveTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("sched1");
        CoreDatabaseServer.open("sched1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void dateScheduleResolvesForItsDate() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode area = session.getExpectedNode("/trees/geographic").createChild((short)9, "floor1");
            // Template type 21 gives a ScheduleDate, which is what lets setDate and addTransition
            // be called on it.
            ScheduleDate data = (ScheduleDate)Schedule.getScheduleTemplate((short)21, ScheduleCategory.OCCUPANCY, 0);
            // The schedule holds for this one calendar day only, and the next day in the checks
            // below falls back to the category default.
            data.setDate(new CJDateContent(2026, 3, 10, CJDateContent.ANY));
            // From 8:00 the state is occupied, and from 17:00 unoccupied; the checks read these as
            // the strings true and false.
            data.addTransition(new Schedule.Transition(new CJTimeContent(8, 0, 0, 0), "occupied"));
            data.addTransition(new Schedule.Transition(new CJTimeContent(17, 0, 0, 0), "unoccupied"));
            ScheduleUtility.addSchedule(area, data);
            session.commit();

            // 9:30 falls after the 8:00 transition, so the state is true. GregorianCalendar months
            // are zero-based, hence Calendar.MARCH here where CJDateContent took 3.
            assertEquals("true", ScheduleUtility.getScheduleState(area, ScheduleCategory.OCCUPANCY, new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 30)));
            // 18:00 falls after the 17:00 transition to unoccupied, which reads as false.
            assertEquals("false", ScheduleUtility.getScheduleState(area, ScheduleCategory.OCCUPANCY, new GregorianCalendar(2026, Calendar.MARCH, 10, 18, 0)));
            // another day: the category default
            assertEquals("false", ScheduleUtility.getScheduleState(area, ScheduleCategory.OCCUPANCY, new GregorianCalendar(2026, Calendar.MARCH, 11, 9, 30)));
        }
    }

    @Test
    void groupSchedulesAreResolvedWithTheTargetsOwn() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode area = session.getExpectedNode("/trees/geographic").createChild((short)9, "lobby");
            // The area's own schedule, made before the group exists.
            CoreNode own = ScheduleUtility.addSchedule(area, Schedule.getScheduleTemplate((short)21, ScheduleCategory.OCCUPANCY, 0));
            ScheduleGroupBase groups = new ScheduleGroupBase(session);
            CoreNode group = groups.addGroup(groups.getBase(), "lobby_hours");
            // Membership is what makes the group's schedule one of the area's schedules for
            // resolution.
            groups.addMember(group, area);
            CoreNode fromGroup = ScheduleUtility.addSchedule(group, Schedule.getScheduleTemplate((short)21, ScheduleCategory.OCCUPANCY, 0));
            session.commit();

            List<Long> resolved = new ArrayList<>();
            // A recording stub: resolveScheduleData stores the dbid of each schedule it is given
            // and returns null, and applyResolvedSchedule does nothing, so no device is written.
            Resolver resolver = new Resolver()
            {
                public Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory cat)
                {
                    for (Object schedule : orderedSchedules)
                        resolved.add(((CoreNode) schedule).getDbid());
                    return null;
                }

                public void applyResolvedSchedule(Connection conn, CoreNode node, Object sched)
                {
                }
            };
            // Resolves and applies only for the area, in the occupancy category the manager was
            // built with.
            new ScheduleResolutionManager(session, resolver, new ScheduleCategory(session, ScheduleCategory.OCCUPANCY))
                    .resolveAndApplySchedules(null, area);
            // Only membership is checked, not order, so the test holds whichever schedule the
            // ordering puts first.
            assertTrue(resolved.contains(own.getDbid()), resolved.toString());
            assertTrue(resolved.contains(fromGroup.getDbid()), resolved.toString());
        }
    }
}
