package com.callazo.green.core.event;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is designed to encapsulate the functionality required to determine/fetch/set the alarm settings.
 * The constructor for the EventConfigManager will find and encapsulate the alarm sources contained on or underneath
 * the given locationNode.  All of the methods will use the set of alarm sources gathered by the EventConfigManager
 * constructor.
 *
 * Obviously, the information encapsulated in the instances of this class can be out-dated if any nodes have been
 * removed/added or category assignments to changed since the time the EventConfigManager was constructed.
 */
public class EventConfigManager {

    public static String ALL_SELECTED = " ~*_ALL_*~ ";
    private static final CJTrace trace = new CJTrace(EventConfigManager.class);


    public static final int VIEW_TAB = 1;
    public static final int MESSAGES_TAB = 2;
    public static final int ACTIONS_TAB = 3;
    public static final int OTHER_TAB = 4;


    private CoreNode locationNode; // location node
    private Map pointInfoMap; // maps location dbids to list of PointData items
    private boolean hasBitAlarmSrc = false;


    /**
     * Create an EventConfigManager at the given locationNode.  The locations at which an EventConfigManager can be
     * created include: an alarm source, any equipment container, or any ancestor (of any equipment or alarm sources)
     * @param node the location for the created EventConfigManager
     * @throws CJException when something goes wrong during the construction of the EventConfigManager
     */
    EventConfigManager(CoreNode node) throws CJException {
        locationNode = node;
        pointInfoMap = new HashMap();
        EventPointCache cache = EventPointCache.getInstance();

        // For a node of type 500, the constructor works on the child of its equipment that has the
        // same reference name. Every category test below applies to that child, not to the node
        // that was passed in.
        if (locationNode.getNodeType() == 500) {
            String alertMBRefName = locationNode.getReferenceName();
            locationNode = locationNode.findMyEquipment().getChild(alertMBRefName);
        }

        // if the locationNode is an alarm source, gather the alarm sources on and beneath it directly
        if (locationNode.isInCategory(64) ||
            locationNode.isInCategory(1024) ||
            locationNode.getNodeType() == 108) {

            AlarmSourceFinder finder = new AlarmSourceFinder();
            finder.start(locationNode);

            List pointDataList = new ArrayList();
            for (Iterator it = finder.results.iterator(); it.hasNext(); ) {
                Long alarmSrcDbid = (Long) it.next();
                EventPointCache.PointData data = cache.getAlarmSrcPointData(alarmSrcDbid);
                if (data != null) {
                    pointDataList.add(data);
                }
            }

            pointInfoMap.put(locationNode.getDbidObject(), pointDataList);
        } else if (locationNode.isInCategory(8192) ||
                   locationNode.isInCategory(1048576)) {
            //locationNode is a single equipment or a bit alarm source
            hasBitAlarmSrc = hasBitAlarmSource(locationNode);
            Long eqDbid = locationNode.getDbidObject();
            // Discovered equipment gets no map entry, so it contributes no alarm sources to any
            // method of this class.
            if (!locationNode.isDiscovered()) {
                pointInfoMap.put(eqDbid, cache.getPointData(eqDbid));
            }
        } else {
            // locationNode is neither an equipment nor an alarm source; search beneath it for equipment nodes
            EquipmentFinder finder = new EquipmentFinder(-1);
            finder.start(locationNode);
            hasBitAlarmSrc = finder.hasBitAlarmSrc;
            for (Iterator it = finder.results.iterator(); it.hasNext(); ) {
                Long eqDbid = (Long) it.next();
                CoreNode eqNode = locationNode.getSession().getNode(eqDbid);
                // The same discovered-equipment exclusion as the single-equipment branch, here
                // applied to each piece of equipment found.
                if (!eqNode.isDiscovered()) {
                    pointInfoMap.put(eqDbid, cache.getPointData(eqDbid));
                }
            }
        }

    }

    /**
     * get the total number of alarm sources that are being managed by the EventConfigManager
     * @return 0 or greater
     */
    public int getAlarmSourceCount() {
        // Sums the list sizes across all keys. The result is 0 when the map is empty, for example
        // when only discovered equipment was found.
        int count = 0;
        for (Iterator it = pointInfoMap.values().iterator(); it.hasNext(); ) {
            count += ((List) it.next()).size();
        }
        return count;
    }


    /**
     * Creates a new CoreNode for the EventNotes container under the given parent node.
     * If it already exists, the new CoreNode returned points to the existing EventNotes container
     *
     * @param parent the node to which the EventNotes container will be added
     * @return "/defs/core/~notes" cloned and added as a child of the parent node
     */
    public static CoreNode getOrCreateEventNotes(CoreNode parent) {
        // Looks up an existing container first, so repeated calls reuse it instead of cloning a
        // second copy.
        try {
            return parent.getChild(RefName.EVENT_NOTES);
        } catch (CoreNotFoundException ignored) { /* notes container does not exist */ }

        CoreNode cloneSrc = parent.getSession().getExpectedNode("/defs/core/~notes");
        return cloneSrc.clone(parent);
    }

    /**
     * Creates a new CoreNode for the Notifications container under the given parent node.
     * If it already exists, the new CoreNode returned points to the existing Notifications container
     *
     * @param parent the node to which the Notifications container will be added
     * @return "/defs/core/~notifications" cloned and added as a child of the parent node
     */
    public static CoreNode getOrCreateEventNotifications(CoreNode parent) {
        try {
            return parent.getChild(RefName.NOTIFICATIONS);
        } catch (CoreNotFoundException ignored) { /* notification container does not exist */ }

        CoreNode cloneSrc = parent.getSession().getExpectedNode("/defs/core/~notifications");
        return cloneSrc.clone(parent);
    }


    /**
     * Sets the alarm category of all alarm sources associated with the locationNode that have one of the given
     * source names to the given eventTypeRefName.  When the privilege to change an associated equipment is
     * missing, its remaining alarm sources are skipped and the path of the equipment node is added to the
     * resulting list.
     *
     * @param uSession used to open a writable CoreDataSession to set the alarm settings
     * @param sourceNames the source names of the alarm sources to edit; null to edit all of them
     * @param eventTypeRefName the refname of the EventType category to use for all points in the pointInfoMap
     * @param reason text that represents the reason why the event type is being updated
     * @return a collection of equipment names that the given eventTypeRef could not be applied
     * @throws CJException Error processing request
     */
    public List setEventType(UserSession uSession, Set sourceNames, String eventTypeRefName, String reason) throws CJException {
        // One writable session is opened and committed for each equipment key. A failure on a
        // later key does not roll back commits already made for earlier keys.
        List unprivilegedEqs = new ArrayList();
        AuditLog auditLog = null;
        for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
            Long dbid = (Long) it.next();
            List pointDataList = (List) pointInfoMap.get(dbid);

            CoreDataSession tempSession = null;
            try {
                tempSession = CoreDataSession.open(uSession, 1);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();
                    if (sourceNames == null || sourceNames.contains(pointData.displayName)) {
                        // Privilege is checked for each point, but it belongs to the equipment.
                        // The first denial records the path and breaks, skipping the rest of that
                        // equipment's points, and the points already changed are still committed.
                        if (eqNode.hasFuncPriv(106)) {
                            CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                            String currentReason = "";
                            // A null reason leaves the reason empty. A supplied reason is used
                            // only when the equipment requires one.
                            if(reason != null){
                                currentReason = eqNode.getRequiresChangeReason() ? reason : "";
                            }
                            EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                            // Sources already in the target category are skipped. The audit
                            // transaction is started lazily, so a call that changes nothing writes
                            // no audit entry.
                            if (!adapter.getCategory().equals(eventTypeRefName)) {
                                if (auditLog == null) {
                                    auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm category", currentReason);
                                }
                                // Each new session needs the shared audit log attached once,
                                // before its first change.
                                if (tempSession.getAuditLog() == null) {
                                    tempSession.setAuditLog(auditLog);
                                }
                                auditLog.addReason(currentReason);
                                adapter.setCategory(eventTypeRefName);
                            }
                        } else {
                            unprivilegedEqs.add(eqNode.getFullPath());
                            break;
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }

        if (auditLog != null) {
            auditLog.close();
        }
        return unprivilegedEqs;
    }


    /**
     * This method will set all of the associated equipment node's (from the pointInfoMap) associated alarm sources,
     * identified by the given eventTypeRef and sourceNames, to the alarmSetting passed in.  If an associated
     * equipment is deficient the setter privilege, then the name of the equipment will be added to the collection
     * returned.  This will continue until all associated equipment/alarm sources (that satisfy the event type as well
     * as the source name) have been processed.
     *
     * @param uSession used to open the writable CoreDataSession to set the alarm settings
     * @param eventTypes used to identify which of the points in the pointInfoMap should have their alarmSetting updated
     * @param sourceNames used to identify which of the points in the pointInfoMap should have their alarmSetting updated
     * @param alarmSettings the setting data that contains the user's changes
     * @param unprivilegedEqs a collection that the method will add equipment node's names while processing the request
     * @param oldStyleTmplSrcs a collection that the method will add alarm source names when the alarmSetting cannot be set
     * @param partlyConfigurableSrcs a collection that the method will add alarm source names when the alarmSetting is partly set
     */
    public void setAlarmSettings(UserSession uSession, Collection eventTypes, Collection sourceNames, List alarmSettings, Set unprivilegedEqs, Set oldStyleTmplSrcs, Set partlyConfigurableSrcs) throws CJException {

        // Unlike the template and category setters, this audit transaction is always started, even
        // when no setting ends up changing.
        AuditLog auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm enable/disable settings", "");

        for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
            Long dbid = (Long) it.next();
            List pointDataList = (List) pointInfoMap.get(dbid);
            CoreDataSession tempSession = null;
            try {
                tempSession = CoreDataSession.open(uSession, 1);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                // Runs before the session switches to field data, so any parameter mismatch is
                // handled on the database view first.
                GlobalFind.checkAndLeaveParamMismatch(eqNode);

                tempSession.useFieldDataSession();
                tempSession.setAuditLog(auditLog);

                for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();
                    if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                        (sourceNames == null || sourceNames.contains(pointData.displayName))) {

                        // An unprivileged equipment is added once for each matching point. The set
                        // removes the duplicate paths, and the loop goes on because there is no
                        // break.
                        if (eqNode.hasFuncPriv(103)) {

                            CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                            EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                            for (Iterator it3 = alarmSettings.iterator(); it3.hasNext(); ) {
                                AlarmSetting setting = (AlarmSetting) it3.next();
                                setAlarmSetting(adapter, setting, oldStyleTmplSrcs, partlyConfigurableSrcs);
                            }
                        } else {
                            unprivilegedEqs.add(eqNode.getDisplayPath(100));
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }

        if (auditLog != null) {
            auditLog.close();
        }
    }


    /**
     * @param adapter the adapter to process
     * @param setting the user's changes
     * @param oldStyleTmplSrcs a collection that the method will add alarm source names when the alarm setting cannot be set
     * @param partlyConfigurableSrcs a collection that the method will add alarm source names when the alarm setting is not configurable
     */
    private void setAlarmSetting(EventAdapter adapter, AlarmSetting setting, Set oldStyleTmplSrcs, Set partlyConfigurableSrcs) {
        // Only the value 1 (ALL) means true; any other value, including NONE, clears the flag. A
        // setting still at UNINIT or SOME would therefore also clear it.
        boolean value = (setting.value == 1);
        switch (setting.getType()) {
            case AlarmSetting.ALARM_ENABLED:
                // A source whose flag is not configurable is reported in partlyConfigurableSrcs
                // and left unchanged, instead of failing the whole request.
                if (adapter.isAlarmEnabledConfigurable()) {
                    adapter.setAlarmEnabled(value);
                } else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                return;
            case AlarmSetting.RETURN_ENABLED:
                if (adapter.isReturnEnabledConfigurable()) {
                    adapter.setReturnEnabled(value);
                } else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                return;
            case AlarmSetting.CRITICAL:
                if (adapter.isCriticalConfigurable()) {
                    // setCritical returns false when the template cannot take the change, and that
                    // source is then reported in oldStyleTmplSrcs. The acknowledge cases below
                    // follow the same rule, but they have no configurability check first.
                    if (!adapter.setCritical(value)) {
                        oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                    }
                } else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                return;
            case AlarmSetting.ALARM_NEEDS_ACK:
                if (!adapter.setAlarmNeedsAck(value)) {
                    oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                return;
            case AlarmSetting.RETURN_NEEDS_ACK:
                if (!adapter.setReturnNeedsAck(value)) {
                    oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                return;
        }

        // Reached only for a type outside 1 to 5, because every matching case returns above.
        throw new CJRuntimeException("Unexpected Alarm Setting type");
    }


    /**
     *
     * @param source the CoreNode that has dynamic data
     * @param child the dynamic data that needs to be polled
     * @return the value of the dynamic data that was polled
     * @throws CJException CJException if the child of the source is dynamic data and cannot be made fresh OR if the child
     *                     of the source is not dynamic data.
     */
    private boolean makeChildFresh(CoreNode source, String child) throws CJException {

        if (source.hasChild(child)) {
            CoreNode node = source.getChild(child);
            if ( node.makeFresh(5) ) {
                return node.getBooleanAttribute(CoreNode.VALUE, false);
            }
        }

        throw new CJException("Value of " + child + " is unknown");
    }

    private boolean isModeledObject(CoreNode eventSource) {
        if (eventSource.isInCategory(16384)) {
            CoreObjectNode obNode = (CoreObjectNode) eventSource;
            if ( obNode.isModeledObject() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the Alarm Setting information (alarm enabled, return enabled, critical, etc) associated with the
     * locationNode and the passed in event types and source names.  The returned List will has a 0 index that contains
     * the ALARM_ENABLED settings for all associated points, a 1 index that contains RETURN_ENABLED settings for all
     * associated points, a 2 index that contains CRITICAL settings for all associated points, etc.
     *
     * The value attribute of the AlarmSetting will be: ALL, SOME, NONE or UNKNOWN.  Whereas
     *    ALL - setting is enabled for all applicable events
     *    SOME - setting is enabled for some, but not all, applicable events
     *    NONE - setting is disabled for all applicable events
     *    UNKNOWN - setting value is not known for applicable events
     *
     * @param eventTypes the event types to examine when determining the values of the alarm settings
     * @param sourceNames the source names to examine when determining the values of the alarm settings
     * @param makeFresh true if the dynamic alarm source attributes should have their values polled
     * @return the list of AlarmSetting information for the events that are associated with the locationNode
     *         and the passed in eventTypes and sourceNames
     * @throws CJException Error getting alarm settings
     */
    public List getAlarmSettings(Collection eventTypes, Collection sourceNames, boolean makeFresh) throws CJException {

        AlarmSetting alarmEnabled = new AlarmSetting(AlarmSetting.ALARM_ENABLED);
        AlarmSetting rtnEnabled = new AlarmSetting(AlarmSetting.RETURN_ENABLED);
        AlarmSetting critical = new AlarmSetting(AlarmSetting.CRITICAL);
        AlarmSetting alarmNeedsAck = new AlarmSetting(AlarmSetting.ALARM_NEEDS_ACK);
        AlarmSetting rtnNeedsAck = new AlarmSetting(AlarmSetting.RETURN_NEEDS_ACK);


        CoreDataSession tempSession = null;
        try {
            tempSession = CoreDataSession.open();

            // iterate through the associated objects (or the pointInfoMap keySet) and examine how the
            // alarm settings are currently enabled
            for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
                Long dbid = (Long) it.next();

                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();

				// needsValueFromField is reset for each equipment key, but useFieldDataSession is
				// never undone on the shared session. Once one equipment switches the session to
				// field data, every later equipment is read through it too.
				boolean needsValueFromField = false;
                if ( makeFresh && ((CoreEquipmentNode) eqNode).isProgramModeled()) { // for extended modeled equipment
                    needsValueFromField = true;
                    tempSession.useFieldDataSession();
                }

                //. gather the point data associated with the equipment node/s
                List pointDataList = (List) pointInfoMap.get(dbid);
                for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();

                    // if the event type or the source name from the pointDataList is not on the lists passed in to the method,
                    // then this PointData can be skipped.
                    if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                        (sourceNames == null || sourceNames.contains(pointData.displayName))) {

                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);

                        // modeled objects need their values from the field when makeFresh is true
                        if ( makeFresh && isModeledObject(eventSource) ) {
                            needsValueFromField = true;
                            tempSession.useFieldDataSession();
                        }

                        if (needsValueFromField) {
                            try {
                                makeChildFresh(eventSource, "event_enable");
                            } catch (CJException e) {
                                if (trace.on) {
                                    trace.info("Could not make values fresh.  Alarm setting will remain UNKNOWN. ", e);
                                }
                            }
                        }

                        //. set all of the Alarm Settings flags according to the source node's settings
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);

                        alarmEnabled.value = getAlarmSettingValue(adapter, alarmEnabled);
                        rtnEnabled.value = getAlarmSettingValue(adapter, rtnEnabled);
                        critical.value = getAlarmSettingValue(adapter, critical);
                        alarmNeedsAck.value = getAlarmSettingValue(adapter, alarmNeedsAck);
                        rtnNeedsAck.value = getAlarmSettingValue(adapter, rtnNeedsAck);

                    }
                }

                // when all these settings values are set to SOME or UNKNOWN, there is no need to
                // examine the remaining locations under the given locationNode/Equipment
                if ((alarmEnabled.value == -1 || alarmEnabled.value == 2) &&
                    (rtnEnabled.value == -1 || rtnEnabled.value == 2) &&
                    (critical.value == -1 || critical.value == 2) &&
                    (alarmNeedsAck.value == -1 || alarmNeedsAck.value == 2) &&
                    (rtnNeedsAck.value == -1 || rtnNeedsAck.value == 2)) {
                    // The loop can stop here because every setting has reached a final state.
                    // Later equipment cannot change a SOME or UNKNOWN result, so skipping the
                    // remaining keys does not alter what is returned.
                    break;
                }
            }
        } finally {
            if (tempSession != null) {
                tempSession.close();
            }
        }

        // lay out the return list of alarm settings according the indices
        // describe (note the order represents the various associated indices)
        List alarmSettings = new ArrayList(5);
        alarmSettings.add(alarmEnabled);
        alarmSettings.add(rtnEnabled);
        alarmSettings.add(critical);
        alarmSettings.add(alarmNeedsAck);
        alarmSettings.add(rtnNeedsAck);

        return alarmSettings;
    }



    private int getAlarmSettingValue(EventAdapter adapter, AlarmSetting setting) {

        int currSetting = setting.value;

        // SOME and UNKNOWN can no longer change, so the adapter is not read again. This also keeps
        // a failing read from being repeated on every later source.
        if (currSetting == AlarmSetting.SOME || currSetting == AlarmSetting.UNKNOWN) {
            return currSetting;
        }

        int newSetting;
        try {
            switch (setting.type) {
                case AlarmSetting.ALARM_ENABLED:
                    newSetting = adapter.isAlarmEnabled() ? AlarmSetting.ALL : AlarmSetting.NONE;
                    break;
                case AlarmSetting.RETURN_ENABLED:
                    newSetting = adapter.isReturnEnabled() ? AlarmSetting.ALL : AlarmSetting.NONE;
                    break;
                case AlarmSetting.CRITICAL:
                    newSetting = adapter.isCritical() ? AlarmSetting.ALL : AlarmSetting.NONE;
                    break;
                case AlarmSetting.ALARM_NEEDS_ACK:
                    newSetting = adapter.doesAlarmNeedAck() ? AlarmSetting.ALL : AlarmSetting.NONE;
                    break;
                case AlarmSetting.RETURN_NEEDS_ACK:
                    newSetting = adapter.doesReturnNeedAck() ? AlarmSetting.ALL : AlarmSetting.NONE;
                    break;
                default:
                    newSetting = AlarmSetting.UNKNOWN;
                    CJProduct.logFault("Unexpected alarm setting type :" + setting.type);
                    break;
            }
        } catch (CJDataValueException e) {
            newSetting = AlarmSetting.UNKNOWN;
        }

        // The first source replaces UNINIT directly. A read that fails or has an unexpected type
        // yields UNKNOWN, and UNKNOWN is sticky from then on, because the early return above keeps
        // any later source from changing it.
        if (currSetting == AlarmSetting.UNINIT || newSetting == AlarmSetting.UNKNOWN) {
            return newSetting;
        } else if (currSetting != newSetting) {
            // value for current alarm setting is diff than some other alarm associated with the lowest equipment
            currSetting = AlarmSetting.SOME;
        }

        return currSetting;
    }

    /**
     * This method will return a list of all of the event sources associated with the locationNode after
     * filtering on the event types as well as the source names
     * @param session the read only CoreDataSession used to create the list of event source CoreNodes
     * @param eventTypes used as part of the criteria for adding the event source to the list
     * @param sourceNames used as part of the criteria for adding the event source to the list
     * @param threshold the maximum number of elements that will be returned  by this method
     * @return the list of CoreNodes that corresponds to the alarm sources that are associated with the locationNode.
     * @throws CoreNotFoundException when a CoreNode cannot be found
     */
    public List getEventSources(CoreDataSession session, Collection eventTypes, Collection sourceNames, int threshold) throws CoreNotFoundException {
        // Only a read-only session is accepted, since the nodes returned are bound to the caller's
        // session.
        if (!session.isReadonly()) {
            throw new IllegalArgumentException("The CoreDataSession should be a read only session");
        }
        List allEventSources = new ArrayList();
        // The threshold is checked in both loop conditions, so at most threshold nodes are
        // returned. A threshold of zero or less returns an empty list without any lookups.
        for (Iterator it = pointInfoMap.keySet().iterator(); threshold > 0 && it.hasNext(); ) {

            List pointDataList = (List) pointInfoMap.get(it.next());
            for (Iterator it2 = pointDataList.iterator(); threshold > 0 && it2.hasNext(); ) {
                EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();

                if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                    (sourceNames == null || sourceNames.contains(pointData.displayName))) {

                    CoreNode eventSourceNode = session.getNode(pointData.dbidObject);
                    allEventSources.add(eventSourceNode);
                    threshold--;
                }
            }
        }
        return allEventSources;
    }


    /**
     * This method will return a list of all of the event sources associated with the locationNode after
     * filtering on the event types as well as the source names
     * @param session the read only CoreDataSession used to create the list of event source CoreNodes
     * @param eventTypes used as part of the criteria for adding the event source to the list
     * @param sourceNames used as part of the criteria for adding the event source to the list
     * @return the list of CoreNodes that corresponds to the alarm sources that are associated with the locationNode.
     * @throws CoreNotFoundException when a CoreNode cannot be found
     */
    public List getEventSources(CoreDataSession session, Collection eventTypes, Collection sourceNames) throws CoreNotFoundException {
        return getEventSources(session, eventTypes, sourceNames, Integer.MAX_VALUE);
    }


    /**
     * This method returns a Set of all the event type refnames present in locationNode subtree.
     * For BitAlarm points, the event type refname is same as bit category refname.
     *
     * @param tabType EventConfigManager tab index. see the VIEW_TAB, MESSAGES_TAB ,..
     * @return the set of event type refnames present in locationNode subtree
     */
    public Set getEventTypes(int tabType) {

        Set types;

        // Heat Sentinel nodes under the location widen the list to every category in the system,
        // and the subtree's own types are skipped.
        if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB || tabType == MESSAGES_TAB)
                && !HSUtil.getHSServNodes(locationNode).isEmpty()) {
            //Heat Sentinel nodes exist. Use all event types in the system
            types = getAllEventTypesInSystem(locationNode.getSession());
        } else {
            // Returns a new TreeSet, so the additions below do not touch shared state.
            types = getEventTypes(null, null);

            if (tabType == VIEW_TAB && !locationNode.isInEquipment()) {//For locationNode as geoOrg
                types.add(RefName.EVENT_CAT_SYSTEM_INFO.toString());
            }

            if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB) && locationNode == locationNode.getSession().getSystemLocation()) {
                //at system_location
                types.add(RefName.EVENT_CAT_SYSTEM_ERROR.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString());
            }
        }
        if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB || tabType == MESSAGES_TAB)
                && hasBitAlarmSrc) {
            types.addAll(CMnetBitAdapter.getAllBitCategories());
        }

        return types;
    }


    /*
       This method takes the reference names of all event types in the event categories.
     */
    private static Set getAllEventTypesInSystem(CoreDataSession session) {

        Set types = new HashSet();
        List allEventTypeNodes = session.getExpectedNode(RefName.EVENT_CATEGORIES).getChildren();
        for (Iterator it = allEventTypeNodes.iterator(); it.hasNext();) {
            CoreNode eventTypeNode = (CoreNode) it.next();
            types.add(eventTypeNode.getReferenceName());
        }
        return types;
    }


    /**
     * This method collects the event types for the view tab at the geographic root.
     * When Heat Sentinel nodes exist, all event types in the system are used.
     * @return the set of event type refnames
     */
    public static Set getEventTypesForGeoRootViewTab() {
        Set types;
        CoreDataSession tmpSession = null;
        try {
            tmpSession = CoreDataSession.open();
            if (!HSUtil.getHSServNodes(tmpSession.getSystemLocation()).isEmpty()) {
                //Heat Sentinel nodes exist.
                types = getAllEventTypesInSystem(tmpSession);
            } else {
                // Categories are added to the set that getAllEventTypes returns. This relies on
                // that set being one the caller is free to change.
                types = EventPointCache.getInstance().getAllEventTypes();
                types.add(RefName.EVENT_CAT_SYSTEM_INFO.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_ERROR.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString());
            }
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Cannot create temporary session", e);
        } finally {
            if (tmpSession != null) {
                tmpSession.close();
            }
        }

        if (Core.hasLegacyEquipment()) {
            types.addAll(CMnetBitAdapter.getAllBitCategories());
        }

        return types;
    }


    /**
     * This method returns a collection of all the event type refnames present in locationNode subtree
     * @param eventTypes used to identify which of the points in the pointInfoMap should be included in the result
     * @param sourceNames used as part of the criteria for adding the event type to the list
     * @return the set of event type refnames that have the given sourceName
     */
    public Set getEventTypes(Collection eventTypes, Collection sourceNames) {

        Set types = new TreeSet();
        for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {

            List pointDataList = (List) pointInfoMap.get(it.next());
            for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();

                // if the event type or the source name from the pointDataList is not on the lists passed in to the method,
                // then this PointData can be skipped.
                if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                    (sourceNames == null || sourceNames.contains(pointData.displayName))) {
                    types.add(pointData.eventTypeRef);
                }
            }
        }

        return types;
    }

    /**
     * This method returns a Collection of the unique names of all the all the alarm/object sources
     * associated with the locationNode collection of event types.  When the collection of event types is null, the
     * resulting collection will contain all alarm/object source names beneath the locationNode (regardless of
     * event type)
     * The resulting Collection is required to be string sorted for display purposes
     *
     * @param eventTypes used as part of the criteria for adding the source name to the list
     * @param tabType EventConfigManager tab index. see the VIEW_TAB, MESSAGES_TAB ,..
     * @return the Collection of names of all the all the alarm/object sources
     */
    public Set getSourceNames(Collection eventTypes, int tabType) {

        // Adds the labels for system errors, Heat Sentinel and bit alarms to the real source
        // names, then sorts everything together for the current locale. The LinkedHashSet keeps
        // that sorted order.
        Set names = new HashSet();

        for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
            List pointDataList = (List) pointInfoMap.get(it.next());
            for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();

                // skip the PointData if the event type (PointData contains the event type of the eventSource)
                // isn't on the list
                if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef))) {
                    names.add(pointData.displayName);
                }
            }
        }

        Locale systemLocale = LanguageManager.getSystemLocale();
        PropertyResource langResource = new PropertyResource(systemLocale, "StaticText");

        if (tabType == EventConfigManager.ACTIONS_TAB) {
            //. Collect all the system error and system critical error points
            if ((eventTypes == null) || eventTypes.contains(RefName.EVENT_CAT_SYSTEM_ERROR.toString())) {
                names.add(langResource.lookup("system_error_source_name"));
            }

            if ((eventTypes == null) || eventTypes.contains(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString())) {
                names.add(langResource.lookup("system_critical_error_source_name"));
            }
        }

        if (tabType == EventConfigManager.MESSAGES_TAB || tabType == EventConfigManager.ACTIONS_TAB) {

            //. Collect all heat sentinel group names from locationNode that has heat sentinel point
            List hsServNodes = HSUtil.getHSServNodes(locationNode);
            for (Iterator it1 = hsServNodes.iterator(); it1.hasNext(); ) {
                CoreNode hsServNode = (CoreNode) it1.next();
                names.add(hsServNode.getDisplayName());
            }
            if (hasBitAlarmSrc && (eventTypes == null || hasTypeInBitAlarms(eventTypes))) {
                names.add(langResource.lookup("bit_alarm_source_name"));
            }
        }

        return new LinkedHashSet(CJIO.localeSensitiveSort(names, systemLocale));
    }

    //compare list of bit alarm categories with eventTypes list for matching value
    private boolean hasTypeInBitAlarms(Collection eventTypes){
        List bitCategories = CMnetBitAdapter.getAllBitCategories();
        for (Iterator iterator = bitCategories.iterator(); iterator.hasNext(); ) {
            String cat = (String) iterator.next();
            if (eventTypes.contains(cat)) {
                return true;  // stop searching as soon as we find one
            }
        }
        return false;
    }

    /**
     * This method returns a set of the event template refnames present in the locationNode subtree after filtering
     * on all the passed in event types and source names.
     *
     * @param eventTypes used to identify which of the points in the pointInfoMap should be examined for the event template refname
     * @param sourceNames used to identify which of the points in the pointInfoMap should be examined for the event template refname
     * @return the set of event template refnames present in locationNode subtree
     * @throws CJException Error getting templates
     */
    public Set getEventTemplates(Collection eventTypes, Collection sourceNames) throws CJException {
        Set templates = new TreeSet();

        CoreDataSession tempSession = null;
        try {
            tempSession = CoreDataSession.open();

            for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
                List pointDataList = (List) pointInfoMap.get(it.next());
                for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();

                    if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                        (sourceNames == null || sourceNames.contains(pointData.displayName))) {

                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        String templateRefName = adapter.getTemplate();
                        templates.add(templateRefName);
                    }
                }
            }
        } finally {
            if (tempSession != null) {
                tempSession.close();
            }
        }

        return templates;
    }


    /**
     * This method will set all of the associated equipment node's (from the pointInfoMap) alarm sources,
     * identified by the given eventTypeRef and sourceNames, to the templateRefName passed in.  If an associated
     * equipment is deficient the setter privilege, then the name of the equipment will be added to the collection
     * returned.  This will continue until all associated equipment/alarm sources (that satisfy the event type as well
     * as the source name) have been processed.
     *
     * @param uSession used to open the writable CoreDataSession to set the alarm settings
     * @param eventTypes used to identify which of the points in the pointInfoMap should have their template refname updated
     * @param sourceNames used to identify which of the points in the pointInfoMap should have their template refname updated
     * @param templateRefName the refname of the template to use for all points in the pointInfoMap - that satisfy the eventTypesRef
     * filter parameter
     * @return a collection of equipment names that the given templateRefName could not be applied
     * @throws CJException Error processing request
     */
    public List setEventTemplate(UserSession uSession, Collection eventTypes, Collection sourceNames, String templateRefName) throws CJException {
        List unprivilegedEqs = new ArrayList();
        AuditLog auditLog = null;
        for (Iterator it = pointInfoMap.keySet().iterator(); it.hasNext(); ) {
            Long dbid = (Long) it.next();
            List pointDataList = (List) pointInfoMap.get(dbid);

            CoreDataSession tempSession = null;
            try {
                tempSession = CoreDataSession.open(uSession, 1);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                for (Iterator it2 = pointDataList.iterator(); it2.hasNext(); ) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData) it2.next();
                    if ((eventTypes == null || eventTypes.contains(pointData.eventTypeRef)) &&
                        (sourceNames == null || sourceNames.contains(pointData.displayName))) {
                        if (eqNode.hasFuncPriv(106)) {
                            CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                            EventAdapter adapter = EventAdapter.createAdapter(eventSource);

                            // Sources that already use the template are left alone, and the audit
                            // transaction is opened lazily, the same as in setEventType.
                            if (!adapter.getTemplate().equals(templateRefName)) {
                                if (auditLog == null) {
                                    auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm template", "");
                                }

                                if (tempSession.getAuditLog() == null) {
                                    tempSession.setAuditLog(auditLog);
                                }

                                adapter.setTemplate(templateRefName);
                            }
                        } else {
                            unprivilegedEqs.add(eqNode.getFullPath());
                            break;
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }
        
        if (auditLog != null) {
            auditLog.close();
        }
        return unprivilegedEqs;
    }



    /**
     * This method will return an summary of the alarm text associated with an alarm source
     * defined by the EventConfigManager instance.
     *
     * @return a String representation of the alarm text that will be generated for any of the sources managed by
     * the EventConfigManager
     * @throws IllegalStateException when the EventConfigManager is not defined on an alarm source
     */
    public String getAlarmText() throws IllegalStateException {
        return getEventTextHelper(2);
    }

    /**
     * This method will return an summary of the return text associated with an alarm source
     * defined by the EventConfigManager instance.
     *
     * @return a String representation of the return text that will be generated for any of the sources managed by
     * the EventConfigManager
     * @throws IllegalStateException when the EventConfigManager is not defined on an alarm source
     */
    public String getReturnText() throws IllegalStateException {
        return getEventTextHelper(0);
    }

    /**
     * This method will return an summary of the text associated with NO CONNECTION
     * generated for any of the sources managed by this EventConfigManager
     *
     * @return a String representation of the fault text that will be generated for any of the sources managed by
     * the EventConfigManager
     * @throws IllegalStateException when the EventConfigManager is not defined on an alarm source
     */
    public String getFaultText() throws IllegalStateException {
        return getEventTextHelper(1);
    }

    /**
     * toState 2 means alarm, 0 means return and 1 means fault. The wrappers above pass these
     * values, and the labels in the exception message follow the same mapping.
     */
    private String getEventTextHelper(int toState) {

        //. Make sure the point is actually an alarm source
        if (!locationNode.isInCategory(1024)) {
            String noteType = "fault";
            if (toState == 2) {
                noteType = "alarm";
            } else if (toState == 0) {
                noteType = "return";
            }

            throw new IllegalStateException("Cannot obtain " + noteType + " text for " + locationNode.getFullPath() + ". " +
                    "The EventConfigManager was not created on an alarm source");
        }

        try {
            CoreEventRecord eventRecord = SimulateEvent.createTestEventRecord(locationNode, toState);
            EventAdapter adapter = EventAdapter.createAdapter(locationNode.getSession(), eventRecord);
            adapter.setEventRecordParameters();
            return eventRecord.getLongText();
        } catch (CoreEventManagerException e) {
            CJProduct.logFault("Exception", e);
        }

        return null;
    }

    /**
     * This method will return summary of the notification text (notification, report text) associated with an alarm
     * source defined by the EventConfigManager instance and the notification as received from a CoreNotesManager method.
     *
     * @param notification the node containing the Notification settings
     * @return a String representation of the notification text that will be generated when the notification happens for
     * any of the alarm sources associated with the given notification and managed by this EventConfigManager
     * @throws IllegalStateException when the EventConfigManager is not defined on an alarm source
     */
    public String getNotificationAlarmText(CoreNode notification) throws IllegalStateException {
        return getNotificationTextHelper(notification, 2);
    }

    /**
     * This method will return summary of the return notification text (return notification, return report text)
     * associated with an alarm source defined by the EventConfigManager instance and the notification as received
     * from a CoreNotesManager method.
     *
     * @param notification the node containing the Return Notification settings
     * @return a String representation of the return notification text that will be generated when the return
     * notification happens for any of the alarm sources associated with the given notification and managed by this EventConfigManager
     * @throws IllegalStateException when the EventConfigManager is not defined on an alarm source
     */
    public String getNotificationReturnText(CoreNode notification) throws IllegalStateException {
        return getNotificationTextHelper(notification, 0);
    }

    private String getNotificationTextHelper(CoreNode notification, int toState) {
        if (!locationNode.isInCategory(1024)) {
            throw new IllegalStateException("Cannot obtain the notification text for " + notification.getFullPath() + ". " +
                    "The EventConfigManager was not created on an alarm source");
        }

        try {
            CoreEventRecord eventRecord = SimulateEvent.createTestEventRecord(locationNode, toState);
            EventAdapter adapter = EventAdapter.createAdapter(locationNode.getSession(), eventRecord);
            adapter.setEventRecordParameters();
            String reportText = notification.getExpectedChild("parameters").getExpectedChild("report_text").getValueString();
            return EventRequestProcessor.resolveFieldCodes(reportText, locationNode.getSession(), eventRecord,
                                                           adapter.getEventValuesNode(eventRecord), locationNode);
        } catch (CoreEventManagerException e) {
            CJProduct.logFault("Exception", e);
        }

        return null;
    }


    /**
     * This method will return a list of user note and prefix nodes (corresponding to an associated alarm source point)
     * that are associated with the locationNode as well as any of the passed in event types and source names.  The
     * list is intended to be in order from the node closest to the root to the LAST node added to the list.
     *
     * @param eventTypes The event types to filter the notes/prefixes
     * @param sourceNames The source names to filter the notes/prefixes
     * @return the List of user note and prefix nodes corresponding to notes applicable to this
     *         EventConfigManager and the criteria.  Empty list when no notes were
     *         returned.
     */
    public List getUserNotes(Collection eventTypes, Collection sourceNames) {

        List userNotes = getUserPrefixes(eventTypes, sourceNames);
        userNotes.addAll(getUserMessages(eventTypes, sourceNames));

        // Sorts from the root downward by tree depth. At equal depth, type 54 sorts after type 55.
        // Collections.sort is stable, so nodes that compare equal keep the order of the
        // prefixes-then-messages list built above.
        Comparator userNotesComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                CoreNode node1 = (CoreNode) o1;
                CoreNode node2 = (CoreNode) o2;

                int level1 = CoreNodeUtility.getLevelFromTreeRoot(node1);
                int level2 = CoreNodeUtility.getLevelFromTreeRoot(node2);
                if (level1 > level2) {
                    return 1;
                } else if (level2 > level1) {
                    return -1;
                }

                //. when the notes are on the same level, prefixes come before messages
                if (node1.getNodeType() == 54 && node2.getNodeType() == 55) {
                    return 1;
                } else if (node1.getNodeType() == 55 && node2.getNodeType() == 54) {
                    return -1;
                }

                return 0;
            }
        };


        Collections.sort(userNotes, userNotesComparator);

        return userNotes;
    }


    /**
     * This method will return a list of user message nodes (corresponding to an associated alarm source point)
     * that are associated with the locationNodes as well as any of the passed in event types and source names.  The
     * list is intended to be in order from the node closest to the root to the LAST node added to the list.
     *
     * @param eventTypes The event types to filter the notes
     * @param sourceNames The source names to filter the notes
     * @return the List of user message nodes corresponding to notes applicable to this
     *         EventConfigManager and the criteria.  Empty list when no notes were
     *         returned.
     */
    public List getUserMessages(Collection eventTypes, Collection sourceNames) {
        return getFromHierarchy(locationNode, (short) 54, eventTypes, sourceNames, true);
    }


    public static List getUserMessages(EventAdapter adapter) {
        return getPointNotes(adapter, (short) 54, true);
    }


    /**
     * This method will return a list of user prefix nodes (corresponding to an associated alarm source point)
     * that are associated with the locationNode as well as any of the passed in event types and source names.  The
     * list is intended to be in order from the node closest to the root to the LAST node added to the list.
     *
     * @param eventTypes The event types to filter the notes/prefixes
     * @param sourceNames The source names to filter the notes/prefixes
     * @return the List of user prefix nodes corresponding to notes applicable to this
     *         EventConfigManager and the criteria.  Empty list when no notes were
     *         returned.
     */
    public List getUserPrefixes(Collection eventTypes, Collection sourceNames) {
        return getFromHierarchy(locationNode, (short) 55, eventTypes, sourceNames, true);
    }

    public static List getUserPrefixes(EventAdapter adapter) {
        return getPointNotes(adapter, (short) 55, true);
    }


    /**
     * This method will return a list of notifications (corresponding to an associated alarm source point)
     * that are associated with the locationNode as well as any of the passed in event types and source names.  The
     * list is intended to be in order from the node closest to the root to the LAST node added to the list.
     *
     * @param eventTypes The event types to filter the notifications
     * @param sourceNames The source names to filter the notifications
     * @return the List of notification nodes applicable to this
     *         EventConfigManager and the criteria.  Empty list when no notifications were
     *         returned.
     */
    public List getNotifications(Collection eventTypes, Collection sourceNames) {
        return getFromHierarchy(locationNode, (short) 56, eventTypes, sourceNames, false);
    }

    public static List getNotifications(EventAdapter adapter) {
        
        try {
            CoreNode notificationRoot = adapter.getAlarmSource();
            String sourceName = adapter.getSourceNameForRAFilter();
            // A missing alarm source falls back to the geographic root, so only notifications that
            // apply across the whole tree can match.
            if(notificationRoot == null){
                notificationRoot = adapter.getSession().getExpectedNode("$geo");
            }

            return getFromHierarchy(notificationRoot, (short) 56, Collections.singletonList(adapter.getCategory()), Collections.singletonList(sourceName), false);
        } catch (CJRuntimeException e) {
            CoreProduct.logFault("Cannot get notifications", e);
            return Collections.emptyList();
        }
    }

    private static List getPointNotes(final EventAdapter adapter, final short nodeType, final boolean isnotes) {
        // an event without an alarm source point (system and propagated events) has no point notes
        if (adapter.getAlarmSource() == null)
            return new ArrayList();
        return getFromHierarchy(adapter.getAlarmSource(), nodeType, Collections.singletonList(adapter.getCategory()), Collections.singletonList(adapter.getSourceName()), isnotes);
    }

    private static List getFromHierarchy(CoreNode node, 
                                         final short nodeType, 
                                         final Collection eventTypes, 
                                         final Collection sourceNames, 
                                         final boolean isnotes) {

        List results = new ArrayList();

        // skip null source names and trim the others; a null collection means no filtering
        Set<String> trimmedSourceNames = null;
        if (sourceNames != null) {
            Collection<String> sourceNameStringForm = sourceNames;
            trimmedSourceNames = new HashSet<String>();
            for( String s : sourceNameStringForm ){
                // The ALL_SELECTED marker is kept exactly as given; trimming would strip its
                // surrounding spaces and stop it from matching. Other names are trimmed to match
                // the trimmed limit_to_sources values, and nulls are dropped.
                if( ALL_SELECTED.equals(s) ){
                    trimmedSourceNames.add( s );
                    continue;
                }
                if( s != null ){
                    trimmedSourceNames.add( s.trim() );
                }
            }
        }

        boolean matchAll = true;
        // Walks from the starting node up to the root and collects matches at every level.
        // ALL_SELECTED is honoured only at the first level, so notes on ancestors are still
        // filtered by their own limits.
        while(true){
            addToList(results, node, nodeType, eventTypes, trimmedSourceNames, isnotes, matchAll);
            if (node.isRootNode()){
                break;
            }
            node = node.getParent();
            matchAll = false; // filtering option works only at point's or equipment's level
        }

        // reverse so that it is in the correct display order.
        Collections.reverse(results);

        return results;
    }


    private static void addToList(List results, CoreNode node, short nodeType, Collection eventTypes, Collection sourceNames, boolean isnotes, boolean matchAll) {
        Constant refname;
        if(isnotes){
            refname = RefName.EVENT_NOTES;
        } else {
            refname = RefName.NOTIFICATIONS;
        }
        
        if (node.hasChild(refname)) {
            CoreNode notes = node.getExpectedChild(refname);
            for (Iterator it = notes.getChildren().iterator(); it.hasNext(); ) {
                CoreNode noteNode = (CoreNode)it.next();
                if (criteriaMatches(noteNode, nodeType, eventTypes, sourceNames, matchAll)) {
                    results.add(noteNode);
                }
            }
        }
    }


    private static boolean criteriaMatches(CoreNode noteNode,
                                           short nodeType,
                                           Collection eventTypes,
                                           Collection sourceNames,
                                           boolean matchAll) {

        // verify that the given noteNode is the type requested by the caller
        if (noteNode.getNodeType() != nodeType) {
            return false;
        }

        // iterate over all the target categories of the note and determine
        // if any of them match the criteria
        try {
            return typesCriteriaMatches(noteNode, eventTypes, matchAll) &&
                   sourceCriteriaMatches(noteNode, sourceNames, matchAll);
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Error evaluating notes criteria.", e);
            return false;
        }
    }

    private static boolean typesCriteriaMatches(CoreNode noteNode, Collection eventTypes, boolean matchAll) throws CoreNotFoundException {
        // A null filter matches everything, and so does ALL_SELECTED, but ALL_SELECTED only at the
        // starting level.
        if (eventTypes == null) {
            return true;
        } else if (matchAll && eventTypes.contains(ALL_SELECTED)) {
            return true;
        }

        // determine if we are to use the target categories as filter
        boolean useLimits = noteNode.getChild("use_limit_to_types")
                                    .getBooleanAttribute(CoreNode.VALUE, false);
        // A note that does not restrict by type applies to every event type.
        if (!useLimits) {
            // if we are not supposed to be using the target categories
            // of the noteNode as a filter, then we are always done
            return true;
        }

        CoreNode limitToTypes = noteNode.getChild("limit_to_types");
        for (Iterator typeIter = limitToTypes.getChildren().iterator(); typeIter.hasNext(); ) {
            CoreNode typeNode = (CoreNode) typeIter.next();
            String evTypePath = typeNode.getAttribute(CoreNode.TARGET);

            //. strip off the initial portion of the path corresponding the the EVENT_CATEGORIES
            if (evTypePath != null) {
                if (evTypePath.startsWith(RefName.EVENT_CATEGORIES.toString())) {
                    evTypePath = evTypePath.substring(RefName.EVENT_CATEGORIES.toString().length() + 1);
                } else {
                    CJProduct.logFault("Invalid target (" + evTypePath + ") for " + typeNode);
                }
            }

            // always stop iterating over the given targets after the first
            // match is found
            if (eventTypes.contains(evTypePath)) {
                return true;
            }
        }

        return false;
    }

    private static boolean sourceCriteriaMatches(CoreNode noteNode, Collection sourceNames, boolean matchAll) throws CoreNotFoundException {
        if (sourceNames == null) {
            return true;
        } else if (matchAll && sourceNames.contains(ALL_SELECTED)) {
            return true;
        }

        // determine if we are to use the source names as filter
        boolean useLimits = noteNode.getChild("use_limit_to_sources")
                                    .getBooleanAttribute(CoreNode.VALUE, false);
        // A note that does not restrict by source applies to every source name.
        if (!useLimits) {
            // if we are not supposed to be using the source names set
            // as a filter, then we are always done
            return true;
        }

        CoreNode limitToSources = noteNode.getChild("limit_to_sources");
        for (Iterator sourceIter = limitToSources.getChildren().iterator(); sourceIter.hasNext(); ) {
            CoreNode sourceNode = (CoreNode) sourceIter.next();

            // always stop iterating over the given targets after the first
            // match is found
            if (sourceNames.contains(sourceNode.getValueString().trim())) {
                return true;
            }
        }

        return false;
    }


    private static boolean hasBitAlarmSource(CoreNode node) {
        // Only nodes in category 524288 can qualify. Inside that category, a node in category
        // 1048576 qualifies at once; otherwise the device access type decides.
        if (! node.isInCategory(524288)){
            return false;
        }

        if( node.isInCategory(1048576) ){
            return true;
        }

        try {
            CoreHWDevice hwDevice = (CoreHWDevice)(node.findMyDevice());
            String accessType = hwDevice.getAccessType();
            // The access type is compared without regard to case.
            if(accessType.equalsIgnoreCase("exec3") || accessType.equalsIgnoreCase("exec4")){
                return true;
            }
        } catch (CoreNotFoundException e) {
            // A failed device lookup is logged and treated as having no bit alarm source.
            CJProduct.logFault("hasBitAlarmSource method failed :" , e);
        }

        return false;
    }



    /**
     * The EquipmentFinder is used to gather equipment locations underneath a given start node.  It stops descending
     * at equipment or bit alarm source nodes and collects their dbids; other nodes have their container children
     * walked.  The walk ends early once the limit (given as a parameter to the constructor) is exceeded, when the
     * limit is positive.
     */
    private static class EquipmentFinder extends TreeWalker {

        protected List results = new ArrayList();
        protected int count = 0;
        protected int limit = 0;
        protected boolean hasBitAlarmSrc = false;

        EquipmentFinder(int limit) {
            super(true);
            this.limit = limit;
        }

        protected void process(CoreNode node) throws Exception {
            // The walk stops descending at equipment or at a bit alarm source and collects its
            // dbid. Anything else has its category-48 children walked.
            if (node.isInCategory(8192) || node.isInCategory(1048576)) {
                // Once a bit alarm source has been found, the check is not repeated for later
                // nodes.
                if (!hasBitAlarmSrc) {
                    hasBitAlarmSrc = hasBitAlarmSource(node);
                }
                count++;
                results.add(node.getDbidObject());
            } else {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }

        protected boolean done() {
            // The walk stops only after count exceeds limit, so a positive limit can collect limit
            // + 1 results. A limit of zero or less never stops the walk early.
            return limit > 0 && count > limit;
        }
    }


    private class AlarmSourceFinder extends TreeWalker{
        protected List results = new ArrayList();

        AlarmSourceFinder(){
            super(true);
        }

        protected void process(CoreNode node) throws Exception{
            // The walk stops at the first alarm source on each branch. Alarm sources nested below
            // an alarm source are not collected separately.
            if(node.isInCategory(1024)) {
                results.add(node.getDbidObject());
            } else {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }
    }


    /**
     * This class is used to filter and store information about the user visible event settings (e.g. critical,
     * alarm enabled, etc)
     */
    public static class AlarmSetting {
        // alarm settings
        public static final int ALARM_ENABLED = 1;
        public static final int RETURN_ENABLED = 2;
        public static final int CRITICAL = 3;
        public static final int ALARM_NEEDS_ACK = 4;
        public static final int RETURN_NEEDS_ACK = 5;

        // values for the alarms settings
        public static final int UNKNOWN = 2;    // value for alarm setting is unknown
        public static final int ALL = 1;        // alarm setting is enabled for all relevant event sources
        public static final int NONE = 0;      // alarm setting is disabled for all relevant event sources
        public static final int SOME = -1;      // alarm setting is enabled/disabled on some, but not all, of the relevant event sources

        /**
         * Sentinel for "no source examined yet", distinct from ALL, NONE, SOME and UNKNOWN, so the
         * first source examined sets the value outright instead of being merged into SOME. Callers
         * cannot set it because setValue accepts only ALL or NONE.
         */
        private static final int UNINIT = -2;

        private int type;
        private int value;

        public AlarmSetting(int type) {
            this.type = type;
            value = UNINIT;
        }

        public void setValue(int val) {
            if (val != ALL && val != NONE) {
                throw new IllegalArgumentException("Cannot set value as " + val);
            }

            value = val;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }

}
