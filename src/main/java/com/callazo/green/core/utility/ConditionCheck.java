/*
 * Static boolean predicates that decide whether a feature, page or task list applies, either for
 * the whole server or for one node. Server-wide checks open their own CoreDataSession, read one
 * value, close the session in a finally block, and fall back to false when opening the session or
 * evaluating an expression fails. Node checks use the node's own session and operator. The
 * task-list and discovery checks share isDownloadableSite and isDownloadableNetwork, and both of
 * those defer to isPureBACnetDiscoveryHere. The equipment checks resolve ~equipment from the node
 * and report false when that expression cannot be evaluated.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pmt.ReportGenerator;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.ParameterStatusResolverException;

public class ConditionCheck {
    /**
     * Shared logger for every check in this class.
     */
    private static final CJTrace trace = new CJTrace(ConditionCheck.class);
    /**
     * Single helper used by isIvuRouterWithDiscovery; isCcnGateway builds its own CcnCoreHelper
     * instead of using this one.
     */
    private static final CcnCoreHelper ccnHelper = new CcnCoreHelper();

    /**
     * @return true if the schedule categories node has more than one child
     */

    public static boolean hasMultipleScheduleCategories() {
        // Stays false if the session cannot be opened or #scheduleCategories cannot be resolved,
        // so a lookup failure reads as "only one category".
        boolean result = false;
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Strictly more than one child is needed, so a single category returns false.
            result = session.getRoot().evalToNode("#scheduleCategories").getChildren().size() > 1;
        } catch (CoreDatabaseException e) {
            trace.error("Error getting anonymous session", e);
        } catch (CoreExpressionException e) {
            trace.error("Error looking up #scheduleCategories node", e);
        } finally {
            // Closed on every path because the session is opened per call and not shared.
            if (session != null)
                session.close();
        }

        return result;
    }

    /**
     * @return true if there is geo-related content.
     */
    public static boolean hasGeoContent() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode geoRoot = session.getRoot().evalToNode("$geo");
            // True when $geo has children of category 8192 or of node type 9; this early return
            // still passes through the finally block, so the session is closed.
            return geoRoot.hasChildrenOfCategory(8192) || geoRoot.hasChildrenOfType((short) 9);
        } catch (CoreDatabaseException e) {
            trace.error("Error getting session", e);
        } catch (CoreExpressionException e) {
            trace.error("Error finding geo root", e);
        } finally {
            if (session != null)
                session.close();
        }

        // Reached only when one of the catch blocks ran.
        return false;
    }

    public static boolean hasLocationBasedSecurity() {
        return Operator.securityDomainsEnabled();
    }

    public static boolean isCaptureInstalled() {
        // Capture counts as available either when PacketCapture reports it installed or when any
        // connection held by ConnectionManager is a BACnetSCConnection, so installation alone is
        // not required.
        return PacketCapture.isCaptureInstalled() || anySCConnections();
    }

    private static boolean anySCConnections() {
        return ConnectionManager.getConnections().stream().anyMatch(c -> c instanceof BACnetSCConnection);
    }

    public static boolean isCcnProtocolEnabled() {
        boolean result = false;

        // Checking the feature first means no session is opened when the protocol is unsupported;
        // both the feature and the server setting must hold.
        if (Feature.CcnProtocol.isSupported()) {
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open();
                result = ServerSettings.isUseCcn(session);
            } catch (CoreDatabaseException e) {
                trace.error("Error getting anonymous session", e);
            } finally {
                if (session != null)
                    session.close();
            }
        }

        return result;
    }

    public static boolean hasUpdatePrivilege() {
        boolean result = false;

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Administrators pass without the check; anyone else needs functional privilege 214,
            // the same privilege that gates the network tree in hasMultipleTrees.
            result = session.getOperator().isAdministrator() || session.getOperator().hasFunctionalPrivilege(214);
        } catch (CoreDatabaseException e) {
            trace.error("Error getting anonymous session", e);
        } finally {
            if (session != null)
                session.close();
        }

        return result;
    }

    public static boolean isToolsLocked(CoreNode controlProgram) {
        // Users with showLogic set are never locked out
        return !controlProgram.getSession().getUserSession().isShowLogic() && SystemFileIntrospector.isToolsLocked(controlProgram);
    }

    public static boolean isUserDeveloper(CoreNode node) throws CJInvalidSessionException {
        return node.getSession().getUserSession().isDeveloper();
    }

    public static boolean showWebAppDebug(CoreNode node) throws CJInvalidSessionException {
        // Short-circuit order means isUserDeveloper, which can throw CJInvalidSessionException, is
        // only called when the Soap feature is unsupported.
        return Feature.Soap.isSupported() || isUserDeveloper(node);
    }

    public static boolean isNetworkTaskListHere(CoreNode node) throws CJInvalidSessionException {
        // Without LargeDownloads no node gets a task list, not even node type 5.
        if (!Feature.LargeDownloads.isSupported())
            return false;

        int type = node.getNodeType();
        if (type == 5)
            return true;

        // Sites and networks are tested before the type list below, because type 105 and network
        // nodes are not in that list.
        if (isDownloadableSite(node))
            return true;

        if (isDownloadableNetwork(node))
            return true;

        // only these node types can have a task list, unless they are a pure discovery point
        if (type != 305
                && type != 233
                && type != 301
                && type != 204)
            return false;

        // For types 305, 233 and 301 this is always true, because isPureBACnetDiscoveryHere can
        // only return true for types 105, 202 and 204; a type 204 node that has LAST_SCAN, with
        // BACnetProtocol supported and privilege 222, returns false.
        return !isPureBACnetDiscoveryHere(node);
    }

    public static boolean isBACnetDiscoveryHere(CoreNode node) throws CJInvalidSessionException {
        // The checks run in the same order as in isNetworkTaskListHere, so type 5, downloadable
        // sites and downloadable networks take discovery first.
        if (node.getNodeType() == 5)
            return true;
        if (isDownloadableSite(node))
            return true;

        if (isDownloadableNetwork(node))
            return true;

        if (node.getNodeType() == 233) {
            CoreBACnetHWDevice router = (CoreBACnetHWDevice) node;
            // PSM routers take discovery before the CCN and uni checks are applied.
            if (router.isPSM()) {
                return true;
            }
            // Otherwise discovery is offered unless CcnDiscovery is supported and the router
            // passes isIvuRouterWithDiscovery, and also never for a uni-16 or uni-32 device.
            return (!Feature.CcnDiscovery.isSupported() || !isIvuRouterWithDiscovery(router)) && !isUniDevice(node);
        }

        if (node.getNodeType() == 305)
            return true;

        return false;
    }

    public static boolean isUniDevice(CoreNode node) {
        if (node.getNodeType() == 233) {
            String deviceDef = node.getAttribute(CoreNode.DEFINITION);
            // Matched on the suffix of the DEFINITION attribute; a missing attribute gives false
            // instead of failing.
            return deviceDef != null && (deviceDef.endsWith("uni-16") || deviceDef.endsWith("uni-32"));
        }
        return false;
    }

    public static boolean isWelcomeHere(CoreNode node) {
        // All three must hold: the feature, node type 5, and tree type 2.
        return Feature.WelcomeScreen.isSupported() && node.getNodeType() == 5 && node.getTreeType() == 2;
    }

    public static boolean isCcnSetupHere(CoreNode node) {
        // With multiple gateways, setup sits on each type 105 node; otherwise it sits only on the
        // type 5 node of tree type 2, and both branches need CcnDiscovery.
        if (Feature.CcnMultipleGateways.isSupported()) {
            return Feature.CcnDiscovery.isSupported() && node.getNodeType() == 105;
        } else {
            return Feature.CcnDiscovery.isSupported() && node.getNodeType() == 5 &&
                    node.getTreeType() == 2;
        }
    }

    public static boolean isPureBACnetDiscoveryHere(CoreNode node) throws CJInvalidSessionException {
        // Needs both the BACnetProtocol feature and functional privilege 222 on this node; if
        // either is missing the result is false for every node type.
        if (Feature.BACnetProtocol.isSupported() && node.hasFuncPriv(222)) {
            short type = node.getNodeType();

            if (type == 5)
                return false;

            // Pure BACnet discovery can happen in one of these three places
            if (type == 105
                    || type == 202
                    || type == 204) {
                // Only a node that has already been scanned, meaning it carries LAST_SCAN, counts
                // as a pure discovery point.
                return node.hasAttribute(CoreNode.LAST_SCAN);
            }
        }
        return false;
    }

    public static boolean isCcnDiscoveryHere(CoreNode node) {
        return Feature.CcnDiscovery.isSupported() && isIvuRouterWithDiscovery(node);
    }

    public static boolean showCcnScheduleIU(CoreNode node) {
        // isCcnProtocolEnabled opens a separate session to read the server setting, so this check
        // costs a database round trip.
        if (Feature.CcnProtocol.isSupported() && isCcnProtocolEnabled()) {
            return ScheduleUtility.hasCcnEquipmentBelow(node);
        }

        return false;
    }

    public static boolean isCcnEquipment(CoreNode node) {
        boolean result = false;
        // A node that is not equipment gives false without any lookup.
        if (node instanceof CoreEquipmentNode) {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
            return eqNode.isCcn();
        }
        return result;
    }

    public static boolean hasProtocolMappings(CoreNode node) {
        // Precondition: the node must be a CoreEquipmentNode, because the cast throws
        // ClassCastException for any other node.
        return ReportGenerator.hasProtocolMappings((CoreEquipmentNode) node);
    }

    public static boolean isCcnGateway(CoreNode node) {
        try {
            if (!(node instanceof CoreBACnetHWDevice)) {
                return false;
            }
            CoreBACnetHWDevice router = (CoreBACnetHWDevice) node;
            // Both conditions must hold; any CJException from the helper or the router makes the
            // node count as not a gateway.
            return (new CcnCoreHelper().isIvuIntegrator(router) && router.isCCNGateway());
        } catch (CJException e) {
            return false;
        }
    }

    private static boolean isIvuRouterWithDiscovery(CoreNode node) {
        if (node instanceof CoreBACnetHWDevice) {
            // A node that is not a hardware device cannot be a discovery router.
            return ccnHelper.isIvuIntegratorWithDiscovery((CoreBACnetHWDevice) node);
        } else return false;
    }

    /**
     * It will only be true if there is more than one tree viewable by the user.
     *
     * @param operator the operator in the current session
     * @return true if the operator has access to more than one type of tree
     */
    public static boolean hasMultipleTrees(Operator operator) {

        // Records whether one tree has already been seen; the first tree seen after that returns
        // true. For example, GeoTree plus GroupTree returns true at the GroupTree check even when
        // NetTree is off.
        boolean hasOne = false;

        if (Feature.GeoTree.isSupported()) {
            hasOne = true;
        }

        // Functional privilege 214 is needed before the network tree counts, even when the NetTree
        // feature is supported.
        boolean allowNetTree = operator.hasFunctionalPrivilege(214);

        if (Feature.NetTree.isSupported() && allowNetTree) {
            if (hasOne) return true;
            else hasOne = true;
        }

        if (Feature.GroupTree.isSupported()) {
            if (hasOne) return true;
            else hasOne = true;
        }

        // ConfigTree is the last candidate: it gives true only when exactly one tree was already
        // seen, so ConfigTree supported on its own returns false.
        return Feature.ConfigTree.isSupported() && hasOne;
    }

    // return true for any network that should have a task list
    private static boolean isDownloadableNetwork(CoreNode node) throws CJInvalidSessionException {
        boolean isDownloadableNetworkOrSite = false;

        // BACnet networks and type 105 nodes get a task list only when they are not pure discovery
        // points, while CMnet networks always get one.
        if ( (node instanceof CoreBACnetNetwork) || (node.getNodeType() == 105)) {
            isDownloadableNetworkOrSite = !isPureBACnetDiscoveryHere(node);
        } else if (node instanceof CoreCMnetNetwork) {
            isDownloadableNetworkOrSite = true;
        }

        return isDownloadableNetworkOrSite;
    }

    // return true for any site that should have a task list
    private static boolean isDownloadableSite(CoreNode node) throws CJInvalidSessionException {
        // Type 105 is also accepted by isDownloadableNetwork, so such a node passes both helpers
        // under the same condition.
        return node.getNodeType() == 105 && !isPureBACnetDiscoveryHere(node);
    }

    public static boolean hasSensorEnabled(CoreNode node) {
        boolean retVal = false;
        try {
            // Any CJException from resolving the path or converting the value leaves the result
            // false.
            CoreNode enableNode = node.evalToNode("common_cs_pars/cs_sensornetvisible");
            retVal = enableNode.asBoolean().getValue();
        } catch (CJException e) {
            //ignored
        }
        return retVal;
    }

    public static boolean hasDetailsPage(CoreNode node) {
        // Defaults to true; only types 273 and 289 are restricted, and only when LiveGFB is
        // unsupported.
        boolean retVal = true;
        //we always show the details page if LiveGFB is supported
        if ((node.getNodeType() == 273 || node.getNodeType() == 289)
                && !Feature.LiveGFB.isSupported()) {
            try {
                // True if any one of the three option flags is set, evaluated left to right and
                // stopping at the first true. If any lookup throws, retVal keeps its initial true,
                // so the page is still shown.
                retVal = node.evalToNode("option_present_flags").getChild("optimal_start_present").asBoolean().getValue() ||
                        node.evalToNode("option_present_flags").getChild("capacity_present").asBoolean().getValue() ||
                        node.evalToNode("option_present_flags").getChild("learning_optimal_start_present").asBoolean().getValue();
            } catch (CJException e) {
                //ignored
            }
        }
        return retVal;
    }

    public static boolean hasAlarmSources(CoreNode node) {
        boolean retVal;
        try {
            // Resolves the equipment owning this node; an expression failure means "no alarm
            // sources".
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            AlarmPointHelper alarmPointsList = new AlarmPointHelper(equipment);
            retVal = alarmPointsList.getallAlarmPoints().size() > 0;
        } catch (CoreExpressionException e) {
            retVal = false;
        }
        return retVal;
    }

    public static boolean hasNetworkPoints(CoreNode node) {
        boolean retVal;
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            NetworkPointManager manager = new NetworkPointManager(equipment);
            // Fills the manager's point lists before getNetworkPoints is read.
            manager.initializePointLists();
            retVal = manager.getNetworkPoints().size() > 0;
        } catch (CoreExpressionException e) {
            retVal = false;
        }
        return retVal;
    }

    public static boolean hasCalculations(CoreNode node) {
        boolean retVal = false;
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            // Check that it is a device
            if(equipment.isGen5Device()) {
                // Check that at least one child of the device is of node type 510
                retVal = equipment.getChildren().stream().anyMatch(t -> t.getNodeType()==510);
            }
        } catch (CoreExpressionException e) {
            //ignored
        }
        // Stays false when the equipment is not a Gen5 device or the lookup fails.
        return retVal;
    }

    public static boolean hasModeledObjects(CoreNode node) {
        boolean retVal;
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            ModeledObjectManager manager = new ModeledObjectManager(equipment);
            retVal = manager.getModeledObjects().size() > 0;
        } catch (CoreExpressionException e) {
            retVal = false;
        }
        return retVal;
    }

    public static boolean hasRnetObjects(CoreNode node) {
        boolean retVal;
        try {
            RnetPointsChecker microblockTypeCheck = new RnetPointsChecker();
            // Any of the three lookup or resolution failures counts as no Rnet objects.
            retVal = microblockTypeCheck.getRnetMbList((CoreEquipmentNode) node.evalToNode("~equipment")).size() > 0;
        } catch (CoreExpressionException | ParameterStatusResolverException | CoreNotFoundException e) {
            retVal = false;
        }
        return retVal;
    }

    public static boolean hasPhysicalPoints(CoreNode node) {
        boolean retVal;
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            PhysicalPointHelper physicalPointsList = new PhysicalPointHelper(equipment);
            retVal = physicalPointsList.getAllPhysicalPoints().size() > 0;
        } catch (CoreExpressionException e) {
            retVal = false;
        }
        return retVal;
    }

    public static boolean isBuiltInOperator(CoreNode node) {
        // Built-in means the session's operator is not foreign.
        return !node.getSession().getUserSession().getOperator().isForeign();
    }

    public static boolean hasTrendPoints(CoreNode node) {
        boolean retVal;
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) node.evalToNode("~equipment");
            TrendPointHelper trendPointsList = new TrendPointHelper(equipment);
            retVal = trendPointsList.getAllTrendPoints().size() > 0;
        } catch (CoreExpressionException e) {
            retVal = false;
        }

        return retVal;
    }

    public static boolean isBuiltInOperatorAndHasOperators(CoreNode node) {
        try {
            // A CJParameterException from the feature lookup is reported as false, as is a foreign
            // operator.
            return isBuiltInOperator(node) && CoreProduct.hasFeature("hasOperators");
        } catch (CJParameterException e) {
            return false;
        }
    }

    public static boolean isAdminOrUnrestricted(CoreNode node) {
        Operator operator = node.getSession().getOperator();
        // Administrators pass outright; anyone else needs functional privilege 252.
        return operator.isAdministrator() || operator.hasFunctionalPrivilege(252);
    }

    public static boolean isAOpen() {
        // Delegates directly to CJProduct.
        return CJProduct.isAOpen();
    }
}
