/*
 * Checks that site numbers are unique among the type 105 children of /trees/network. Each repeated
 * number is reported with code 1002 and makes the check fail. A database error reports code 0. One
 * session is opened per run and closed in finally.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SiteIntegrityCheck implements IntegrityCheck {

    public boolean doCheck(IntegrityProgressReporter reporter) {
        boolean success = true;
        CoreDataSession session = null;
        Map siteMap = new HashMap();

        try {
            session = CoreDataSession.open();
            // If /trees/network can't be evaluated, the CoreExpressionException catch below ends
            // the check with true and nothing reported.
            CoreNode network = session.getRoot().evalToNode("/trees/network");
            List sites = network.getChildrenByType((short) 105);
            Iterator it = sites.iterator();
            while (it.hasNext()) {
                CoreNode site = (CoreNode) it.next();
                Integer siteNum = new Integer(site.getIntAttribute(CoreNode.SITE_NUMBER));

                // Only the first site with a number is stored. Example: sites A, B and C all
                // numbered 3 give two reports, A with B and A with C.
                if (siteMap.containsKey(siteNum)) {
                    reporter.reportError(1002, "Site number " +
                            siteNum + " has been assigned to multiple sites: " +
                            ((CoreNode) siteMap.get(siteNum)).toString() + " and " + site.toString(), true);
                    success = false;
                } else {
                    siteMap.put(siteNum, site);
                }
            }
        } catch (CoreExpressionException e) {
            // no network tree: nothing to check, keep the current result
        } catch (CoreDatabaseException e) {
            reporter.reportError(0, "Unexpected error: " + e, true);
            success = false;
        } finally {
            if (session != null) session.close();
        }

        return success;
    }

    public String toString() {
        return "Site Integrity Check";
    }
}
