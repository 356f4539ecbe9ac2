/*
 * Deletes the node named "anonymous" as an upgrade step and reports progress through the upgrade
 * context's reporter. A missing node counts as already removed. A database error during the lookup
 * or delete is only reported as a message. Only a failure to open or commit the session raises
 * UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr19.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * Removes the anonymous user account, if one exists.
 */
public class RemoveAnonymousUser implements Step
{
    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Removing anonymous user account.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            findAndDeleteAnonymousOperator(session, uCtx);

            // The commit runs even when nothing was deleted, because the helper absorbs both
            // not-found and database errors.
            session.commit();
        } catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("An unexpected error occurred while attempting to open the database.", e);
        }

    }

    /**
     * Takes the upgrade context only to reach its reporter for the failure message.
     */
    private void findAndDeleteAnonymousOperator(CoreDataSession session, UpgradeContext uCtx)
    {
        try {
            CoreNode anonymousUserNode = session.getNode("anonymous");
            anonymousUserNode.delete();
        } catch (CoreNotFoundException e) {
            // no anonymous user; nothing to remove
        } catch (CoreDatabaseException e) {
            uCtx.getReporter().reportMessage("Unable to remove anonymous user account.");
        }
    }
}
