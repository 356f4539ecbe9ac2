/*
 * Reports whether any network download is running: each read builds a fresh NetworkStatus and
 * returns "downloading" when something is busy and an empty string otherwise. hasChanged compares
 * that live reading with the association's last value, so the start or end of a download shows up
 * as a change.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class DownloadStatusValueBinder
    extends ValueBinder
    implements NoCoreNodeValueBinder
{

    public DownloadStatusValueBinder()
    {

    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Writes go straight to the association, while reads always come from NetworkStatus, so a
        // written value is not what getValue returns.
        assoc.setValue(value);
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        String message = "";
        NetworkStatus status = new NetworkStatus();

        if (status.isAnythingBusy())
        {
            message = "downloading";
        }
        return message;
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation)assoc).setValueType((short) 8);
    }


    /**
     * Checks to see if the download status value has changed.
     * @param assoc association to the extended property
     * @param pollForUpdates check for update flag
     * @return true if status has changed, otherwise false
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // pollForUpdates is not consulted; the status is recomputed on every call, and a read
        // failure counts as no change.
        try
        {
            String value = getValue(assoc);
            String lastValue = ((SingleValuedAssociation)assoc).getLastValue();

            if (value == null && lastValue == null)
                return false;

            if (value == null)
                return true;

            return !value.equals(lastValue);
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }

}
