/*
 * Builds report where-clauses from query XML with PredicateFactory against an AlarmsRequest and
 * evaluates them on in-memory event records that carry a short text and a generation time. The
 * helper resets every field of the request before each evaluation, so a value fetched for one
 * record is not reused for the next. Results are the Predicate constants TRUE, FALSE and UNKNOWN,
 * compared by identity.
 */
package com.callazo.green.report.engine;

import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.report.engine.request.AlarmsRequest;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** The where clause of an alarm report, built from its query XML and tested on event records. */
class AlarmPredicateTest
{
    private static Element xml(String s) throws Exception
    {
        // Returns the root element of the parsed string, the form PredicateFactory takes.
        return new SAXBuilder().build(new StringReader(s)).getRootElement();
    }

    private static CoreEventRecord event(String text, String date) throws Exception
    {
        CoreEventRecord r = new CoreEventRecord();
        r.setShortText(text);
        r.setGenerationTime(DateTimeField.parse(date));
        return r;
    }

    private static Predicate.Result test(AlarmsRequest req, Predicate p, EvaluationCost cost, Object o)
    {
        // as Request.testAndOutput does after each object: every field is fetched afresh
        for (Object f : req.allFields)
            ((Field)f).reset();
        return Predicate.testAtCost(p, null, cost, o);
    }

    @Test
    void whereClauseWithAndOrNotAndDates() throws Exception
    {
        AlarmsRequest req = new AlarmsRequest();
        Predicate where = PredicateFactory.create(xml(
                "<and>"
              + "<or><equals field='short-text'>Disk low</equals><equals field='short-text'>Fan fault</equals></or>"
              + "<after field='date'>2026/03/01</after>"
              + "<not><after field='date'>2026/03/31</after></not>"
              + "</and>"), req);
        // The clause costs MEDIUM, the cost of the record fields it reads.
        assertEquals(EvaluationCost.MEDIUM, where.getCost());

        assertSame(Predicate.TRUE, test(req, where, null, event("Fan fault", "2026/03/10")));
        // These records fail one condition each: the text matches neither alternative, the date
        // lies after the upper bound, or the date lies before the lower bound.
        assertSame(Predicate.FALSE, test(req, where, null, event("Door open", "2026/03/10")));
        assertSame(Predicate.FALSE, test(req, where, null, event("Disk low", "2026/04/02")));
        assertSame(Predicate.FALSE, test(req, where, null, event("Disk low", "2026/02/27")));
        // the record's fields cost MEDIUM: at a lower cost the answer is not known yet
        assertSame(Predicate.UNKNOWN, test(req, where, EvaluationCost.LOW, event("Disk low", "2026/03/10")));
    }

    @Test
    void malformedQueriesAreRefused() throws Exception
    {
        AlarmsRequest req = new AlarmsRequest();
        // An unknown operator, a not with two children and an unparseable date are each refused
        // while the clause is built, not when it is tested.
        assertThrows(MalformedQueryException.class, () -> PredicateFactory.create(xml("<like field='short-text'>x</like>"), req));
        assertThrows(MalformedQueryException.class, () -> PredicateFactory.create(xml("<not><equals field='short-text'>a</equals><equals field='short-text'>b</equals></not>"), req));
        assertThrows(MalformedQueryException.class, () -> PredicateFactory.create(xml("<before field='date'>yesterday</before>"), req));
        // a field the request does not have leaves the predicate out
        assertNull(PredicateFactory.create(xml("<equals field='no-such-field'>x</equals>"), req));
    }
}
