/*
 * Wraps a core Operator to expose its login, display name, locale, system status and privilege
 * queries. Identity is the login name: equals and hashCode both use it, so wrappers of two
 * different Operator objects with the same login are equal. Privilege sets are read through a data
 * session opened for each call, and privilege testers come from PrivilegeTesterImpl.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.OperatorInternal;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OperatorImpl implements OperatorInternal {
    protected final Operator delegate;

    public OperatorImpl(Operator delegate) {
        this.delegate = delegate;
    }

    @NotNull
    public String getLoginName() {
        return delegate.getLoginName();
    }

    @NotNull
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @NotNull
    public Locale getLocale() {
        return delegate.getUserLocale();
    }

    public boolean isSystem() {
        // Compares object identity with the root operator, not login names, so a wrapper of
        // another Operator object with the same login still reports false.
        return (delegate==Operator.getRootOperator());
    }

    @Nullable
    public Set<String> getPrivilegeSet(@Nullable Location location) {
        // try-with-resources closes the session on every path, including the null return and the
        // rethrow.
        try (CoreDataSession session = CoreDataSession.open()) {
            CoreNode locNode;
            // A null location stands for the root node.
            if (location==null) {
                locNode = session.getRoot();
            } else {
                // The location must implement CoreNodeLocationInternal, and its node is loaded in
                // this session.
                locNode = ((CoreNodeLocationInternal) location).getNode(session);
            }

            // Only a node with its own security, or the root node, yields a privilege set. For any
            // other node the result is null.
            if (locNode.hasSecurity() || locNode.isRootNode()) {
                PrivilegeSet privilegeSet = delegate.getLocationPrivilegeSet(locNode);
                return privilegeSet.getConstituateSetNames();
            }
            return null;
        } catch (CoreDatabaseException e) {
            // Database failures are logged and then rethrown unchecked, so callers see no checked
            // exception.
            CJProduct.logFault("Unexpected exception getting privilege sets", e);
            throw new RuntimeException("Unexpected exception getting privilege sets", e);
        }
    }

    @NotNull
    public PrivilegeTester getFunctionalPrivilegeTester() {
        return PrivilegeTesterImpl.forOperator(delegate);
    }

    @NotNull
    public PrivilegeTester getLocationPrivilegeTester(@NotNull Location location) {
        return PrivilegeTesterImpl.forOperatorAndLocation(delegate, location);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OperatorImpl operator = (OperatorImpl) o;

        return getLoginName().equals(operator.getLoginName());
    }

    @Override
    public int hashCode() {
        return getLoginName().hashCode();
    }

    @Override
    public String toString() {
        return "OperatorImpl{" + "login=" + getLoginName() + '}';
    }

    public Operator getCoreOperator() {
        return delegate;
    }
}
