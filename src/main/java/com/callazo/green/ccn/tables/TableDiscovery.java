/*
 * Runs table discovery for the driver that a path resolves to, taken relative to the root of a
 * data session opened for the given user session. discover opens that session, resolves the
 * driver, opens an audit log transaction on it, finds the site's CCN group and its IP connection's
 * discovery helper, and hands them all to a TableScanManager. Both the session and the audit log
 * are closed when discover returns or throws.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.scan.TableScanManager;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.ui.UserSession;

public class TableDiscovery {
    private final UserSession userSession;
    private final String path;

    public TableDiscovery(UserSession userSession, String path) {
        this.userSession = userSession;
        this.path = path;
    }

    public void discover(CcnTableDiscoveryObserver observer) throws CJException {
        // Defaults: useDD and useMenus on, deep scan off.
        discover(observer, true, false, true);
    }

    public void discover(CcnTableDiscoveryObserver observer, boolean useDD, boolean deep, boolean useMenus)
            throws CJException {
        // The audit log is opened inside this try, so it is closed before the session. Auditing of
        // the session itself is switched off first.
        try (CoreDataSession session = CoreDataSession.open(userSession, 1)) {
            session.setAuditEnabled(false);

            CoreNode driver = getDriver(session);
            try (AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), driver, "Discovering tables.. ")) {
                CoreSiteNode mySite = (CoreSiteNode) driver.findMySite();
                CoreCcnGroup ccnGroup = CoreCcnGroup.findCcnGroupForSite(mySite);

                TableScanManager manager = new TableScanManager(session, auditLog, driver, getCcnDiscoveryHelper(ccnGroup), observer);
                // The scan manager does all the work; every failure it raises propagates out of
                // discover after both resources are closed.
                manager.discoverCcnTables(useDD, deep, useMenus);
            }
        }
    }

    private CcnDiscoveryHelper getCcnDiscoveryHelper(CoreCcnGroup ccnGroup) throws CJException {
        CcnIPConnection conn = ccnGroup.findMyCcnIPConnection();
        // Discovery needs a running CCN IP connection on the group; without one nothing is
        // scanned.
        if (conn == null) {
            throw new CJException("CCN IP connection is not started");
        }

        return conn.getDiscoveryHelper();
    }


    private CoreNode getDriver(CoreDataSession session) throws CJException {
        CoreNode loc = session.getRoot().evalToNode(path);

        // The driver category is checked first, so a node in both categories is returned as is
        // rather than cast. A node in neither category makes getDriver throw.
        if (loc.isInCategory(1048576)) {
            // Location is already the driver node.
            return loc;
        }

        if (loc.isInCategory(134221824)) {
            // Hardware device: use its driver.
            return ((CoreHWDevice)loc).getDriver();
        }

        throw new CJException("Location should be device or driver node");
    }
}
