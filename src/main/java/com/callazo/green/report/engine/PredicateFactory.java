/*
 * Turns the elements of a where clause into a predicate tree by recursion. The elements and and or
 * become Composite nodes, and not wraps its single child. Any other element is first offered to
 * the request, and only then built by reflection from the name table and initialised from its
 * element. A child that yields null is dropped, so a group can end up empty and a not over a
 * dropped child is dropped too. Composite and Not test their children through
 * Predicate.testAtCost, so an UNKNOWN from a child that is too costly at the current cost reaches
 * the parent.
 */
package com.callazo.green.report.engine;

import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;
import com.callazo.green.report.engine.predicate.FieldExists;
import com.callazo.green.report.engine.predicate.ShiftEndTime;
import com.callazo.green.report.engine.predicate.ShiftStartTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds predicates from the elements of a query's where clause: and, or, not, equals,
 * field-exists, before, after, shift-start-time/shift-end-time; any other element is offered to
 * the request ({@link BaseRequest#createSpecialPredicate}).
 */
public class PredicateFactory
{
    /** Predicate that accepts everything. */
    public static final Predicate TRUE_PREDICATE = new Predicate()
    {
        public Result test(Context context, EvaluationCost cost, Object object)
        {
            return TRUE;
        }
    };

    /**
     * Maps each element name to a predicate class; the date and time names share a class, so
     * "shift-start-date" and "shift-start-time" both give ShiftStartTime.
     */
    private static final Map classes = new HashMap();

    static
    {
        classes.put("equals", FieldEquals.class);
        classes.put("field-exists", FieldExists.class);
        classes.put("before", Before.class);
        classes.put("after", After.class);
        classes.put("shift-start-time", ShiftStartTime.class);
        classes.put("shift-start-date", ShiftStartTime.class);
        classes.put("shift-end-time", ShiftEndTime.class);
        classes.put("shift-end-date", ShiftEndTime.class);
    }

    /**
     * @return the predicate, or null when it does not apply to this request (it is then left out)
     */
    public static Predicate create(Element elem, BaseRequest forRequest) throws MalformedQueryException
    {
        String name = elem.getName();
        if (name.equals("and") || name.equals("or"))
        {
            Composite comp = new Composite(name.equals("and"));
            for (Iterator it = elem.getChildren().iterator(); it.hasNext();)
            {
                Predicate p = create((Element)it.next(), forRequest);
                if (p != null)
                    comp.children.add(p);
            }
            return comp;
        }
        if (name.equals("not"))
        {
            List children = elem.getChildren();
            if (children.size() != 1)
                throw new MalformedQueryException("Element 'not' must have exactly one child");
            // A not whose child does not apply yields null, so the parent leaves the whole
            // negation out instead of negating nothing.
            Predicate p = create((Element)children.get(0), forRequest);
            return p == null ? null : new Not(p);
        }

        // The request is asked before the name table, so it can take over any element name,
        // including "equals" or "before", for its own target objects.
        Predicate special = forRequest.createSpecialPredicate(elem);
        if (special != null)
            return special;

        Class c = (Class)classes.get(name);
        if (c == null)
            throw new MalformedQueryException("Unknown predicate element '" + name + "'");
        try
        {
            // The predicate class needs a no-argument constructor; a reflection failure or an
            // exception from init is wrapped with the element name, except
            // MalformedQueryException.
            Predicate p = (Predicate)c.getDeclaredConstructor().newInstance();
            return p.init(elem, forRequest) ? p : null;
        }
        catch (MalformedQueryException e)
        {
            // Passed on unchanged so the message from init is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new MalformedQueryException("Cannot create predicate '" + name + "'", e);
        }
    }

    /** and/or of child predicates with three-valued logic. */
    public static class Composite extends Predicate
    {
        private final boolean and;
        private final List children = new ArrayList();

        public Composite(boolean and)
        {
            this.and = and;
        }

        public void add(Predicate p)
        {
            children.add(p);
        }

        /**
         * Stops at the first deciding result (FALSE for and, TRUE for or); otherwise UNKNOWN wins
         * over the default. Example: and of [TRUE, UNKNOWN, FALSE] returns FALSE at the third
         * child, and of [TRUE, UNKNOWN] gives UNKNOWN, and or of [FALSE, FALSE] gives FALSE.
         */
        public Result test(Context context, EvaluationCost cost, Object object)
        {
            boolean unknown = false;
            for (Iterator it = children.iterator(); it.hasNext();)
            {
                Result r = testAtCost((Predicate)it.next(), context, cost, object);
                if (r == (and ? FALSE : TRUE))
                    return r;
                if (r == UNKNOWN)
                    unknown = true;
            }
            if (unknown)
                return UNKNOWN;
            // an empty group (nothing to test) matches everything
            return and || children.isEmpty() ? TRUE : FALSE;
        }

        /**
         * The cost of a group is the highest cost among its children, so testAtCost skips the
         * whole group until every child can be evaluated; an empty group costs FREE.
         */
        public EvaluationCost getCost()
        {
            EvaluationCost max = EvaluationCost.FREE;
            for (Iterator it = children.iterator(); it.hasNext();)
            {
                EvaluationCost c = ((Predicate)it.next()).getCost();
                if (c.isAbove(max))
                    max = c;
            }
            return max;
        }

        public void accept(Visitor visitor)
        {
            // Visits in pre-order: the group first, then each child subtree in order.
            visitor.visit(this);
            for (Iterator it = children.iterator(); it.hasNext();)
                ((Predicate)it.next()).accept(visitor);
        }
    }

    /** Negation; UNKNOWN stays UNKNOWN. */
    public static class Not extends Predicate
    {
        private final Predicate child;

        public Not(Predicate child)
        {
            this.child = child;
        }

        public Result test(Context context, EvaluationCost cost, Object object)
        {
            Result r = testAtCost(child, context, cost, object);
            // testAtCost never returns null, so anything other than TRUE or FALSE here is UNKNOWN
            // and stays UNKNOWN.
            return r == TRUE ? FALSE : r == FALSE ? TRUE : UNKNOWN;
        }

        public EvaluationCost getCost()
        {
            return child.getCost();
        }

        public void accept(Visitor visitor)
        {
            visitor.visit(this);
            child.accept(visitor);
        }
    }
}
