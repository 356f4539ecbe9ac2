package com.callazo.green.core.upgrade.sr15.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import org.jdom.Element;

/*
 * Sets the current database product key and name, but only when upgrading from the
 * version given by the "onlyFromVersion" attribute of the source element.
 */
public class InsertVersionTableProductNameAndKey implements Step
{
    /**
     * Settled once in the constructor; execute does nothing unless it is true.
     */
    private boolean shouldExecute = false;
    
    public InsertVersionTableProductNameAndKey(Element sourceElem)
    {
        String fromVersion = sourceElem.getAttributeValue("onlyFromVersion");
        // A missing onlyFromVersion attribute means the step never runs.
        if (fromVersion != null && UpgradeUtility.getUpgradeContext().onlyFromVersion(fromVersion))
            shouldExecute = true;
    }
    
    public void execute()
    {
        try
        {
            if (shouldExecute)
            {
                CoreDatabaseServer.setCurrentDbProduct();
            }
        }
        catch (Exception e)
        {
            // Any exception, runtime ones included, is turned into an upgrade failure.
            throw new UpgradeFailedException("Error setting product key and name: ", e);
        }
    }
}
