/*
 * Supplies CMnet-specific behaviour for an equipment node: finding its microblocks and their
 * adapters, collecting point and enabled-trend display names, recomputing access specifiers, and
 * keeping the parameter stamp held in the legacy_fb/parameters/head ver and type children. Those
 * two stamp nodes are looked up lazily and cached in fields. The cache is reloaded when it is
 * empty or its node is marked for delete. setParStamp bumps ver at most once until
 * setParStampValue clears versionIncremented, and areParametersInSync does its device read only on
 * its first call per object. The class also sets child visibility from the device access type, and
 * supplies color and prime nodes either from the tree or as temporary nodes shared through the
 * session map.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.gcp.Exec6AccessComputer;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the CMnet implementation of the core equipment node.  This derived class is needed to provide such items as
 * how to find the microblocks found on the equipment (among other things...).
 */

public class CoreCMnetEquipmentNode extends CoreEquipmentNode {
    private static final CJTrace trace = new CJTrace(CoreCMnetEquipmentNode.class);

    /**
     * Set once setParStamp has bumped ver and cleared only by setParStampValue, so repeated edits
     * between explicit stamp writes add one to the version, not one per edit.
     */
    private boolean versionIncremented = false;
    /**
     * Set as soon as a fresh read of the type node succeeds, which happens before any comparison;
     * from then on areParametersInSync returns GOOD straight away.
     */
    private boolean amInSync = false;
    /**
     * Set at the start of the first areParametersInSync call that gets past amInSync; it is never
     * cleared here, so later calls report UNKNOWN unless amInSync was set.
     */
    private boolean beenThroughCheckOnce = false;

    /**
     * Cached stamp nodes used by findMyParamHeadVerNode and findMyParamHeadTypeNode; null until
     * first lookup.
     */
    private BaseNode myParamHeadVerCache = null;
    private BaseNode myParamHeadTypeCache = null;

    public CoreCMnetEquipmentNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    /**
     * Returns a list of all the microblock adapter objects on the given equipment.
     *
     * @return List adapter objects on the given equipment
     */
    @Override
    public List getAllMicroblocks() {
        return CMnetPointUtility.findCMnetPointsAndAlerts(this);
    }

    /**
     * Return a List containing all the parameter adapters found on the given microblock.
     *
     * @param mb the particular microblock node of interest
     * @return List parameter adapters found on the given microblock.
     * @throws com.callazo.green.core.data.CoreIllegalOperationException
     *          most likely that input node not a microblock
     */
    @Override
    protected List getAdapters(CoreNode mb) throws CoreIllegalOperationException {
        return CMnetPointUtility.getAdapters(this, mb);
    }

    @Override
    public Map getPointDisplayNames() {
        List mbs = getAllMicroblocks();
        // The trimmed display name is both key and value, so points sharing a name collapse into
        // one entry; adapters with a null name are skipped.
        Map names = new HashMap(mbs.size());

        for (Object mbob : mbs) {
            MicroblockAdapter ma = (MicroblockAdapter) mbob;
            if (ma.isPoint() == Boolean.TRUE) {
                String displayName = ma.getDisplayName();
                if (displayName != null) {
                    displayName = displayName.trim();
                    names.put(displayName, displayName);
                }
            }
        }
        return names;
    }

    @Override
    public Map getEnabledTrendDisplayNames() throws CJException {
        Map displayNames = new HashMap();
        // Invisible nodes and disabled trends are left out; as with points, the report display
        // name is used as both key and value.
        final List trendNodes = getChildrenByType(new short[] {342, 343, 345, 344});
        for (Object trendNode : trendNodes) {
            CoreNode node = (CoreNode) trendNode;
            if (!node.getIsInvisible()) {
                final TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                if (ta.isEnabled()) {
                    String displayName = ta.getReportDisplayName(null);
                    displayNames.put(displayName, displayName);
                }
            }
        }
        return displayNames;
    }

    @Override
    public void updateAccess(MicroblockOrderHelper mbOrderHelper) {

        // Failures are only logged, never passed on to the caller.
        //
        //Do nothing while a phantom unit
        if (isPhantom()) {
            return;
        }

        if (trace.detail) {
            trace.info("updating equipment access specifiers for " + getFullPath());
        }

        try {
            // A CJException from the access computation is logged to the trace and to the session
            // error log under code 1008, so the caller carries on with access specifiers
            // unchanged.
            new Exec6AccessComputer().updateAccess(this, mbOrderHelper);
        } catch (CJException e) {
            String msg = "Cannot update access specifiers for \"" + getFullPath() + "\" : " + e;
            if (trace.general) {
                trace.error(msg, e);
            }
            getSession().logError(1008, msg);
        }
    }

    @Override
    public ParSyncStatus areParametersInSync(CoreNode node) {
        if (amInSync) {
            return ParSyncStatus.GOOD;
        }

        // The check is only done once; later calls report UNKNOWN instead of reading the values again.
        if (beenThroughCheckOnce) {
            return ParSyncStatus.UNKNOWN;
        }
        beenThroughCheckOnce = true;

        // If either stamp node cannot be found the result is GOOD, so equipment without a
        // parameter head is never flagged as out of sync.
        CoreNode paramHeadVerNode = null;
        CoreNode paramHeadTypeNode = null;
        try {
            paramHeadVerNode = findMyParamHeadVerNode();
            paramHeadTypeNode = findMyParamHeadTypeNode();
        } catch (CoreNotFoundException ex) {
            String msg = "Unable to find node: " + ex;
            if (trace.general) {
                trace.error(msg, ex);
            }
            return ParSyncStatus.GOOD;
        }
        // Asking about the stamp nodes themselves is reported GOOD, as is any case where the user
        // has changed ver locally, and no device read is made.
        if (node.equals(paramHeadVerNode) || node.equals(paramHeadTypeNode)) {
            return ParSyncStatus.GOOD;
        }

        if (paramHeadVerNode.getHasUserChangedValue()) {
            return ParSyncStatus.GOOD;
        }

        // Compare the stored generic fieldbus type and parameter version with freshly read values.
        String oldVer = paramHeadVerNode.getValueString();
        String oldType = paramHeadTypeNode.getValueString();

        // Type is read and compared before ver, so a type mismatch returns GFB_MISMATCH without
        // reading ver; a failed refresh or a value that is unknown or in error gives UNKNOWN, a
        // CommException gives COMM_FAILED, and other CJExceptions give UNKNOWN.
        try {
            // make GFB fresh
            if (!paramHeadTypeNode.makeFresh(17)) {
                return ParSyncStatus.UNKNOWN;
            }
            if (!paramHeadTypeNode.isKnown() || paramHeadTypeNode.isInError()) {
                return ParSyncStatus.UNKNOWN;
            }
            amInSync = true;

            String newType = paramHeadTypeNode.getValueString();
            boolean result = true;
            result = oldType.equals(newType);

            if (!result) {
                return ParSyncStatus.GFB_MISMATCH;
            }

            // make Version fresh
            if (!paramHeadVerNode.makeFresh(17)) {
                return ParSyncStatus.UNKNOWN;
            }
            if (!paramHeadVerNode.isKnown() || paramHeadVerNode.isInError()) {
                return ParSyncStatus.UNKNOWN;
            }
            amInSync = true;

            String newVer = paramHeadVerNode.getValueString();
            boolean result1 = true;
            result1 = oldVer.equals(newVer);
            if (!result1) {
                return ParSyncStatus.VERSION_MISMATCH;
            }

        } catch (CommException e) {
            return ParSyncStatus.COMM_FAILED;
        } catch (CJException e) {
            return ParSyncStatus.UNKNOWN;
        }

        return ParSyncStatus.GOOD;
    }

    /**
     * Returns the current value string of ver, or null when the stamp node does not exist.
     */
    @Override
    public String getParStampValue() {
        try {
            CoreNode paramHeadVerNode = findMyParamHeadVerNode();
            return paramHeadVerNode.getValueString();
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Same lookup as getParStampValue but returns the canonical value stored in the database; null
     * also when that value cannot be converted.
     */
    public String getDbParStampValue() {
        try {
            CoreNode paramHeadVerNode = findMyParamHeadVerNode();
            return paramHeadVerNode.getDbCanonicalValueString();
        } catch (CoreNotFoundException e) {
            return null;
        } catch (CJDataValueException e) {
            return null;
        }
    }


    /**
     * Clearing versionIncremented here lets the next setParStamp bump the version again.
     */
    @Override
    public void setParStampValue(String value) {
        try {
            CoreNode paramHeadVerNode = findMyParamHeadVerNode();
            paramHeadVerNode.setValueString(value);
            versionIncremented = false;
        } catch (CoreNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Marks both stamp nodes for upload; if ver is found but type is not, ver keeps its new flag
     * and the failure is ignored.
     */
    public void fixUpCMnetParstampFlags() {
        try {
            BaseNode verNode = findMyParamHeadVerNode();
            verNode.setIsUpload(true);
            BaseNode typeNode = findMyParamHeadTypeNode();
            typeNode.setIsUpload(true);
        } catch (CoreNotFoundException e) {
            // it's just a fixup method
        }
    }

    /**
     * The child chain legacy_fb/parameters/head/ver is walked only when the cache is empty or its
     * node is marked for delete, so a replaced ver node is picked up on the next call.
     */
    private BaseNode findMyParamHeadVerNode() throws CoreNotFoundException {
        if (myParamHeadVerCache == null || myParamHeadVerCache.getMarkedForDelete()) {
            myParamHeadVerCache = (BaseNode) getChild("legacy_fb").getChild("parameters").getChild("head").getChild("ver");
        }
        return myParamHeadVerCache;
    }

    private BaseNode findMyParamHeadTypeNode() throws CoreNotFoundException {
        if (myParamHeadTypeCache == null || myParamHeadTypeCache.getMarkedForDelete()) {
            myParamHeadTypeCache = (BaseNode) getChild("legacy_fb").getChild("parameters").getChild("head").getChild("type");
        }
        return myParamHeadTypeCache;
    }

    /**
     * Nodes are matched by dbid against both ver and type; a missing stamp node means no match.
     */
    @Override
    public boolean isMyParStamp(CoreNode node) {
        try {
            if (node.getDbid() == findMyParamHeadVerNode().getDbid() || node.getDbid() == findMyParamHeadTypeNode().getDbid()) {
                return true;
            } else {
                return false;
            }
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Skipped when dontSetParstamp is set or the node is in category 4194304. Otherwise ver is
     * incremented modulo 256 unless the changed node is ver itself: "12" becomes 13 and "255"
     * wraps to 0. A non-numeric ver is logged and leaves versionIncremented false, so the next
     * call tries again.
     */
    @Override
    public void setParStamp(BaseNode node) {
        if (dontSetParstamp || isInCategory(4194304)) {
            return;
        }

        if (!versionIncremented) {
            try {
                CoreNode paramHeadVerNode = findMyParamHeadVerNode();
                if (!node.equals(paramHeadVerNode)) {
                    String version = paramHeadVerNode.getValueString();
                    int intVersion = Integer.parseInt(version.trim());
                    paramHeadVerNode.setIntAttribute(VALUE, (intVersion + 1) & 0xff);
                    versionIncremented = true;
                }
            } catch (NumberFormatException e) {
                String msg = "Error converting parameter/head/ver to int: " + e;
                if (trace.general) {
                    trace.error(msg, e);
                }

            } catch (CoreNotFoundException e) {
                String msg = "Unable to locate node parameters/head/ver: " + e;
                if (trace.general) {
                    trace.error(msg, e);
                }
            }
        }
    }


    /**
     * Does nothing for detached equipment. A null hwDevice is resolved through findMyDevice, and
     * type 309 children of the program node are gathered as alerts. Failing to find either is
     * raised as a CoreIntegrityException because attached equipment must have a device.
     */
    @Override
    public void processAssignmentRules(CoreHWDevice hwDevice) {
        if (!isAttached()) {
            return;
        }

        List alerts = new ArrayList();
        try {
            if (hwDevice == null) {
                hwDevice = (CoreHWDevice) findMyDevice();
            }
            if (hasChild(RefName.PROGRAM)) {
                alerts = getChild(RefName.PROGRAM).getChildrenByType((short) 309);
            }
        } catch (CoreNotFoundException e) {
            // should always be able to find the driver, so treat as a severe failure
            String msg = "This equipment " + getFullPath() + " is attached but its device can not be found. ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw new CoreIntegrityException(msg);
        }

        final String accessType = hwDevice.getAccessType();
        short[] nodeTypes = {342, 343};

        List children = getChildrenByType(nodeTypes);
        applyAssignmentRules(children, accessType);

        applyAssignmentRules(alerts, accessType);
    }

    /**
     * Visibility rules by node type, with access types compared case-insensitively: type 342 is
     * hidden only for exec3; type 343 is shown only for exec3 or exec4; a type 309 node named
     * bacnetclientoffline is hidden for exec3 or exec4. Any other node is left unchanged.
     */
    private void applyAssignmentRules(List children, String accessType) {
        Iterator iter = children.iterator();

        while (iter.hasNext()) {
            CoreNode node = (CoreNode) iter.next();

            if (node.getNodeType() == 342) {

                if (accessType.equalsIgnoreCase("exec3")) {
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                } else {
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);
                }
            } else if (node.getNodeType() == 343) {

                if (accessType.equalsIgnoreCase("exec3") || accessType.equalsIgnoreCase("exec4")) {
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);
                } else {
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                }
            } else if (node.getNodeType() == 309) {

                if (node.getReferenceName().equalsIgnoreCase("bacnetclientoffline")) {
                    if (accessType.equalsIgnoreCase("exec3") || accessType.equalsIgnoreCase("exec4")) {
                        node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                    } else {
                        node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);
                    }
                }
            }
        }
    }

    /**
     * Equipment in category 1048576 uses its legacy_fb/status/head/colr node. Otherwise a type 416
     * node named "color" plus the dbid, for example "color42", is created once under the root's
     * tmp node and reused from session.colorPrimeNodeMap.
     */
    @Override
    public CoreNode findMyColor() throws CoreNotFoundException {
        if (isInCategory(1048576)) {
            return getChild("legacy_fb").getChild("status").getChild("head").getChild("colr");
        } else {
            String tmpNodeRefName = "color" + Long.toString(getDbid());
            CoreCachedUnsignedNode tmpColor = (CoreCachedUnsignedNode) session.colorPrimeNodeMap.get(tmpNodeRefName);
            if (tmpColor == null) {
                CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
                tmpColor = (CoreCachedUnsignedNode) tmpTree.createChild((short) 416, tmpNodeRefName);
                tmpColor.setupAttributes(this);
                session.colorPrimeNodeMap.put(tmpNodeRefName, tmpColor);
            }
            return tmpColor;
        }
    }

    /**
     * Same pattern as findMyColor: category 1048576 uses program/prime_vars/0, otherwise a type
     * 415 node named "prime" plus the dbid is created under tmp once and then served from the
     * session map.
     */
    @Override
    public CoreNode findMyPrime() throws CoreNotFoundException {
        if (isInCategory(1048576)) {
            return getChild(RefName.PROGRAM).getChild("prime_vars").getChild("0");
        } else {
            String tmpNodeRefName = "prime" + Long.toString(getDbid());
            CoreCachedRealNode tmpPrime = (CoreCachedRealNode) session.colorPrimeNodeMap.get(tmpNodeRefName);
            if (tmpPrime == null) {
                CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
                tmpPrime = (CoreCachedRealNode) tmpTree.createChild((short) 415, tmpNodeRefName);
                tmpPrime.setupAttributes(this);
                session.colorPrimeNodeMap.put(tmpNodeRefName, tmpPrime);
            }
            return tmpPrime;
        }
    }

    @Override
    public int getDriverMaxCps() throws CJException {
        // Throws unless this node is a driver; the CMnet limit returned is a fixed 59.
        assertIsDriver("Max CPs is found on the driver node. ");
        return 59;
    }

    @Override
    public void validateAttachment(CoreEquipmentNode driverNode, String equipName) throws EquipmentValidationException {
        if (driverNode.isInCategory(524288)) {
            return;
        }
    }

}
