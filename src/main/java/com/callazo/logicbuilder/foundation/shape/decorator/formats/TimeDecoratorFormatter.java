/*
 * Converts a count of seconds into minutes:seconds text, with seconds padded to two digits.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class TimeDecoratorFormatter implements DecoratorFormatter
{
    public static final String NAME = "time";

    public TimeDecoratorFormatter()
    {
    }
    
    public String getName()
    {
        return NAME;
    }

    public String format(String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters)
    {
        // Drops everything from the last dot onward, which truncates rather than rounds: "125.7"
        // becomes "125". Input with two dots, such as "1.2.3", leaves "1.2", which parseInt
        // rejects.
        if (value.indexOf('.') != -1)
            value = value.substring(0, value.lastIndexOf('.'));
        int seconds = Integer.parseInt(value);
        String minutesAndSeconds = getMinutesAndSeconds(seconds);
        return minutesAndSeconds;
    }

    public String toString()
    {
        return NAME;
    }

    /**
     * Whole hours are removed before formatting and never shown. 3725 gives hours 1, minutes 2,
     * secs 5, so it reads "2:05", the same as 125.
     */
    public static String getMinutesAndSeconds(int seconds)
    {
        int hours = seconds/60/60;
        int minutes = (seconds - hours*60*60)/60;
        int secs = seconds - hours*60*60 - minutes*60;
        //return time as minutes:seconds. no hours
        StringBuffer time = new StringBuffer();
        time.append(minutes).append(":");
        if(secs <10)
            time.append("0");
        time.append(secs);
        return time.toString();
    }
}
