/*
 * Adapts an operator supplied by an add-on authentication provider to the core `Operator` type.
 * Login name and display name come from the adaptee. The locale also comes from the adaptee unless
 * it has been overridden. The constructor finds or creates a persisted node for the operator under
 * the foreign operator list, and later dbid and preference lookups use that node. Privilege sets
 * are resolved lazily. A location is first mapped to its effective location, then the adaptee is
 * asked for role names inside a root read action, walking up to parents when it gives no answer.
 * The named role nodes are merged into a union. Results are cached per node dbid and per name set
 * until `resetCaches` runs.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.CoreNodeLocationReferenceImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;
import com.callazo.green.directaccess.SystemAccessInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OperatorAdapter extends Operator
{
    /**
     * Both sets act as sentinels and are compared by identity, not equality. An adaptee returning
     * exactly `ALL_PRIVILEGES` is granted everything (or the "installer" role on FIELDASSISTANT).
     * An adaptee returning exactly `NON_ADMIN_ALL_PRIVILEGES` gets the shared non-admin set. Any
     * other empty set simply means no roles.
     */
    public static final Set<String> ALL_PRIVILEGES = Collections.unmodifiableSet(new HashSet<>());
    public static final Set<String> NON_ADMIN_ALL_PRIVILEGES = Collections.unmodifiableSet(new HashSet<>());
    /**
     * Built once on first use and shared by all adapters. Reads and writes happen while holding
     * the lock on `NON_ADMIN_ALL_PRIVILEGES`.
     */
    private static PrivilegeSet nonAdminAllPrivileges = null;

    private final com.callazo.green.addonsupport.access.Operator adaptee;
    /**
     * Dbid of this operator's node under the foreign operator list, fixed at construction.
     */
    private final long dbid;
    private final AtomicReference<OperatorPreferences> preferencesRef = new AtomicReference<>();
    /**
     * Set by `setUserLocale` and takes precedence over the adaptee's locale once set.
     */
    private final AtomicReference<Locale> overriddenLocaleRef = new AtomicReference<>();
    private PrivilegeSet rootPrivilegeSet;
    /**
     * Keyed by location node dbid. Entries are added for every node visited while climbing to a
     * node that has an answer, so ancestors are resolved only once.
     */
    private final Map<Long, PrivilegeSet> locationPrivilegeSets = new HashMap<>();
    /**
     * Keyed by a copy of the role name set, so equal name sets from different locations share one
     * union.
     */
    private final Map<Set<String>, PrivilegeSet> privilegeSetsByNames = new HashMap<>();

    public OperatorAdapter(com.callazo.green.addonsupport.access.Operator adaptee)
    {
        this.adaptee = adaptee;
        // Construction opens its own data session and may create and commit nodes. Database
        // failures surface as `CJRuntimeException`.
        this.dbid = findOrCreateNode(adaptee.getLoginName(), adaptee.getDisplayName());
    }

    public com.callazo.green.addonsupport.access.Operator getAdaptee() {
        return adaptee;
    }

    @Override
    public String getLoginName()
    {
        return adaptee.getLoginName();
    }

    @Override
    public String getDisplayName()
    {
        return adaptee.getDisplayName();
    }

    @Override
    public Locale getUserLocale()
    {
        Locale locale = overriddenLocaleRef.get();
        return locale != null ? locale : adaptee.getLocale();
    }

    @Override
    public boolean isSystem()
    {
        return false;
    }

    @Override
    public boolean isForeign()
    {
        return true;
    }

    @Override
    protected PrivilegeSet getPrivSetAtRoot()
    {
        return getRootPrivilegeSet();
    }

    @Override
    public PrivilegeSet getLocationPrivilegeSet(CoreNode loc)
    {
        CoreNode effectiveLocation = getEffectivePrivilegeSetLocation(loc);
        // For example, a node inside equipment resolves to the equipment's set. A node outside
        // tree 3, or one whose lookup fails, gets the root set.
        return (effectiveLocation == null) ? getRootPrivilegeSet() : getPrivilegeSet(effectiveLocation);
    }

    @Override
    public synchronized void resetCaches(CoreDataSession session)
    {
        // Clears all three per-instance caches. The shared non-admin set and cached preferences
        // are kept.
        rootPrivilegeSet = null;
        locationPrivilegeSets.clear();
        privilegeSetsByNames.clear();
    }

    @Override
    public String getEncryptedPassword()
    {
        return "";
    }

    @Override
    public byte[] getSalt()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CoreNode getStartLocation(CoreDataSession cs)
    {
        throw new UnsupportedOperationException();
    }

    private synchronized PrivilegeSet getRootPrivilegeSet()
    {
        if (rootPrivilegeSet == null)
            rootPrivilegeSet = buildPrivilegeSet(null);
        return rootPrivilegeSet;
    }

    private synchronized PrivilegeSet getPrivilegeSet(CoreNode node)
    {
        // This method does not store the result itself; the recursive builder caches it under the
        // node's dbid.
        PrivilegeSet privilegeSet = locationPrivilegeSets.get(node.getDbidObject());
        if (privilegeSet == null)
        {
            privilegeSet = buildPrivilegeSet(LocationReferenceFactory.fromNode(node));
        }
        return privilegeSet;
    }

    private PrivilegeSet buildPrivilegeSet(final LocationReference locationReference)
    {
        // Resolution runs as a read action on the root system connection rather than the caller's
        // session. Checked failures are rethrown unchecked as `SystemRuntimeException`.
        SystemConnection systemConnection = DirectAccessInternal.getDirectAccessInternal().getRootSystemConnection();
        try
        {
            return systemConnection.runReadAction(new ReadActionResult<PrivilegeSet>() {
                @Override
                @Nullable
                public PrivilegeSet execute(@NotNull SystemAccess systemAccess) throws Exception
                {
                    return buildPrivilegeSet((SystemAccessInternal) systemAccess, locationReference);
                }
            });
        }
        catch (ActionExecutionException | SystemException e)
        {
            throw new SystemRuntimeException(e);
        }
    }

    private PrivilegeSet buildPrivilegeSet(@NotNull SystemAccessInternal systemAccess, LocationReference locationReference) throws CoreNotFoundException
    {
        // A null reference means the root node. This is used both for the root set and when
        // climbing reaches the top.
        CoreNode node = (locationReference == null)
                ? systemAccess.getSession().getRoot()
                : ((CoreNodeLocationReferenceImpl)locationReference).getNode(systemAccess.getSession());

        PrivilegeSet privilegeSet = locationPrivilegeSets.get(node.getDbidObject());
        if (privilegeSet == null)
        {
            try
            {
                // The location stays null for the root. At the root, a null answer from the
                // adaptee is treated as no roles rather than prompting a further climb.
                Location location = (locationReference == null) ? null : locationReference.resolve(systemAccess);
                Set<String> privilegeSets = adaptee.getPrivilegeSet(location);
                // Outside the root, a null answer from the adaptee means inherit. For example, if
                // a location has no answer but its parent returns {"ops"}, the parent's set is
                // built and cached under both nodes. A System-type location jumps straight to the
                // root.
                if (location == null || (privilegeSets != null))
                {
                    if (privilegeSets == null)
                        privilegeSets = Collections.emptySet();
                    privilegeSet = buildPrivilegeSet(systemAccess.getSession(), privilegeSets);
                }
                else
                {
                    LocationReference parentReference = (location.getType() == LocationType.System) ? null : LocationReferenceFactory.fromNode(node.getParent());
                    privilegeSet = buildPrivilegeSet(systemAccess, parentReference);
                }
            }
            catch (UnresolvableException e)
            {
                // When a location cannot be resolved, the same upward walk runs on the node
                // hierarchy, ending at the root.
                LocationReference parentReference = node.isRootNode() ? null : LocationReferenceFactory.fromNode(node.getParent());
                privilegeSet = buildPrivilegeSet(systemAccess, parentReference);
            }

            locationPrivilegeSets.put(node.getDbidObject(), privilegeSet);
        }
        return privilegeSet;
    }

    @Override
    public void validatePassword(char[] password, String fromWhere) throws CJException, PasswordPolicyException
    {
        throw new UnsupportedOperationException();
    }

    private PrivilegeSet buildPrivilegeSet(CoreDataSession session, Set<String> privilegeSetNames)
    {
        // Identity check against the sentinel instance; an equal but distinct set does not match.
        if (privilegeSetNames == ALL_PRIVILEGES)
        {
            if (CoreProduct.getProduct() != CJProduct.Product.FIELDASSISTANT)
                return new PrivilegeSet(true);
            else
            {
                privilegeSetNames = new HashSet<>();
                privilegeSetNames.add("installer");
            }
        }
        else if (privilegeSetNames == NON_ADMIN_ALL_PRIVILEGES)
        {
            synchronized (NON_ADMIN_ALL_PRIVILEGES)
            {
                if (nonAdminAllPrivileges == null)
                    nonAdminAllPrivileges = PrivilegeSet.makeNonAdminAllPrivileges();
                return nonAdminAllPrivileges;
            }
        }

        // The copy keeps the cache key independent of the caller's set, which may be reused or
        // changed later.
        Set<String> setNamesCopy = new HashSet<>(privilegeSetNames);
        PrivilegeSet privilegeSet = privilegeSetsByNames.get(setNamesCopy);
        if (privilegeSet == null)
        {
            List<PrivilegeSet> sets = new ArrayList<>();
            // Roles are children of the roles config node, looked up by name. Names without a
            // matching child are skipped silently: {"ops","unknown"} yields the union of "ops"
            // alone.
            CoreNode rolesRoot = session.getExpectedNode("/trees/config/roles");
            for (String name : privilegeSetNames)
            {
                if (rolesRoot.hasChild(name))
                {
                    CoreNode roleNode = rolesRoot.getExpectedChild(name);
                    sets.add(new PrivilegeSet(roleNode));
                }
            }
            privilegeSet = PrivilegeSet.createUnionPrivilegeSet(sets);
            privilegeSetsByNames.put(setNamesCopy, privilegeSet);
        }
        return privilegeSet;
    }

    private CoreNode getEffectivePrivilegeSetLocation(CoreNode loc)
    {
        try
        {
            // nodes outside tree 3 fall back to the root privilege set
            if (!loc.isInTree(3))
                return null;

            // A node outside equipment is its own effective location. A node inside equipment uses
            // its owning equipment node, so every node within one piece of equipment shares one
            // cached set.
            if (!loc.isInEquipment())
                return loc;

            return loc.findMyEquipment();
        }
        catch (CoreNotFoundException e)
        {
            // A failed lookup is logged and the root privilege set is used instead.
            CJProduct.logFault("Error getting effective privilege set location", e);
            return null;
        }
    }

    @Override
    public void setUserLocale(String locStr)
    {
        overriddenLocaleRef.set(LanguageManager.createLocaleFromString(locStr));
    }

    @Override
    public long getDbid()
    {
        return dbid;
    }

    @Override
    public CoreNode getNode(CoreDataSession originalSession) throws CoreNotFoundException
    {
        // The node is fetched through the caller's session using the dbid stored at construction.
        return originalSession.getNode(dbid);
    }

    @Override
    public OperatorPreferences getPreferences(CoreDataSession session)
    {
        // Preferences are loaded once per adapter and never reset, not even by `resetCaches`. If
        // the node is missing, default preferences are cached instead. Concurrent first calls may
        // each load, and the last write wins.
        OperatorPreferences preferences = preferencesRef.get();
        if (preferences == null)
        {
            try
            {
                preferences = OperatorPreferences.getOperatorPreferences(getNode(session));
            }
            catch (CoreNotFoundException e)
            {
                preferences = new OperatorPreferences();
            }
            preferencesRef.set(preferences);
        }
        return preferences;
    }

    private static long findOrCreateNode(String loginName, String displayName)
    {
        try (CoreDataSession session = CoreDataSession.open(5))
        {
            CoreNode foreignOperatorsListNode = findOrCreateForeignOperatorsListNode(session);
            CoreNode foreignOperatorNode = findOrCreateForeignOperatorNode(foreignOperatorsListNode, loginName);
            // The stored display name is kept in step with the adaptee each time an adapter is
            // constructed. The session commits only when a node was created or renamed, so an
            // unchanged existing operator causes no write.
            if (!foreignOperatorNode.getDisplayName().equals(displayName))
                foreignOperatorNode.setDisplayName(displayName);
            if (session.hasModifiedNode())
                session.commit();
            return foreignOperatorNode.getDbid();
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException("Error creating data session", e);
        }
    }

    private static CoreNode findOrCreateForeignOperatorsListNode(CoreDataSession session)
    {
        try
        {
            // A missing list node shows up as an expression failure. The list is then created by
            // cloning its definition under the operators config node.
            return session.getRoot().evalToNode("/trees/config/operators/foreignoperatorlist");
        }
        catch (CoreExpressionException e)
        {
            return createCoreNode(session, "/defs/core/foreignoperatorlist", "/trees/config/operators");
        }
    }

    private static CoreNode findOrCreateForeignOperatorNode(CoreNode foreignOperatorsListNode, String loginName)
    {
        try
        {
            // Foreign operators are matched by their KEY attribute equalling the login name. On a
            // miss, a new operator node is cloned from its definition and keyed with that login
            // name.
            return foreignOperatorsListNode.getChildByAttribute(CoreNodeConstants.KEY, loginName);
        }
        catch (CoreNotFoundException e)
        {
            CoreNode newNode = createCoreNode(foreignOperatorsListNode.getSession(), "/defs/core/foreignoperatorlist/operator", foreignOperatorsListNode.getPath());
            try
            {
                newNode.setAttribute(CoreNodeConstants.KEY, loginName);
                return newNode;
            }
            catch (CJDataValueException e1)
            {
                throw new CJRuntimeException("Unable to set 'key' from login name '" + loginName + "'");
            }
        }
    }

    private static CoreNode createCoreNode(CoreDataSession session, String cloneSourcePath, String parentNodePath)
    {
        CoreNode cloneSource = session.getExpectedNode(cloneSourcePath);
        CoreNode parentNode = session.getExpectedNode(parentNodePath);
        // The unique reference name keeps the clone from colliding with existing siblings, for
        // example when several operators are created under one list.
        String newRefName = parentNode.makeUniqueRefName(cloneSource.getReferenceName());
        return cloneSource.clone(parentNode, newRefName);
    }
}
