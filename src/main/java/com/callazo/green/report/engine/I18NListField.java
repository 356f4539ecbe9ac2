package com.callazo.green.report.engine;

import java.util.List;

/**
 * List field with two texts per entry: the entries written to the report (operator's language)
 * and those predicates are tested against (system language).
 */
public class I18NListField extends ListField
{
    private String testValue;

    /** What a value getter of a request returns for an I18N list field. */
    public static class Values
    {
        public List<String> value;
        public List<String> testValue;
    }

    protected String format(Object obj)
    {
        if (obj instanceof Values)
        {
            Values v = (Values)obj;
            // The test entries are joined with ", " like the report entries, and a null list gives
            // null.
            testValue = join(toList(v.testValue));
            // The superclass keeps the report entries, so getValues returns those and not the test
            // entries.
            return super.format(v.value);
        }
        // For a plain value, the test value equals the joined report entries.
        String s = super.format(obj);
        testValue = s;
        return s;
    }

    public String getTestValue(Object obj)
    {
        fetch(obj);
        return testValue;
    }

    public void reset()
    {
        super.reset();
        testValue = null;
    }
}
