/*
 * Turns fired alarm events into popup messages and delivers them through an alarm server that it
 * starts from the alarm_popup settings and runs on its own thread. When an action is configured,
 * getConfigTextHelper packs the alarm's time, criticality, acknowledgement flag, a bookmark URL
 * and the recipient list into one pipe-separated string. execute later parses that string back
 * with ConfigExtractor and sends an AlarmNotification to each operator directly or through their
 * groups. As a registered range listener, the processor also broadcasts delete, clear, to-normal
 * and acknowledge messages for changed records. The alarmServer field is shared by these paths and
 * is replaced whenever the settings change.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorGroup;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.core.event.EventRangeListener;
import com.callazo.green.core.popupserver.AlarmServer;
import com.callazo.green.popup.protocol.AlarmAck;
import com.callazo.green.popup.protocol.AlarmClear;
import com.callazo.green.popup.protocol.AlarmDelete;
import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.popup.protocol.AlarmNotification;
import com.callazo.green.popup.protocol.AlarmToNormal;
import com.callazo.green.popup.protocol.AlarmUserNotification;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class PopupRARequestProcessor extends RARequestProcessorBase implements EventRangeListener {
    private final static CJTrace trace = new CJTrace(PopupRARequestProcessor.class);

    /**
     * Package-private and created in initialize only when still null, so a helper assigned
     * beforehand is kept in place of the default one.
     */
    PopupRARequestProcessorHelper helper;
    AlarmServer alarmServer;

    /**
     * Holds the message of the IOException from the last failed server start, so it can be read
     * after handleAlarmServerSettingsChanged has swallowed the exception; it is cleared when the
     * server is stopped or restarted.
     */
    private String alarmServerStartupFailureReason;

    public PopupRARequestProcessor(RAServiceRequestQ queue) {
        super(queue);
    }

    @Override
    public int getType() {
        // Same type code that sendMessageToAll and handleAlarmServerSettingsChanged pass to
        // getName when looking up the running instance.
        return 10;
    }

    /**
     * One recipient parsed from the config text; userGroupId is an operator KEY attribute or a
     * group reference name, depending on isGroup.
     */
    static class UserGroupInfo {
        String userGroupId;
        boolean isGroup;
        boolean mustNotifty;
    }

    public class ConfigExtractor {
        private Date generationTime;
        private boolean isCritical;
        private boolean ackRequired;
        private String url;
        private List userGroupInfo;

        /**
         * Expects the layout written by getConfigTextHelper, e.g.
         * "123|true|false|URL|1|GROUP|g1|true" yields one group entry g1 with mustNotifty true;
         * the first five tokens are required, and a missing one makes nextToken throw out of the
         * constructor.
         */
        public ConfigExtractor(String strConfigText) {
            if (trace.general) {
                trace.info("Extracting config string: " + strConfigText);
            }
            final StringTokenizer st = new StringTokenizer(strConfigText, "|");

            String millis = st.nextToken();
            generationTime = new Date(Long.parseLong(millis));
            isCritical = Boolean.valueOf(st.nextToken());
            ackRequired = Boolean.valueOf(st.nextToken());
            url = st.nextToken();
            int infoCount = Integer.parseInt(st.nextToken());
            userGroupInfo = new ArrayList(infoCount);
            for (int i=0;i<infoCount;i++) {
                try {
                    UserGroupInfo info = new UserGroupInfo();
                    // Any tag other than "GROUP" (getConfigTextHelper writes "OPER") marks an
                    // individual operator.
                    info.isGroup = st.nextToken().equals("GROUP");
                    info.userGroupId = st.nextToken();
                    String s = st.nextToken();
                    info.mustNotifty = Boolean.valueOf(s);
                    userGroupInfo.add(info);
                } catch (NoSuchElementException nsee) {}
            }
        }

        /**
         * Returns the live list, which doNotification shrinks in place.
         */
        public List getUserGroupInfo() {
            return userGroupInfo;
        }

        public String getUrl() {
            return url;
        }

        public Date getGenerationTime() {
            return generationTime;
        }

        public boolean getIsCritical() {
            return isCritical;
        }

        public boolean getAckRequired() {
            return ackRequired;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        if (helper == null)
            helper = new PopupRARequestProcessorHelper();
        try {
            startAlarmServer(null);
        }
        catch (IOException ioe) {
            trace.error("Popup RA failed", ioe);
            String msg = "Cannot start alarm popup server: " + ioe.getMessage();
            statusObserver.setStatus(msg);
            throw new CJServiceStartupException(msg);
        }
        // Registered after the server start so that changedRecords is only called on a fully
        // initialised processor.
        CoreEventRecordManager.registerRangeListener(this);
    }

    @Override
    public void terminate() {
        super.terminate();
        // Unregistered before the server is shut down, so no change notification is sent through a
        // server that is closing.
        CoreEventRecordManager.unregisterRangeListener(this);
        stopAlarmServer();
    }

    public String getReplaceableBookmarkUrl(UrlBean bean) {
        StringBuffer url = new StringBuffer(50);
        WebserverSettingsManager conf = new WebserverSettingsManager();
        conf.loadConfigQuietly();
        String sslMode = conf.getSSLMode().toString();
        String port = "" + conf.getPortNumber();
        String sslPort = "" + conf.getSSLPortNumber();
        // Ports are compared as strings, so only the exact defaults "80" and "443" are left out of
        // the URL.
        if(sslMode.equalsIgnoreCase("Off")){
            url.append("http://{0}");
            if(!port.equalsIgnoreCase("80")){
                url.append(":").append(port);
            }
        }else{
            url.append("https://{0}");
            if(! sslPort.equalsIgnoreCase("443")){
                url.append(":").append(sslPort);
            }
        }
        url.append("/_common/lvl5/bookmark.jsp?path=");
        url.append(CJIO.urlQuery(new UrlBuilder().getRelativeUrl(bean)));
        return url.toString();
    }

    /**
     * Builds the config string for a popup alarm notification.
     * @param notificationNode the alarm notification node.
     * @param adapter the adapter to use to get the context to build the URL from.
     * @param eventRecord the event record to use to build the replaceable URL.
     * @param eventValues the values to go into the event.
     * @return a correctly formatted config string
     */
    @Override
    public String getConfigTextHelper(CoreNode notificationNode, final EventAdapter adapter,
                                      final CoreEventRecord eventRecord, final CoreNode eventValues) {

        CoreNode parameters = notificationNode.getExpectedChild("parameters");
        CoreNode node = adapter.getAlarmSource();
        // With no alarm source the system location is used; otherwise the source's equipment node,
        // and if none is found the source node itself stays in node.
        if (node == null) {
            node = notificationNode.getSession().getSystemLocation();                
        } else {
            try {
                node = node.findMyEquipment();
            }
            catch (CoreNotFoundException e) {}
        }
        UrlBean bean = new UrlBean();
        bean.setGqlPath(node.getFullPath());      
        bean.setActionSet("action-set");
        String actionArg = "_ACTION_REPLACE_";
        // A fixed marker goes in as the action so it can be found in the built URL and swapped for
        // the {1} placeholder.
        bean.setAction(actionArg);
        String url = getReplaceableBookmarkUrl(bean);
        // {0} stands for the host, {1} for the action
        url = url.replaceAll(actionArg,"{1}");

        // Critical only while the record is critical and its to-state is non-zero.
        boolean critical = eventRecord.getCritical() && eventRecord.getToState() != 0;
        boolean ackRequired = eventRecord.getAckRequired();

        StringBuffer buf = new StringBuffer();
        buf.append(eventRecord.getGenerationTime().getTime());

        buf.append("|");
        buf.append(critical);

        buf.append("|");
        buf.append(ackRequired);

        buf.append("|");
        buf.append(url);

        buf.append("|");

        // The count written is the number of "to" children, taken before any of them is checked.
        List toList = parameters.getExpectedChild("to").getChildren();

        buf.append(toList.size());

        for (Object aToList : toList) {
            CoreNode toNode = (CoreNode) aToList;
            String mustNotify;
            CoreNode targetNode = null;
            try {
                // mustNotify starts as "false" and keeps that value if the must_notify child
                // cannot be read.
                targetNode = toNode.getExpectedChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                mustNotify = "false";
            }
            catch (CoreNotFoundException e) {
                String msg = "Missing user/group for popup alarm " + notificationNode;
                trace.error(msg, e);
                continue;
            }
            try {
                CoreBooleanNode n = (CoreBooleanNode) toNode.getExpectedChild("must_notify");
                mustNotify = Boolean.toString(n.getValue());
            } catch (CJDataValueException e) {
                CJProduct.logFault("Cannot parse 'must_notify' value at " + toNode, e);
            }

            // Node type 16 is written as OPER with the operator's KEY attribute; every other type
            // is written as GROUP with its reference name, the same forms that getFailureMsg looks
            // up again.
            if (targetNode.getNodeType() == 16) {
                buf.append("|");
                buf.append("OPER");
                buf.append("|");
                buf.append(getValidString(targetNode.getAttribute(CoreNode.KEY)));
            }
            else {
                buf.append("|");
                buf.append("GROUP");
                buf.append("|");
                buf.append(getValidString(targetNode.getReferenceName()));
            }
            buf.append("|");
            buf.append(getValidString(mustNotify));
        }

        return buf.toString();
    }


    enum NotifyStatus {
        NOT_SENT, SENT, DO_NOT_SEND
    }

    @Override
    public void execute(RAServiceRequest request) throws CJException {
        // Status values given to updateStatus follow their messages here: executing, failed,
        // aborted and sent successfully.
        updateStatus(request, 2,
                     "Popup alarm action is executing.");
        CoreRARecord record = (CoreRARecord) request.getArgs();

        if (record == null) {
            String strErr =
                "Popup alarm action failed: Service request record object is null.";
            if (trace.general) {
                trace.error(strErr);
            }
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }

        if (isAborted()) {
            String msg = "Popup alarm action aborted by user.";
            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }

        // Parsed before the server check, so badly formed config text fails the action even when
        // no server is running.
        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());

        if (alarmServer != null) {
            String msgText = record.getOutputText();
            String url = extractor.getUrl();
            Date generationTime = extractor.getGenerationTime();
            boolean isCritical = extractor.getIsCritical();
            boolean ackRequired = extractor.getAckRequired();
            long eventRecordId = record.getEventRecordID();
            // The record ID string is the message id; changedRecords later builds its delete, ack
            // and to-normal messages with the same computeRecordID form so clients can match them.
            AlarmMessage am = new AlarmNotification(computeRecordID(eventRecordId), msgText, url, isCritical,
                                                    ackRequired, generationTime);

            List unNotified = extractor.getUserGroupInfo();
            doNotification(unNotified, am, eventRecordId);

            // doNotification has removed every recipient that was reached or did not need
            // notifying, so whatever remains is a required recipient who could not be reached.
            if (unNotified.size() > 0) {
                String msg = getFailureMsg(unNotified);
                updateStatus(request, 4,
                             msg);
                throw new RAFailedException(msg);
            }
        }
        updateStatus(request, 3,
                     "Popup alarm was sent successfully.");
    }

    /**
     * Produces e.g. "Popup Alarm action failed to notify: Ops Team, Operator k1"; names that
     * cannot be resolved fall back to the type word and raw ID, and a failed session open returns
     * only the exception message.
     */
    private String getFailureMsg( List unNotified ) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode groupBase = session.getExpectedNode("/trees/config/operator_groups");
            CoreNode operatorBase = session.getExpectedNode("/trees/config/operators/operatorlist");
            StringBuffer msg = new StringBuffer();
            msg.append("Popup Alarm action failed to notify: ");
            Iterator iter = unNotified.iterator();
            while(iter.hasNext()) {
                UserGroupInfo info = (UserGroupInfo) iter.next();
                if(info.isGroup) {
                    try {
                        // Groups are found by child name and operators by KEY attribute, matching
                        // what getConfigTextHelper wrote for each.
                        msg.append(groupBase.getChild(info.userGroupId).getDisplayName());
                    }
                    catch (CoreNotFoundException e) {
                        msg.append("Group ");
                        msg.append(info.userGroupId);
                    }
                }
                else {
                    try {
                        msg.append(operatorBase.getChildByAttribute(CoreNode.KEY, info.userGroupId).getDisplayName());
                    }
                    catch (CoreNotFoundException e) {
                        msg.append("Operator ");
                        msg.append(info.userGroupId);
                    }
                }
                if(iter.hasNext())
                    msg.append(", ");
            }
            return msg.toString();
        }
        catch (CoreDatabaseException e) {
            CJProduct.logFault("cannot open session", e);
            return e.getMessage();
        }
        finally {
            if(session != null)
                session.close();
        }
    }

    /**
     * Removes entries from userGroupInfo in place; the map makes each user receive the message at
     * most once per call. For example, GROUP g1 with members a and b, then OPER b: a gives
     * NOT_SENT, b gives SENT, so g1 counts as sent, and the later OPER b reuses SENT without
     * sending again, so both entries are removed.
     */
    void doNotification(List userGroupInfo, AlarmMessage notification, long eventRecordId) {
        Map<String,NotifyStatus> userStatusMap = new HashMap<String,NotifyStatus>();
        for (Iterator iter = userGroupInfo.iterator(); iter.hasNext();) {
            UserGroupInfo info = (UserGroupInfo) iter.next();
            boolean wasSent = false;
            if (info.isGroup) {
                Set userSet = helper.getMembersOfTypeOperator(info.userGroupId);
                for (Object anUserSet : userSet) {
                    String userId = (String) anUserSet;
                    NotifyStatus status = userStatusMap.get(userId);
                    // A NOT_SENT user is tried again when met in a later entry, whereas SENT and
                    // DO_NOT_SEND results are reused.
                    if (status == null || status == NotifyStatus.NOT_SENT) {
                        status = sendToUser(notification, userId, eventRecordId);
                        userStatusMap.put(userId, status);
                    }
                    boolean wasSentToUser = (status == NotifyStatus.SENT);
                    // A group counts as reached if at least one member received the message.
                    wasSent |= wasSentToUser;
                }
            }
            else {
                NotifyStatus status = userStatusMap.get(info.userGroupId);
                if (status == null || status == NotifyStatus.NOT_SENT) {
                    status = sendToUser(notification, info.userGroupId, eventRecordId);
                    userStatusMap.put(info.userGroupId, status);
                }
                wasSent = (status == NotifyStatus.SENT);
            }
            // Entries without mustNotifty are removed even when no one received the message, so
            // they never make the action fail.
            if (wasSent || !info.mustNotifty) {
                iter.remove();
            }
        }
    }

    /**
     * Attempt to send the alarm message to the named user.
     * @param message the message to be sent
     * @param userId the users id name
     * @param eventRecordId the event record id value
     */
    private NotifyStatus sendToUser(AlarmMessage message, String userId, long eventRecordId) {
        boolean canSend = false;
        // When security domains are off, every user may receive every event; when they are on, the
        // user's rights on the event source decide.
        if (helper.securityDomainsEnabled()) {
            canSend = canSendEventToUser(userId, eventRecordId);
        } else {
            canSend = true;
        }

        if (canSend) {
            boolean wasSent = alarmServer.sendToUser(message, userId);
            return wasSent ? NotifyStatus.SENT : NotifyStatus.NOT_SENT;
        } else {
            return NotifyStatus.DO_NOT_SEND;
        }
    }

    /**
     * The record is resolved in a session opened as the user, and sending needs both view
     * privilege and function privilege 11 on the source; any CJException, including a failed
     * record lookup, denies the send.
     */
    private boolean canSendEventToUser(String userId, long eventRecordId) {
        boolean canSend;
        try (CoreDataSession theSession = helper.getSession(userId)) {
            CoreNode sourceNode;
            CoreEventRecord record = helper.selectRecord(eventRecordId);
            long eqDbid = record.getEquipmentDbid();
            String sourcePath = record.getSourcePath();
            // Zero equipment DBID with a blank source path means the event came from the system
            // location; otherwise the path is evaluated relative to the equipment node.
            if (eqDbid == 0 && sourcePath.trim().length() == 0) {
                sourceNode = theSession.getSystemLocation();
            } else {
                CoreNode eqNode = theSession.getNode(eqDbid);
                sourceNode = eqNode.evalToNode(sourcePath);
            }

            canSend = sourceNode.hasViewPriv() && sourceNode.hasFuncPriv(11);
        } catch (CJException e) {
            canSend = false;
        }
        return canSend;
    }

    private String computeRecordID(long recordID) {
        return Long.toString(recordID);
    }

    /**
     * Holds the processor's monitor while broadcasting, the same lock changedRecords takes, so the
     * two kinds of broadcast never run at the same time.
     */
    public static void sendMessageToAll(String msg) {
        PopupRARequestProcessor popupRA =
            (PopupRARequestProcessor) ServiceManager.lookupProcessor(getName(10));
        if (popupRA != null) {
            AlarmServer as = popupRA.alarmServer;
            if (as != null) {
                synchronized (popupRA) {
                    as.sendToAll(new AlarmUserNotification(msg));
                }
            }
        }

    }


    // Implementation of interface EventRangeListener
    @Override
    public void changedRecords(List changes) {
        // Reads the field once so that a concurrent stopAlarmServer setting it to null cannot
        // affect the loop.
        AlarmServer as = alarmServer;
        if (as != null) {
            synchronized (this) {
                for (Iterator iter = changes.iterator(); iter.hasNext();) {
                    EventChangeNotification ecn = (EventChangeNotification) iter.next();
                    // Only change types 1, 4, 6 and 8 produce a message; all others are passed
                    // over.
                    switch (ecn.type) {
                        case 1:
                            as.sendToAll(new AlarmDelete(computeRecordID(ecn.record.getRecordID())));
                            break;
                        case 4:
                            as.sendToAll(new AlarmClear());
                            break;
                        case 6:
                            as.sendToAll(new AlarmToNormal(computeRecordID(ecn.record.getRecordID())));
                            break;
                        case 8:
                            as.sendToAll(new AlarmAck(computeRecordID(ecn.record.getRecordID())));
                            break;
                    }
                }
            }
        }
    }

    public List getCurrentConnections() {
        AlarmServer as = alarmServer;
        // Returns an empty list instead of null when no server exists.
        return as == null ? Collections.EMPTY_LIST : as.getCurrentConnections();
    }

    public boolean isAlarmServerStarted() {
        AlarmServer as = alarmServer;
        return as != null && as.isStarted();
    }

    public String getAlarmServerStartupFailureReason() {
        return alarmServerStartupFailureReason;
    }

    private void stopAlarmServer() {
        if (alarmServer != null) {
            alarmServer.shutdown();
            // Nulling the field makes execute, changedRecords and the getters treat the server as
            // absent.
            alarmServer = null;
            alarmServerStartupFailureReason = null;
        }
    }

    /**
     * Reads the enabled flag, IP address and port, then starts a server thread; a caller-supplied
     * session is left open and only a session opened here is closed. A disabled feature or a
     * database error returns without creating a server.
     */
    private void startAlarmServer(CoreDataSession workSession) throws IOException {
        byte[] ipAddress = null;

        CoreDataSession session = null;
        int port;
        try {
            // Use the caller's session if one was given, otherwise open our own
            if(workSession == null)
                session = CoreDataSession.open();
            else
                session = workSession;

            CoreNode settingsParent = session.getExpectedNode("/trees/config/system/alarm_popup");

            boolean enabled =
                settingsParent.getExpectedChild("enabled").getBooleanAttribute(CoreNode.VALUE);
            // If the alarm popup feature is not turned on, then don't even think about continuing on
            if(!enabled)
                return;

            String ipAddressStr =
                settingsParent.getExpectedChild("ip_address").getValueString();
            // An address that cannot be converted leaves ipAddress null, which is passed on as if
            // no address were given.
            if(ipAddressStr != null) {
                try {
                    ipAddress = CommUtility.convertIpAddress(ipAddressStr);
                }
                catch(CJException e) {
                    if(trace.general)
                        trace.info("Invalid IP Address entered on system settings page.  Will treat as if no " +
                                "address was specified.");
                }
            }
            port = settingsParent.getExpectedChild("port").getIntAttribute(CoreNode.VALUE);
        }
        catch (CoreDatabaseException e) {
            CJProduct.logFault("Unexpected Exception: ", e);
            return;
        }
        finally {
            if(workSession == null && session != null)
                session.close();

        }
        try {
            alarmServerStartupFailureReason = null;
            // The failure reason is cleared before each attempt so it only ever describes the
            // latest start.
            alarmServer = helper.getAlarmServer(ipAddress, port);
            alarmServer.startup();
            // startup runs on the caller's thread, so its IOException reaches the catch below; the
            // server itself then runs on a separate thread.
            new Thread(alarmServer, "PopupRA alarm server").start();
        }
        catch (IOException e) {
            // save for later diagnosis
            alarmServerStartupFailureReason = e.getMessage();
            throw e;
        }
    }

    /**
     * Restarts the alarm server, e.g. after its settings have changed.
     * @param session the session used to read the settings; if null, a new session is opened.
     */
    public static void handleAlarmServerSettingsChanged(CoreDataSession session) {
        PopupRARequestProcessor popupRA =
            (PopupRARequestProcessor) ServiceManager.lookupProcessor(getName(10));
        if (popupRA != null) {
            // The old server is always shut down first; if the restart fails the processor is left
            // without a server and the cause can be read through
            // getAlarmServerStartupFailureReason.
            popupRA.stopAlarmServer();
            try {
                popupRA.startAlarmServer(session);
            }
            catch (IOException ignored) {}
        }
    }

    /**
     * Wraps the static calls doNotification, sendToUser and startAlarmServer depend on, so they
     * can be replaced through the helper field.
     */
    static class PopupRARequestProcessorHelper {
        AlarmServer getAlarmServer(byte[] ipAddress, int port) {
            return new AlarmServer(ipAddress, port);
        }
        Set getMembersOfTypeOperator(String groupId) {
            return OperatorGroup.getMembersOfTypeOperator(groupId);
        }

        boolean securityDomainsEnabled() {
            return Operator.securityDomainsEnabled();
        }

        CoreEventRecord selectRecord(long id) throws CoreEventRecordException {
            return CoreEventRecordManager.selectRecord(id);
        }

        CoreDataSession getSession(String user) throws CJException {
            // Opens a session acting as the named operator, so privilege checks in
            // canSendEventToUser apply that operator's rights.
            return CoreDataSession.open(new ServiceUserSession("test", Operator.getOperator(user)));
        }
    }
}
