package com.callazo.logicbuilder.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A container for a collection of errors. The order in which errors are added is preserved.
 * The highest error level of the list reflects the most severe error level added to it.
 * So for instance if only warnings and nones are added to the list,
 * getHighestErrorLevel will return ErrorLevel.WARNING. However if there is even 1
 * error of error level FATAL in the list, the list's level will be FATAL.
 */
public class ErrorList implements Iterable<ErrorHolder>
{
    /**
     * Only rises through add and addAll; it goes back to NONE only in clear.
     */
    private ErrorLevel highestErrorLevel = ErrorLevel.NONE;

    //ordered list of errors
    private List<ErrorHolder> errors = new ArrayList<ErrorHolder>();

    public ErrorList()
    {
    }

    public ErrorList(ErrorHolder errorHolder)
    {
        add(errorHolder);
    }

    public void add(ErrorHolder errorHolder)
    {
        errors.add(errorHolder);
        //keep track of the most severe level seen so far
        highestErrorLevel = ErrorLevel.getMostSevereErrorLevel(highestErrorLevel, errorHolder.getErrorLevel());
    }

    public Iterator<ErrorHolder> iterator()
    {
        return errors.iterator();
    }

    public void clear()
    {
        errors.clear();
        highestErrorLevel = ErrorLevel.NONE;
    }

    public ErrorLevel getHighestErrorLevel()
    {
        return highestErrorLevel;
    }

    public boolean contains(ErrorHolder error)
    {
        return errors.contains(error);
    }

    public boolean isEmpty()
    {
        return errors.isEmpty();
    }

    public void addAll(ErrorList errorList)
    {
        errors.addAll(errorList.errors);
        // Uses the other list's tracked level instead of rescanning its errors.
        highestErrorLevel = ErrorLevel.getMostSevereErrorLevel(highestErrorLevel, errorList.highestErrorLevel);
    }

    public void addAll(List<ErrorHolder> errorList)
    {
        for(ErrorHolder errorHolder: errorList)
            add(errorHolder);
    }

    public int size()
    {
        return errors.size();
    }

    public ErrorHolder get(int index)
    {
        return errors.get(index);
    }

    public boolean hasFatalErrors()
    {
        // Valid because FATAL is the highest severity, so once reached the level cannot change
        // until clear.
        return highestErrorLevel == ErrorLevel.FATAL;
    }

    public ErrorHolder[] toArray()
    {
        ErrorHolder[] errorHolders = new ErrorHolder[errors.size()];
        return errors.toArray(errorHolders);
    }

    /**
     * Returns the first holder with this ID, or null; id must not be null.
     */
    public ErrorHolder get(String id)
    {
        ErrorHolder errorHolder = null;

        Iterator<ErrorHolder> iterator = errors.iterator();
        while (iterator.hasNext() && errorHolder == null)
        {
            errorHolder = iterator.next();
            //an error with a null ID never matches
            if (!id.equals(errorHolder.getID()))
                errorHolder = null;
        }

        return errorHolder;
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        for(ErrorHolder error : errors)
        {
            builder.append(error.errorLevel)
                    .append(" - ")
                    .append(error.getMessage(Locale.ENGLISH))
                    .append('\n');
        }

        return builder.toString();
    }

    public  void sort()
    {
        // Stable sort in ascending severity, NONE first and FATAL last; equal levels keep
        // insertion order. highestErrorLevel is unaffected.
        Collections.sort(errors, new Comparator<ErrorHolder>()
        {
            public int compare(ErrorHolder eh1, ErrorHolder eh2)
            {
                return eh1.getErrorLevel().compareTo(eh2.getErrorLevel());
            }
        });
    }

    /**
     * Create an unmodifiable list view of the underlying List
     */
    public List<ErrorHolder> asList()
    {
        return Collections.unmodifiableList(errors);
    }
}
