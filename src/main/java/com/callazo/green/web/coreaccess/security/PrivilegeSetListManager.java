/*
 * Keeps privilege-set reference lists, the "roles" children of each "set" under a location's
 * "~security/sets" node, matched to the role catalogue at /trees/config/roles, and mirrors a
 * location's security onto matching network-tree nodes. For node type 5 the network counterpart is
 * /trees/network; for category 8192 equipment attached to a control device it is that device's
 * driver; for a type 9 node it is the driver of each such equipment below it. synchronizeList
 * edits one list and then mirrors it, checkSync compares both sides and reports a FailureReason,
 * and fixNetworkTree rebuilds the network side from the inherited sets. Mirroring and checking
 * only act when the CCNTableInTree and SecurityDomains features are supported, security domains
 * are enabled, and the node is in tree 1. The static reasons map that FailureReason reads is
 * filled by the constructor, so a manager must be constructed before any reason text is asked for.
 */
package com.callazo.green.web.coreaccess.security;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.SecurityUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivilegeSetListManager
{
    private static final CJTrace trace = new CJTrace(PrivilegeSetListManager.class);

    /**
     * When set, the upward walks print each visited path and each privilege they add to standard
     * output.
     */
    private boolean enableDebug;

    /**
     * Evaluated relative to a list node to reach the role catalogue; its children are the only
     * names synchronizePrivilegeSet adds or removes.
     */
    public static final Constant PRIVILEGE_SET_LIST_LOCATION = new Constant("/trees/config/roles");
    public static final Constant IGNORE_ABOVE_SECURITY = new Constant("ignore_above_security");
    public static final Constant USER_GROUP = new Constant("user_group");
    public static final Constant ROLES = new Constant("roles");
    public static final Constant SET = new Constant("set");
    public static final Constant SETS = new Constant("sets");
    /**
     * Reference name of the child that marks a location as having its own security; the structure
     * below it is sets, then set, then user_group and roles.
     */
    public static final Constant SECURITY_REF_NAME = new Constant("~security");

    /**
     * Outcome codes of a sync check; inSync is also returned whenever checking is switched off or
     * does not apply.
     */
    public enum Feedback
    {
        inSync,
        ignoreAboveFailed,
        userGroupFailed,
        securityMismatch,
        privSetsFailed,
        noGeoSecurity,
        noNetSecurity,
        noDeviceDriverArea,
        noDeviceDriver,
        exceptionThrown
    }
    
    /**
     * Static and shared by all instances, but filled only by the constructor; each new instance
     * puts the same entries again.
     */
    private static final Map<Feedback,String> reasons = new HashMap<Feedback, String>();
    
    public PrivilegeSetListManager()
    {
        reasons.put(Feedback.inSync,            "both locations in sync");
        reasons.put(Feedback.ignoreAboveFailed, "ignoreAboveSecurity does not match");
        reasons.put(Feedback.userGroupFailed,   "could not find user/group");
        reasons.put(Feedback.securityMismatch,  "security sets do not match");
        reasons.put(Feedback.privSetsFailed,    "privilege sets do not match");
        reasons.put(Feedback.noGeoSecurity,     "geo location has no security");
        reasons.put(Feedback.noNetSecurity,     "net location has no security");
        reasons.put(Feedback.noDeviceDriverArea, "device or driver not found during area sync");
        reasons.put(Feedback.noDeviceDriver,    "device or driver not found");
        reasons.put(Feedback.exceptionThrown,   "device or driver not found");

        enableDebug = false;
    }

    public void setEnableDebug(boolean enableDebug)
    {
        this.enableDebug = enableDebug;
        System.out.flush();
    }

    /**
     * Joins the reference names of the nodes that each child's TARGET attribute points to, in
     * child order. For example, children targeting roles named admin and viewer give
     * "admin,viewer", and an empty list gives "".
     */
    public String retrieveListAsString(CoreNode node) throws CoreNotFoundException
    {
        StringBuffer memberString = new StringBuffer();
        Iterator iterator = node.getChildren().iterator();
        while (iterator.hasNext())
        {
            CoreNode coreNode = (CoreNode)iterator.next();
            memberString.append(coreNode.getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());
            if (iterator.hasNext())
                memberString.append(",");
        }

        return memberString.toString();
    }

    /**
     * Same lookup as retrieveListAsString, but returns the names as a list; this is the form
     * synchronizeListAtLocation and the network sync take.
     */
    public List<String> retrieveListAsStringList(CoreNode node) throws CoreNotFoundException
    {
        List<String> newList = new ArrayList<String>();

        for (CoreNode coreNode : node.getChildren())
            newList.add(coreNode.getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());

        return newList;
    }

    /**
     * Reports whether the location has its own ~security child with at least one role for the
     * given user/group; any exception while looking it up gives false.
     */
    public boolean hasPrivilegeSetListNode(CoreNode currentLocation, String userGroup)
    {
        boolean hasSecurityDomains = currentLocation.hasChild(SECURITY_REF_NAME);
        if (!hasSecurityDomains)
            return false;

        try
        {
            CoreNode securityNode;
            securityNode = SecurityUtility.getSecurityNode(currentLocation, false);
            CoreNode sets = securityNode.getExpectedChild(SETS);
            // With no user/group, the result is true once the sets node has been found.
            if (userGroup == null)
                return sets.getChildren().size() >= 0;
            // The first set whose user_group target equals the name, ignoring case, decides the
            // answer; later sets with the same group are not looked at.
            for (CoreNode set : sets.getChildren())
                if (set.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "").equalsIgnoreCase(userGroup))
                    return set.getExpectedChild(ROLES).getChildren().size() > 0;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Takes the user/group name from the TARGET attribute of a reference node and delegates to the
     * string form.
     */
    public CoreNode getPrivilegeSetListNode(CoreNode currentLocation, CoreNode userGroupRef, String priv) throws CoreNotFoundException, CJDataValueException
    {
        return getPrivilegeSetListNode(currentLocation, userGroupRef.getAttribute(CoreNode.TARGET), priv);
    }

    /**
     * Returns the roles node of the set for a user/group at a location. A set is created when the
     * location has no ~security child, or when no existing set has the group. A newly created set
     * gets priv as its single role when priv is non-null; an existing set is returned unchanged.
     */
    public CoreNode getPrivilegeSetListNode(CoreNode currentLocation, String target, String priv) throws CoreNotFoundException, CJDataValueException
    {
        boolean hasSecurityDomains = currentLocation.hasChild(SECURITY_REF_NAME);
        CoreNode securityNode;
        // The flag passed to getSecurityNode is true only when the location has no ~security child
        // yet.
        securityNode = SecurityUtility.getSecurityNode(currentLocation, !hasSecurityDomains);
        CoreNode sets = securityNode.getExpectedChild(SETS);
        CoreNode setNode = null;
        List<String> newPrivs = null;
        if (priv != null)
        {
            newPrivs = new ArrayList<String>();
            newPrivs.add(priv);
        }
        // Without existing security a new set is made without searching, since the sets found here
        // cannot already hold one for this group.
        if (!hasSecurityDomains)
        {
            setNode = createNewSet(target, newPrivs, sets, null, null);
        }
        else if (target != null)
        {
            // User/group names are compared ignoring case, so "Ops" finds a set whose user_group
            // targets "ops".
            for (CoreNode currentSet : sets.getChildren())
            {
                CoreNode userGroup = currentSet.getExpectedChild(USER_GROUP);
                if (target.equalsIgnoreCase(userGroup.getAttribute(CoreNode.TARGET)))
                {
                    setNode = currentSet;
                    break;
                }
            }
            if (setNode == null)
            {
                setNode = createNewSet(target, newPrivs, sets, null, null);
            }
        }
        else
        { // no user/group given, take the first set
            // Precondition: at least one set exists; get(0) on an empty children list throws
            // IndexOutOfBoundsException.
            setNode = sets.getChildren().get(0);
        }

        return setNode.getExpectedChild(ROLES);
    }

    /**
     * Tells whether a location has a network counterpart to sync: type 5 always does, type 9 does
     * when any category 8192 descendant is attached to a control device, and any other node only
     * when it is such an attached equipment itself.
     */
    public boolean hasNetworkTreeItemsToSynchronize(CoreNode currentLocation)
    {
        switch (currentLocation.getNodeType())
        {
            case 5:
                return true;
            case 9:
                // The cast below relies on every category 8192 node being a CoreEquipmentNode.
                List<CoreNode> eqList = CoreNode.findDescendantsOfCategory(currentLocation, 8192, true, true);
                for (CoreNode equipment : eqList)
                    if (((CoreEquipmentNode) equipment).isAttachedToControlDevice())
                        return true;
                return false;
            default:
                if (currentLocation.isInCategory(8192) && ((CoreEquipmentNode) currentLocation).isAttachedToControlDevice())
                    return true;
                return false;
        }
    }

    /**
     * Checks sets and roles as well as the ignore-above flag.
     */
    public FailureReason checkSync(CoreNode securityParent)
    {
        return checkSync(securityParent, true);
    }

    /**
     * Compares the security at a location with that of its network counterpart and returns the
     * first difference found, or inSync. Passing false for checkSets limits the comparison to the
     * presence of security and the ignore-above flag.
     */
    public FailureReason checkSync(CoreNode securityParent, boolean checkSets)
    {
        if (!Feature.CCNTableInTree.isSupported() || !Feature.SecurityDomains.isSupported() || !Operator.securityDomainsEnabled())
            return new FailureReason(Feedback.inSync, securityParent.getPath());
        // Locations outside tree 1 have no network counterpart, so they count as in sync.
        if (!securityParent.isInTree(1))
            return new FailureReason(Feedback.inSync, securityParent.getPath());
        switch (securityParent.getNodeType())
        {
            // Each attached equipment below the area is compared with its own driver, and the
            // first failing equipment stops the scan.
            case 9:
                List<CoreNode> eqList = CoreNode.findDescendantsOfCategory(securityParent, 8192, true, true);
                for (CoreNode equipment : eqList)
                {
                    if (((CoreEquipmentNode) equipment).isAttachedToControlDevice())
                    {
                        try
                        {
                            // The area itself, not the equipment, is the geo side here, so the
                            // area's sets are compared with each driver.
                            FailureReason reason = checkSynchronized(securityParent, equipment.findMyControlDevice().findMyDriver(), checkSets);
                            if (reason.getFeedback() != Feedback.inSync)
                                return reason;
                        }
                        catch (CoreNotFoundException e)
                        {
                            // A missing device or driver is reported against the equipment path,
                            // with the exception kept in the reason.
                            return new FailureReason(Feedback.noDeviceDriverArea, equipment.getPath(), e);
                        }
                    }
                }
                return new FailureReason(Feedback.inSync, securityParent.getPath());
            // A type 5 location is compared with the network root.
            case 5:
                try
                {
                    return checkSynchronized(securityParent, securityParent.evalToNode("/trees/network"), checkSets);
                }
                catch (CoreExpressionException e)
                {
                    // A failing expression is rethrown unchecked, so callers of checkSync see it
                    // rather than a FailureReason.
                    throw new RuntimeException(e);
                }
        }

        // Reached only for node types other than 5 and 9, since both cases above return.
        if (securityParent.isInCategory(8192) && ((CoreEquipmentNode) securityParent).isAttachedToControlDevice())
        {
            try
            {
                return checkSynchronized(securityParent, securityParent.findMyControlDevice().findMyDriver(), checkSets);
            }
            catch (CoreNotFoundException e)
            {
                return new FailureReason(Feedback.noDeviceDriver, securityParent.getPath(), e);
            }
        }

        return new FailureReason(Feedback.inSync, securityParent.getPath());
    }

    /**
     * Always updates the list at its own location first; mirroring to the network tree follows
     * only when the feature and tree checks pass.
     */
    public void synchronizeList(List<String> newList, CoreNode currentListNode) throws CJDataValueException, CoreNotFoundException
    {
        synchronizeListAtLocation(newList, currentListNode);

        if (!Feature.CCNTableInTree.isSupported() || !Feature.SecurityDomains.isSupported() || !Operator.securityDomainsEnabled())
            return;
        if (currentListNode.isInTree(1))
            synchronizeNetworkTree(newList, currentListNode);
    }

    /**
     * Rebuilds the network-side security for a location from the geo side, dispatching like
     * checkSync. Any CJException is printed and not passed on, so the network side may be left
     * part way done.
     */
    public void fixNetworkTree(CoreNode currentLocation)
    {
        try
        {
            switch (currentLocation.getNodeType())
            {
                case 5:
                    fixNetworkLocation(currentLocation, currentLocation.evalToNode("/trees/network"));
                    break;
                case 9:
                    fixNetworkLocationForArea(currentLocation);
                    break;
                default:
                    if (currentLocation.isInCategory(8192))
                        fixNetworkLocationsForControlProgram(currentLocation, currentLocation);
                    break;
            }
        }
        catch (CJException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For every role in the catalogue, adds a reference when its name is in newList and removes it
     * when it is not. Names in newList that are not in the catalogue are ignored, and a
     * CJException is logged, not thrown.
     */
    public void synchronizeListAtLocation(List<String> newList, CoreNode currentListNode)
    {
        try
        {
            // The catalogue is found by evaluating the constant path from the list node.
            CoreNode fullList = currentListNode.evalToNode(PRIVILEGE_SET_LIST_LOCATION.toString());
            for (CoreNode targetNode : fullList.getChildren())
                synchronizePrivilegeSet(newList, currentListNode, fullList, targetNode);
        }
        catch (CJException e)
        {
            trace.error("Could not synchronize the list " + newList, e);
        }
    }

    /**
     * Clones the single "set" child of the sets node's definition under sets, points its
     * user_group at target, and fills its roles from privs when given. With targetPath and
     * targetName null, the clone keeps the template's reference name, made unique.
     */
    private CoreNode createNewSet(String target, List<String> privs, CoreNode sets, String targetPath, String targetName) throws CoreNotFoundException, CJDataValueException
    {
        CoreNode templateNode = getSetDefinition(sets).getChild(SET);

        // The set must exist before its user_group and roles children can be written.
        CoreNode setNode = createCloneRef(sets, targetPath, targetName, templateNode);
        if (target != null)
            setNode.getExpectedChild(USER_GROUP).setAttribute(CoreNode.TARGET, target);
        // The roles list of the fresh clone is filled through the same catalogue sync as any other
        // list.
        if (privs != null)
            synchronizeListAtLocation(privs, setNode.getExpectedChild(ROLES));

        return setNode;
    }

    /**
     * Compares one geo location with one network location. Returns inSync when neither has
     * security, noNetSecurity or noGeoSecurity when only one does, then checks the ignore-above
     * flag and, if asked, the sets and roles.
     */
    private FailureReason checkSynchronized(CoreNode geoNode, CoreNode netNode, boolean checkSets)
    {
        CoreNode geoSecurityNode  = null;
        // Keeps the last lookup failure, so the returned reason carries the exception of the side
        // that has no security.
        CoreNotFoundException ex = null;
        try
        {
            geoSecurityNode = SecurityUtility.getSecurityNode(geoNode, false);
        }
        catch (CoreNotFoundException ex2)
        {
            ex = ex2;
        }
        CoreNode netSecurityNode  = null;
        try
        {
            netSecurityNode = SecurityUtility.getSecurityNode(netNode, false);
        }
        catch (CoreNotFoundException ex3)
        {
            ex = ex3;
        }
        if (geoSecurityNode == null && netSecurityNode == null)
            return new FailureReason(Feedback.inSync, netNode.getPath());
        if (geoSecurityNode != null && netSecurityNode == null)
            return new FailureReason(Feedback.noNetSecurity, netNode.getPath(), ex);
        if (geoSecurityNode == null && netSecurityNode != null)
            return new FailureReason(Feedback.noGeoSecurity, geoNode.getPath(), ex);
        // The ignore-above flag must match, whether or not sets are checked.
        boolean ignoreAboveSecurity = SecurityUtility.getIgnoreAboveValue(geoNode);
        if (SecurityUtility.getIgnoreAboveValue(netNode) != ignoreAboveSecurity)
            return new FailureReason(Feedback.ignoreAboveFailed, netNode.getPath());
        // The size check below makes a one-to-one match by user/group possible; each geo set must
        // then find a net set with the same group, ignoring case.
        if (checkSets)
        {
            List<CoreNode> geoSets = geoSecurityNode.getExpectedChild(SETS).getChildren();
            List<CoreNode> netSets = netSecurityNode.getExpectedChild(SETS).getChildren();
            if (geoSets.size() != netSets.size())
                return new FailureReason(Feedback.securityMismatch, netNode.getPath());
            for (CoreNode geoSet : geoSets)
            {
                String geoUserGroup = geoSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
                CoreNode foundNetSet = null;
                for (CoreNode netSet : netSets)
                {
                    String netUserGroup = netSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
                    if (geoUserGroup.equalsIgnoreCase(netUserGroup))
                    {
                        foundNetSet = netSet;
                        break;
                    }
                }
                if (foundNetSet == null)
                    return new FailureReason(Feedback.userGroupFailed, netNode.getPath());

                List<CoreNode> geoPrivSets = geoSet.getExpectedChild(ROLES).getChildren();
                List<CoreNode> netPrivSets = foundNetSet.getExpectedChild(ROLES).getChildren();
                // For non-type-5 geo nodes the net roles are compared in count with the roles
                // inherited from above and from sibling equipment, but only the geo set's own
                // roles are checked by name. For example, own roles {a} plus inherited {b} need
                // exactly two net roles, one of them a.
                List<CoreNode> appliedPrivSets = (geoNode.getNodeType() == 5 ? geoPrivSets : getAppliedPrivSets(geoNode, geoSet));
                if (appliedPrivSets.size() != netPrivSets.size())
                    return new FailureReason(Feedback.privSetsFailed, netNode.getPath());
                for (CoreNode geoPrivSet : geoPrivSets)
                {
                    boolean matched = false;
                    for (CoreNode netPrivSet : netPrivSets)
                    {
                        if (geoPrivSet.getAttribute(CoreNode.TARGET).equalsIgnoreCase(netPrivSet.getAttribute(CoreNode.TARGET)))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                    {
                        return new FailureReason(Feedback.privSetsFailed, netNode.getPath());
                    }
                }
            }
        }
        // The in-sync result from this method carries an empty location.
        return new FailureReason(Feedback.inSync, "");
    }

    /**
     * Collects the sets that apply to a geo node: those at the node and its ancestors up to the
     * ignore-above boundary, and those applying to other equipment on the same control device.
     * With geoSet null, all sets at each level are collected; otherwise only those of its
     * user/group.
     */
    private List<CoreNode> getAppliedSets(CoreNode geoNode, CoreNode geoSet)
    {
        CoreNode userGroup = (geoSet == null ? null : geoSet.getExpectedChild(USER_GROUP));
        String target = (geoSet == null ? null : userGroup.getAttribute(CoreNode.TARGET, ""));
        List<CoreNode> foundSets = new ArrayList<CoreNode>();
        // The list may hold several sets for the same user/group, one from each level where it
        // appears.
        extractSetsInTree(geoNode, target, foundSets);

        if (geoNode instanceof CoreEquipmentNode)
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) geoNode;
            if (eqNode.isAttachedToControlDevice())
            {
                try
                {
                    CoreNode controlDevice = eqNode.findMyControlDevice();
                    // Only a CoreCcnHWDevice is asked for the equipment it controls; other devices
                    // add nothing.
                    if ((Object) controlDevice instanceof CoreCcnHWDevice)
                    {
                        List controlledEquipment = ((CoreCcnHWDevice) (Object) controlDevice).getEquipment(false);
                        // Siblings are only walked when the device controls more than one
                        // equipment, and this node is skipped by comparing paths ignoring case.
                        if (controlledEquipment.size() > 1)
                        {
                            for (Object obj : controlledEquipment)
                            {
                                CoreNode eq = (CoreNode) obj;
                                if (!eq.getPath().equalsIgnoreCase(eqNode.getPath()))
                                    extractSetsInTree(eq, target, foundSets);
                            }
                        }
                    }
                }
                catch (CoreNotFoundException e)
                {
                }
            }
        }
        return foundSets;
    }

    /**
     * Walks upward from currentNode, collecting sets at each node. It stops after a node whose
     * ignore-above flag is set, or when the next parent is null or of type 5; that type 5 node is
     * not visited. For example, equipment, then area, then a type 5 root visits only the equipment
     * and the area.
     */
    private void extractSetsInTree(CoreNode currentNode, String target, List<CoreNode> foundSets)
    {
        boolean ignoreAboveSecurity = false;

        do
        {
            if (enableDebug)
                System.out.println("getting applied sets at " + currentNode.getPath());
            extractSetsAtLocation(currentNode, target, foundSets);

            // The flag is read even where the node has no security of its own.
            ignoreAboveSecurity = SecurityUtility.getIgnoreAboveValue(currentNode);
            if (!ignoreAboveSecurity)
            {
                currentNode = currentNode.getParent();
                if (currentNode == null || currentNode.getNodeType() == 5)
                    ignoreAboveSecurity = true;
            }
        }
        while (!ignoreAboveSecurity);
    }

    /**
     * Adds the sets at one node to foundSets: with a target only the first set whose user group
     * matches ignoring case, otherwise every set. A node without security adds nothing.
     */
    private void extractSetsAtLocation(CoreNode currentNode, String target, List<CoreNode> foundSets)
    {
        CoreNode securityNode = null;
        try
        {
            securityNode = SecurityUtility.getSecurityNode(currentNode, false);
        }
        catch (CoreNotFoundException e)
        {
        }
        if (securityNode != null)
        {
            List<CoreNode> geoSets = securityNode.getExpectedChild(SETS).getChildren();
            if (target != null)
                for (CoreNode set : geoSets)
                {
                    if (target.equalsIgnoreCase(set.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET)))
                    {
                        foundSets.add(set);
                        break;
                    }
                }
            else
                foundSets.addAll(geoSets);
        }
    }

    /**
     * Merges the roles of all applied sets for one user/group, keeping the first of each reference
     * name compared ignoring case, in the order found.
     */
    private List<CoreNode> getAppliedPrivSets(CoreNode geoNode, CoreNode geoSet)
    {
        List<CoreNode> newPrivs = new ArrayList<CoreNode>();

        if (enableDebug)
            System.out.println("getting applied priv sets at " + geoNode.getPath());

        List<CoreNode> foundSets = getAppliedSets(geoNode, geoSet);
        if (foundSets.size() > 0)
        {
            for (CoreNode foundSet : foundSets)
            {
                List<CoreNode> privsToAdd = foundSet.getExpectedChild(ROLES).getChildren();
                for (CoreNode priv : privsToAdd)
                {
                    boolean found = false;
                    // Duplicates are found by the role node's own reference name, not by its
                    // target.
                    for (CoreNode newPriv : newPrivs)
                    {
                        if (newPriv.getReferenceName().equalsIgnoreCase(priv.getReferenceName()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        if (enableDebug)
                            System.out.println("   adding " + priv);
                        newPrivs.add(priv);
                    }
                }
            }
        }
        return newPrivs;
    }

    /**
     * Converts the roles of a geo set to names before mirroring them.
     */
    private void synchronizeNetworkTree(CoreNode geoSet, CoreNode currentListNode) throws CJDataValueException, CoreNotFoundException
    {
        synchronizeNetworkTree(retrieveListAsStringList(geoSet), currentListNode);
    }

    /**
     * Mirrors a roles list to the network side of the location that owns it. The list must sit at
     * location/~security/sets/set/roles, since the owning location is reached by going up three
     * parents from the set.
     */
    private void synchronizeNetworkTree(List<String> newList, CoreNode currentListNode) throws CJDataValueException, CoreNotFoundException
    {
        CoreNode setNode = currentListNode.getParent();
        CoreNode userGroupRefNode = setNode.getExpectedChild(USER_GROUP);

        CoreNode securityParent = setNode.getParent().getParent().getParent();
        try
        {
            // Type 5 maps to the network root and type 9 to every attached equipment below;
            // equipment maps to its driver, and a category 1048576 node is its own network
            // location.
            switch (securityParent.getNodeType())
            {
                case 5:
                    synchronizeNetworkLocation(newList, currentListNode.evalToNode("/trees/network"), userGroupRefNode);
                    break;
                case 9:
                    synchronizeNetworkLocationsForArea(newList, securityParent, userGroupRefNode);
                    break;
                default:
                    if (securityParent.isInCategory(8192))
                        synchronizeNetworkLocationsForControlProgram(newList, securityParent, userGroupRefNode);
                    else if (securityParent.isInCategory(1048576))
                        synchronizeNetworkLocation(newList, securityParent, userGroupRefNode);
                    break;
            }
        }
        catch (CoreExpressionException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fixes the driver of each category 8192 descendant, with the area kept as the geo location.
     */
    private void fixNetworkLocationForArea(CoreNode currentLocation) throws CoreNotFoundException, CJDataValueException
    {
        List<CoreNode> eqList = CoreNode.findDescendantsOfCategory(currentLocation, 8192, true, true);
        for (CoreNode equipment : eqList)
            fixNetworkLocationsForControlProgram(currentLocation, equipment);
    }

    /**
     * Equipment not attached to a control device is skipped; the driver lookup can throw
     * CoreNotFoundException.
     */
    private void fixNetworkLocationsForControlProgram(CoreNode currentLocation, CoreNode controlProgram) throws CoreNotFoundException, CJDataValueException
    {
        if (((CoreEquipmentNode) controlProgram).isAttachedToControlDevice())
            fixNetworkLocation(currentLocation, controlProgram.findMyControlDevice().findMyDriver(), controlProgram);
    }

    private void fixNetworkLocation(CoreNode geoLocation, CoreNode netLocation) throws CoreNotFoundException, CJDataValueException
    {
        fixNetworkLocation(geoLocation, netLocation, null);
    }

    /**
     * Rebuilds the security of netLocation from the geo side. When the geo location has security,
     * its ignore-above flag is copied to the network node and the sets come from equNode, or from
     * geoLocation when equNode is null. Then each set is mirrored and net sets whose user group is
     * absent from the geo sets are deleted.
     */
    private void fixNetworkLocation(CoreNode geoLocation, CoreNode netLocation, CoreNode equNode) throws CoreNotFoundException, CJDataValueException
    {
        CoreNode geoSecurityNode  = null;
        CoreNode netSecurityNode  = null;
        List<CoreNode> geoSets;
        boolean ignoreAboveSecurity = false;
        try
        {
            geoSecurityNode = SecurityUtility.getSecurityNode(geoLocation, false);
        }
        catch (CoreNotFoundException ex)
        {
            // no security at the geo location, handled below
        }
        // Without geo security, the sets inherited by geoLocation are still mirrored, and the net
        // security node is not asked for with the flag set.
        if (geoSecurityNode == null)
        {
            netSecurityNode = SecurityUtility.getSecurityNode(netLocation, false);
            geoSets = getAppliedSets(geoLocation, null);
        }
        else
        {
            ignoreAboveSecurity = SecurityUtility.getIgnoreAboveValue(geoLocation);
            netSecurityNode = SecurityUtility.getSecurityNode(netLocation, true);
            SecurityUtility.setIgnoreSecurity(netLocation, ignoreAboveSecurity);
            if (netSecurityNode == null)
            {
                trace.error("Security Node not created for " + netLocation.getPath());
            }

            geoSets = getAppliedSets(equNode == null ? geoLocation : equNode, null);
        }
        // A missing net security node gives an empty list, so every geo set counts as not found.
        List<CoreNode> netSets = (netSecurityNode == null ? new ArrayList<CoreNode>() : netSecurityNode.getExpectedChild(SETS).getChildren());

        // synchSets may add sets, so the children are read again so that clean-up sees the current
        // ones.
        synchSets(equNode, netSecurityNode, geoSets, netSets);

        netSets = netSecurityNode.getExpectedChild(SETS).getChildren();

        // Runs after synchSets so that net sets just created for geo sets are kept.
        cleanUpSets(geoSets, netSets);
    }

    /**
     * For each geo set, finds the net set with the same user/group ignoring case, creates it when
     * missing, and syncs its roles. With equNode null the net roles copy the geo set's own roles;
     * otherwise they are the union gathered from the equipment's upward walk and from its sibling
     * equipment.
     */
    private void synchSets(CoreNode equNode, CoreNode netSecurityNode, List<CoreNode> geoSets, List<CoreNode> netSets) throws CoreNotFoundException, CJDataValueException
    {
        // find() matches anywhere in the name, so "link3" and "xlink12" both match.
        Pattern badNodePattern = Pattern.compile("link(\\d)+");
        for (CoreNode geoSet : geoSets)
        {
            String geoUserGroup = geoSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
            CoreNode foundSet = null;
            for (CoreNode netSet : netSets)
            {
                String netUserGroup = netSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
                if (geoUserGroup.equalsIgnoreCase(netUserGroup))
                {
                    foundSet = netSet;
                    break;
                }
            }
            if (foundSet == null)
            {
                // sets whose user/group is named link(num) are treated as corrupt and deleted
                Matcher badNodeMatcher = badNodePattern.matcher(geoUserGroup);
                if (badNodeMatcher.find())
                {
                    try
                    {
                        // The geo set may belong to an ancestor, since the sets come from
                        // getAppliedSets; continue skips mirroring it.
                        geoSet.delete();
                        continue;
                    }
                    catch (CoreDatabaseException e)
                    {
                        CJProduct.logFault("Failed while deleting corrupt nodes", e);
                        // go on as if not found
                    }
                }

                // A new net set starts with the geo set's own roles; the role sync below then sets
                // its final contents.
                List<String> newPrivs = retrieveListAsStringList(geoSet.getExpectedChild(ROLES));
                foundSet = createNewSet(geoSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET),
                    newPrivs, netSecurityNode.getExpectedChild(SETS), null, null);
            }
            if (equNode == null)
                synchronizeNetworkTree(geoSet.getExpectedChild(ROLES), foundSet.getExpectedChild(ROLES));
            else
                synchronizeNetworkTreeFromEquipment(equNode, geoSet, foundSet);
        }
    }

    /**
     * Deletes every net set whose user/group matches no geo set, ignoring case. Deletion happens
     * after the scan, so the list being iterated is not changed, and a failed delete is rethrown
     * as CoreNotFoundException.
     */
    private void cleanUpSets(List<CoreNode> geoSets, List<CoreNode> netSets) throws CoreNotFoundException
    {
        List<CoreNode> setsToDelete = new ArrayList<CoreNode>();
        for (CoreNode netSet : netSets)
        {
            String netUserGroup = netSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
            boolean found = false;
            for (CoreNode geoSet : geoSets)
            {
                String geoUserGroup = geoSet.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET, "");
                if (netUserGroup.equalsIgnoreCase(geoUserGroup))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                setsToDelete.add(netSet);
        }
        for (CoreNode netSet : setsToDelete)
        {
            try
            {
                netSet.delete();
            }
            catch (CoreDatabaseException e)
            {
                throw new CoreNotFoundException("delete failed", e);
            }
        }
    }

    /**
     * Builds the role names for one user/group from the equipment's upward walk and from other
     * equipment on the same CoreCcnHWDevice, then writes them to the net set's roles.
     */
    private void synchronizeNetworkTreeFromEquipment(CoreNode equNode, CoreNode geoSet, CoreNode netSet) throws CoreNotFoundException
    {
        CoreNode netRoles = netSet.getExpectedChild(ROLES);
        List<String> newPrivs = new ArrayList<String>();
        extractPrivsForEquipment(equNode, geoSet, newPrivs);

        if (equNode instanceof CoreEquipmentNode)
        {
            CoreEquipmentNode eqNode = ((CoreEquipmentNode) equNode);
            if (eqNode.isAttachedToControlDevice())
            {
				try
				{
					CoreNode controlDevice = eqNode.findMyControlDevice();
					if ((Object) controlDevice instanceof CoreCcnHWDevice)
					{
						List controlledEquipment = ((CoreCcnHWDevice) (Object) controlDevice).getEquipment(false);
						if (controlledEquipment.size() > 1)
						{
							for (Object obj : controlledEquipment)
							{
								CoreNode eq = (CoreNode)obj;
								if (!eq.getPath().equalsIgnoreCase(eqNode.getPath()))
									extractPrivsForEquipment(eq, geoSet, newPrivs);
							}
						}
					}
				}
				catch (CoreNotFoundException ignore)
				{
				}
            }
        }

        synchronizeListAtLocation(newPrivs, netRoles);
    }

    /**
     * Walks upward from equNode, adding each role name of the set for geoSet's user/group that
     * newPrivs does not already hold (case-sensitive, in order found). It stops after a node with
     * security whose ignore-above flag is set, or when the parent is of type 5, which is not
     * visited.
     */
    private void extractPrivsForEquipment(CoreNode equNode, CoreNode geoSet, List<String> newPrivs) throws CoreNotFoundException
    {
        CoreNode currentNode = equNode;
        boolean ignoreAboveSecurity = false;
        CoreNode userGroup = geoSet.getExpectedChild(USER_GROUP);
        String target = userGroup.getAttribute(CoreNode.TARGET, "");

        do
        {
            if (enableDebug)
                System.out.println("synch at " + currentNode.getPath());
            CoreNode securityNode  = null;
            try
            {
                securityNode = SecurityUtility.getSecurityNode(currentNode, false);
            }
            catch (CoreNotFoundException e)
            {
                // A node without security cannot end the walk, so the climb goes on to its parent.
                ignoreAboveSecurity = false;
            }
            if (securityNode != null)
            {
                // Only nodes with their own security node can stop the walk through their
                // ignore-above flag.
                ignoreAboveSecurity = SecurityUtility.getIgnoreAboveValue(currentNode);
                List<CoreNode> geoSets = securityNode.getExpectedChild(SETS).getChildren();
                CoreNode foundSet = null;
                for (CoreNode set : geoSets)
                {
                    if (target.equalsIgnoreCase(set.getExpectedChild(USER_GROUP).getAttribute(CoreNode.TARGET)))
                    {
                        foundSet = set;
                        break;
                    }
                }
                if (foundSet != null)
                {
                    List<String> privsToAdd = retrieveListAsStringList(foundSet.getExpectedChild(ROLES));
                    for (String priv : privsToAdd)
                    {
                        if (!newPrivs.contains(priv))
                        {
                            if (enableDebug)
                                System.out.println("   adding " + priv);
                            newPrivs.add(priv);
                        }
                    }
                }
            }
            if (!ignoreAboveSecurity)
            {
                currentNode = currentNode.getParent();
                if (currentNode.getNodeType() == 5)
                    ignoreAboveSecurity = true;
            }
        }
        while (!ignoreAboveSecurity);
    }

    /**
     * Applies the list to the driver of every category 8192 equipment below the area.
     */
    private void synchronizeNetworkLocationsForArea(List<String> newList, CoreNode currentLocation, CoreNode userGroupRefNode) throws CJDataValueException, CoreNotFoundException
    {
        List<CoreNode> eqList = CoreNode.findDescendantsOfCategory(currentLocation, 8192, true, true);
        for (CoreNode equipment : eqList)
            synchronizeNetworkLocationsForControlProgram(newList, equipment, userGroupRefNode);
    }

    /**
     * For attached equipment, finds or creates the driver's set for the user/group and syncs it; a
     * missing device, driver or list only skips this equipment.
     */
    private void synchronizeNetworkLocationsForControlProgram(List<String> newList, CoreNode currentLocation, CoreNode userGroupRefNode) throws CJDataValueException, CoreNotFoundException
    {
        if (((CoreEquipmentNode) currentLocation).isAttachedToControlDevice())
        {
            try
            {
                CoreNode driver = currentLocation.findMyControlDevice().findMyDriver();
                CoreNode privilegeSetListNode = getPrivilegeSetListNode(driver, userGroupRefNode, null);
                synchronizeListAtLocation(newList, privilegeSetListNode);
            }
            catch (CoreNotFoundException e)
            {
                // skipped when the device, driver or set list can't be found
            }
        }
    }

    /**
     * Finds or creates the location's set for the user/group, with no initial role, and syncs its
     * roles list.
     */
    private void synchronizeNetworkLocation(List<String> newList, CoreNode currentLocation, CoreNode userGroupRefNode) throws CJDataValueException, CoreNotFoundException
    {
        CoreNode privilegeSetListNode = getPrivilegeSetListNode(currentLocation, userGroupRefNode, null);
        synchronizeListAtLocation(newList, privilegeSetListNode);
    }

    /**
     * Adds or removes one catalogue role in a list. For example, if "admin" is in newList and no
     * reference ends with "/admin", a reference targeting the catalogue path plus "/admin" is
     * added; if it is not in newList, an existing reference is deleted.
     */
    private void synchronizePrivilegeSet(List<String> newList, CoreNode currentList, CoreNode fullList, CoreNode targetNode) throws CoreDatabaseException, CJDataValueException
    {
        String targetName = targetNode.getReferenceName();
        CoreNode refToTarget = getReferenceToTarget(currentList, targetName);
        if (!newList.contains(targetName))
        {
            if (refToTarget != null)
            {
                refToTarget.delete();
            }
        }
        else
        {
            if (refToTarget == null)
            {
                addNewRef(currentList, fullList.getPath(), targetName);
            }
        }
    }

    /**
     * Matches on the path suffix so "admin" finds ".../roles/admin" but not
     * ".../roles/superadmin".
     */
    private CoreNode getReferenceToTarget(CoreNode currentList, String targetName)
    {
        for (CoreNode node : currentList.getChildren())
            if (node.getAttribute(CoreNode.TARGET).endsWith("/" + targetName))
                return node;
        return null;
    }

    /**
     * Clones the only child of the list's definition and points the clone at path/targetName.
     */
    private void addNewRef(CoreNode listNode, String path, String targetName) throws CJDataValueException
    {
        CoreNode cloneNode;
        CoreNode templateNode = getSetDefinition(listNode);
        cloneNode = getPrivilegeSetClone(listNode, templateNode);

        createCloneRef(listNode, path, targetName, cloneNode);
    }

    /**
     * Reads the node that the DEFINITION attribute points to; a missing attribute or null node
     * ends in an unchecked CJRuntimeException.
     */
    private CoreNode getSetDefinition(CoreNode listNode)
    {
        CoreNode defNode;
        try
        {
            defNode = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        catch (CoreNotFoundException coreNotFound)
        {
            throw new CJRuntimeException("No set definition was found, cannot create a new node.");
        }
        if (defNode == null)
        {
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
        }
        return defNode;
    }

    /**
     * Requires the definition to have exactly one child, the template to clone; any other count
     * throws CJRuntimeException.
     */
    private CoreNode getPrivilegeSetClone(CoreNode listNode, CoreNode defNode)
    {
        List listElements = defNode.getChildren();
        if (listElements.size() != 1)
        {
            trace.error("Definition for \"" + listNode.getPath() + "\" must have only one child");
            throw new CJRuntimeException("Definition for \"" + listNode.getPath() + "\" must have at least one child");
        }

        CoreNode cloneNode = (CoreNode) listElements.get(0);
        return cloneNode;
    }

    /**
     * Clones cloneNode under listNode with a unique reference name based on targetName, or on the
     * template's name when targetName is null. With path "/trees/config/roles" and targetName
     * "operator", TARGET becomes "/trees/config/roles/operator".
     */
    private CoreNode createCloneRef(CoreNode listNode, String path, String targetName, CoreNode cloneNode) throws CJDataValueException
    {
        if (targetName == null)
            targetName = cloneNode.getReferenceName();
        String cloneRefName = listNode.makeUniqueRefName(targetName);
        // The generated name is checked before cloning, so an invalid name fails without creating
        // a node.
        RefName.validate(cloneRefName);
        CoreNode newNode = cloneNode.clone(listNode, cloneRefName);
        // With a null path no TARGET is written, as when a new set is created from its template.
        if (path != null)
            newNode.setAttribute(CoreNode.TARGET, path + "/" + targetName);
        return newNode;
    }

    /**
     * Result of a sync check: the outcome, the path it concerns and any exception caught. As an
     * inner class it needs a manager instance to be created.
     */
    public class FailureReason
	{
        private Feedback feedback = null;
        private String location = null;
        private Exception exception = null;

        public FailureReason(Feedback feedback, String location)
        {
            this(feedback, location, null);
        }

        public FailureReason(Feedback feedback, String location, Exception ex)
        {
            this.feedback = feedback;
            this.location = location;
            this.exception = ex;

        }

        public Exception getException()
        {
            return exception;
        }

        public Feedback getFeedback()
        {
            return feedback;
        }

        /**
         * Reads the text from the shared static map filled by the manager's constructor.
         */
        public String getReason()
        {
            return reasons.get(feedback);
        }

        public String getLocation()
        {
            return location;
        }
    }

}
