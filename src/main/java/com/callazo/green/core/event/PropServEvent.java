package com.callazo.green.core.event;

import java.io.Serializable;
import java.util.Date;

/**
 * An alarm propagated to the parent server by the "propagate" alarm action: where it happened
 * (system location path on the parent), when, its category, state change, criticality and text.
 * Sent as JSON (public fields; the time as milliseconds).
 */
public class PropServEvent implements Serializable
{
    public String systemLocationPath;
    public Date generationTime;
    public String alarmCategory;
    public int fromState;
    public int toState;
    public boolean critical;
    public String eventText;

    public String toString()
    {
        // Prints the states as from->to, e.g. "2->3". ", critical" is added only when set, and
        // eventText is never printed.
        return "PropServEvent[" + systemLocationPath + ", " + generationTime + ", " + alarmCategory + ", "
               + fromState + "->" + toState + (critical ? ", critical" : "") + "]";
    }
}
