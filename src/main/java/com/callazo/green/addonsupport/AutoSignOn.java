/*
 * Allows a single-sign-on web login only for operators judged read-only: not administrators, and
 * holding none of a shared list of disallowed privileges. login and isAllowedOperator both look
 * the operator up by name and call isReadOnly. isReadOnly builds that list on first use and checks
 * the geographic tree root. When security domains are enabled and autosignin.simplecheck is false,
 * it also walks the geographic and network trees with PrivTesterWalker. Lookup and database
 * failures count as not read-only.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.addonsupport.web.LoginFailedException;
import com.callazo.green.addonsupport.web.LoginFailureType;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class AutoSignOn
{
    /**
     * Filled once by loadPrivilegesToCheck and shared by all callers. hasDisallowedPrivilege
     * iterates it, so it must be loaded before any check runs.
     */
    private static List<Integer> disallowedPrivs;

    /**
     * Every CJException becomes a LOGIN_ERROR failure carrying its message, as does an operator
     * that is not read-only.
     */
    public static void login(@NotNull HttpServletRequest req, @NotNull String name) throws LoginFailedException
    {
        try
        {
            final Operator coreOperator = Operator.getOperator(name);

            if (!isReadOnly(coreOperator))
                throw new LoginFailedException(LoginFailureType.LOGIN_ERROR, "Operator is not read only");

            WebOperator webOperator = WebOperatorFactory.createFromCoreOperator(coreOperator);
            CJPrincipal principal = new CJPrincipal(coreOperator, webOperator);
            SingleSignOnSupport.getAccessor().login(req, principal);
        }
        catch (CJException e)
        {
            throw new LoginFailedException(LoginFailureType.LOGIN_ERROR, e.getMessage());
        }

    }

    /**
     * Returns false instead of throwing when the name lookup fails with a CJException.
     */
    public static boolean isAllowedOperator(com.callazo.green.addonsupport.access.Operator addonOperator)
    {
        try
        {
            final Operator coreOperator = Operator.getOperator(addonOperator.getLoginName());

            return isReadOnly(coreOperator);
        }
        catch(CJException e)
        {
            return false;
        }
    }

    /**
     * One instance walks both trees, so once isValidPrivs turns false it stays false through the
     * second tree.
     */
    private static class PrivTesterWalker extends TreeWalker
    {
        boolean isValidPrivs = true;
        Operator coreOperator;

        PrivTesterWalker(Operator coreOperator)
        {
            super(true);
            this.coreOperator = coreOperator;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            if (!isValidPrivs)  // No point if we've already failed
                return;

            if (node.hasSecurity() && hasDisallowedPrivilege(coreOperator, node))
                isValidPrivs = false;

            // Do not descend below nodes of category 8192 or 1048576
            if (node.isInCategory(8192) || node.isInCategory(1048576))
                return;
            // Only nodes in category 16 or 32 are descended into, and only through the children
            // that getChildrenByCategory returns for 48.
            if (node.isInCategory(16) || node.isInCategory(32))
                walkChildrenList(node.getChildrenByCategory(48, true));
        }
    }

    /**
     * Administrators are rejected before a session opens, so the privilege list is not loaded on
     * their behalf.
     */
    private static boolean isReadOnly(Operator coreOperator)
    {
        if (coreOperator.isAdministrator())
            return false;

        try(CoreDataSession session = CoreDataSession.open())
        {
            loadPrivilegesToCheck(session);
            // The geographic root is checked even on the simple path, so an operator holding a
            // disallowed privilege there is rejected either way.
            final CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
            if (hasDisallowedPrivilege(coreOperator, geoRoot))
                return false;

            boolean simpleCheck = CJProduct.getBooleanProperty("autosignin.simplecheck", false);
            if (!Operator.securityDomainsEnabled() || simpleCheck)
                return true;    // If we're not using security domains, we already passed

            PrivTesterWalker privTesterWalker = new PrivTesterWalker(coreOperator);
            privTesterWalker.start(geoRoot);
            privTesterWalker.start(session.getExpectedNode("/trees/network"));

            return privTesterWalker.isValidPrivs;
        }
        catch(CoreDatabaseException|TreeWalkerException e)
        {
            // A missing tree node or a failed walk is treated as not read-only.
            return false;
        }
    }

    /**
     * Stops at the first disallowed privilege the operator holds at the node; an empty list yields
     * false.
     */
    private static boolean hasDisallowedPrivilege(Operator coreOperator, CoreNode node)
    {
        for(Integer priv: disallowedPrivs)
        {
            if (coreOperator.hasLocationPriv(node, priv))
                return true;
        }

        return false;
    }

    /**
     * Synchronized and null-guarded so the list is built once per process, which means later
     * property changes are not picked up. It takes every key from both getListOfPrivilegeKeys
     * calls, then removes the allowed ones. These are the keys named in the comma-separated
     * autosignin.allowed_privs property or, when that property is absent, keys 1, 2, 11 and 12.
     */
    private static synchronized void loadPrivilegesToCheck(CoreDataSession session)
    {
        if (disallowedPrivs == null)
        {
            disallowedPrivs = SecurityUtility.getListOfPrivilegeKeys(session, false);
            disallowedPrivs.addAll(SecurityUtility.getListOfPrivilegeKeys(session, true));

            String csvPrivs = CJProduct.getProperty("autosignin.allowed_privs");
            if (csvPrivs != null)
            {
                String[] privs = csvPrivs.split(",");
                for (String privStr : privs)
                {
                    // Passing an Integer selects remove(Object), so the key is removed by value
                    // rather than by index.
                    Integer privNum = PrivilegeSet.getNumberFromMemberName(privStr);
                    //noinspection SuspiciousMethodCalls
                    disallowedPrivs.remove(privNum);
                }
            }
            else
            {
                // Default allowed privileges
                disallowedPrivs.remove(Integer.valueOf(1));
                disallowedPrivs.remove(Integer.valueOf(2));
                disallowedPrivs.remove(Integer.valueOf(11));
                disallowedPrivs.remove(Integer.valueOf(12));
            }
        }
    }
}
