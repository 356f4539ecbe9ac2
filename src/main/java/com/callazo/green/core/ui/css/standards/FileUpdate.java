/*
 * Counts what one conversion did to one file: style changes, three kinds of driver changes, and
 * errors. Each style change and each error can also be sent as a text line to an optional
 * reporter. isUpdated and getDriverChangeCounts derive their answers from the counters, which only
 * grow.
 */
package com.callazo.green.core.ui.css.standards;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUpdate
{
    private List<UpdateException> errors = new ArrayList<>();
    private File file;
    private UpdateReporter reporter;
    private boolean error = false;
    private int changeCount = 0;
    private int cleanupGqlCount = 0;
    private int removedWebbotCount = 0;
    private int  fixedDataTableCount = 0;

    public FileUpdate(File file, UpdateReporter reporter)
    {
        this.file = file;
        this.reporter = reporter;
    }

    /**
     * A null change is ignored entirely, neither counted nor reported.
     */
    public void addStyleChange(AttributeChange change)
    {
        if (change != null)
        {
            changeCount++;
            if (reporter != null)
            {
                // buildChangeMessage reads the file name, so when a reporter is present the file
                // must not be null.
                reporter.updateMessage(buildChangeMessage(change));
            }
        }

    }

    public int getStyleChangeCount()
    {
        return changeCount;
    }

    public int getFixedDataTableCount()
    {
        return fixedDataTableCount;
    }


    public void addFixedDataTableCount(int add)
    {
        this.fixedDataTableCount += add;
    }


    public int getCleanupGqlTagsCount()
    {
        return cleanupGqlCount;
    }

    public void addCleanupGqlTagsCount(int add)
    {
        this.cleanupGqlCount += add;
    }

    public int getRemovedWebbotCount()
    {
        return removedWebbotCount;
    }

    public void addRemovedWebbotCount(int add)
    {
        this.removedWebbotCount += add;
    }


    public int getDriverChangeCounts()
    {
        // The three driver counts added together; 1 data table, 2 gql and 0 webbot give 3.
        return getFixedDataTableCount() + getCleanupGqlTagsCount() + getRemovedWebbotCount();
    }

    /**
     * The error is always kept, but the reporter line is sent only when both reporter and file are
     * set.
     */
    public void addError(UpdateException error)
    {
        if ((reporter != null) && (file != null))
        {
            String message = "File[ " + file.getName() + " ]" + " Error: " + error.getMessage();

            reporter.updateMessage(message);
        }

        errors.add(error);
    }

    /**
     * A read-only view, so callers cannot add to the list through it.
     */
    public List<UpdateException> getErrors()
    {
        return Collections.unmodifiableList(errors);
    }

    public boolean isError()
    {
        return errors.size() > 0;
    }

    /**
     * True when any style or driver change was counted; errors alone leave it false.
     */
    public boolean isUpdated()
    {
        int changes = getStyleChangeCount() + getDriverChangeCounts();
        return changes > 0;
    }

    /**
     * For a MODIFY of name 'a' value '1' to 'b' '2' in x.jsp this yields "File[ x.jsp ] Attribute
     * was modified. Changed [name='a' value='1'] to [name='b' value='2']"; DELETE shows only the
     * old pair and ADD only the new one.
     */
    private String buildChangeMessage(AttributeChange change)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("File[ ").append(file.getName()).append(" ]")
          .append(" Attribute was ").append(change.getChange().getVerb()).append(".");

        switch (change.getChange())
        {
            case MODIFY:
                sb.append(" Changed [name='").append(change.getOldAttribute()).append("' value='").append(change.getOriginalValue()).append("']");
                sb.append(" to [name='").append(change.getNewAttribute()).append("' value='").append(change.getNewValue()).append("']");
                break;
            case DELETE:
                sb.append(" Removed [name='").append(change.getOldAttribute()).append("' value='").append(change.getOriginalValue()).append("']");
                break;
            case ADD:
                sb.append(" Added [name='").append(change.getNewAttribute()).append("' value='").append(change.getNewValue()).append("']");
                break;
            default:
                break;
        }

        return sb.toString();
    }

}
