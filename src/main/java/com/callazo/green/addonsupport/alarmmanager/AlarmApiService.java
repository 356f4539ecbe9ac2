/*
 * Exposes alarm queries as REST domain responses. Most public methods open a read action on the
 * given SystemConnection, get the AlarmManager for that connection, turn the caller's
 * AlarmFilterRecord into an AlarmFilter through AlarmFilterFactory, and wrap the manager's answer
 * in a DomainResponse. Count results are turned into serializable rows per location. Each row
 * takes its alarm category from the location's AlarmSource aspect and gets a parent display path.
 * Alarm listing is paged by cursor: filterAlarms reads at most one batch forwards or backwards,
 * and createPagedResponse builds next and previous filter records from the first and last alarm on
 * the page.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;
import com.callazo.green.addonsupport.access.util.LocationHelper;
import com.callazo.green.addonsupport.alarmmanager.records.AlarmQueryRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.directaccess.BaseRestService;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

@SuppressWarnings("unused")
public class AlarmApiService extends BaseRestService {

    /**
     * Largest number of alarms filterAlarms returns in one page; a limit of 0 or anything above
     * this value is replaced by it.
     */
    static final int BATCH_LIMIT = 1000;


    public AlarmApiService() {
    }

    /**
     * Returns the total number of alarms matching the filter. The filter is built inside the read
     * action from this connection's AlarmManager, and the count leaves the lambda as the read
     * action's return value.
     */
    public DomainResponse<Integer> countAlarms(@NotNull SystemConnection connection, @NotNull AlarmFilterRecord alarmFilterRecord) throws SystemException, ActionExecutionException {
        Integer count = connection.runReadAction(systemAccess -> {

            AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
            AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, alarmFilterRecord).create();

            return alarmManager.countAlarms(alarmFilter);
        });

        return new DomainResponse<>(count);
    }

    /**
     * One row of a per-location count: the location's GQL path, how many alarms it has for the
     * category, and display text for showing it in a list.
     */
    @Schema(description = "Alarm count information for one location and category")
    public record LocationCountData (@Schema(description = "Location path", example="#area123")
                                   @JsonProperty("location") String location,
                                   @Schema(description = "Number of alarms", example="42")
                                   @JsonProperty("count") int count,
                                   @Schema(description = "Location display name", example="Area 123")
                                   @JsonProperty("displayName") String displayName,
                                   @Schema(description = "Parent location display path", example="Acme Plaza / Penthouse")
                                   @JsonProperty("parentDisplayPath") String parentDisplayPath,
                                   @Schema(description = "Alarm category", example="hvac_general")
                                   @JsonProperty("category") String category
    ){}

    /**
     * Per-location rows plus a separate count of alarms whose alarm source is no longer valid.
     */
    @Schema(description = "Alarm count by location results")
    public record LocationCountDataResults(@Schema(description = "Number of alarms that no longer have a valid alarm source", example="2")
                                            @JsonProperty("invalidAlarmSourceCount") int invalidAlarmSourceCount,
                                           @ArraySchema(arraySchema =
                                                   @Schema(implementation = LocationCountData.class, description = "Alarm count data for each location / alarm category."))
                                            @JsonProperty("locationCountData") Collection<LocationCountData> locationCountData) {
    }

    /**
     * Like LocationCountData, but also carries the location type, a navigation flag and a map of
     * alarm source settings filled by makeLocationCountConfigData.
     */
    @Schema(description = "Alarm counts for a location with information about the alarm source configuration if applicable")
    public record LocationCountConfigData(
            @Schema(description = "Location path", example = "#area123")
            @JsonProperty("location") String location,
            @Schema(description = "Location type", example = "Area")
            @JsonProperty("locationType") LocationType locationType,
            @Schema(description = "Does operator has permission to access the location", example = "true")
            @JsonProperty("canNavigate") boolean canNavigate,
            @Schema(description = "Number of alarms", example = "42")
            @JsonProperty("count") int count,
            @Schema(description = "Location display name", example = "Area 123")
            @JsonProperty("displayName") String displayName,
            @Schema(description = "Parent location display path", example = "Acme Plaza / Penthouse")
            @JsonProperty("parentDisplayPath") String parentDisplayPath,
            @Schema(description = "Alarm category", example = "hvac_general")
            @JsonProperty("category") String category,
            @Schema(description = "Current alarm configuration properties", example = "{ \"isAlarmEnabled\": true, \"isReturnEnabled\": true}")
            @JsonProperty("config") Map<String, Object> config
    ) {
    }

    /**
     * Wrapper returned by countAlarmsForLocationsAndMicroblocks; same shape as
     * LocationCountDataResults but with config-bearing rows.
     */
    public record LocationCountConfigDataResults(
            @Schema(description = "Number of alarms that no longer have a valid alarm source", example="2")
            @JsonProperty("invalidAlarmSourceCount") int invalidAlarmSourceCount,
            @ArraySchema(arraySchema =
            @Schema(implementation = LocationCountConfigData.class, description = "Alarm count configuration data for each location / alarm category."))
            @JsonProperty("locationCountData") Collection<LocationCountConfigData> locationCountData
    ) {
    }


    /**
     * Counts matching alarms grouped per location. Each LocationCount from the manager becomes one
     * LocationCountData row in the manager's order, and the invalid-source count is passed through
     * unchanged.
     */
    public DomainResponse<LocationCountDataResults> countAlarmsForLocations(@NotNull SystemConnection connection, @NotNull AlarmFilterRecord alarmFilterRecord) throws SystemException, ActionExecutionException {
        LocationCountDataResults results = connection.runReadAction(systemAccess -> {
            AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
            AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, alarmFilterRecord).create();
            AlarmManager.AlarmCountResults alarmCountResults = alarmManager.countAlarmsForLocations(alarmFilter);

            List<LocationCountData> resultList = alarmCountResults.locationCounts().stream().map(AlarmApiService::makeLocationCountData).collect(Collectors.toList());

            return new LocationCountDataResults(alarmCountResults.invalidAlarmSourceCount(), resultList);
        });

        return new DomainResponse<>(results);
    }

    @org.jetbrains.annotations.NotNull
    private static LocationCountData makeLocationCountData (LocationCount lc) {
        Location location = lc.location();
        // Locations without an AlarmSource aspect, or whose aspect lookup throws
        // NoSuchAspectException, are reported under the system-info category.
        String category = AlarmCategories.SYSTEM_INFO.getReferenceName();
        if (location.hasAspect(AlarmSource.class)) {
            try {
                AlarmSource alarmSource = location.getAspect(AlarmSource.class);
                category = alarmSource.getCategoryReferenceName();
            } catch (NoSuchAspectException ignored){
            }
        }

        // Stays empty for System locations and for locations whose parent can't be resolved, so
        // the row is still produced instead of the whole count failing.
        String parentDisplayPath = "";
        try {
            if (location.getType() != LocationType.System) {
                parentDisplayPath = location.getParent().getDisplayPath();
            }
        } catch (UnresolvableException ignored) {
        }

        // The location key is its GQL path, such as "#area123" in the schema example.
        return new LocationCountData(location.getGQLPath(), lc.count(),
                location.getDisplayName(),
                parentDisplayPath,
                category
        );
    }

    @org.jetbrains.annotations.NotNull
    private static LocationCountConfigData makeLocationCountConfigData (LocationCount lc, Locale locale) {
        HashMap<String, Object>  configData = new HashMap<>();
        Location location = lc.location();
        LocationType type = location.getType();
        // Nearest ancestor that is not a microblock or microblock component; for any other type
        // this is the location itself.
        Location parentLoc = findEquipment(location);

        boolean canNavigate = true;
        // Only microblocks, their components and equipment can be non-navigable. They are
        // navigable when the location found above carries AttachedEquipment or is a Driver. For an
        // Equipment location the check applies to the location itself, since findEquipment doesn't
        // walk up from it.
        if (type.equals(LocationType.Microblock) ||
                type.equals(LocationType.MicroblockComponent)||
                type.equals(LocationType.Equipment)) {
                    canNavigate = parentLoc.hasAspect(AttachedEquipment.class) || parentLoc.getType() == LocationType.Driver;
        }
        String category = AlarmCategories.SYSTEM_INFO.getReferenceName();
        if (location.hasAspect(AlarmSource.class)) {
            try {
                AlarmSource alarmSource = location.getAspect(AlarmSource.class);
                category = alarmSource.getCategoryReferenceName();
                configData.put("isPotential", alarmSource.isPotential());
                configData.put("isCritical", alarmSource.isCritical());
                configData.put("isAlarmEnabled", alarmSource.isAlarmEnabled());
                configData.put("isReturnEnabled", alarmSource.isReturnEnabled());
                configData.put("doesAlarmNeedAck", alarmSource.doesAlarmNeedAck());
                configData.put("doesReturnNeedAck", alarmSource.doesReturnNeedAck());

                // The sample alarm text needs the core node behind the location, so locations of
                // any other implementation get no sampleAlarmText entry.
                if (location instanceof CoreNodeLocationInternal coreNodeLocation) {
                    EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(coreNodeLocation.getNode());
                    // A non-navigable source gets the Invalid_Alarm_Source text in the given
                    // locale instead of the configured alarm text.
                    if (canNavigate) {
                        configData.put("sampleAlarmText", eventConfigManager.getAlarmText());
                    } else {
                        configData.put("sampleAlarmText", StaticTextLookup.lookup(locale, "Invalid_Alarm_Source"));
                    }
                }
            } catch (NoSuchAspectException | CJException ignored){
            }
        }

        // Same parent path rule as makeLocationCountData: empty for System locations or when the
        // parent can't be resolved.
        String parentDisplayPath = "";
        try {
            if (type != LocationType.System) {
                parentDisplayPath = location.getParent().getDisplayPath();
            }
        } catch (UnresolvableException ignored) {
        }

        return new LocationCountConfigData(location.getGQLPath(), type, canNavigate, lc.count(),
                location.getDisplayName(),
                parentDisplayPath,
                category,
                configData
        );
    }

    /**
     * Walks up the parent chain while the current location is a microblock or microblock
     * component; for example microblock component, then microblock, then equipment returns the
     * equipment. If a parent can't be resolved the walk stops and returns the last location
     * reached, which may still be a microblock.
     */
    private static Location findEquipment(Location location) {
        // Walk up past microblocks and their components to reach the owning equipment
        Location parentLoc = location;
        while (parentLoc.getType().equals(LocationType.Microblock) ||
                parentLoc.getType().equals(LocationType.MicroblockComponent)) {
            try {
                parentLoc = parentLoc.getParent();
            } catch (UnresolvableException e) {
                break;
            }
        }
        return parentLoc;
    }

    /**
     * Per-location counts that include microblock-level sources, with configuration data for each
     * row. The operator's locale is read once per row and is used only for the invalid-source
     * sample text.
     */
    public DomainResponse<LocationCountConfigDataResults>
        countAlarmsForLocationsAndMicroblocks(@NotNull SystemConnection connection,
                                              @NotNull AlarmFilterRecord alarmFilterRecord)
                throws SystemException, ActionExecutionException {
        LocationCountConfigDataResults results = connection.runReadAction(systemAccess -> {
            AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
            AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, alarmFilterRecord).create();
            AlarmManager.AlarmCountResults alarmCountResults = alarmManager.countAlarmsForLocationsAndMicroblocks(alarmFilter);

            List<LocationCountConfigData> resultList = alarmCountResults.locationCounts().stream().
                    map(lc -> makeLocationCountConfigData(lc, connection.getOperator().getLocale())).
                    collect(Collectors.toList());

            return new LocationCountConfigDataResults(alarmCountResults.invalidAlarmSourceCount(), resultList);
        });

        return new DomainResponse<>(results);
    }

    /**
     * Returns how many matching alarms are in each AlarmTransitionState, as counted by the
     * manager.
     */
    public DomainResponse<Map<AlarmTransitionState, Integer>> countAlarmTypes(@NotNull SystemConnection connection, @NotNull AlarmFilterRecord alarmFilterRecord) throws SystemException, ActionExecutionException {
        Map<AlarmTransitionState, Integer>  result = connection.runReadAction(systemAccess -> {
            AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
            AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, alarmFilterRecord).create();
            return alarmManager.countAlarmTypes(alarmFilter);
        });

        return new DomainResponse<>(result);
    }

    /**
     * Returns one page of alarms. size bounds the page: limit 0 gives 1000, limit 5000 gives 1000,
     * limit 50 gives 50. A previousPageId in the filter means the caller is paging back, so alarms
     * are read in reverse and later put back in order by createPagedResponse.
     */
    public DomainResponse<AlarmQueryRecord> filterAlarms(@NotNull SystemConnection connection, @NotNull AlarmFilterRecord alarmFilterRecord, int limit) throws SystemException, ActionExecutionException {
        final int size;
        if ( limit == 0 || limit > BATCH_LIMIT) {
            size = BATCH_LIMIT;
        } else {
            size = limit;
        }
        boolean reverse = (alarmFilterRecord.previousPageId != null);
        // Carries the page out of the lambda, since a local variable can't be assigned from inside
        // it.
        AtomicReference<AlarmQueryRecord> rval = new AtomicReference<>();

        final List<String> messages = new ArrayList<>();
        connection.runReadAction((ReadAction) access -> {
            AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
            AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, alarmFilterRecord).create();

            List<AlarmRecord> alarms = new ArrayList<>();
            Iterator<Alarm> iterator = !reverse ? alarmManager.getAlarms(alarmFilter) : alarmManager.getAlarmsReversed(alarmFilter);
            int i = 0;
            // Stops after size alarms; the hasNext call that follows then tells whether another
            // page exists without reading it. A negative limit passes through as size and reads
            // nothing.
            while (iterator.hasNext() && size > i) {
                i++;
                Alarm alarm = iterator.next();
                alarms.add(new AlarmRecord(alarm));
            }
            rval.set(createPagedResponse(alarmFilterRecord, alarms, iterator.hasNext(), reverse));
        });

        DomainResponse<AlarmQueryRecord> response = new DomainResponse<>(rval.get());
        response.setMessages(messages);
        return response;
    }

    public DomainResponse<List<AlarmCategoryRecord>> getCategories(@NotNull SystemConnection connection) {
        Locale locale = connection.getOperator().getLocale();
        // Lists every category known to the manager, named in the operator's locale; this call
        // runs without a read action.
        Collection<AlarmCategory> allCategories = AlarmManager.getAlarmManager(connection).categories().getAll();
        List<AlarmCategoryRecord> results = allCategories.stream().map(alarmCategory -> mapCategory(alarmCategory, locale)).collect(Collectors.toList());
        return new DomainResponse<>(results);
    }

    /**
     * Copies a category into a record with its name in the given locale; isSystem is true only for
     * categories in AlarmCategories.SYSTEM_CATEGORIES.
     */
    private AlarmCategoryRecord mapCategory(AlarmCategory cat, Locale locale) {
        AlarmCategoryRecord rec= new AlarmCategoryRecord();
        rec.referenceName = cat.getReferenceName();
        rec.displayName = cat.getCategoryName(locale);
        rec.iconImagePath = cat.getIconImagePath();
        rec.isSystem = AlarmCategories.SYSTEM_CATEGORIES.contains(cat);
        return rec;
    }

    /**
     * Like getCategories, but limited to the categories viewable at the location that locId
     * resolves to as a geographic or network location. The response itself is built inside the
     * read action and returned from it.
     */
    public DomainResponse<List<AlarmCategoryRecord>> getLocationCategories(@NotNull SystemConnection connection, @NotNull String locId) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            Locale locale = connection.getOperator().getLocale();
            Location location = new LocationHelper().getGeoOrNetLocation(locId, systemAccess);

            Collection<AlarmCategory> allCategories = AlarmManager.getAlarmManager(connection).categories().getViewable(location);
            List<AlarmCategoryRecord> results = allCategories.stream().map(alarmCategory -> mapCategory(alarmCategory, locale)).collect(Collectors.toList());
            return new DomainResponse<>(results);
        });
    }


    /**
     * Alarm source settings of one location as returned by getConfiguration.
     */
    @Schema(description = "Alarm source configuration data")
    public record ConfigurationData( @Schema(description = "Location path", example = "#area123")
                                           @JsonProperty("location") String location,
                                           @Schema(description = "Alarm category reference name", example="hvac_critical")
                                           @JsonProperty("category") String category,
                                           @Schema(description = "Is potential alarm source", example="true")
                                           @JsonProperty("isPotential") boolean isPotential,
                                           @Schema(description = "Is the alarm enabled", example="true")
                                           @JsonProperty("isAlarmEnabled") boolean isAlarmEnabled,
                                           @Schema(description = "Is return to normal enabled", example="false")
                                           @JsonProperty("isReturnEnabled") boolean isReturnEnabled,
                                           @Schema(description = "Does the alarm need operator acknowledgement", example="true")
                                           @JsonProperty("doesAlarmNeedAck") boolean doesAlarmNeedAck,
                                           @Schema(description = "Does the return to normal need operator acknowledgement", example="false")
                                           @JsonProperty("doesReturnNeedAck") boolean doesReturnNeedAck
                                           ){
    }

    /**
     * Reads the AlarmSource settings of the location named by locId. There is no hasAspect check
     * or catch here, so any failure while resolving the location or its aspect is not handled in
     * this method.
     */
    public DomainResponse<ConfigurationData> getConfiguration(@NotNull SystemConnection connection, @NotNull String locId)
            throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            Location location = new LocationHelper().getGeoOrNetLocation(locId, systemAccess);
            AlarmSource alarmSource = location.getAspect(AlarmSource.class);
            ConfigurationData configurationData = new ConfigurationData(
                    location.getGQLPath(),
                    alarmSource.getCategoryReferenceName(),
                    alarmSource.isPotential(),
                    alarmSource.isAlarmEnabled(),
                    alarmSource.isReturnEnabled(),
                    alarmSource.doesAlarmNeedAck(),
                    alarmSource.doesReturnNeedAck()
            );
            return new DomainResponse<>(configurationData);
        });
    }


    @SuppressWarnings("ConstantConditions")
    AlarmQueryRecord createPagedResponse(AlarmFilterRecord startingRecord, List<AlarmRecord> alarms, boolean hasMore, boolean isReversed) {

        boolean byReceiptTime = startingRecord.fromReceiptDate != null || startingRecord.toReceiptDate != null;

        AlarmQueryRecord response = new AlarmQueryRecord();
        if (isReversed) {
            // Puts a backward-read page into the same order a forward read would give, so first
            // and last below mean the same in both directions.
            Collections.reverse(alarms);
        }
        response.alarms = alarms;

        // A non-empty reversed page always offers a next link because it was reached by going back
        // from a later page. The next cursor is the last alarm in display order.
        if (!alarms.isEmpty() && (hasMore || isReversed)) {
            AlarmFilterRecord nextRecord = cloneRecord(startingRecord);
            AlarmRecord alarmRecord = alarms.get(alarms.size() - 1);
            nextRecord.nextPageId = getNextPageId(byReceiptTime, alarmRecord);
            response.next = nextRecord;
        }

        // A previous link exists only if the request already carried a cursor, so the first page
        // never gets one. Its cursor comes from the first alarm in display order.
        if (!alarms.isEmpty() && (startingRecord.previousPageId != null || startingRecord.nextPageId != null)) {
            AlarmFilterRecord prevRecord = cloneRecord(startingRecord);
            if (isReversed) {
                // When paging back, more alarms beyond this page mean an earlier page still
                // exists. With none left, previousPageId is null and no previous link is returned,
                // though the next link is still set.
                prevRecord.previousPageId = hasMore ? getNextPageId(byReceiptTime, response.alarms.get(0)) : null;
            } else {
                prevRecord.previousPageId = getNextPageId(byReceiptTime, response.alarms.get(0));
            }
            response.previous = prevRecord.previousPageId != null ? prevRecord : null;
        }
        return response;
    }

    /**
     * byReceiptTime picks which field the following request resumes from, and both links of one
     * response use the same choice.
     */
    private static String getNextPageId(boolean byReceiptTime, AlarmRecord alarmRecord) {
        return byReceiptTime ? alarmRecord.receiptTime.toString() : alarmRecord.alarmId;
    }

    /**
     * Copies the filter criteria but not nextPageId or previousPageId, so each link carries only
     * the one cursor set in createPagedResponse. A field of AlarmFilterRecord that is not assigned
     * here is dropped from both links.
     */
    private AlarmFilterRecord cloneRecord(AlarmFilterRecord alarmFilterRecord) {
        AlarmFilterRecord clone = new AlarmFilterRecord();
        clone.fromAlarm = alarmFilterRecord.fromAlarm;
        clone.toAlarm = alarmFilterRecord.toAlarm;
        clone.fromClusive = alarmFilterRecord.fromClusive;
        clone.toClusive = alarmFilterRecord.toClusive;
        clone.location = alarmFilterRecord.location;
        clone.atLocationOnly = alarmFilterRecord.atLocationOnly;
        clone.fromDate = alarmFilterRecord.fromDate;
        clone.toDate = alarmFilterRecord.toDate;
        clone.activeAtDate = alarmFilterRecord.activeAtDate;
        clone.activeAtReversed = alarmFilterRecord.activeAtReversed;
        clone.fromReceiptDate = alarmFilterRecord.fromReceiptDate;
        clone.fromReceiptClusive = alarmFilterRecord.fromReceiptClusive;
        clone.toReceiptDate = alarmFilterRecord.toReceiptDate;
        clone.toReceiptClusive = alarmFilterRecord.toReceiptClusive;
        clone.byAcknowledgePending = alarmFilterRecord.byAcknowledgePending;
        clone.byReturnToNormalPending = alarmFilterRecord.byReturnToNormalPending;
        clone.byClosed = alarmFilterRecord.byClosed;
        clone.excludeCategories = alarmFilterRecord.excludeCategories;
        clone.includeCategories = alarmFilterRecord.includeCategories;
        clone.fromStates = alarmFilterRecord.fromStates;
        clone.toStates = alarmFilterRecord.toStates;
        clone.isCritical = alarmFilterRecord.isCritical;
        return clone;
    }

    /**
     * Returns every alarm in the incident group of the alarm named by alarmId, with the group's
     * return-to-normal and closed state. The alarm lookup happens before the read action; only
     * reading the group's members and flags runs inside it.
     */
    public DomainResponse<IncidentGroupRecord> getIncidentGroup(@NotNull SystemConnection connection, @org.jetbrains.annotations.NotNull String alarmId) throws UnresolvableException, SystemException, ActionExecutionException {
        Alarm baseAlarm = AlarmManager.getAlarmManager(connection).lookup(alarmId);
        IncidentGroup incidentGroup = baseAlarm.getIncidentGroup();
        IncidentGroupRecord rec = new IncidentGroupRecord();

        connection.runReadAction((ReadAction) systemAccess -> {
            rec.alarms = new ArrayList<>();
            for (Alarm alarm : incidentGroup.getAlarms()) {
                rec.alarms.add(new AlarmRecord(alarm));
            }
            rec.isConfiguredToReturnToNormal = incidentGroup.isConfiguredToReturnToNormal();
            rec.isReturnedToNormal = incidentGroup.isReturnedToNormal();
            rec.isClosed = incidentGroup.isClosed();
            // closedTime is only filled for a closed group and is left unset otherwise.
            if (rec.isClosed) {
                rec.closedTime = AlarmRecord.convertDate(incidentGroup.getClosedTime());
            }
        });
        return new DomainResponse<>(rec);
    }
}
