package com.callazo.green.toolscommon.properties.foundation;

/**
 * Severity of an editor field error, from least to most severe. A Fatal error keeps the edits from
 * being saved; a Warning is shown but allows saving.
 */
public enum ErrorLevel
{
    None,
    Warning,
    Fatal;

    /**
     * @return the more severe of the two levels; a null level counts as None
     */
    public static ErrorLevel getMostSevereErrorLevel(ErrorLevel first, ErrorLevel second)
    {
        if (first == null)
        {
            return second == null ? None : second;
        }
        if (second == null)
        {
            return first;
        }
        return first.compareTo(second) >= 0 ? first : second;
    }

    public boolean isMoreSevereThan(ErrorLevel other)
    {
        return compareTo(other == null ? None : other) > 0;
    }
}
