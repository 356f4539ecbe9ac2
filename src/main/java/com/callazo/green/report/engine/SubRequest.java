package com.callazo.green.report.engine;

/**
 * A request that lists items belonging to each target of its parent request (e.g. the schedules
 * of a piece of equipment). It is exposed by the parent as a list field and writes all its fields.
 */
public abstract class SubRequest extends Request
{
    protected final Request parent;

    protected SubRequest(Request parent)
    {
        this.parent = parent;
    }

    public Request getParent()
    {
        return parent;
    }

    /**
     * Called by the parent when it registers this sub request: every field becomes an output item.
     */
    protected void init()
    {
        // Cleared first so a repeated call does not duplicate items. Every field becomes an output
        // item, even after a select clause was read.
        outputItems.clear();
        outputCommFields.clear();
        outputItems.addAll(allFields);
        for (Object o : allFields)
        {
            Field f = (Field)o;
            if (f.needsCom())
                outputCommFields.add(f);
        }
    }
}
