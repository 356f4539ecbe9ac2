/*
 * Serves the AJAX queries behind a time-travel view of the session's data. Each query names a
 * command; the handler changes the shared TimeMachine (its range, start, end, current time and
 * server mark) and pushes the new settings to the core data session. It then answers with
 * hand-built XML strings: a CONSOLE_UPDATE with the timeline values, a PAGE_UPDATE of page script,
 * a PAGE_REFRESH, a PAGE_ACTIVATE for a location, or a PROGRESS_UPDATE. Timeline state is always
 * changed before buildUpdateMessage runs, so the console message carries the new values. The last
 * progress text sent is kept between calls so unchanged progress is not sent again.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.commonheader.StatusUpdateManager;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.primitive.PrimitiveUpdateHandler;
import com.callazo.green.web.coreaccess.primitive.UpdateRequest;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.timemachine.TimeMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.tree.FlyweightCDATA;

/**
 * One instance serves one browser session; the TimeMachine and lastProgress persist across
 * successive handleQuery calls.
 */
public class TimeMachineRegistrant extends CjxRegistrant {

    /** Status update to the client console */
    private static final String CONSOLE_UPDATE_NODE = "CONSOLE_UPDATE";
    /** Page update to Facility Explorer (Javascript execution) */
    private static final String PAGE_UPDATE_NODE = "PAGE_UPDATE";
    /** Page refresh to Facility Explorer */
    private static final String PAGE_REFRESH_NODE = "PAGE_REFRESH";
    /** Page activate to Facility Explorer */
    private static final String PAGE_ACTIVATE_NODE = "PAGE_ACTIVATE";
    /** Status of progress to the client console */
    private static final String PROGRESS_UPDATE_NODE = "PROGRESS_UPDATE";

    private static final String RANGE_NODE = "RANGE";
    private static final String CURRTIME_NODE = "CURRTIME";
    private static final String ENDTIME_NODE = "ENDTIME";
    private static final String STARTTIME_NODE = "STARTTIME";
    private static final String SERVERTIME_NODE = "SERVERTIME";
    private static final String TIMEZONE_OFFSET = "TIMEZONE_OFFSET";
    private static final String TIMEZONE_DST = "TIMEZONE_DST";
    private static final String INTV_NODE = "INTERVAL";
    private static final String ALARM_ID_NODE = "ALARM_ID";
    private static final String LOCATION_PATH_NODE = "LOCATION_PATH";
    private static final String LOCATION_ACTION_NODE = "LOCATION_ACTION";
    private static final String PROGRESS_NODE = "PROGRESS";

    private static final CJTrace trace = new CJTrace(TimeMachineRegistrant.class);

    private static final String COMMAND_PARAM = "command";

    /**
     * Comes from the session's timeline in the session constructor, or is passed in directly by
     * the other constructor.
     */
    private TimeMachine timeMachine;
    /**
     * Set only by the session constructor from the operator's locale; getProgressText reads it
     * whenever a progress total is positive.
     */
    private PropertyResource staticText;

    /**
     * Constant names must match the "command" parameter value exactly, because handleQuery
     * resolves them with valueOf.
     */
    public enum Command{
        initStatus{
            @Override
            public boolean isUserInitiated(){
                return false;
            }
        },initPageValues, changedTime, playTime, skipFwd, skipRev, deactivate, progress{
            @Override
            public boolean isUserInitiated(){
                return false;
            }
        }, viewAlarm;

        /**
         * Decides whether handleQuery refreshes the session's navigation timeout; initStatus and
         * progress override it to return false.
         */
        public boolean isUserInitiated(){
            return true;
        }
    }

    /**
     * Progress text most recently returned by getProgressMessage. It starts empty, so an idle
     * machine whose text is also empty sends nothing on its first poll.
     */
    String lastProgress = "";

    public TimeMachineRegistrant(WebBrowserSession session) {

        super(session);
        // The cast throws ClassCastException if the session timeline is some other type.
        timeMachine = (TimeMachine) session.getTimeline();

        if (trace.general)
            trace.info("TimeMachineTaskRegistrant created");
        staticText = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
    }

    /**
     * Leaves staticText unset, so no localized progress text can be built through this
     * constructor.
     */
    public TimeMachineRegistrant(TimeMachine timeMachine) {
        super(null);
        this.timeMachine = timeMachine;
    }

    @Override
    public List handleQuery(XValueQueryPayload queryPayload) {

        QueryParameters parms = queryPayload.getParms();

        QueryParameter commandParam = parms.getParameter(COMMAND_PARAM);
        // A query without a command parameter is treated as a plain page-values refresh.
        Command command = Command.initPageValues;
        if (commandParam != null){
            // An unknown name throws IllegalArgumentException here, before the try block, so it
            // propagates out of handleQuery instead of producing an empty list.
            command = Command.valueOf(commandParam.getValue());
        }

        // Yields "" when the command parameter or its "page" child is absent.
        String pageId = getPageId(commandParam);

        if (trace.detail) {
            trace.info("handleQuery. command=[" + command + "]");
        }

        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();

        try {
            switch (command) {
                case initStatus: {
                    // Replaces the empty list with the console update, then appends a page
                    // refresh.
                    payload = initializeStatus(commandParam);
                    payload.add(getPageRefreshUpdate(pageId));
                    break;
                }
                case initPageValues: {
                    payload.add(getPageUpdates(pageId));
                    break;
                }
                case changedTime: {
                    payload = changedTime(commandParam);
                    payload.add(getPageUpdates(pageId));
                    break;
                }
                case playTime: {
                    payload = setPlay(commandParam);
                    payload.add(getPageUpdates(pageId));
                    break;
                }
                case skipRev: {
                    payload = setRevSkip();
                    payload.add(getPageUpdates(pageId));
                    break;
                }
                case skipFwd: {
                    payload = setFwdSkip();
                    payload.add(getPageUpdates(pageId));
                    break;
                }
                case deactivate: {
                    deactivateTimeMachine();
                    payload.add(getPageRefreshUpdate(pageId));
                    break;
                }

                // The list stays empty when the progress text has not changed since the last poll.
                case progress:{
                    SimpleXmlStringPayload progressMsg = getProgressMessage(timeMachine);
                    if (progressMsg != null) payload.add(progressMsg);
                    break;
                }
                // Unlike the other timeline commands, no page update is added; the payload is the
                // console update plus a location activation.
                case viewAlarm:
                    payload = viewAlarmInTimeMachine(commandParam);
                    break;

                // All nine enum constants have their own case, so this branch runs only for a
                // constant added later without one.
                default:
                    System.out.println("Unimplemented command: " + command);
                    break;

            }

            if (trace.detail) {
                trace.info("handleQuery command=[" + command + "] - Complete");
            }
            // Reached only when the command branch completes without a RuntimeException.
            if (command.isUserInitiated()){
                updateNavigationTimeout();
            }
        } catch (RuntimeException e) {
            System.out.println("Unhandled command error: " + command);
            return Collections.EMPTY_LIST;
        }

        return payload;
    }

    private String getPageId(QueryParameter commandParam) {
        QueryParameter pageIdParam = null;
        if (commandParam != null) pageIdParam = commandParam.getParameter("page");
        String pageId = "";
        if (pageIdParam != null){
            pageId = pageIdParam.getValue();
        }
        return pageId;
    }

    /**
     * changedTime runs first so the range and time are set before the machine is activated.
     */
    protected List<SimpleXmlStringPayload> initializeStatus(QueryParameter commandParam) {
        List<SimpleXmlStringPayload> payload = changedTime(commandParam);
        timeMachine.activate();
        return payload;
    }

    protected void deactivateTimeMachine() {
        timeMachine.deactivate();
    }

    /**
     * Needs an ALARM_ID child parameter holding a decimal id. A missing parameter or bad number
     * raises a runtime exception that handleQuery catches; a CJException from the lookups is
     * logged here.
     */
    protected List<SimpleXmlStringPayload> viewAlarmInTimeMachine(QueryParameter commandParam) {
        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();
        try {
            //get alarm id
            QueryParameter idParam = commandParam.getParameter(TimeMachineRegistrant.ALARM_ID_NODE);
            long alarmId = Long.parseLong(idParam.getValue());

            CoreEventRecord record = getAlarmRecord(alarmId);

            //get time
            Calendar alarmTime = getStartTimeForAlarm(record);
            //get path
            String path = getLocationForAlarm(record);

            //build update message

            setTimeRange(1, alarmTime, true);
            // Activates only if the machine is not already active, so the time set above is not
            // disturbed by a second activation.
            if (!timeMachine.isActivate()){
                timeMachine.activate();
            }
            payload.add(buildUpdateMessage());

            //add "activate on path" -> Facility Explorer.
            payload.add(getActivateAtLocationMessage(path, null));
        }
        catch (CJException e) {
            trace.error("Failed to view alarm in Time Machine", e);
        }
        // After a CJException this may be empty or hold only the console update, depending on
        // where the failure happened.
        return payload;
    }

    private CoreEventRecord getAlarmRecord(long alarmId) throws CJException {
        return CoreEventRecordManager.selectRecord(alarmId);
    }

    /**
     * Returns a calendar in the server's default time zone, set to the record's generation time.
     */
    private Calendar getStartTimeForAlarm(CoreEventRecord record) throws CJException {
        //get generation time
        Date generationTime = record.getGenerationTime();
        long time = generationTime.getTime();

        //next minute
        if (time % 60000 != 0){
            time += 60000;
        }

        //create calendar
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Returns null when the record has equipment id 0, when the node is not viewable or not in
     * tree 1, or when the node cannot be found.
     */
    private String getLocationForAlarm(CoreEventRecord record) throws CJException {

        //determine if there is a location to activate
        try {
        if (record.getEquipmentDbid() == 0){
            return null;
        }
        // Resolves the node through the session of the browser's current location.
        CoreNode equipment = wbs.getCurrentLocation().getSession().getNode(record.getEquipmentDbid());
        if (!equipment.hasViewPriv() || !equipment.isInTree(1)){
            return null;
        }

        return equipment.getPath();
        }
        catch (CoreNotFoundException e){
            //not in tree
            return null;
        }
    }


    /**
     * Reads RANGE as an int and CURRTIME as epoch milliseconds. Any failure, including a null
     * commandParam or a missing child, is only logged, and the console update then reports the
     * machine's unchanged state.
     */
    protected List<SimpleXmlStringPayload> changedTime(QueryParameter commandParam) {
        try {
            //get range
            QueryParameter userParameters = commandParam.getParameter(RANGE_NODE);
            int iRange = Integer.parseInt(userParameters.getValue());

            //get current time, which becomes the start of the range
            userParameters = commandParam.getParameter(CURRTIME_NODE);
            long lTime = Long.parseLong(userParameters.getValue());
            Calendar currCalTime = Calendar.getInstance();
            currCalTime.setTimeInMillis(lTime);

            setTimeRange(iRange, currCalTime, false);
        }
        catch (Exception e) {
            trace.error("Failed to created a valid Time Machine timeline request via Time Change", e);
        }

        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();
        payload.add(buildUpdateMessage());

        return payload;
    }

    private SimpleXmlStringPayload buildUpdateMessage() {
        StringBuilder msg = buildMessage(timeMachine);
        return new SimpleXmlStringPayload(msg.toString());
    }

    /**
     * Applies a range and a reference time to the machine. When centred, the window is [t -
     * range/2, t + range/2]: a getRange() of 600,000 with t = 10,000,000 gives start 9,700,000 and
     * end 10,300,000.
     */
    private void setTimeRange(int iRange, Calendar currCalTime, boolean centerOnRange) {
        timeMachine.setRange(iRange);
        timeMachine.setServer();
        if (centerOnRange){
            long shift = timeMachine.getRange() / 2;
            timeMachine.setStart(new Date(currCalTime.getTimeInMillis() - shift));
            timeMachine.setEnd(new Date(currCalTime.getTimeInMillis() + shift));

        // In centred mode the current time becomes t, clamped down to the end.
        timeMachine.setTime(currCalTime.getTime());
        if (timeMachine.getTime() > timeMachine.getEnd()) {
            timeMachine.setTime(new Date(timeMachine.getEnd()));
        }
        }
        else {
            // Otherwise the window starts at t and spans one range.
            timeMachine.setStart(currCalTime.getTime());
            timeMachine.setEnd(new Date(currCalTime.getTimeInMillis() + timeMachine.getRange()));
            // The existing time is kept only if it lies strictly inside the new window. With start
            // 1,000 and end 1,500, a time of 1,200 stays, while 1,000 or 1,500 is reset to t.
            if (timeMachine.getTime() <= timeMachine.getStart() || timeMachine.getTime() >= timeMachine.getEnd()){
                timeMachine.setTime(currCalTime.getTime());
            }
        }
        // Passes true so the data session treats the range as changed.
        updateTrendDataSessionSettings(true);        
    }


    /**
     * Moves only the current time to CURRTIME; start, end and range are left alone, so the session
     * update passes false.
     */
    protected List<SimpleXmlStringPayload> setPlay(QueryParameter commandParam) {
        try {
            QueryParameter userParameters = commandParam.getParameter(CURRTIME_NODE);
            long lTime = Long.parseLong(userParameters.getValue());
            Calendar currCalTime = Calendar.getInstance();
            currCalTime.setTimeInMillis(lTime);

            timeMachine.setServer();
            timeMachine.setTime(currCalTime.getTime());

            updateTrendDataSessionSettings(false);
        }
        catch (Exception e) {
            trace.error("Failed to created a valid Time Machine timeline request via Play", e);
        }

        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();
        payload.add(buildUpdateMessage());

        return payload;
    }

    /**
     * Moves to the window that begins at the current view end: the time and start are set to the
     * view end, and the end to the view end plus one range.
     */
    protected List<SimpleXmlStringPayload> setFwdSkip() {
        try {

            timeMachine.setServer();
            timeMachine.setTime(new Date(timeMachine.getViewEnd()));
            timeMachine.setStart(new Date(timeMachine.getViewEnd()));
            timeMachine.setEnd(new Date(timeMachine.getViewEnd() + timeMachine.getRange()));

            updateTrendDataSessionSettings(true);
        }
        catch (Exception e) {
            trace.error("Failed to created a valid Time Machine Timeline request via Skip Forward", e);
        }

        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();
        payload.add(buildUpdateMessage());

        return payload;
    }

    /**
     * Moves to the window that ends at the current view start: the end is set to the view start,
     * and the time and start to one range before it.
     */
    protected List<SimpleXmlStringPayload> setRevSkip() {
        try {

            timeMachine.setServer();
            timeMachine.setEnd(new Date(timeMachine.getViewStart()));
            timeMachine.setTime(new Date(timeMachine.getViewStart() - timeMachine.getRange()));
            timeMachine.setStart(new Date(timeMachine.getViewStart() - timeMachine.getRange()));

            updateTrendDataSessionSettings(true);
        }
        catch (Exception e) {
            trace.error("Failed to created a valid Time Machine timeline request via Skip Reverse", e);
        }

        List<SimpleXmlStringPayload> payload = new ArrayList<SimpleXmlStringPayload>();
        payload.add(buildUpdateMessage());

        return payload;
    }

    /**
     * Does nothing when no browser session is attached.
     */
    private void updateNavigationTimeout() {
        if (wbs != null) {
            wbs.navigated();
        }
    }

    /**
     * Builds the CONSOLE_UPDATE body in a fixed tag order. Times are epoch milliseconds.
     */
    private StringBuilder buildMessage(TimeMachine timeMachine) {

        // The zone and DST offsets are those of the server's default time zone at the view end
        // instant, both in milliseconds.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMachine.getViewEnd());

        StringBuilder msg = new StringBuilder();
        msg.append(createStartTag(CONSOLE_UPDATE_NODE));

        // Offset and DST Values
        msg.append(createTag(TIMEZONE_OFFSET, time.get(Calendar.ZONE_OFFSET)));
        msg.append(createTag(TIMEZONE_DST, time.get(Calendar.DST_OFFSET)));

        // Timemachine Range, Data Start and Stop Times
        msg.append(createTag(STARTTIME_NODE, timeMachine.getViewStart()));
        msg.append(createTag(ENDTIME_NODE, timeMachine.getViewEnd()));

        msg.append(createTag(TimeMachineRegistrant.RANGE_NODE, timeMachine.getRange()));
        msg.append(createTag(TimeMachineRegistrant.CURRTIME_NODE, timeMachine.getTime()));
        msg.append(createTag(TimeMachineRegistrant.SERVERTIME_NODE, timeMachine.getServer()));
        msg.append(createTag(TimeMachineRegistrant.INTV_NODE, timeMachine.getInterval()));

		// Progress
        String progress = getProgressText(timeMachine);
        msg.append(createTag(TimeMachineRegistrant.PROGRESS_NODE, progress));
        msg.append(createEndTag(CONSOLE_UPDATE_NODE));

        if (trace.verbose)
            trace.info(msg.toString());

        return msg;
    }

    /**
     * Returns null when the text equals the last one sent. If 3 of 10 was sent and the next poll
     * is still 3 of 10, nothing is returned; when the total falls to 0, the empty text differs and
     * is sent once.
     */
    private SimpleXmlStringPayload getProgressMessage(TimeMachine timeMachine) {
        String progress = getProgressText(timeMachine);

        StringBuilder msg = new StringBuilder();
        msg.append(createStartTag(PROGRESS_UPDATE_NODE));
        msg.append(createTag(TimeMachineRegistrant.PROGRESS_NODE, progress));
        msg.append(createEndTag(PROGRESS_UPDATE_NODE));
        if (!progress.equals(lastProgress)) {
            // Only this method updates lastProgress; console updates built by buildMessage do not
            // affect it.
            lastProgress = progress;
            if (trace.verbose)
                trace.info(msg.toString());
            return new SimpleXmlStringPayload(msg.toString());
        }

        return null;
    }

    /**
     * Returns an empty string unless the total is positive. Otherwise it looks up the localized
     * "TimeLapse_Progress" text with completed and total as arguments.
     */
    private String getProgressText(TimeMachine timeMachine) {
        int total = timeMachine.getProgressTotal();
        int completed = timeMachine.getProgressCompleted();

        String progress = "";

        if (total > 0) {
            progress = staticText.lookup("TimeLapse_Progress", new String[] {
                    String.valueOf(completed),
                    String.valueOf(total)
            });
        }
        return progress;
    }

    /**
     * Each non-null value is XML-escaped with CJIO.xml; a null value omits its tag.
     */
    private SimpleXmlStringPayload getActivateAtLocationMessage(String location, String action) {
        StringBuilder msg = new StringBuilder();
        msg.append(createStartTag(PAGE_ACTIVATE_NODE));

        if (location != null) msg.append(createTag(LOCATION_PATH_NODE, CJIO.xml(location)));

        if (action != null) msg.append(createTag(LOCATION_ACTION_NODE, CJIO.xml(action)));

        msg.append(createEndTag(PAGE_ACTIVATE_NODE));

        if (trace.verbose)
            trace.info(msg.toString());

        return new SimpleXmlStringPayload(msg.toString());
    }

    protected TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * Changesets are not handled; the caller receives null rather than an empty list.
     */
    @Override
    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload) {
        return null;
    }

    /**
     * Uses the session's core data session without a null check, so a session must be attached.
     */
    protected void updateTrendDataSessionSettings(boolean rangeChanged){
        timeMachine.updateSession(wbs.getCoreDataSession(), rangeChanged);
    }

    /**
     * Wraps page script in a PAGE_UPDATE tagged with the page id. On the events page the script
     * list stays empty, but the tag is still sent.
     */
    private SimpleXmlStringPayload getPageUpdates(String pageId) {
        JscriptMsgList list = new JscriptMsgList();

        //only update the page if we are on a page that will actually be scanned
        // don't mess with the event page because if there are any updates there it will cause the page
        // to be reloaded using the ajax call and destroy any changes made by the user
        if (!isAlarmPage()){
            // Asks for a first update that reads values from fields and includes deferred values.
            // It shows no performance data, runs no callback and supplies no request parameters.
            UpdateRequest request = new UpdateRequest(){

                @Override
                public boolean doesShowPerformance()
                {
                    return false;
                }

                @Override
                public boolean doesGetValuesFromField()
                {
                    return true;
                }

                @Override
                public boolean doesUpdateDeferredValues()
                {
                    return true;
                }

                @Override
                public boolean doesFirstUpdate()
                {
                    return true;
                }

                @Override
                public String getAfterUpdateCallback()
                {
                    return null;
                }

                @Override
                public String getParameter(String name)
                {
                    return null;
                }

                @Override
                public String getInternationalParameter(String name)
                {
                    return null;
                }

                @Override
                public Enumeration<String> getParameterNames()
                {
                    return null;
                }
            };

            PrimitiveUpdateHandler update = new PrimitiveUpdateHandler(request);
            list = update.getUpdates(getContentUpdateManager(), getStatusUpdateManager());
        }

        // The script goes into a CDATA section so its characters are not parsed as XML by the
        // client.
        CDATA cdataElement = new FlyweightCDATA(list.toString());
        String  msg = createPagedTag(PAGE_UPDATE_NODE, cdataElement.asXML(), pageId);
        if (trace.verbose) {
            trace.info(msg);
        }
        return new SimpleXmlStringPayload (msg);
    }

    /**
     * True only when the current action is named "events". It is false when there is no session or
     * the location is invalid.
     */
    private boolean isAlarmPage() {
        if (wbs != null)
        {
            try
            {
                String action =  wbs.getLocationObject().getCurrentAction().getName();
                if (!action.equals("events"))
                {
                    return false;
                }
                return true;
            }
            catch (InvalidLocationException e) {
                return false;
            }
        }
        //must not be displaying a page so ignore the request
        return false;
    }

    /**
     * Sends script that calls the client's frameManager.locationReloaded().
     */
    private SimpleXmlStringPayload getPageRefreshUpdate(String pageId) {
        CDATA cdataElement = new FlyweightCDATA("parent.frameManager.locationReloaded();");
        String msg = createPagedTag(PAGE_REFRESH_NODE, cdataElement.asXML(), pageId);
        if (trace.verbose) {
            trace.info(msg);
        }
        return new SimpleXmlStringPayload (msg);
    }

    private String createStartTag(String name) {
        return "<" + name + ">";
    }

    private String createEndTag(String name) {
        return "</" + name + ">";
    }

    private String createTag(String name, long value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private String createTag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    /**
     * Only the page id is escaped; the body is inserted as is, because callers pass an already
     * serialized CDATA section.
     */
    private String createPagedTag(String name, String value, String pageId){
        return "<" + name + " page=\"" + escapeAttribute(pageId) + "\">" + value + "</" + name + ">";
    }

    /**
     * Null becomes "". Each of the five XML special characters is replaced by its entity, so a"b
     * becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected ContentUpdateManager getContentUpdateManager(){
        return wbs.getBinder();
    }

    protected StatusUpdateManager getStatusUpdateManager(){
        // Looks the header manager up by name from the session and casts it; another type under
        // that name throws ClassCastException.
        return (CommonHeaderManager) wbs.get("COMMON_HEADER_MANAGER");
    }

    @Override
    public void close() {
        super.close();
        if (trace.general)
            trace.info("TimeMachineRegistrant closed");
    }
}
