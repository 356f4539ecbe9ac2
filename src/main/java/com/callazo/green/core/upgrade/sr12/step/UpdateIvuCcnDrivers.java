/*
 * Moves equipment that uses an outdated drv_ivu_ccn2 driver definition to the latest definition
 * matching that driver's name pattern. All of this happens in one data session, committed after
 * every driver has been checked. A message is reported once, when the first outdated driver is
 * found. A CJException anywhere in the work, including the commit, is rethrown as
 * UpgradeFailedException, and the session is closed in every case.
 */
package com.callazo.green.core.upgrade.sr12.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.util.List;

@SuppressWarnings("unused")
public class UpdateIvuCcnDrivers implements Step
{
    /**
     * Never reset, so the message appears at most once per instance of this step.
     */
    private boolean firstHasBeenFound = false;

    @Override
    public void execute()
    {
        // Starts as null so the finally block skips closing when opening the session fails.
        CoreDataSession coreSession = null;
        try
        {
            coreSession = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), 1);
            CoreNode eqRoot = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(coreSession);
            List<CoreNode> drivers = eqRoot.getChildren();
            for(CoreNode driver : drivers)
            {
                if(driver.getReferenceName().startsWith("drv_ivu_ccn2"))
                {
                    String pattern = CoreHWDevice.buildDriverPatternFromName(driver.getReferenceName());
                    String latest = CoreHWDevice.getLatestDriverDefinitionFromPattern(pattern);
                    // The comparison ignores case, so a driver whose name differs from the latest
                    // only in case is left alone.
                    if(!latest.equalsIgnoreCase(driver.getReferenceName()))
                    {
                        showMessage();
                        ((CoreEquipmentNode)driver).changeDefinitionForAll(latest, null);
                    }
                }
            }
            //noinspection CheckedExceptionClass
            coreSession.commit();
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        finally
        {
            if(coreSession != null)
                coreSession.close();
        }
    }

    /**
     * Reports the message only on its first call; later calls return at once.
     */
    private void showMessage()
    {
        if (firstHasBeenFound) return;
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Updating i-Vu CCN drivers to latest version", Color.RED);
        firstHasBeenFound = true;
    }
}
