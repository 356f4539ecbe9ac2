package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This is a utility class used for getting information from
 * gateway devices.
 *
 */
public class CMnetPollUtility {
    private static final CJTrace trace = new CJTrace(CMnetPollUtility.class);

    private CMnetPollUtility() {
    }

    /**
     * Returns the gateways whose connection point resolves to this same Connection instance.
     * Out-of-service devices and devices without an SGMP are skipped. Returns null if the database
     * or connection-point lookup fails.
     */
    public static List<CmnetAddressInfo> findPollableIPGateways(Connection conn) {
        List<CmnetAddressInfo> cmnetAddressInfoList = null;

        try(CoreDataSession session = CoreDataSession.open()) {
            if (trace.detail) {
                trace.info("creating list of cnet nodes.");
            }

            // Every node of this type is cast to CoreHWDevice below, so any other node class would
            // throw ClassCastException.
            List<CoreNode> nodes = session.selectNodesByType((short) 305);
            if (nodes == null)
                return Collections.emptyList();

            cmnetAddressInfoList = new ArrayList<>(nodes.size());
            Iterator<CoreNode> iter = nodes.iterator();

            // For each cmnet node, get the sgmp - that's the name of the object
            // not really a valid sgmp.  If there is sgmp, then it is not marked
            // as out of service, it is added to the list of sgmps that we are returning
            while (iter.hasNext()) {
                CoreHWDevice node = (CoreHWDevice) iter.next();
                if (node.isOutOfService()) {
                    if (trace.verbose) {
                        trace.info("Device " + node + " is marked as out-of-service and therefore will not be polled.");
                    }
                    continue;
                }

                // this is an ip gateway.  the connection has to match.
                Connection thisConnection = ConnectionManager.getConnection(node.findMyConnectionPoint());
                // Compares by identity, since ConnectionManager is expected to hand back the
                // shared instance.
                if (conn == thisConnection) {
                    CmnetAddressInfo info = new CmnetAddressInfo();
                    try {
                        node.getSGMP(info);
                        if (trace.detail) {
                            trace.info("Node found: " + node + " Storing: " + info);
                        }
                        cmnetAddressInfoList.add(info);
                    } catch (CoreNotFoundException e) {
                        if (trace.general) {
                            trace.error("Node found but couldn't get SGMP. " + node);
                        }
                    }
                }
            }
            return cmnetAddressInfoList;
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Could not get database. ", e);
            }
        } catch (ConnectionException e) {
            if (trace.general) {
                trace.error("Invalid connection point.", e);
            }
        }

        return cmnetAddressInfoList;
    }

    /**
     * Filters by site number alone; unlike the IP variant it does not skip out-of-service devices.
     * Returns null on a database error and an empty list when no nodes are found.
     */
    public static List<CmnetAddressInfo> findPollableGateways(int site) {
        List<CmnetAddressInfo> cmnetAddressInfoList = null;
        try(CoreDataSession session = CoreDataSession.open()) {
            if (trace.detail) {
                trace.info("creating list of cnet nodes.");
            }

            List<CoreNode> nodes = session.selectNodesByType((short) 305);
            if (nodes == null)
                return Collections.emptyList();

            cmnetAddressInfoList = new ArrayList<>(nodes.size());
            Iterator<CoreNode> iter = nodes.iterator();


            // For each cmnet node, get the sgmp - that's the name of the object
            // not really a valid sgmp.  If its site matches the given site,
            // it is added to the list of sgmps that we are returning
            while (iter.hasNext()) {
                CoreNode node = iter.next();
                CmnetAddressInfo info = new CmnetAddressInfo();
                try {
                    node.getSGMP(info);
                    if (info.site == site) {
                        if (trace.detail) {
                            trace.info("Node found: " + node + " Storing: " + info);
                        }
                        cmnetAddressInfoList.add(info);
                    }
                } catch (CoreNotFoundException e) {
                    if (trace.general) {
                        trace.error("Node found but couldn't get SGMP. " + node);
                    }
                }
            }
            return cmnetAddressInfoList;
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Could not get database. ", e);
            }
        }

        return cmnetAddressInfoList;
    }

    /**
     * The container is built with the arguments -1 and 0 and run over the connection's client
     * service, so services must already be started. A CommException is wrapped in a
     * ConnectionException.
     */
    public static CMnetWRUContainer getInfoFromDevice(Connection conn) throws ConnectionException {
        try {
            CMnetWRUContainer wruc = new CMnetWRUContainer(-1, 0);
            CMnetBuffer buffer = wruc.execute(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC));
            wruc.parse(buffer);
            return wruc;

        } catch (CommException e) {
            String msg = "Exception getting Info for connected gateway on " + conn;
            if (trace.general) {
                trace.error(msg, e);
            }

            throw new ConnectionException(msg + " " + e.getMessage());
        }
    }


    /**
     * Get the site number for a connection.  The connection must be used by
     * exactly one connection point, otherwise the site is ambiguous and an
     * exception is thrown.
     *
     * @param conn for which the site number is to be found
     * @return the site number
     */
    public static int getSiteFromConnection(Connection conn, CoreDataSession session) throws ConnectionException {
        int site = 0;

        List connPoints = conn.findMyConnectionPoints(session);
        if (connPoints.size() == 0) {
            throw new ConnectionException("Connection is not used anywhere.  Can not determine a site number.");
        } else if (connPoints.size() > 1) {
            StringBuffer connPointNames = new StringBuffer();
            for (int i = 0; i < connPoints.size(); i++) {
                connPointNames.append(((CoreNode) connPoints.get(i)).getFullPath() + ", ");
            }
            throw new ConnectionException(
                    "Connection is used by multiple sites. Can not determine site number. Connection points using this connection are (" +
                            connPointNames.toString() + ").");
        }

        // comes here only if there is one connpoint used by the connection
        CoreNode node = (CoreNode) connPoints.get(0);
        // get the grand parent to get the site
        CoreNode siteNode = node.getParent().getParent();
        site = siteNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER);
        return site;
    }

    /**
     * validates the system name from the database with other passed in descriptor
     *
     * @return the name from the database if it matches the passed in name
     * @throws ConnectionException if the name passed in does not match the name in the db.
     */
    private static String validateSystemName(String name) throws ConnectionException {
        try {
            // A missing system name and a mismatched one both throw; the stored name is returned
            // only when it matches without regard to case.
            String systemName = CoreDataSession.getAttribute("/trees/config/system/system_id", CoreNode.VALUE);
            if (systemName == null) {
                throw new ConnectionException("System Name does not exist in database.  Can not validate connection. ");
            }

            if (!systemName.equalsIgnoreCase(name)) {
                throw new ConnectionException(
                        "System Name in database does not match gateway system name.  If this is expected, change your connection to allow connect anyway.");
            }
            return systemName;
        } catch (CoreDatabaseException e) {
            throw new ConnectionException("Database not available to check system name.");
        }
    }

    /**
     * Checks for existing site folder containing the subnode to indicate that the site_number exists
     * @param site to check for existence
     * @return true if it exists, false otherwise or if we couldn't open a database
     */
    public static boolean doesSiteExist(int site)
    {
        try(CoreDataSession session = CoreDataSession.open()) {
            CoreNode netNode = session.getExpectedNode("/trees/network");
            // The site number is matched as its decimal string against the children of
            // /trees/network.
            return netNode.hasChildByAttribute(CoreNode.SITE_NUMBER, Integer.toString(site));
        }
        catch (CoreDatabaseException e) {
            return false;
        }
    }
}
