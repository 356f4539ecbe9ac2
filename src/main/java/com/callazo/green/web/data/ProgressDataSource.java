/*
 * Holds one shared GenericDataEntry of progress values as the only row of a DataEntryDataSource,
 * with a content handler for each progress attribute. Setters write an attribute into that entry
 * and then push the entry into the data source's row. Readers either take the whole data set as
 * XML, dropping pending changes, or push the row and take the accumulated change set. Row updates
 * and both reads lock on the progressValues entry.
 */
package com.callazo.green.web.data;

import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.trees.ContentHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides remote access to the import/discovery progress as it is happening by providing an XML view
 * which is kept up to date.
 */
public class ProgressDataSource
{
    /**
     * Backing data source; its single row is progressValues, added once in the constructor.
     */
    DataEntryDataSource dataSource;
    /**
     * The one row of progress values; it also serves as the lock object for row updates and reads.
     */
    GenericDataEntry progressValues = new GenericDataEntry("single_row", null, null);

    public static final DataAttribute Progress_Error = GenericDataAttribute.create("ProgressError");
    @SuppressWarnings({"WeakerAccess"})
    public static final DataAttribute Progress_Pct = GenericDataAttribute.create("ProgressPct");
    public static final DataAttribute Progress_Phase = GenericDataAttribute.create("ProgressPhase");
    @SuppressWarnings({"WeakerAccess"})
    public static final DataAttribute Progress_Msg = GenericDataAttribute.create("ProgressMsg");
    public static final DataAttribute Progress_Busy = GenericDataAttribute.create("ProgressBusy");
    @SuppressWarnings({"WeakerAccess"})
    public static final DataAttribute Progress_RouterCount = GenericDataAttribute.create("ProgressRouterCount");
    @SuppressWarnings({"WeakerAccess"})
    public static final DataAttribute Progress_DevCount = GenericDataAttribute.create("ProgressDevCount");

    public static final DataAttribute Progress_ImportedDevCount = GenericDataAttribute.create("ProgressTotalDevCount");

    public ProgressDataSource(String id, boolean clones)
    {
        dataSource = new DataEntryDataSource(id, null, clones);
        // One handler per progress attribute; all eight constants declared above are registered.
        List<ContentHandler> progressHandlers = new ArrayList<>();
        progressHandlers.add(new GenericContentHandler(Progress_Error));
        progressHandlers.add(new GenericContentHandler(Progress_Pct));
        progressHandlers.add(new GenericContentHandler(Progress_Msg));
        progressHandlers.add(new GenericContentHandler(Progress_Phase));
        progressHandlers.add(new GenericContentHandler(Progress_Busy));
        progressHandlers.add(new GenericContentHandler(Progress_RouterCount));
        progressHandlers.add(new GenericContentHandler(Progress_DevCount));
        progressHandlers.add(new GenericContentHandler(Progress_ImportedDevCount));

        dataSource.setContentHandlers(progressHandlers);

        // The row is added only here; every later write goes through updateRow on this same entry.
        dataSource.addRow(progressValues);
    }

    public String getDataString()
    {
        synchronized (progressValues)
        {
            // Clear the pending changes and return the full data set as pretty XML.
            dataSource.getDataSet().clearChanges();
            return dataSource.getDataSet().asPrettyXml();
        }
    }

    public XmlChangeSet getChangesAndClear()
    {
        synchronized (progressValues)
        {
            // Push the current progress values into the row before collecting the changes.
            dataSource.updateRow(progressValues);
            return dataSource.getChangesAndClear();
        }
    }

    private void updateProgressRow()
    {
        synchronized (progressValues)
        {
            dataSource.updateRow(progressValues);
        }
    }
    // ---------------------------------------------------

    public void setProgress(float progress, String message, String phaseText)
    {
        progressValues.setAttribute(Progress_Pct, String.valueOf(progress));
        progressValues.setAttribute(Progress_Msg, message);
        progressValues.setAttribute(Progress_Phase, phaseText);
        // Busy is derived from the fraction: 0.5 gives "true", 1.0 gives "false", so progress is
        // expected to reach 1 when finished.
        progressValues.setAttribute(Progress_Busy, String.valueOf(progress < 1));

        updateProgressRow();
    }

    // ---------------------------------------------------

    public void setDeviceCount(int deviceCount)
    {
        // The count is stored as an int value, unlike the String-valued attributes set in
        // setProgress and setError.
        progressValues.setAttribute(Progress_DevCount, deviceCount);
        updateProgressRow();
    }

    public void setRouterCount(int deviceCount)
    {
        progressValues.setAttribute(Progress_RouterCount, deviceCount);
        updateProgressRow();
    }

    public void setImportedDeviceCount(int deviceCount)
    {
        progressValues.setAttribute(Progress_ImportedDevCount, deviceCount);
        updateProgressRow();
    }

    // ---------------------------------------------------

    public void setError(boolean error)
    {
        progressValues.setAttribute(Progress_Error, String.valueOf(error));
        updateProgressRow();
    }

    public void setBusy(boolean busy)
    {
        // Overrides the busy flag derived by setProgress until the next setProgress call
        // recomputes it.
        progressValues.setAttribute(Progress_Busy, String.valueOf(busy));
        updateProgressRow();
    }
}
