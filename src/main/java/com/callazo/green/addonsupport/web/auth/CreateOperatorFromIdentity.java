/*
 * Creates a Core operator record for a federated identity when no operator with that login exists
 * yet, then returns the loaded Operator. create opens one data session, clones the operator
 * definition node under the operator list, and sets the login key, display name and password
 * child. It then links roles and groups through assignRole and assignGroups, which reach the same
 * session through the new node. A duplicate login is found by a lookup that succeeds and is turned
 * into an error, while the not-found exception drives the creation path. The commit comes only
 * after all attribute, role and group changes.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class CreateOperatorFromIdentity implements FederationStrategy {
    private static final CJTrace trace = new CJTrace(CreateOperatorFromIdentity.class);
    /**
     * Creates a new Operator from the identity and assigns its attributes, roles and groups.
     * @return Operator the newly created Operator.
     * @throws CJException when the operator already exists or there is a database exception
     */
    @Override
    public Operator create(FederatedIdentity authContext) throws CJException {
        // The session is closed by try-with-resources on every path, including the duplicate-login
        // throw, and the final operator lookup runs only after it is closed.
        try (CoreDataSession session = CoreDataSession.open(1)) {
            final CoreNode opListNode = session.getExpectedNode("/trees/config/operators/operatorlist");
            // Control flow relies on the exception: a lookup that returns means the login is
            // taken, and CoreNotFoundException means the login is free and creation proceeds.
            try {
                // an existing operator with this login is a duplicate
                session.getChildByAttribute(opListNode, CoreNodeConstants.KEY, authContext.getLoginId(), true);
                // The duplicate attempt is audited before the error is thrown, so it is recorded
                // even though nothing is created.
                AuditLog.logComment(null, null, "Duplicate attempt to create login='" + authContext.getLoginId() + "'", "");
                throw new CJDataValueException("User already exists");
            } catch (CoreNotFoundException e) {
                // Operator definition node used as clone source
                CoreNode opClone = session.getExpectedNode("/defs/core/operatorlist/operator");
                // The clone is named by the subject id while the login goes into the KEY
                // attribute, so two identities with different subject ids but the same login are
                // still rejected by the check above.
                CoreNode operator = opClone.clone(opListNode, authContext.getSubjectId());

                operator.setAttribute(CoreNodeConstants.KEY, authContext.getLoginId());
                assignRole(operator, authContext);
                assignGroups(operator, authContext);
                operator.setDisplayName(authContext.getDisplayName()); 
                // The password child gets a fixed non-empty raw value rather than anything taken
                // from the identity.
                operator.getExpectedChild("password").setRawValueString("empty-is-not-allowed-even-for-raw");

                if (trace.on)
                    trace.info("Created operator with ref=" + authContext.getSubjectId() + " login=" + authContext.getLoginId());

                // The commit follows all role and group links, so a link that failed and was only
                // logged does not stop the operator from being saved.
                session.commit();
                AuditLog.logComment(null, null, "Created operator with login='" + authContext.getLoginId() + "'", "");
            }
        }
        // The operator is read by login after the session has been committed and closed.
        return Operator.getOperator(authContext.getLoginId());
    }

    /**
     * assign the roles to the new operator.
     *
     * @param authContext The context in which to get data
     * @throws CoreNotFoundException When the defined roles are not found
     */
    protected void assignRole(@NotNull final CoreNode operator, @NotNull final FederatedIdentity authContext) throws CoreNotFoundException {
        // A null or empty role list skips the lookup of the roles tree, so a missing roles tree
        // only fails the creation when at least one role is given.
        if(authContext.getRoles() == null || authContext.getRoles().isEmpty()){
            return;
        }

        CoreNode definedRoles = operator.getSession().getExpectedNode("/trees/config/roles");

        Consumer<String> operatorNodeGroupAdder = roleAdderFunction(operator, definedRoles);

        // Each role name is handled on its own; an unknown role is logged by the consumer and the
        // remaining roles are still added.
        authContext.getRoles().stream().forEach(operatorNodeGroupAdder);
    }

    /**
     * assign the groups to the new operator.
     *
     * @param authContext The context in which to get data
     * @throws CoreNotFoundException When the defined groups are not found
     */
    protected void assignGroups(@NotNull final CoreNode operator, @NotNull final FederatedIdentity authContext) throws CoreNotFoundException {
        // A null or empty group list skips the lookup of the groups tree entirely.
        if(authContext.getGroups() == null || authContext.getGroups().isEmpty()){
            return;
        }

        CoreNode definedGroups = operator.getSession().getExpectedNode("/trees/config/operator_groups");

        Consumer<String> operatorNodeGroupAdder = groupAdderFunction(operator, definedGroups);

        authContext.getGroups().stream().forEach(operatorNodeGroupAdder);
    }

    /**
     * Group membership is stored on the group side: for each group name, a new child under that
     * group's members node points back at the operator through TARGET. A missing group or members
     * node is logged and skipped, not thrown.
     */
    private Consumer<String> groupAdderFunction(@NotNull CoreNode operator, @NotNull CoreNode definedGroups ){
        return new Consumer<String>() {
            final CoreNode operatorNode = operator;
            final CoreNode systemGroups = definedGroups;

            @Override
            public void accept(String groupRef) {
                try {
                    CoreNode group = systemGroups.getChild(groupRef);
                    CoreNode groupOperators = group.getChild("members");

                    CoreNode addedOperator  = groupOperators.createNewChild();
                    addedOperator.setCoreNodeAttribute(CoreNodeConstants.TARGET, operatorNode);

                } catch (CoreNotFoundException e) {
                    trace.error("Unable to add Group for Operator " + groupRef, e);
                }
            }
        };
    }

    /**
     * Role links are stored on the operator side, the opposite of groups: a new child under the
     * operator's roles node points at the defined role through TARGET. Missing roles are logged
     * and skipped.
     */
    private Consumer<String> roleAdderFunction(@NotNull CoreNode operator, @NotNull CoreNode definedRoles ){
        return new Consumer<String>() {
            final CoreNode operatorNode = operator;
            final CoreNode operatorRoles = definedRoles;

            @Override
            public void accept(String roleRef) {
                try {
                    CoreNode operatorsRoles = operator.getExpectedChild("roles");
                    CoreNode roletoAdd = definedRoles.getChild(roleRef);

                    CoreNode newOperatorRole  = operatorsRoles.createNewChild();
                    newOperatorRole.setCoreNodeAttribute(CoreNodeConstants.TARGET, roletoAdd);

                } catch (CoreNotFoundException e) {
                    trace.error("Unable to add Role for Operator " + roleRef, e);
                }
            }
        };
    }
}
