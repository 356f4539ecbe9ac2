package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * A report request of the query language (element {@code get-<type>}): its fields, the where
 * clause that filters the target objects, the select clause that names what is written, and an
 * optional {@code maxcount}. Subclasses walk their targets in {@link #doOutput} and hand each one to
 * {@link #testAndOutput}.
 */
public abstract class Request extends BaseRequest implements OutputItem
{
    /**
     * evalWhere tries the cost levels in this declaration order.
     */
    private static final EvaluationCost[] COSTS = EvaluationCost.values();

    /** The where clause; accepts everything until init has read one. */
    protected Predicate where = PredicateFactory.TRUE_PREDICATE;
    /** Items written so far by this request. */
    protected int recordCount;
    /** Most items to write; 0 means no limit. */
    protected int maxcount;
    /** The value of the request element's name attribute (nested requests), or null. */
    protected String name;

    /**
     * Reads the request element: name attribute, maxcount, where and select.
     */
    protected void init(Element elem) throws MalformedQueryException
    {
        name = elem.getAttributeValue("name");
        Element maxElem = elem.getChild("maxcount");
        if (maxElem != null)
        {
            try
            {
                // Only an exact match with the written count stops output, so 0 or a negative
                // value means no limit.
                maxcount = Integer.parseInt(maxElem.getTextTrim());
            }
            catch (NumberFormatException e)
            {
                throw new MalformedQueryException("The value " + maxElem.getTextTrim() + " is not in a proper format", e);
            }
        }
        Element whereElem = elem.getChild("where");
        where = whereElem == null ? PredicateFactory.TRUE_PREDICATE : parseWhereElement(whereElem);
        // parseWhereElement can be overridden; a null result still means accept everything.
        if (where == null)
            where = PredicateFactory.TRUE_PREDICATE;
        Element selectElem = elem.getChild("select");
        if (selectElem != null)
            parseSelectElement(selectElem);
    }

    /**
     * Builds the predicate of the where clause; several children are joined with "and".
     */
    protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException
    {
        if (whereClause == null)
            return PredicateFactory.TRUE_PREDICATE;
        List children = whereClause.getChildren();
        if (children.isEmpty())
            return PredicateFactory.TRUE_PREDICATE;
        // A single child is used without an "and" wrapper. If it does not apply, the clause
        // accepts everything.
        if (children.size() == 1)
        {
            Predicate p = PredicateFactory.create((Element)children.get(0), this);
            return p == null ? PredicateFactory.TRUE_PREDICATE : p;
        }
        // Children that do not apply are left out. If none applies, the empty group matches
        // everything.
        PredicateFactory.Composite and = new PredicateFactory.Composite(true);
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            Predicate p = PredicateFactory.create((Element)it.next(), this);
            if (p != null)
                and.add(p);
        }
        return and;
    }

    /**
     * Selects the output items: {@code field} children name fields of this request (unknown names
     * are an error), {@code get-<type>} children are nested requests written as a result list for
     * each target.
     */
    protected void parseSelectElement(Element selectClause) throws MalformedQueryException
    {
        for (Iterator it = selectClause.getChildren().iterator(); it.hasNext();)
        {
            Element child = (Element)it.next();
            if (child.getName().equals("field"))
            {
                String fieldName = child.getTextTrim();
                Field f = (Field)fieldLookupMap.get(fieldName);
                if (f == null)
                    throw new MalformedQueryException("Unknown field '" + fieldName + "' for " + getClass().getName());
                outputItems.add(f);
                // Collected so that processOutputItems refreshes these fields before writing.
                if (f.needsCom())
                    outputCommFields.add(f);
            }
            else if (child.getName().startsWith("get-"))
            {
                // Children that are neither "field" nor "get-..." are ignored.
                Request nested = ReportManager.createRequest(child);
                outputItems.add(new NestedRequestItem(nested));
            }
        }
    }

    /**
     * Writes the items of this request for one location; targetObject is what the caller walked
     * to (the location itself for top level requests).
     */
    public abstract void doOutput(Context context, CoreNode location, Object targetObject) throws Exception;

    /**
     * A request selected inside another one writes its results for the same target.
     */
    public void output(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        try
        {
            doOutput(context, location, targetObject);
        }
        catch (SAXException e)
        {
            throw e;
        }
        catch (MaxCountExceededException e)
        {
            // the nested list is full; the enclosing item goes on
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unwrapped. Checked ones become SAXException to fit
            // the OutputItem signature.
            throw e;
        }
        catch (Exception e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Tests the object against the where clause, cheapest fields first (fields needing
     * communication are refreshed only while the object is still in question), and writes an
     * element named elementName holding the selected items when it passes.
     *
     * @throws MaxCountExceededException when maxcount items have been written
     */
    protected void testAndOutput(Context context, String elementName, CoreNode location, Object targetObject)
        throws SAXException, MaxCountExceededException
    {
        // Checked for each object, so a cancelled report stops between targets.
        context.checkCancelled();
        // values set by the request (setValue) before this call are kept until the object is done
        boolean written;
        try
        {
            // Output is attempted only when the clause is TRUE. A result still UNKNOWN after every
            // cost level counts as no match.
            written = evalWhere(context, targetObject) && processOutputItems(context, elementName, location, targetObject);
        }
        finally
        {
            // fields read only by predicates are not output items, so reset them too
            reset();
            for (Iterator it = allFields.iterator(); it.hasNext();)
                ((Field)it.next()).reset();
        }
        // Only written items count. With maxcount 3, the third written item is output and then the
        // exception stops the walk.
        if (written && ++recordCount == maxcount)
            throw new MaxCountExceededException();
    }

    /**
     * Tests the object against the where clause, cheapest fields first: fields needing
     * communication are refreshed cost level by cost level, only while the result is unknown.
     * Field values are left as they are (the caller resets them).
     */
    protected boolean evalWhere(Context context, Object targetObject)
    {
        Predicate.Result result = Predicate.UNKNOWN;
        // Stops at the first level that decides, so an object rejected at a cheaper level never
        // triggers costlier communication.
        for (int i = 0; i < COSTS.length && result == Predicate.UNKNOWN; i++)
        {
            doCommIfNecessary(context, predicateCommFields, COSTS[i], targetObject);
            result = Predicate.testAtCost(where, context, COSTS[i], targetObject);
        }
        return result == Predicate.TRUE;
    }

    /**
     * Writes an element named elementName holding the selected items of the object, without
     * testing the where clause (fields needing communication are refreshed first).
     *
     * @return true when the item was written (its location is in the queried trees)
     */
    protected boolean processOutputItems(Context context, String elementName, CoreNode location, Object targetObject)
        throws SAXException
    {
        // Refreshed before anything is written, so every item sees fresh values.
        doCommIfNecessary(context, outputCommFields, null, targetObject);

        Context.DeferredWriteData deferred = context.writeDeferredItem(location, elementName, null);
        // Null means the location is outside the queried trees. Nothing is written and the item is
        // not counted.
        if (deferred == null)
            return false;
        context.forceStart(deferred);
        for (Iterator it = outputItems.iterator(); it.hasNext();)
            ((OutputItem)it.next()).output(context, location, targetObject);
        return context.endDeferredItem(deferred);
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public int getMaxCount()
    {
        return maxcount;
    }

    public String getName()
    {
        return name;
    }

    /** A request nested in the select clause: written as {@code <result-list name="...">}. */
    private static class NestedRequestItem implements OutputItem
    {
        private final Request request;

        NestedRequestItem(Request request)
        {
            this.request = request;
        }

        public void output(Context context, CoreNode location, Object targetObject) throws SAXException
        {
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "result-list", request.getName());
            context.forceStart(deferred);
            // Reset for each target, so a nested maxcount limits each result list on its own
            // rather than in total.
            request.recordCount = 0;
            request.output(context, location, targetObject);
            context.endDeferredItem(deferred);
        }
    }
}
