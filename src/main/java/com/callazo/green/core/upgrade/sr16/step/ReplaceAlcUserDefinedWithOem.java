package com.callazo.green.core.upgrade.sr16.step;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Step to replace the definition attribute for any user-defined alcs that may exist
 * in the database.
 */
public class ReplaceAlcUserDefinedWithOem implements Step
{
    /**
     * If this is an Open product then looks through the list of devices
     * and replaces their definition with 'oem' if
     * it contains both 'user-defined' and 'alc'.
     *
     */
    public void execute()
    {
        // Only databases whose product family key equals this value are touched; any other family
        // returns before a session is opened.
        String productKey = "OE";

        if ( !productKey.equals(CJProduct.getFamilyKey()) ) // make sure it is a an OPEN or SYSTEMvue product
            return;

        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Setting definition attribute for user-defined devices.");

        CoreDataSession session = null;

        CoreNode deviceNode = null;
        int count = 0;
        try
        {
            session = CoreDataSession.open(uCtx.getUserSession(), 1);

            List<CoreNode> deviceNodes = CoreHWDevice.getAllDevices(session);

            for ( Iterator iter = deviceNodes.listIterator(); iter.hasNext(); )
            {
                deviceNode = (CoreNode)iter.next();
                String definition = deviceNode.getAttribute(CoreNode.DEFINITION);
                // Both substrings must appear; a definition with "alc" but no "user-defined" is
                // left alone.
                if ( definition.contains("user-defined") && definition.contains("alc") )
                {
                    // String.replace changes every occurrence of "alc", not only the first.
                    definition = definition.replace("alc", "oem");
                    deviceNode.setAttribute(CoreNode.DEFINITION, definition);
                }
                
                // A cancel returns without the final commit, so changes since the last batch
                // commit are dropped when the session closes, while earlier batches stay
                // committed.
                if (uCtx.upgradeCancelRequested())
                    return;

                uCtx.getReporter().reportProgress();
                // Post-increment compares before adding, so the first commit comes after 101
                // devices and each later one after another 101.
                if (count++ == 100)
                {
                    count = 0;
                    session.commit();
                }
            }
            session.commit();
        }
        catch(CJException e)
        {
            // deviceNode holds the last device reached, so the message names the device being
            // processed when the failure occurred, or "null" if none was reached yet.
            throw new UpgradeFailedException("Error setting definition attribute for user-defined devices: "
                    + (deviceNode != null ? deviceNode.getPath() : "null"), e);
        }
        finally
        {
            // Closing in finally releases the session on the normal path, the cancel return and
            // the failure path alike.
            if ( session != null )
                session.close();
        }
        
    }

}
