package com.callazo.green.core.upgrade.sr21.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.usedlogins.UsedLoginManager;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * This step pulls the collection of operator names and adds them to the used login names
 * to indicate the Operator names are in use.
 */
public class UsedLoginNames implements Step
{
    /**
     * Records every operator login name as used. A database error aborts the upgrade.
     */
    @Override
    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Copy All the Operator names into Used Login names.");
        // The session is never committed, because the login names are stored through
        // UsedLoginManager rather than through this session.
        try (CoreDataSession session = CoreDataSession.open(uCtx.getUserSession())) {
            for (Operator operator: Operator.getAllOperators(session)){
                UsedLoginManager.addUsedLoginName(operator.getLoginName());
            }
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("An unexpected error occurred with database.", e);
        }
    }
}
