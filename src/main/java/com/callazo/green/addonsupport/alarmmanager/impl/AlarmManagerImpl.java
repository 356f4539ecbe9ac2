/*
 * Serves alarm queries, counts, listener registration and inserts over one AlarmContext. Every
 * query, count and registration first checks the operator's view privilege for the filter's
 * location. After that, each either builds a batching GetAlarmIterator or a view, or asks the
 * event database for counts directly. Lookup and refresh turn stored records back into alarms
 * through the context, while insertAlarm checks the location type and hands the new alarm to
 * EventRequestProcessor. The per-location counts resolve each database dbid to a Location inside
 * one read action, and rows whose location no longer resolves are added to a missing total rather
 * than failing the call.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategories;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.addonsupport.alarmmanager.AlarmManagerInternal;
import com.callazo.green.addonsupport.alarmmanager.AlarmSystemException;
import com.callazo.green.addonsupport.alarmmanager.AlarmTransitionState;
import com.callazo.green.addonsupport.alarmmanager.AlarmView;
import com.callazo.green.addonsupport.alarmmanager.InsufficientViewPrivilegeException;
import com.callazo.green.addonsupport.alarmmanager.LocationCount;
import com.callazo.green.addonsupport.alarmmanager.impl.view.AlarmViewImpl;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.directaccess.AccessEnvironment;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.SystemAccessInternal;
import com.callazo.green.directaccess.SystemConnectionInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class AlarmManagerImpl extends AlarmManagerInternal
{
    /**
     * Location types at which insertAlarm accepts a new alarm; any other type is rejected with
     * IllegalArgumentException.
     */
    private static final Set<LocationType> allowedAlarmLocationTypes =
            new TreeSet<>(Arrays.asList(LocationType.System, LocationType.Area, LocationType.Equipment, LocationType.Site, LocationType.Network, LocationType.Device, LocationType.Driver));

    private final AlarmContext context;

    /**
     * Holds one AlarmCategories instance, created when the interface is first initialised and
     * returned by categories() for every manager.
     */
    interface CATEGORIES {
        AlarmCategories REF = new AlarmCategoriesImpl();
    }

    public AlarmManagerImpl(SystemConnection systemConnection)
    {
        // Requires a SystemConnectionInternal; any other SystemConnection implementation fails
        // here with ClassCastException.
        final AccessEnvironment env = ((SystemConnectionInternal) systemConnection).getAccessEnvironment();
        context = new AlarmContext(systemConnection, env);
    }

    public AlarmManagerImpl(AlarmContext context)
    {
        this.context = context;
    }

    SystemConnection getSystemConnection()
    {
        return context.getSystemConnection();
    }

    @NotNull
    public Alarm refresh(@NotNull Alarm alarm) throws UnresolvableException
    {
        // Only alarms created by this package are accepted; any other Alarm implementation throws
        // ClassCastException.
        AlarmImpl impl = ((AlarmImpl) alarm);

        try
        {
            final CoreEventRecordUnmodifiable record = context.selectRecord(impl.getAlarmId());
            // Returns the same object when the stored record is unchanged, otherwise a fresh
            // alarm, so callers must use the returned value; a DatabaseException from the reload
            // becomes UnresolvableException.
            return impl.isSame(record) ? impl : context.createAlarm(record);
        }
        catch (DatabaseException e)
        {
            throw new UnresolvableException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter)
    {
        ensureViewPriv(filter);
        // The delegate overload checks view privilege again and receives MAX_BATCH_SIZE as the
        // default batch hint.
        return getAlarms(filter, GetAlarmIterator.MAX_BATCH_SIZE);
    }

    @Override
    @NotNull
    public Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter)
    {
        ensureViewPriv(filter);
        return getAlarmsReversed(filter, GetAlarmIterator.MAX_BATCH_SIZE);
    }

    @Override
    @NotNull
    public Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter, int batchSizeHint)
    {
        ensureViewPriv(filter);
        // The iterator caps the hint at MAX_BATCH_SIZE and loads its first batch in its
        // constructor, so a database error surfaces here as SystemRuntimeException rather than on
        // the first next().
        return new GetAlarmIterator(context, filter, batchSizeHint, false);
    }

    @Override
    @NotNull
    public Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter, int batchSizeHint)
    {
        ensureViewPriv(filter);
        return new GetAlarmIterator(context, filter, batchSizeHint, true);
    }

    @Override
    public void registerListener(@NotNull AlarmFilter filter, @NotNull AlarmListener listener)
    {
        ensureViewPriv(filter);
        final ListenerManager listenerManager = new ListenerManagerFactory().getListenerManager(context);
        // unregisterListener obtains its manager the same way from the same context, but it does
        // not check view privilege.
        listenerManager.addListener(listener, filter);
    }

    @Override
    public void unregisterListener(@NotNull AlarmListener listener)
    {
        final ListenerManager listenerManager = new ListenerManagerFactory().getListenerManager(context);
        listenerManager.removeListener(listener);
    }

    @Override
    @NotNull
    public Alarm lookup(@NotNull String lookupString) throws UnresolvableException
    {
        // Inverse of AlarmImpl.getLookupString: the string is decoded back to the record ID.
        long recordId = new LookupString().getId(lookupString);

        try
        {
            final CoreEventRecordUnmodifiable record = context.selectRecord(recordId);
            return context.createAlarm(record);
        }
        catch (DatabaseException e)
        {
            throw new UnresolvableException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public AlarmCategories categories()
    {
        return CATEGORIES.REF;
    }

    @NotNull
    public AlarmView createView(@NotNull AlarmFilter filter)
    {
        ensureViewPriv(filter);

        // A view rejects a filter if even one of these range or point-in-time criteria is set.
        if (filter.getFromAlarm() != null || filter.getFromDate() != null
            || filter.getToAlarm() != null || filter.getToDate() != null
            || filter.getActiveAt() != null)
        {
            throw new IllegalArgumentException("Filter using to create a view cannot have any 'to', 'from' or 'active at' criteria specified");
        }

        return new AlarmViewImpl(this, filter);
    }

    private void ensureViewPriv(@NotNull AlarmFilter filter)
    {
        Location filterLocation = filter.getLocation();

        if (!context.operatorHasPrivilegeToViewAlarms(filterLocation))
        {
            // The message names the location's path unless the location is null or is the System
            // location of the Geographic tree, in which case the failure is reported as system
            // alarms.
            if (filterLocation != null && !(filterLocation.getType() == LocationType.System && (filterLocation.getTree().getType() == SystemTree.Geographic)))
                throw new InsufficientViewPrivilegeException("Operator does not have sufficient privileges to view alarms at " + filterLocation.getGQLPath());
            else
                throw new InsufficientViewPrivilegeException("Operator does not have sufficient privileges to view system alarms");
        }
    }

    public void insertAlarm(@NotNull Location location, @NotNull AlarmCategory category, boolean isCritical, @NotNull Date generationTime, @NotNull String shortText, @NotNull String longText) throws AlarmSystemException
    {
        // The type check comes before the cast below, so only an allowed type reaches the
        // CoreNodeLocationInternal cast.
        if (!allowedAlarmLocationTypes.contains(location.getType()))
            throw new IllegalArgumentException("location type "+location.getType()+" not allowed for alarms");

        long dbid = ((CoreNodeLocationInternal) location).getDbid();

        try
        {
            // Only the category's reference name is passed on; a CoreEventManagerException is
            // rethrown as the checked AlarmSystemException.
            EventRequestProcessor.coreError(shortText, longText, dbid, category.getReferenceName(), isCritical, generationTime);
        }
        catch (CoreEventManagerException e)
        {
            throw new AlarmSystemException(e.getMessage(), e);
        }
    }

    @Override
    public int countAlarms(@NotNull AlarmFilter filter)
    {
        try
        {
            ensureViewPriv(filter);

            // The cast requires the filter to be an AlarmFilterImpl; a filter from another
            // implementation throws ClassCastException.
            return CoreDatabaseServer.getEventDB().countEventRecords((AlarmFilterImpl) filter);
        }
        catch (DatabaseException e)
        {
            throw new SystemRuntimeException(e);
        }
    }

    @Override
    @NotNull
    public AlarmManager.AlarmCountResults countAlarmsForLocations(@NotNull AlarmFilter filter)
    {
        try
        {
            ensureViewPriv(filter);
            List<EventDB.DbidCount> dbidCounts = CoreDatabaseServer.getEventDB().countEventRecordsByLocation((AlarmFilterImpl) filter);
            ArrayList<LocationCount> result = new ArrayList<>(dbidCounts.size());
            // AtomicInteger lets the lambda add to the total, since it cannot assign a local; it
            // sums alarm counts, not rows. With rows (A, 5) and (B, 3) where B no longer resolves,
            // the result holds A with 5 and the missing total is 3.
            AtomicInteger missingCount = new AtomicInteger(0);

            context.getSystemConnection().runReadAction(systemAccess -> {
                for (EventDB.DbidCount dbidCount : dbidCounts)
                {
                    try
                    {
                        // An empty relative path resolves to the dbid's own location.
                        Location location = ((SystemAccessInternal)systemAccess).resolveDbidRelativePath(dbidCount.dbid(), "");
                        result.add(new LocationCount(location, dbidCount.count()));
                    }
                    catch (UnresolvableException ignored)
                    {
                        missingCount.addAndGet(dbidCount.count());
                    }
                }
            });

            return new AlarmManager.AlarmCountResults(missingCount.intValue(), result);
        }
        catch (DatabaseException | ActionExecutionException | SystemException e)
        {
            throw new SystemRuntimeException(e);
        }
    }

    @Override
    @NotNull
    public AlarmManager.AlarmCountResults countAlarmsForLocationsAndMicroblocks(@NotNull AlarmFilter filter)
    {
        try
        {
            ensureViewPriv(filter);
            List<EventDB.DbidPathCount> dbidCounts = CoreDatabaseServer.getEventDB().countEventRecordsByLocationAndPath((AlarmFilterImpl) filter);
            ArrayList<LocationCount> result = new ArrayList<>(dbidCounts.size());
            AtomicInteger missingCount = new AtomicInteger(0);

            context.getSystemConnection().runReadAction(systemAccess -> {
                for (EventDB.DbidPathCount dbidCount : dbidCounts)
                {
                    try
                    {
                        // Each row carries its own relative path, so a count can attach to a
                        // location below the dbid's node, and rows sharing a dbid stay separate.
                        Location location = ((SystemAccessInternal)systemAccess).resolveDbidRelativePath(dbidCount.dbid(), dbidCount.relativePath());
                        result.add(new LocationCount(location, dbidCount.count()));
                    }
                    catch (UnresolvableException ignored)
                    {
                        missingCount.addAndGet(dbidCount.count());
                    }
                }
            });

            return new AlarmManager.AlarmCountResults(missingCount.intValue(), result);
        }
        catch (DatabaseException | ActionExecutionException | SystemException e)
        {
            throw new SystemRuntimeException(e);
        }
    }

    @Override
    @NotNull
    public Map<AlarmTransitionState, Integer> countAlarmTypes(@NotNull AlarmFilter filter)
    {
        try
        {
            ensureViewPriv(filter);
            Map<AlarmTransitionState, Integer> result = new EnumMap<>(AlarmTransitionState.class);

            Map<Short, Integer> countMap = CoreDatabaseServer.getEventDB().countTypesAtEventSource((AlarmFilterImpl) filter);
            AlarmTransitionState[] values = AlarmTransitionState.values();
            // Every state starts at 0, so the map has an entry for every state even when no alarm
            // matches.
            for (AlarmTransitionState key : values) {
                result.put(key, 0);
            }
            for (Short type : countMap.keySet()) {
                // Stored codes go through the same mapping as AlarmImpl, so every out-of-range
                // code lands on OFF_NORMAL. That is why compute adds to the entry rather than
                // replacing it: out-of-range codes 50 with 2 and 60 with 3 together add 5 to
                // OFF_NORMAL.
                AlarmTransitionState key = AlarmImpl.safeLookupAlarmTransitionState(type);
                Integer value = countMap.get(type);
                result.compute(key, (alarmTransitionState, integer) -> (integer == null ? 0 : integer) + value);
            }

            return result;
        }
        catch (DatabaseException e)
        {
            throw new SystemRuntimeException(e);
        }
    }
}
