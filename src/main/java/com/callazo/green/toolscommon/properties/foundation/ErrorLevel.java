package com.callazo.green.toolscommon.properties.foundation;

/**
 * Severity of an editor field error, from least to most severe. A Fatal error keeps the edits from
 * being saved; a Warning is shown but allows saving.
 */
public enum ErrorLevel
{
    /**
     * compareTo follows declaration order, so any new level must be placed by severity, least to
     * most.
     */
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
        // Equal levels return the first.
        return first.compareTo(second) >= 0 ? first : second;
    }

    /**
     * @return the colour in which text of this level is shown on a light background: red for
     *         Fatal, dark yellow for Warning, black for None
     */
    public java.awt.Color getColorOverLightBackground()
    {
        // Color.darker scales each component by 0.7, giving (178, 178, 0) for yellow, which is
        // easier to read on a light background.
        return this == Fatal ? java.awt.Color.red : this == Warning ? java.awt.Color.yellow.darker() : java.awt.Color.black;
    }

    public boolean isMoreSevereThan(ErrorLevel other)
    {
        // A null other counts as None, so Warning and Fatal are both more severe than null.
        return compareTo(other == null ? None : other) > 0;
    }
}
