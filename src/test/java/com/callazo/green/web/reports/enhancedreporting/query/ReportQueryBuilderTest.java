/*
 * Adds start date, start time and shift start date restrictions to a report column and runs
 * ReportQueryBuilder's createRestriction on them through reflection, with no Restrict or user
 * session. It checks that two clauses are made and that the second, the shift start, joins the
 * shift start date with the start time.
 */
package com.callazo.green.web.reports.enhancedreporting.query;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.Restrict;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ValidatedSitesManager;
import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/** The where clause a report layout's restrictions make. */
class ReportQueryBuilderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("rqb");
        CoreDatabaseServer.open("rqb", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void shiftStartTakesTheStartTimeAfterAStartDate() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            ReportColumn column = new ReportColumn(session.getExpectedNode("/trees/network"), "column");
            column.addSourceRestriction("date", "* 01 Jan 2024", "start-date");
            column.addSourceRestriction("date", "8:30:00:00", "start-time");
            column.addSourceRestriction("date", "* 02 Jan 2024", "shift-start-date");
            // The method is reached through reflection, with setAccessible allowing the call
            // despite its access level.
            Method create = ReportQueryBuilder.class.getDeclaredMethod("createRestriction", Element.class, Restrict.class, List.class, UserSession.class);
            create.setAccessible(true);
            Element where = new Element("and");
            create.invoke(new ReportQueryBuilder(Locale.ENGLISH, new ValidatedSitesManager(false, "", null)), where, null,
                          column.getFieldGroupwhereClause().getChildRestrictions(), null);
            // Three restrictions yield two clauses, the second one holding the shift start.
            assertEquals(2, where.getChildren().size());
            String shiftStart = ((Element) where.getChildren().get(1)).getText();
            // Worked case: the date comes from shift-start-date, 02 Jan 2024, not from start-date,
            // 01 Jan, and the time 8:30:00 from start-time; the trailing space leaves whatever
            // follows the time unchecked.
            assertTrue(shiftStart.startsWith("2024/01/02 8:30:00 "), shiftStart);
        }
    }
}
