/*
 * Builds report rows of trend statistics (count, minimum, maximum, total and average) for the
 * trend nodes under an equipment location. The where clause is parsed first: its optional `after`
 * and `before` children set the date range, and the rest becomes the filtering predicate. The
 * select clause then fixes both the output fields and the set of calculations requested from the
 * historian. Both parse steps must run before `doOutput`, because `startDate`, `endDate` and
 * `calcs` are read while the trend nodes are processed. Each candidate node passes through
 * `processTrendCandidates`, which filters it, fetches its calculated data, fills the fields and
 * writes a deferred item.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.OutputItem;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.TrendCalcSample;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class TrendCalculationRequest extends Request
{
    /**
     * The display name is set for each trend node before `evalWhere` runs, so a where predicate on
     * `display-name` sees the current node's name.
     */
    private Field displayName = createField("display-name", I18N_STRING, EvaluationCost.MEDIUM, null, null);
    private Field averageValue = createField("average-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field count = createField("count-sample", INT, EvaluationCost.MEDIUM, null, null);
    private Field minimumValue = createField("minimum-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field maximumValue = createField("maximum-value-sample", REAL, EvaluationCost.MEDIUM, null, null);
    private Field totalValue = createField("total-value-sample", REAL, EvaluationCost.MEDIUM, null, null);

    /**
     * Each date stays null when its element is absent, and is passed to the historian call as it
     * stands.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The order of this array sets the order of the historian's results array, which also carries
     * one extra trailing flag element.
     */
    private TrendCalculationType[] calcs;

    @Override
    protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException
    {
        // The `after` and `before` elements are detached once read, so only the remaining children
        // are parsed as an ordinary predicate.
        Element afterElem = whereClause.getChild("after");
        if (afterElem != null)
        {
            startDate = parseDate(afterElem.getTextTrim());
            afterElem.detach();
        }

        Element beforeElem = whereClause.getChild("before");
        if (beforeElem != null)
        {
            endDate = parseDate(beforeElem.getTextTrim());
            beforeElem.detach();
        }

        // For example, a where clause holding only `<after>` leaves no children, so every trend
        // node passes the filter.
        if (whereClause.getChildren().isEmpty())
            return PredicateFactory.TRUE_PREDICATE;

        return super.parseWhereElement(whereClause);
    }

    /**
     * A `ParseException` is rethrown as `MalformedQueryException`, with the offending text
     * included in the message.
     */
    private Date parseDate(String value) throws MalformedQueryException
    {
        try
        {
            return DateTimeField.parse(value);
        }
        catch (ParseException e)
        {
            throw new MalformedQueryException("The value " + value + " is not in a proper format", e);
        }
    }

    @Override
    protected void parseSelectElement(Element selectClause) throws MalformedQueryException
    {
        // The `TreeSet` removes duplicate calculations and orders them by the type's natural
        // ordering. `CALC_COUNT` is always requested because rows are written only when the count
        // is above zero, and the average divides by it.
        Set<TrendCalculationType> calcsCol = new TreeSet<TrendCalculationType>();
        calcsCol.add(TrendCalculationType.CALC_COUNT);

        for (Iterator it = selectClause.getChildren().iterator(); it.hasNext();)
        {
            Element selectElem = (Element) it.next();
            // Element names are matched case-insensitively, and unknown names are ignored. An
            // average needs the total, so it requests `CALC_TOTAL`. A repeated element adds its
            // field to `outputItems` again, while the calculation set stays deduplicated.
            if (selectElem.getName().equalsIgnoreCase("average-value"))
            {
                outputItems.add(averageValue);
                calcsCol.add(TrendCalculationType.CALC_TOTAL);
            }
            else if (selectElem.getName().equalsIgnoreCase("count"))
            {
                outputItems.add(count);
            }
            else if (selectElem.getName().equalsIgnoreCase("minimum-value"))
            {
                outputItems.add(minimumValue);
                calcsCol.add(TrendCalculationType.CALC_MINIMUM);
            }
            else if (selectElem.getName().equalsIgnoreCase("maximum-value"))
            {
                outputItems.add(maximumValue);
                calcsCol.add(TrendCalculationType.CALC_MAXIMUM);
            }
            else if (selectElem.getName().equalsIgnoreCase("total-value"))
            {
                outputItems.add(totalValue);
                calcsCol.add(TrendCalculationType.CALC_TOTAL);
            }
        }
        // For example, selecting minimum-value and average-value yields the set {COUNT, MINIMUM,
        // TOTAL}, in the type's natural order.
        calcs = calcsCol.toArray(new TrendCalculationType[0]);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject)  throws Exception
    {
        // Nothing is written while the historian service is not running.
        if (!ServiceManager.isServiceRunning("TrendHistorianService"))
            return;

        // Only locations in these categories are cast to equipment; any other location produces no
        // output.
        if (location.isInCategory(2105344) || location.isInCategory(3145728))
        {
            CoreEquipmentNode eq = (CoreEquipmentNode) location;
            // Cant process detached equipment
            if (!eq.isAttached() || eq.isDiscovered() || eq.isPhantom())
                return;
            // For this protocol the equipment's own sorted children are the candidates. Otherwise
            // each microblock's children are used, with the microblock itself appended when it is
            // a trend node.
            if (eq.isInCategory(NodeType.PROTOCOL_CMNET))
            {
                processTrendCandidates(context, eq.getSortedChildren());

            }
            else
            {
                List mbAdapters = eq.getAllMicroblocks();
                for (Iterator it = mbAdapters.iterator(); it.hasNext();)
                {
                    MicroblockAdapter adapter = (MicroblockAdapter) it.next();
                    CoreNode mb = adapter.getNode();
                    List trendCandidates = mb.getSortedChildren();
                    if (TrendAdapter.isTrendNode(mb))
                        trendCandidates.add(mb);
                    processTrendCandidates(context, trendCandidates);
                }
            }
        }
    }

    private void processTrendCandidates(Context context, List children) throws Exception {
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            CoreNode child = (CoreNode) it.next();
            if (TrendAdapter.isTrendNode(child))
            {
                TrendAdapter ta = TrendAdapter.getMyAdapter(child);
                // `value` holds the name returned for a null locale, and `testValue` holds the
                // name in the system locale.
                I18NField.Values holder = new I18NField.Values();
                holder.value = ta.getReportDisplayName(null);
                holder.testValue = ta.getReportDisplayName(LanguageManager.getSystemLocale());
                displayName.setValue(holder);

                // The `finally` block calls `reset()` after every trend node, even when evaluation
                // or output throws.
                try {
                    if (evalWhere(context, child))
                    {
                        // A null deferred handle skips this node without querying the historian.
                        Context.DeferredWriteData deferred = context.writeDeferredItem(child, "trend-calculation", null);
                        if (deferred != null)
                        {
                            // `results[i]` answers `calcs[i]`, and `results[calcs.length]` is a
                            // flag compared against `Boolean.TRUE`.
                            Object[] results = TrendHistorianAPIs.getCalculatedData(child, startDate, endDate, calcs);
                            if (results != null)
                            {
                                // Any calculation that was not requested keeps its zero default
                                // here.
                                int count = 0;
                                Number minimum = 0;
                                Number maximum = 0;
                                Number total = 0;
                                for (int i = 0; i < calcs.length; i++)
                                {
                                    TrendCalculationType type = calcs[i];
                                    if (type == TrendCalculationType.CALC_COUNT)
                                        count = (Integer)results[i];
                                    else if (type == TrendCalculationType.CALC_MINIMUM)
                                        minimum = ((TrendCalcSample)results[i]).value;
                                    else if (type == TrendCalculationType.CALC_MAXIMUM)
                                        maximum = ((TrendCalcSample)results[i]).value;
                                    else if (type == TrendCalculationType.CALC_TOTAL)
                                        total = (Double)results[i];
                                }
                                // For example, a total of 50.0 and a count of 4 give the average
                                // "12.5". Nodes with no samples produce no row.
                                if (count > 0)
                                {
                                    averageValue.setValue(String.valueOf(total.doubleValue() / count));
                                    // The `this` qualifier is needed because the local variable
                                    // `count` shadows the field of the same name.
                                    TrendCalculationRequest.this.count.setValue(String.valueOf(count));
                                    minimumValue.setValue(String.valueOf(minimum));
                                    maximumValue.setValue(String.valueOf(maximum));
                                    totalValue.setValue(String.valueOf(total));

                                    for (Iterator it2 = outputItems.iterator(); it2.hasNext();) {
                                        OutputItem item = (OutputItem) it2.next();
                                        item.output(context, child, null);
                                    }
                                }
                                // The flag is compared by reference to `Boolean.TRUE`. Error 2010
                                // is written whether or not a row was output, and the message says
                                // the data is historical only when samples exist.
                                if (results[calcs.length] == Boolean.TRUE)
                                {
                                    if (count > 0)
                                        context.writeError(2010, "Could not retrieve trend data from field for \"" +
                                                child.getFullPath() + "\".  The data for that point is historical " +
                                                "and may not be current.");
                                    else
                                        context.writeError(2010, "Could not retrieve trend data from field for \"" +
                                                child.getFullPath() + "\".");
                                }
                            }
                            // `recordCount` is incremented only when `endDeferredItem` returns
                            // true. Reaching `maxcount` throws `MaxCountExceededException`, which
                            // ends the report.
                            if (context.endDeferredItem(deferred) && ++recordCount == maxcount)
                                throw new MaxCountExceededException();
                        }
                    }
                }
                finally {
                    reset();
                }
            }
        }
    }
}
