package com.callazo.green.report.engine;

import org.jdom.Element;

/**
 * A test of a query's where clause on one target object. Results are three-valued: a predicate
 * whose fields cost more than the cost being evaluated answers UNKNOWN, so requests can test
 * cheap fields first and fetch expensive ones only for objects still in question.
 */
public abstract class Predicate
{
    /**
     * The constructor is private, so these three are the only results and can be compared with ==.
     */
    public static final Result TRUE = new Result("true");
    public static final Result FALSE = new Result("false");
    public static final Result UNKNOWN = new Result("unknown");

    /** Outcome of a test. */
    public static final class Result
    {
        private final String name;

        private Result(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /** Called for each predicate of a tree by {@link #accept}. */
    public interface Visitor
    {
        void visit(Predicate pred);
    }

    /**
     * Reads the predicate from its query element.
     *
     * @return false when the predicate does not apply to the request (e.g. unknown field)
     */
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        // By default every query element applies.
        return true;
    }

    public abstract Result test(Context context, EvaluationCost cost, Object object);

    /**
     * @return the highest cost of the fields this predicate reads
     */
    public EvaluationCost getCost()
    {
        // FREE by default, so a predicate reading no field is tested at any cost.
        return EvaluationCost.FREE;
    }

    public void accept(Visitor visitor)
    {
        // By default only this predicate is visited.
        visitor.visit(this);
    }

    /**
     * Tests the predicate only when its fields are available at the given cost (null = all);
     * otherwise UNKNOWN. A predicate that answers null (it only carries data) counts as TRUE.
     */
    public static Result testAtCost(Predicate pred, Context context, EvaluationCost cost, Object object)
    {
        // A predicate whose field costs HIGH, tested at cost LOW, answers UNKNOWN. At cost null it
        // is always tested.
        if (pred.getCost().isAbove(cost))
            return UNKNOWN;
        Result r = pred.test(context, cost, object);
        // Null from test counts as TRUE, so a predicate that only carries data never filters
        // objects out.
        return r == null ? TRUE : r;
    }
}
