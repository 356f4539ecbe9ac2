package com.callazo.green.report.engine;

/**
 * String field with two texts: the value written to the report (operator's language) and the
 * value predicates are tested against (system language, as in the query).
 */
public class I18NField extends Field
{
    private String testValue;

    /** What a value getter of a request returns for an I18N field. */
    public static class Values
    {
        public String value;
        public String testValue;
    }

    protected String format(Object obj)
    {
        if (obj == null)
        {
            // Clears the test value too, so it does not keep the previous object's value.
            testValue = null;
            return null;
        }
        if (obj instanceof Values)
        {
            Values v = (Values)obj;
            // Both texts are trimmed on their own, and either may be null while the other is set.
            testValue = v.testValue == null ? null : v.testValue.trim();
            return v.value == null ? null : v.value.trim();
        }
        // Any other object gives the same text for the report and for the tests.
        String s = obj.toString().trim();
        testValue = s;
        return s;
    }

    public String getTestValue(Object obj)
    {
        fetch(obj);
        // Set only in format, so it belongs to the value last formatted.
        return testValue;
    }

    public void reset()
    {
        super.reset();
        testValue = null;
    }
}
