/*
 * Writes a default sender name into the email server configuration's from node, chosen by the
 * product family the program reports. Groups of families map to fixed names, and any family not
 * listed falls back to Server. The value is committed in one session, and a database or path error
 * becomes an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr20.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * Sets the default 'From' value of the email server configuration for the system being upgraded,
 * based on the product family.
 */
public class SetDefaultFromAddress implements Step
{
    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Setting default from address for email server configuration.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            // The node is resolved before the switch, so a missing from node fails the step before
            // any name is chosen.
            CoreNode fromNode = session.getRoot().evalToNode("/trees/config/system/emailServerConfiguration/from");
            String fromString;
            CJProduct.Family family = CJProduct.getFamily();
            // Cases without a break share the next assignment, so two or three families can map to
            // one name.
            switch (family)
            {
                case IVU_FDT:
                case OEM_FDT:
                    fromString = "Factory_Download_Tool";
                    break;
                case IVU_FIELDASSISTANT:
                case IVU_PLUS:
                case IVU_PRO:
                    fromString = "i-Vu_Server";
                    break;
                case WEBCTRL:
                    fromString = "WebCTRL_Server";
                    break;
                case SITESCAN:
                    fromString = "SiteScan_Web";
                    break;
                case OEMCTRL:
                    fromString = "WebCTRL_for_OEMs";
                    break;
                case APPLOADER:
                    fromString = "AppLoader";
                    break;
                // Any family not named in the cases above gets the generic name.
                default:
                    fromString = "Server";
            }
            // Whatever value the from node held before is overwritten.
            fromNode.setValueString(fromString);
            session.commit();
        } catch (CoreDatabaseException | CoreExpressionException e)
        {
            throw new UpgradeFailedException("An unexpected error occurred while attempting to open the database.", e);

        }
    }
}
