package com.callazo.green.core.upgrade.sr17.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.List;

/**
 * This will check the site configuration timezones, and replace EST, HST, and MST with Olson time zone IDs.
 * EST and MST will be replaced with America/New_York and America/Denver, respectively.
 * HST will be replaced with Pacific/Honolulu.
 *
 */
public class ReplaceDeprecatedTimezones implements Step
{

    /*************************************************************************************************************
     * Method implementing the Step interface that replaces the deprecated timezones of all sites.
     *************************************************************************************************************
     */
    @Override
    public void execute() {
        // Declared outside the try so the finally block can close it even when opening or reading
        // fails.
        CoreDataSession session = null;
        try {
            UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
            uCtx.getReporter().reportMessage("Replacing deprecated timezones.");

            // Step through all sites, looking for deprecated timezones
            session = CoreDataSession.open(uCtx.getUserSession(), 1);
            // Every site is visited; sites with any other zone, including null, are left alone
            // since the string literal is the receiver of equals.
            final List<CoreSiteNode> sites = CoreSiteNode.getAllSites(session);
            for (CoreSiteNode site : sites) {
                String tz = site.getTimeZone();
                // Only exact, case-sensitive matches of EST, HST and MST are replaced.
                if ("EST".equals(tz))
                    site.setTimeZone("America/New_York", false);
                else if ("HST".equals(tz))
                    site.setTimeZone("Pacific/Honolulu", false);
                else if ("MST".equals(tz))
                    site.setTimeZone("America/Denver", false);
            }

            // Committing only when a site changed avoids an empty commit when no deprecated zone
            // was found.
            if (session.hasModifiedNode()) {
                session.commit();
            }

        } catch (CoreDatabaseException e) {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new UpgradeFailedException("Exception replacing deprecated timezones.  Reason: " + e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
