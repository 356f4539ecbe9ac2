/*
 * Answers privilege checks for one operator, either against a specific node or, when no node is
 * held, as a functional (node-less) check. The static factories turn a Location into the node to
 * test by climbing parents until they reach a LocationBase. When resolution fails, they fall back
 * to a tester that refuses everything. Every failure path inside hasPrivilege yields false rather
 * than an exception.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;

import org.jetbrains.annotations.NotNull;

/**
 * The PrivilegeTester object enables privilege checking functionality against a preset operator and
 * location.
 */
public class PrivilegeTesterImpl implements PrivilegeTester
{
    /**
     * A null operator makes every check answer false; alwaysSaysNo relies on this.
     */
    private Operator operator;
    /**
     * A null node selects the functional privilege check instead of a location check.
     */
    private CoreNode node;

    /**
     * @param operator the operator to test against
     * @param node location to test against (may be null to indicate functional request)
     */
    public PrivilegeTesterImpl(Operator operator, CoreNode node){
        this.operator = operator;
        this.node = node;
    }

    @Override
    public boolean hasPrivilege(String privName)
    {
        if (operator == null){
            return false;
        }

        // A privilege name that PrivilegeSet does not recognise yields -1 and is refused.
        final int num = PrivilegeSet.getNumberFromMemberName(privName);
        if (num == -1){
            return false;
        }

        if (node == null){
            return hasFunctionalPrivilege(num);
        }

        return operator.hasLocationPriv(node, num);
    }

    public static PrivilegeTester alwaysSaysNo(){
        return new PrivilegeTesterImpl(null, null);
    }

    public static PrivilegeTester forOperator(@NotNull Operator operator){
        return new PrivilegeTesterImpl(operator, null);
    }

    /**
     * The operator is read from the location's own context session. Only UnresolvableException
     * falls back to alwaysSaysNo here; other exceptions reach the caller.
     */
    public static PrivilegeTester forLocation(@NotNull Location loc){
        try {
            loc = convertToUsableLocation(loc);
            Operator operator = ((DirectAccessLocation)loc).getContext().getSession().getOperator();
            return forOperatorAndLocation(operator, loc);
        } catch (UnresolvableException e) {
            return alwaysSaysNo();
        }
    }

    /**
     * Walks up getParent until the location is a LocationBase, which is the type that can supply a
     * CoreNode.
     */
    private static @NotNull Location convertToUsableLocation(@NotNull Location loc) throws UnresolvableException {
        // In theory there could be levels of indirection.
        while(!(loc instanceof LocationBase)){
                loc = loc.getParent();
        }
        return loc;
    }

    /**
     * Any exception while resolving the node gives a tester that refuses everything.
     */
    public static PrivilegeTester forOperatorAndLocation(@NotNull Operator operator, @NotNull Location loc){

        try {
            loc = convertToUsableLocation(loc);
            CoreNode node = ((LocationBase) loc).getNode();
            return new PrivilegeTesterImpl(operator, node);
        } catch (Exception e) {
            return alwaysSaysNo();
        }
    }

    /**
     * A RuntimeException from the operator's functional check counts as no privilege.
     */
    private boolean hasFunctionalPrivilege(final int num) {
        try{
            return operator.hasFunctionalPrivilege(num);
        }
        catch(RuntimeException e){
            return false;
        }
    }
}
