/*
 * Builds an in-memory catalogue of the privilege definitions stored under the privilege list path,
 * tags each one with a group id from the fixed static key lists, and answers which privilege sets,
 * operators and groups grant them. The constructor reads the protocol and product flags first,
 * then the stored privilege nodes, so `isAllowedInProduct` can use the flags. The catalogue it
 * builds is then used by the lookup and layout helpers: columns, groups per column and allowed
 * privileges per group. A privilege set is a node of type 18 whose "privilegelist" child holds one
 * child per granted privilege, named by the privilege name and carrying a "true" value.
 * `hasPrivilege`, `addPrivilege`, `removePrivilege` and `setPrivileges` read and edit that child.
 * Operators and groups reach privilege sets through the TARGET attribute of each child of their
 * "roles" node.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivilegeSetHelper
{
    /**
     * These strings are both what `getColumns` returns and the selectors `getPrivGroups` compares
     * against, so a caller can pass one straight to the other.
     */
    protected static final String COLUMN_ACCESS_PRIVILEGES = "Access_Privileges";
    protected static final String COLUMN_EDIT_PRIVILEGES = "Parameter_Privileges";
    protected static final String COLUMN_FUNCTIONAL_PRIVILEGES = "Functional_Privileges";

    public static final String PRIVILEGE_LIST_PATH    = "/trees/config/privileges/privilegelist";
    private static final String HIDDEN_CATEGORY = "hidden";

    /**
     * The id always equals the key the group is stored under in `privGroupMap`, because `putInMap`
     * uses the same string for both.
     */
    public record PrivGroup(String id, List<Integer> privs) { }

    /**
     * The key lists set the display order within each group, not numeric order; here key 4 is
     * listed before key 3.
     */
    static List<Integer> treesList = List.of(1,2,4,3);

    static List<Integer> actionButtonsList = List.of(11,12);

    static List<Integer> customCatsList = List.of(6,7,8,9,10);

    static List<Integer> setpointsList = List.of(100,116);

    static List<Integer> systemDisplayPropertiesList = List.of(112,117,113,106);

    static List<Integer> controlProgramPropertiesList = List.of(115,109,107,102,103,108,101);

    static List<Integer> controllerDriverPropertiesList = List.of(110);

    static List<Integer> protectedParametersList = List.of(104,111);

    static List<Integer> interopParametersList = List.of(301,302,303,304,305,306,307,308,309,310);

    static List<Integer> ccnTablesList = List.of(401,402,403,404,405, 406);

    static List<Integer> mysettingsList = List.of(253);

    static List<Integer> manageAlarmsList = List.of(207,218,209,208,219,210,114);

    static List<Integer> manageSchedulesList = List.of(202,203);

    static List<Integer> manageReportsList = List.of(215,221);

    static List<Integer> digitalSignaturesList = List.of(501, 502, 503);

    static List<Integer> displayOptionsList = List.of(206,204,225);

    static List<Integer> systemSupportList = List.of(222,224,217);

    static List<Integer> systemModificationList = List.of(200,216,211,213,214);

    static List<Integer> manualCommandsList = List.of(212,250,251,252);

    static List<Integer> soapList = List.of(220,223);

    /**
     * Filled once by the static initializer below. No key appears in two lists, so `findGroupId`
     * gives the same answer whatever order this `HashMap` iterates in.
     */
    static Map<String, PrivGroup> privGroupMap = new HashMap<String, PrivGroup>();

    static void putInMap(String id, List<Integer> privList) {
        privGroupMap.put(id, new PrivGroup(id, privList));
    }

    static {
        putInMap("treesList",               treesList);
        putInMap("actionButtonsList",       actionButtonsList);
        putInMap("customCatsList",          customCatsList);
        putInMap("setpointsList",           setpointsList);
        putInMap("systemDisplayPropertiesList", systemDisplayPropertiesList);
        putInMap("controlProgramPropertiesList", controlProgramPropertiesList);
        putInMap("controllerDriverPropertiesList", controllerDriverPropertiesList);
        putInMap("protectedParametersList", protectedParametersList);
        putInMap("interopParametersList",   interopParametersList);
        putInMap("ccnTablesList",           ccnTablesList);
        putInMap("mysettingsList",          mysettingsList);
        putInMap("manageAlarmsList",        manageAlarmsList);
        putInMap("manageSchedulesList",     manageSchedulesList);
        putInMap("manageReportsList",       manageReportsList);
        putInMap("displayOptionsList",      displayOptionsList);
        putInMap("systemSupportList",       systemSupportList);
        putInMap("systemModificationList",  systemModificationList);
        putInMap("manualCommandsList",      manualCommandsList);
        putInMap("soapList",                soapList);
        putInMap("digitalSignaturesList",   digitalSignaturesList);

    }

    /**
     * Keys are held as strings so they compare directly with `Privilege.getKey()`. Keys 5, 201 and
     * 105 are in no group list, so their privileges get the group id "??".
     */
    public static List ADMIN_PRIV_KEYS;
    static {
        ADMIN_PRIV_KEYS = Arrays.asList(String.valueOf(5),
                                        String.valueOf(201),
                                        String.valueOf(105));
    }

    /**
     * Fields are filled only by `createPrivilegeObject`. Equality is by key alone, so the
     * `List.contains` calls in `setPrivileges` match privileges by key, whatever their other
     * fields hold.
     */
    public static class Privilege
    {
        @SuppressWarnings("unused")
        String path;
        String display;
        String groupId;
        String category;
        String protocol;
        @SuppressWarnings("unused")
        String name;
        int key;
        @SuppressWarnings("unused")
        int level;
        @SuppressWarnings("unused")
        boolean domain;
        /**
         * Computed once at construction from the ALLOWED attribute and the product flags; it is
         * not re-read when those change.
         */
        boolean allowed;

        public boolean isAllowed() {
            return allowed;
        }

        public String getCategory() {
            return category;
        }

        public String getDisplay() {
            return display;
        }

        public String getGroupId() {
            return groupId;
        }

        public boolean isDomain()
        {
            return domain;
        }

        /**
         * Decimal string form of the key, the form stored in `ADMIN_PRIV_KEYS` and written to the
         * KEY attribute by `addPrivilege`.
         */
        public String getKey()
        {
            return String.valueOf(key);
        }

        public int getKeyValue()
        {
            return key;
        }

        public int getLevel()
        {
            return level;
        }

        public String getName() {return name; }

        public String getProtocol() {return protocol; }

        public boolean equals(Object privilegeObject)
        {
            return privilegeObject instanceof Privilege && equals((Privilege)privilegeObject);
        }

        public boolean equals(Privilege privilege)
        {
            return key == privilege.key;
        }

        public String toString()
        {
            return display;
        }
    }

    /**
     * Set once in the constructor. Together with `doesSignedReports`, these flags decide which
     * protocol-bound privileges are allowed and which optional groups `getPrivGroups` offers.
     */
    private boolean hasCcn;

    private boolean hasCmnet;

    private boolean doesSignedReports;

    /**
     * Follows the sorted child order of the stored privilege list.
     */
    private List<Privilege> privileges;
    /**
     * Key-to-privilege index used by the per-group helpers. If the store held two privileges with
     * one key, this map keeps the later one while `privileges` keeps both.
     */
    private Map<Integer, Privilege> privilegesMap;
    /**
     * Distinct non-hidden categories in first-seen order.
     */
    private List<String> categories;
    private List<String> columns;

    public PrivilegeSetHelper(CoreDataSession cds)
    {
        // CCN or CMnet support needs both the product flag and at least one node of the given type
        // in the database.
        hasCcn = CJProduct.doesCcnProtocol() && ! cds.selectNodesByType((short) 599).isEmpty();
        hasCmnet = CJProduct.doesCMnetProtocol() && !cds.selectNodesByType((short) 300).isEmpty();
        doesSignedReports = CoreProduct.doesSignedReports();

        // The sorted child order fixes the order of both `privileges` and `categories`.
        List<CoreNode> privNodes = cds.getExpectedNode(PRIVILEGE_LIST_PATH).getSortedChildren();
        privileges = new ArrayList<>();
        privilegesMap = new HashMap<Integer, Privilege>();
        categories = new ArrayList<>();

        for (CoreNode privNode : privNodes)
        {
            Privilege priv = createPrivilegeObject(privNode);

            privileges.add(priv);
            privilegesMap.put(priv.getKeyValue(), priv);
            // Hidden privileges are left out of `categories` only; they are still listed and
            // indexed.
            if (!HIDDEN_CATEGORY.equals(priv.category) && !categories.contains(priv.category))
            {
                categories.add(priv.category);
            }
        }
        columns = List.of(
        		PrivilegeSetHelper.COLUMN_ACCESS_PRIVILEGES,
        		PrivilegeSetHelper.COLUMN_EDIT_PRIVILEGES,
        		PrivilegeSetHelper.COLUMN_FUNCTIONAL_PRIVILEGES);
    }

    private Privilege createPrivilegeObject(CoreNode privNode)
    {
        Privilege priv = new Privilege();
        priv.path = privNode.getPath();
        // The ALLOWED attribute is read twice: stored raw here as the protocol, and tested in
        // `isAllowedInProduct`.
        priv.protocol = privNode.getAttribute(CoreNode.ALLOWED);
        priv.category = privNode.getAttribute(CoreNode.TABLE);
        priv.display = privNode.getDisplayName();
        priv.name = privNode.getReferenceName();
        priv.key = privNode.getIntAttribute(CoreNode.KEY);
        priv.level = privNode.getIntAttribute(CoreNode.LEVEL);
        priv.domain = privNode.getBooleanAttribute(CoreNode.DOMAIN_PRIV);
        priv.allowed = isAllowedInProduct(privNode);
        // Gets "??" when the key is in no static list.
        priv.groupId = findGroupId(priv.key);

        return priv;
    }

    /**
     * Linear scan of every group. For example, key 116 gives "setpointsList" and key 5 gives "??".
     */
    private String findGroupId(int findPriv) {
        for (PrivGroup value : privGroupMap.values()) {
            for (Integer priv : value.privs) {
                if (findPriv == priv) {
                    return value.id;
                }
            }
        }
        return "??";
    }

    /**
     * A missing attribute means the privilege applies to every product. "bacnet" depends only on
     * the product flag, while "cmnet" and "ccn" also need the database check done in the
     * constructor. Any other value makes the privilege not allowed.
     */
    private boolean isAllowedInProduct(CoreNode privNode)
    {
        String allowed = privNode.getAttribute(CoreNode.ALLOWED);
        return allowed == null ||
               ( allowed.equals("bacnet") && CJProduct.doesBACnetProtocol() ) ||
               ( allowed.equals("cmnet") && hasCmnet ) ||
               ( allowed.equals("ccn") && hasCcn );
    }

    /**
     * Returns the reference names of operators whose own roles grant the privilege; when
     * `searchGroups` is set, the roles of the operator's groups count too. The names follow the
     * child order of the operator list.
     */
    public List<String> findOperatorsWith(Privilege priv, CoreDataSession cds, boolean searchGroups)
    {
        List<CoreNode> operatorNodes = cds.getExpectedNode("/trees/config/operators/operatorlist").getChildren();
        List<String> operatorNames = new ArrayList<>();

        for (CoreNode operatorNode : operatorNodes)
        {
            if (operatorHasPrivilege(operatorNode, priv, searchGroups))
                operatorNames.add(operatorNode.getReferenceName());
        }

        return operatorNames;
    }

    /**
     * Checks only each group's own roles.
     */
    public List<String> findGroupsWith(Privilege priv, CoreDataSession cds)
    {
        List<CoreNode> groups = cds.getExpectedNode("/trees/config/operator_groups").getChildren();
        List<String> groupNames = new ArrayList<String>();

        for (CoreNode group : groups)
        {
            if (groupHasPrivilege(group, priv))
                groupNames.add(group.getReferenceName());
        }
        return groupNames;
    }

    /**
     * Returns the helper's own list, not a copy.
     */
    public List<String> getCategories()
    {
        return categories;
    }

    public List<Privilege> getPrivileges()
    {
        return privileges;
    }

    /**
     * Returns the first match in list order, or null when no privilege has that name.
     */
    public PrivilegeSetHelper.Privilege getPrivilegeByName(String name)
    {
        for (PrivilegeSetHelper.Privilege privilege : privileges)
            if (privilege.name.equals(name))
                return privilege;
        return null;
    }

    /**
     * Scans the list rather than `privilegesMap`, so with duplicate keys it returns the first in
     * list order; it returns null when nothing matches.
     */
    public PrivilegeSetHelper.Privilege getPrivilegeByKey(int key)
    {
        for (PrivilegeSetHelper.Privilege privilege : privileges)
            if (privilege.key == key)
                return privilege;
        return null;
    }

    public PrivilegeSetHelper.Privilege getPrivilegeByKey(String keyStr)
    {
        // A non-numeric string throws `NumberFormatException` before any lookup.
        int key = Integer.parseInt(keyStr);
        return getPrivilegeByKey(key);
    }

    /**
     * Keeps catalogue order. The result is empty when the node is not a type 18 privilege set.
     */
    public List<Privilege> getPrivilegesForSet(CoreNode set)
    {
        List<Privilege> filtered = new ArrayList<Privilege>(privileges.size());
        for (Privilege priv : privileges)
            if (hasPrivilege(priv, set))
                filtered.add(priv);
        return filtered;
    }

    /**
     * A null or true `domain` gives all three columns; false drops the edit column, so
     * `getColumns(false)` yields `Access_Privileges`, `Functional_Privileges`.
     */
    public List<String> getColumns(Boolean domain) {
        if(domain == null || domain) {
            return List.of(
                    PrivilegeSetHelper.COLUMN_ACCESS_PRIVILEGES,
                    PrivilegeSetHelper.COLUMN_EDIT_PRIVILEGES,
                    PrivilegeSetHelper.COLUMN_FUNCTIONAL_PRIVILEGES);
        }
        else{
            return List.of(
                    PrivilegeSetHelper.COLUMN_ACCESS_PRIVILEGES,
                    PrivilegeSetHelper.COLUMN_FUNCTIONAL_PRIVILEGES);
        }
    }

    /**
     * An unknown column gives an empty list. The interop, CCN and signature groups are included
     * only when their flag was set at construction.
     */
    public List<PrivGroup> getPrivGroups(String column) {

        List<PrivGroup> rval = new ArrayList<>();

        if (COLUMN_ACCESS_PRIVILEGES.equals(column)) {
            rval.add(privGroupMap.get("treesList"));
            rval.add(privGroupMap.get("actionButtonsList"));
            rval.add(privGroupMap.get("customCatsList"));
        }
        else if (COLUMN_EDIT_PRIVILEGES.equals(column)) {
            rval.add(privGroupMap.get("setpointsList"));
            rval.add(privGroupMap.get("systemDisplayPropertiesList"));
            rval.add(privGroupMap.get("controlProgramPropertiesList"));
            rval.add(privGroupMap.get("controllerDriverPropertiesList"));
            rval.add(privGroupMap.get("protectedParametersList"));
            if (hasCmnet){
                rval.add(privGroupMap.get("interopParametersList"));
            }
            if (hasCcn) {
                rval.add(privGroupMap.get("ccnTablesList"));
            }
        }
        else if (COLUMN_FUNCTIONAL_PRIVILEGES.equals(column)) {
            rval.add(privGroupMap.get("mysettingsList"));
            rval.add(privGroupMap.get("manageAlarmsList"));
            rval.add(privGroupMap.get("manageSchedulesList"));
            rval.add(privGroupMap.get("manageReportsList"));
            rval.add(privGroupMap.get("displayOptionsList"));
            rval.add(privGroupMap.get("systemSupportList"));
            rval.add(privGroupMap.get("systemModificationList"));
            rval.add(privGroupMap.get("manualCommandsList"));
            rval.add(privGroupMap.get("soapList"));
            if (doesSignedReports){
                rval.add(privGroupMap.get("digitalSignaturesList"));
            }
        }

        return rval;
    }

    /**
     * Keeps the group's key order. It skips keys with no stored privilege and privileges not
     * allowed in this product. A null `domain` accepts both domain values; for example, false
     * keeps only privileges whose domain flag is false.
     */
    public List<Privilege> getAllowedPrivilegesForGroup(List<Integer> group, Boolean domain) {
        List<Privilege> filtered = new ArrayList<Privilege>(group.size());
        for (Integer key : group) {
            Privilege priv = privilegesMap.get(key);
            if (priv != null && priv.allowed && (domain == null || priv.domain == domain))
                filtered.add(priv);
        }
        return filtered;
    }

    /**
     * Same test as `getAllowedPrivilegesForGroup`, but it stops at the first match; it is true
     * exactly when that method would return a non-empty list.
     */
    public boolean hasAllowedPrivilegesForGroup(List<Integer> group, Boolean domain) {
        for (Integer key : group) {
            Privilege priv = privilegesMap.get(key);
            if (priv != null && priv.allowed && (domain == null || priv.domain == domain))
                return true;
        }
        return false;
    }

    /**
     * True only for the system support group, where the layout breaks to a new column.
     */
    public boolean shouldStartNewColumn(PrivGroup privGroup) {

        return "systemSupportList".equals(privGroup.id);
    }

    /**
     * Success of `getChildByAttribute` is the signal: it returns normally only when a role targets
     * `roleNode`'s path. `CoreNotFoundException` (no "roles" child or no matching role) falls
     * through to the optional group search.
     */
    public boolean operatorHasRole(CoreNode operatorNode, CoreNode roleNode, boolean searchGroups)
    {
        try
        {
            operatorNode.getExpectedChild("roles").getChildByAttribute(CoreNode.TARGET, roleNode.getPath());
            return true;
        }
        catch (CoreNotFoundException e)
        {
            // Continue
        }

        if (searchGroups)
        {
            Set<CoreNode> groups = Operator.findGroups(operatorNode);
            for (CoreNode group : groups)
            {
                if (groupHasRole(group, roleNode))
                    return true;
            }
        }

        return false;
    }

    public boolean groupHasRole(CoreNode groupNode, CoreNode roleNode)
    {
        try
        {
            groupNode.getExpectedChild("roles").getChildByAttribute(CoreNode.TARGET, roleNode.getPath());
            return true;
        }
        catch (CoreNotFoundException e)
        {
            // Continue
        }
        return false;
    }

    /**
     * The operator's own roles are tried first. Groups from `Operator.findGroups` are searched
     * only when `searchGroups` is set, and the first hit returns.
     */
    public boolean operatorHasPrivilege(CoreNode operator, PrivilegeSetHelper.Privilege priv, boolean searchGroups)
    {
        if (rolesHavePrivilege(operator, priv))
            return true;

        if (searchGroups)
        {
            Set<CoreNode> groups = Operator.findGroups(operator);
            for (CoreNode group : groups)
            {
                if (groupHasPrivilege(group, priv))
                    return true;
            }
        }

        return false;
    }

    private boolean groupHasPrivilege(CoreNode group, PrivilegeSetHelper.Privilege priv)
    {
        return rolesHavePrivilege(group, priv);
    }

    /**
     * Each role's TARGET attribute points at a privilege set. A role without a target is skipped
     * instead of ending the search.
     */
    private boolean rolesHavePrivilege(CoreNode holder, PrivilegeSetHelper.Privilege priv)
    {
        List<CoreNode> roles = holder.getExpectedChild("roles").getChildren();
        for (CoreNode role : roles)
            try
            {
                if (hasPrivilege(priv, role.getCoreNodeAttribute(CoreNode.TARGET)))
                    return true;
            }
            catch (CoreNotFoundException e)
            {
                // ignore - roles should have a target...
            }
        return false;
    }

    public boolean hasPrivilege(PrivilegeSetHelper.Privilege priv, CoreNode privSet)
    {
        // Only type 18 nodes hold privileges; any other node type gives false. A grant needs the
        // child's value string to be exactly "true".
        if (privSet.getNodeType() == 18)
            try
            {
                CoreNode node = privSet.getExpectedChild("privilegelist").getChild(priv.name);
                return "true".equals(node.getValueString());
            }
            catch (CoreNotFoundException e)
            {
                return false;
            }
        return false;
    }

    /**
     * Returns true only when a new child was created. It returns false when the node is not a
     * privilege set or the privilege is already granted.
     */
    public boolean addPrivilege(PrivilegeSetHelper.Privilege priv, CoreNode privSet) throws CJDataValueException
    {
        if (privSet.getNodeType() == 18 && !hasPrivilege(priv, privSet))
        {
            try
            {
                CoreNode newNode = privSet.getExpectedChild("privilegelist").createNewChild(priv.getName());
                newNode.setAttribute(CoreNode.KEY, priv.getKey());
                newNode.setBooleanAttribute(CoreNode.VALUE, true);
                return true;
            } catch (CoreNotFoundException e)
            {
                // Turns a missing "privilegelist" child into a checked data-value error for the
                // caller.
                throw new CJDataValueException("Failed to add privilege to privilege set", e);
            }
        }
        return false;
    }

    /**
     * Returns true after deleting the child named by the privilege. It returns false on a database
     * error or when the node is not a privilege set.
     */
    public boolean removePrivilege(PrivilegeSetHelper.Privilege priv, CoreNode privSet) throws CJDataValueException
    {
        if (privSet.getNodeType() == 18)
            try
            {
                privSet.getExpectedChild("privilegelist").getChild(priv.name).delete();
                return true;
            }
            catch (CoreDatabaseException e)
            {
                return false;
            }
        return false;
    }

    /**
     * Makes the set hold exactly `newPrivileges`, matched by key, and returns true if any add or
     * remove happened. For example, existing {1,2} and new {2,3} adds 3, removes 1 and returns
     * true. With `ignoreAdminPrivs`, keys 5, 201 and 105 are neither added nor removed.
     */
    public boolean setPrivileges(List<Privilege> newPrivileges, CoreNode privSet, boolean ignoreAdminPrivs)
            throws CJDataValueException
    {
        boolean changed = false;

        // The snapshot is taken before any additions, so privileges added in the first loop are
        // never candidates for removal in the second.
        List<Privilege> existingPrivs = getPrivilegesForSet(privSet);

        for (PrivilegeSetHelper.Privilege newPriv : newPrivileges)
        {
            // `getKey()` gives the string form, matching the string entries of `ADMIN_PRIV_KEYS`.
            if (!ignoreAdminPrivs || !ADMIN_PRIV_KEYS.contains(newPriv.getKey()))
            {
                if (! existingPrivs.contains(newPriv) && addPrivilege(newPriv, privSet))
                    changed = true;
            }
        }

        for (Privilege existingPriv : existingPrivs)
        {
            if (!ignoreAdminPrivs || ! ADMIN_PRIV_KEYS.contains(existingPriv.getKey()))
            {
                if (! newPrivileges.contains(existingPriv) && removePrivilege(existingPriv, privSet))
                    changed = true;
            }
        }
        return changed;
    }
}
