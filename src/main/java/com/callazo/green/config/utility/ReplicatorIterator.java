package com.callazo.green.config.utility;

import java.util.Iterator;

public class ReplicatorIterator implements Iterator
{
    protected String template;
    protected String wildcard;
    protected String startReplacement;
    protected boolean increment;
    protected String nextReplacement;

    public ReplicatorIterator(String template, String wildcard, String startReplacement, boolean increment)
    {
        this.template = template;
        this.wildcard = wildcard;
        this.startReplacement = startReplacement;
        this.increment = increment;

        nextReplacement = startReplacement;
    } // end of ctor()

    public boolean hasNext()
    {
        // An empty replacement marks the end, as IncrementString produces "" once it meets a
        // non-alphanumeric character or borrows past the left end.
        if (nextReplacement.length() == 0)
            return false;
        else
            return true;
    } // end of hasNext()

    public Object next()
    {
        // With an empty template, next returns null but still advances the replacement.
        if (template.length() == 0)
        {
            nextReplacement = getNextReplacementString(nextReplacement, increment);
            return null;
        }

        String nextString = IncrementString.stringReplace(template, wildcard, nextReplacement);
        nextReplacement = getNextReplacementString(nextReplacement, increment);
        return nextString;
    } // end of next()

    public void remove()
    { // end of remove()
    }

    protected String getNextReplacementString(String baseString, boolean increment)
    {
        IncrementString nextString = new IncrementString(baseString, increment);
        return nextString.toString();
    } // end of getNextReplacementString()

} // end of class ReplicatorIterator
