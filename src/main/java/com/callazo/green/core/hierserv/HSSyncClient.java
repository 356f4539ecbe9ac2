/*
 * Sends changes to roles, operators and operator groups between hierarchical servers as messages
 * handed to a SyncMessageManager under the HSOperator service name. synchronize scans one category
 * for modified or delete-marked nodes and sends an add or delete message for each. For the
 * settings category it instead queues an on-commit task that sends an operator's password and
 * preference changes up to the parent. Before add messages and full syncs, nodes receive hs_guid
 * numbers drawn from a counter on their parent. Separate startup paths let a child announce itself
 * and let a parent send each child YOU_ARE followed by a full SYNC_ALL.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.handler.UpdateHSOperatorSettingsOnCommitHandler;
import com.callazo.green.core.main.CoreProduct;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;

public class HSSyncClient 
{
    /**
     * Selectors for synchronize, compared by identity. DO_MY_SETTINGS_UP scans the same operator
     * list as DO_OPERATORS but handles the nodes differently.
     */
    public static final Constant DO_ROLES = new Constant("do_roles");
    public static final Constant DO_OPERATORS = new Constant("do_operators");
    public static final Constant DO_OPER_GROUPS = new Constant("do_oper_groups");
    public static final Constant DO_MY_SETTINGS_UP = new Constant("do_settings_up");

    private SyncMessageManager msgManager = new SyncMessageManager();

    private static String serviceName = "HSOperator";     //NON-NLS    

    private static final CJTrace trace = new CJTrace(HSSyncClient.class);

    /**
     * Static, so it guards the read-increment-write of a parent's HS_LAST_GUID across all
     * instances in this JVM. Without it, two threads could give siblings the same number.
     */
    private static final Object lock = new Object();

    /**
     * The add/update methods ensure the node has an hs_guid before the message is built. The
     * delete methods below assign none, so a delete carries a guid only if one was set earlier.
     */
    private void changeOperatorGroup(CoreNode operGroup) throws CJException {
        ensureHSGuids(operGroup);
        Message msg = constructMessage(operGroup, Message.GROUP_ADD, "to update operator group ");
        transmitMessage(operGroup.getSession(), msg);
    }

    private void changeRole(CoreNode role) throws CJException {
        ensureHSGuids(role);
        Message msg = constructMessage(role, Message.ROLE_ADD, "to update role ");
        transmitMessage(role.getSession(), msg);
    }

    public void changeOperator(CoreNode operator) throws CJException {
        ensureHSGuids(operator);
        Message msg = constructMessage(operator, Message.OPERATOR_ADD, "to update operator ");
        transmitMessage(operator.getSession(), msg);
    }

    private void deleteOperatorGroup(CoreNode operGroup) throws CJException {
        Message msg = constructMessage(operGroup, Message.GROUP_DELETE, "to delete operator group ");
        transmitMessage(operGroup.getSession(), msg);
    }

    private void deleteRole(CoreNode role) throws CJException {
        Message msg = constructMessage(role, Message.ROLE_DELETE, "to delete role ");
        transmitMessage(role.getSession(), msg);
    }

    private void deleteOperator(CoreNode operator) throws CJException {
        Message msg = constructMessage(operator, Message.OPERATOR_DELETE, "to delete operator ");
        transmitMessage(operator.getSession(), msg);
    }

    /**
     * Leaves an existing guid alone. Otherwise it takes the parent's HS_LAST_GUID (0 when absent),
     * adds one and stores it on both. Example: parent at 4 gives the node 5 and moves the parent
     * to 5; a parent with no counter yields 1.
     */
    private void ensureHSGuids(CoreNode node) {
        if (!node.hasAttribute(CoreNode.HS_GUID)) {
            CoreNode parent = node.getParent();
            int lastGuid = 0;
            synchronized (lock) {
                if (parent.hasAttribute(CoreNode.HS_LAST_GUID)) {
                    lastGuid = parent.getIntAttribute(CoreNode.HS_LAST_GUID, 0);
                }
                lastGuid++;
                parent.setIntAttribute(CoreNode.HS_LAST_GUID, lastGuid);
            }
            node.setIntAttribute(CoreNode.HS_GUID, lastGuid);
        }
    }

    /**
     * Uses its own session, assigns guids to every child of the three lists and commits, so the
     * numbers are stored before a full sync copies them. Database failures are rethrown as
     * CJException.
     */
    private void ensureHSGuids() throws CJException {
        try(CoreDataSession cds = CoreDataSession.open(1)) {
            ensureHSGuidsFor("/trees/config/roles", cds); //NON-NLS
            ensureHSGuidsFor("/trees/config/operators/operatorlist", cds); //NON-NLS
            ensureHSGuidsFor("/trees/config/operator_groups", cds); //NON-NLS
            cds.commit();
        } catch (CoreDatabaseException e) {
            throw new CJException("Failed to synchronize Operators, Privilege Sets and Operator Groups ", e);
        }
    }

    private void ensureHSGuidsFor(String path, CoreDataSession cds) {
        CoreNode nodeBase = cds.getExpectedNode(path);
        List<CoreNode> children = nodeBase.getChildren();
        for (CoreNode node : children) {
            ensureHSGuids(node);
        }
    }

    /**
     * Any failure while building the Message is traced and rethrown as a CJException naming the
     * action text and the node's display name.
     */
    private Message constructMessage(CoreNode nodeToSync, Message.Type msgType, String toDo) throws CJException {
        try{
            return new Message(nodeToSync, msgType);
        }
        catch(Exception e){
            String errMsg = "Failed to construct message " + toDo + nodeToSync.getDisplayName() + " on children servers ";
            trace.error(errMsg, e);
            throw new CJException(errMsg, e);
        }
    }

    /**
     * Passes a null address, whereas the single-child methods pass a specific child address.
     */
    private void transmitMessage(CoreDataSession session, Message msg) throws CJException {
        msgManager.transmitMsg(msg, session, serviceName, null);
    }

    /**
     * Unlike synchronize, this throws when SOAP is unsupported instead of returning silently. It
     * also does not check the ignore-sync flag.
     */
    public void syncAll(CoreDataSession session) throws CJException, JDOMException, UnknownHostException {
        if (!CoreProduct.doesSoap()) {
            throw new CJException("Operator sync not performed, Soap not supported.");
        }
        ensureHSGuids();
        Message msg = new Message(null, Message.SYNC_ALL);
        msgManager.transmitMsg(msg, session, serviceName, null);
    }

    /**
     * Neither the SOAP support nor the ignore flag is checked here; guids are still assigned and
     * committed before sending.
     */
    public void syncAllOnSingleChild(CoreDataSession session, String childAddress) throws CJException, JDOMException, UnknownHostException {
        ensureHSGuids();
        Message msg = new Message(null, Message.SYNC_ALL);
        msgManager.transmitMsg(msg, session, serviceName, childAddress);
    }

    /**
     * Sends I_AM_HERE only when the ignore flag is off, SOAP is supported and this server is a
     * child. Every Throwable is traced and logged to the session, and the session is always closed
     * in finally.
     */
    public void notifyParentThatChildIsUp() {
      CoreDataSession session = null;
      try {
          session = CoreDataSession.open();
          if(getIgnoreSyncFlag(session)){
            return;
          }
          if (CoreProduct.doesSoap() && HSUtil.isChildHS(session)) {
              Message msg = new Message(session.getRoot(), Message.I_AM_HERE);
              msgManager.transmitMsg(msg, session, serviceName, null);
          }
      }
      catch (Throwable e) {
          String msg = "Failed to notify parent server that this server is started up";   //NON-NLS

          trace.error(msg, e);
          if(session != null){
              session.logError(9100, msg);
          }
      }
      finally{
          if(session != null){
              session.close();
          }
      }
    }

    /**
     * Returns the reply recorded on the message once transmitMsg has finished.
     */
    public boolean sendYouAreMsgToChild(CoreDataSession session, String childAddress) throws CJException, UnknownHostException, JDOMException {
        Message msg = new Message(Message.YOU_ARE, childAddress);
        msgManager.transmitMsg(msg, session, serviceName, childAddress);
        return msg.getReply();
    }

    /**
     * Send all permissions data to the children servers.
     */
    public void syncChildrenWhenParentStartsUp() {
        // Each child server found under the geographic tree gets YOU_ARE and then a full sync. A
        // failure for one child is logged and the loop continues with the next, and the boolean
        // reply is not used. Only CoreDatabaseException is caught at the outer level; the finally
        // block closes the session in every case.
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            if (getIgnoreSyncFlag(session)) {
                return;
            }

            if (CoreProduct.doesSoap() && HSUtil.isParentHS(session)) {
                List childServers = HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic"));
                Iterator it = childServers.iterator();
                while (it.hasNext()) {
                    CoreNode childServ = (CoreNode) it.next();
                    String ipAddress = getChildIPAddress(childServ);
                    // A null address means the lookup failed and was already traced, so that child
                    // is skipped.
                    if (ipAddress != null) {
                        try {
                            sendYouAreMsgToChild(session, ipAddress);

                            syncAllOnSingleChild(session, ipAddress);
                        } catch (CJException | UnknownHostException | JDOMException e) {
                            trace.error(e.getMessage(), e);
                            session.logError(9100, "Failed to synchronize permissions during server start", e);
                        }
                    }
                }
            }
        }
        catch (CoreDatabaseException e) {
            String msg = "Failed to synchronize roles and operators on children servers";   //NON-NLS

            trace.error(msg, e);
            if(session != null){
                session.logError(9100, msg, e);
            }
        }
        finally {
            if(session != null){
                session.close();
            }
        }
    }

    /**
     * Turns a lookup CJException into a traced null, so one bad child server entry does not stop
     * the startup loop.
     */
    private String getChildIPAddress(CoreNode childServer) {
        try {
            return HSUtil.getServerIP(childServer);
        } catch (CJException e) {
            trace.error("Failed to determine address for child server " + childServer);   //NON-NLS
            return null;
        }
    }

    /**
     * Sends directly, without the guid assignment or ignore-flag check that synchronize applies.
     */
    public void updateOperatorPassword(CoreNode operator) throws CJException, UnknownHostException, JDOMException {
        Message msg = new Message(operator, Message.UPDATE_PW);
        transmitMessage(operator.getSession(), msg);
    }
    public void updateOperatorPreferences(CoreNode operator) throws CJException, UnknownHostException, JDOMException {
        Message msg = new Message(operator, Message.UPDATE_PREFERENCES);
        transmitMessage(operator.getSession(), msg);
    }

    /**
     * Reads the boolean VALUE attribute of the configured ignore_sync_messages node.
     */
    public static boolean getIgnoreSyncFlag(CoreDataSession session){
        return session.getExpectedNode(HSOperatorUtility.PATH_IGNORE_SYNC_MESSAGES).getBooleanAttribute(CoreNode.VALUE);
    }

    /**
     * Only on a child server, removes hs_guid from every role, operator and operator group and
     * commits. Elsewhere nothing is changed. Database failures are traced, not thrown.
     */
    public static void cleanUpHSGuidsOnChildServer(){
        try(CoreDataSession session = CoreDataSession.open(5)){
            if(HSUtil.isChildHS(session)){
                CoreNode roleBase = session.getExpectedNode("/trees/config/roles"); //NON-NLS
                cleanUpHSGuids(roleBase);
                CoreNode operBase = session.getExpectedNode("/trees/config/operators/operatorlist"); //NON-NLS
                cleanUpHSGuids(operBase);
                CoreNode groupBase = session.getExpectedNode("/trees/config/operator_groups"); //NON-NLS
                cleanUpHSGuids(groupBase);
                session.commit();
            }
        }
        catch (CoreDatabaseException e) {
            trace.error("Failed to clean up HS_GUIDs on roles, operators and operator groups", e);
        }
    }

    private static void cleanUpHSGuids(CoreNode parent){
        List<CoreNode> children = parent.getChildren();
        for(CoreNode node : children){
            node.clearAttribute(CoreNode.HS_GUID);
        }
    }

    /**
     * An unrecognized selector returns an empty list, so synchronize then does nothing. A node
     * that is both modified and marked for delete is listed once.
     */
    private List<CoreNode> getChangedChildren(CoreDataSession session, Constant type) {
        List<CoreNode> changedChildren = new ArrayList<>();
        CoreNode base;        
        if (type == DO_ROLES) {
            base = session.getExpectedNode("/trees/config/roles");  //NON-NLS
        }
        else if(type == DO_OPERATORS || type == DO_MY_SETTINGS_UP){
            base = session.getExpectedNode("/trees/config/operators/operatorlist"); //NON-NLS
        }
        else if(type == DO_OPER_GROUPS){
            base = session.getExpectedNode("/trees/config/operator_groups"); //NON-NLS
        }
        else{
            return changedChildren;
        }

        for(CoreNode node: base.getUnfilteredChildren()){ //node changes should be posted over irrespective of rights
            if(node.isNodeOrDescendantModified() || node.getMarkedForDelete()){
                changedChildren.add(node);
            }
        }
        return changedChildren;
    }

    /**
     * True only when hierarchical servers are enabled, this server is a child, and the ignore flag
     * is off.
     */
    private boolean shouldSyncMySettingsOnHSParent(CoreDataSession session){
        if (!HSUtil.isEnabled(session)) {
            return false;
        }
        if (!HSUtil.isChildHS(session)) {
            return false;
        }
        return !getIgnoreSyncFlag(session);
    }

    /**
     * Returns without work unless the product supports hierarchical servers and SOAP and the
     * ignore flag is off. Failures from a send are rethrown as CJException, which stops the
     * remaining nodes.
     */
    public void synchronize(CoreDataSession session, Constant type) throws CJException
    {
        if(!CoreProduct.doesHierServers() || !CoreProduct.doesSoap() || getIgnoreSyncFlag(session)){
            return;
        }

        for(CoreNode node : getChangedChildren(session, type)){
            if(type == DO_ROLES){
                // The modification check comes first, so a node that is both edited and marked for
                // delete gets an add/update message, not a delete.
                if(node.isNodeOrDescendantModified()){
                    changeRole(node);
                }
                else if(node.getMarkedForDelete()){
                    deleteRole(node);
                }
            }
            else if(type == DO_OPERATORS){
                if(node.isNodeOrDescendantModified()){
                    changeOperator(node);
                }
                else if(node.getMarkedForDelete()){
                    deleteOperator(node);
                }
            }
            else if(type == DO_OPER_GROUPS){
                if(node.isNodeOrDescendantModified()){
                    changeOperatorGroup(node);
                }
                else if(node.getMarkedForDelete()){
                    deleteOperatorGroup(node);
                }
            }
            else if(type == DO_MY_SETTINGS_UP) {

                // node type 16 is an operator node
                if (node.getNodeType() == 16 && node.isNodeOrDescendantModified()) {
                    // Records whether the password and the preferences changed, then queues a
                    // handler on the session's commit instead of sending now.
                    if (shouldSyncMySettingsOnHSParent(node.getSession())) {

                        CoreNode pwNode = node.getExpectedChild("password");
                        CoreNode prefs = node.getExpectedChild("preferences");
                        boolean hasPasswordChanged = pwNode.isNodeOrDescendantModified();
                        boolean hasPrefsChanged = prefs.isNodeOrDescendantModified();

                        UpdateHSOperatorSettingsOnCommitHandler myHandler =
                                new UpdateHSOperatorSettingsOnCommitHandler(node, hasPasswordChanged, hasPrefsChanged);
                        session.addNewOnCommitTask(myHandler);
                        // The trace.on guard skips building the message string when tracing is
                        // off.
                        if (trace.on) trace.info("Added new OnCommit Task to send settings for operator " + node.getDisplayName() + " to parent server");
                    }
                }
            }
        }
    }
}
