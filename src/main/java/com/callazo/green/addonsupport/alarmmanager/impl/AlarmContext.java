/*
 * Gathers the platform services an alarm implementation needs, bound to one system connection and
 * to a direct-access environment that supplies the add-on name and the current operator. It
 * resolves operators and locations from database ids, reads event records and whole incidents from
 * the event database, checks the current operator's privileges, registers range listeners, and
 * sends synchronous requests to the event request processor with a shared timeout. Alarm objects
 * built here receive this context and reach those services through it. Most checked platform
 * exceptions are rewrapped as SystemRuntimeException; missing operators, missing locations,
 * request timeouts and database errors from record reads keep their own exception types.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmActionTimeoutException;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.UnknownAlarmCategoryException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventRangeListener;
import com.callazo.green.directaccess.AccessEnvironment;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.OperatorFactory;
import com.callazo.green.directaccess.SystemAccessInternal;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlarmContext {

    private final SystemConnection systemConnection;
    private final AccessEnvironment directAccessEnvironment;

    /**
     * Static, so every context shares one tuning property with a default of 10000, passed to each
     * synchronous request.
     */
    private static final TuningProperty timeout = new TuningProperty(10000);

    public AlarmContext(final SystemConnection systemConnection, final AccessEnvironment directAccessEnvironment) {
        this.systemConnection = systemConnection;
        this.directAccessEnvironment = directAccessEnvironment;
    }

    SystemConnection getSystemConnection() {
        return systemConnection;
    }

    @Nullable
    public String getAddonName() {
        return directAccessEnvironment.getAddonName();
    }

    public Operator getCurrentOperator() {
        return directAccessEnvironment.getOperator();
    }

    /**
     * Nodes whose parent is the "foreignoperatorlist" node become a limited ForeignOperator; any
     * other node is built as a core operator and converted by the factory. A missing node becomes
     * MissingOperatorException, other database errors become unchecked, and the session is closed
     * in every case.
     */
    public com.callazo.green.addonsupport.access.Operator constructOperatorObject(long dbid) throws MissingOperatorException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode node = session.getNode(dbid);
            CoreNode parent = node.getParent();
            if(parent.getReferenceName().equals("foreignoperatorlist")){
                return new ForeignOperator(node);
            } else{
                Operator operator = com.callazo.green.core.data.Operator.constructOperatorObject(node);
                return OperatorFactory.createFromCoreOperator(operator);
            }
        } catch (CoreNotFoundException e) {
            throw new MissingOperatorException("Operator with dbid " + dbid + " is not found.", e);
        } catch (CoreDatabaseException e) {
            throw new SystemRuntimeException("Unexpected Exception: ", e);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * A basic operator for nodes in the foreign operator list; only the login and display names are supported.
     */
    private class ForeignOperator implements com.callazo.green.addonsupport.access.Operator {
        /**
         * The node the operator was read from; its attributes are fetched on each getter call.
         */
        private CoreNode operatorNode;

        private ForeignOperator(CoreNode operatorNode){
            this.operatorNode = operatorNode;
        }

        @Override
        @NotNull
        public String getLoginName() {
            // The login name comes from the node's KEY attribute.
            return operatorNode.getAttribute(CoreNode.KEY);
        }

        @Override
        @NotNull
        public String getDisplayName() {
            return operatorNode.getAttribute(CoreNode.DISPLAY_NAME);
        }

        @Override
        @NotNull
        public Locale getLocale() {
            // Locale and privilege queries are unsupported and throw at runtime, so only the name
            // getters and isSystem can be used on a foreign operator.
            throw new RuntimeException("Operation not supported for foreign operators");
        }

        @Override
        public boolean isSystem() {
            return false;
        }

        @Override
        @Nullable
        public Set<String> getPrivilegeSet(@Nullable Location location) {
            throw new RuntimeException("Operation not supported for foreign operators");
        }

        @Override
        @NotNull
        public PrivilegeTester getFunctionalPrivilegeTester() {
            throw new RuntimeException("Operation not supported for foreign operators");
        }

        @Override
        @NotNull
        public PrivilegeTester getLocationPrivilegeTester(@NotNull Location location) {
            throw new RuntimeException("Operation not supported for foreign operators");
        }
    }

    @NotNull
    public Location lookupLocation(final long dbid, @NotNull final String relativePath) throws MissingLocationException {
        try {
            // Resolution runs inside a read action, so any exception it raises arrives wrapped in
            // ActionExecutionException.
            return systemConnection.runReadAction(new ReadActionResult<Location>() {
                @Override
                public Location execute(@NotNull SystemAccess systemAccess) throws Exception {
                    return ((SystemAccessInternal) systemAccess).resolveDbidRelativePath(dbid, relativePath);
                }
            });
        } catch (ActionExecutionException e) {
            // A missing location is unwrapped and rethrown as the declared checked exception; any
            // other cause becomes unchecked.
            if (e.getCause() instanceof MissingLocationException) {
                throw ((MissingLocationException) e.getCause());
            }
            throw new SystemRuntimeException(e.getMessage(), e);
        } catch (SystemException e) {
            throw new SystemRuntimeException(e.getMessage(), e);
        }
    }

    @NotNull
    public AlarmCategory getCategory(String refName) throws UnknownAlarmCategoryException {
        // Delegates to the category registry held on the manager implementation.
        return AlarmManagerImpl.CATEGORIES.REF.get(refName);
    }

    @NotNull
    public CoreEventRecordUnmodifiable selectRecord(long recordId) throws DatabaseException {
        // The fetched record is wrapped in an unmodifiable view before it reaches callers.
        return new CoreEventRecordUnmodifiable(CoreDatabaseServer.getEventDB().selectEventRecord(recordId));
    }

    public boolean operatorHasPrivilegeToViewAlarms(Location atLocation) {
        try (CoreDataSession cds = CoreDataSession.open()) {
            // With no location the "$geo" node is checked instead; a given location must be the
            // internal node-backed type for the cast to succeed.
            CoreNode atNode = atLocation != null ? ((CoreNodeLocationInternal) atLocation).getNode(cds) :
                    cds.getExpectedNode("$geo");
            return getCurrentOperator().hasLocationPriv(atNode, 11);
        } catch (CoreDatabaseException e) {
            throw new SystemRuntimeException("Unexpected Exception: ", e);
        }
    }

    public boolean operatorHasPrivilegeToAckAlarms(boolean alarmIsCritical) {
        // Critical alarms are checked against a different functional privilege than non-critical
        // ones; the delete and force-to-normal checks follow the same pattern with their own
        // pairs.
        if (alarmIsCritical) {
            return getCurrentOperator().hasFunctionalPrivilege(208);
        }
        return getCurrentOperator().hasFunctionalPrivilege(207);
    }

    public boolean operatorHasPrivilegeToDeleteAlarms(boolean alarmIsCritical) {
        if (alarmIsCritical) {
            return getCurrentOperator().hasFunctionalPrivilege(210);
        }
        return getCurrentOperator().hasFunctionalPrivilege(209);
    }

    public boolean operatorHasPrivilegeToForceToNormalAlarms(boolean alarmIsCritical) {
        if (alarmIsCritical) {
            return getCurrentOperator().hasFunctionalPrivilege(219);
        }
        return getCurrentOperator().hasFunctionalPrivilege(218);
    }

    public boolean operatorIsSystemOperator() {
        return getCurrentOperator().isSystem();
    }

    public void registerEventListener(EventRangeListener eventListener) {
        // Registration goes to the static record manager, so the listener stays registered beyond
        // this context until unregisterEventListener is called.
        CoreEventRecordManager.registerRangeListener(eventListener);
    }

    public void unregisterEventListener(EventRangeListener eventListener) {
        CoreEventRecordManager.unregisterRangeListener(eventListener);
    }

    public AlarmImpl createAlarm(CoreEventRecordUnmodifiable record) {
        return new AlarmImpl(record, this);
    }

    public void doSyncRequest(CJServiceRequest request) throws AlarmActionTimeoutException {
        try {
            // The service is looked up by name on each call; a sync timeout gets its own checked
            // exception, while other service failures become unchecked.
            ServiceManager.lookup("EventRequestProcessor").doSyncRequest(request, timeout);
        } catch (CJSyncTimeoutException e) {
            throw new AlarmActionTimeoutException(e.getMessage(), e);
        } catch (CJException e) {
            throw new SystemRuntimeException(e.getMessage(), e);
        }
    }

    public Alarm[] selectRecordsInIncident(long incidentStartRecordID) throws DatabaseException {
        CoreEventRecord[] records = CoreDatabaseServer.getEventDB().selectRecordsInIncident(incidentStartRecordID);
        // An empty result is reported as a database error, so callers never receive an empty
        // array.
        if (records.length == 0)
            throw new DatabaseException("No incident found with a start record id of " + incidentStartRecordID);

        Alarm[] alarms = new Alarm[records.length];
        for (int i = 0; i < records.length; i++) {
            // Reverse the order in which the records were returned.
            CoreEventRecord rec = records[records.length - 1 - i];
            alarms[i] = new AlarmImpl(new CoreEventRecordUnmodifiable(rec), this);
        }
        return alarms;
    }

}
