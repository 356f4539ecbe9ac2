/*
 * Handles the hierarchical-server synchronization requests that arrive as SOAP documents.
 * processRequest lets one message run at a time and wraps the document in a Message.
 * processMessage opens a data session, checks the caller's password and the ignore and
 * security-domain settings, then branches on the message type: it syncs or deletes operators,
 * roles and groups, answers I-AM-HERE and YOU-ARE handshakes, or changes an operator's password or
 * preferences. It commits and closes the session before returning. The returned W3C document is
 * non-null only for a YOU-ARE reply.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.hierserv.Message;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.SyncContextImpl;
import com.callazo.green.core.proxy.SyncRules;
import com.callazo.green.core.proxy.XMLInputException;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * The HS Operator Service WebService to support Hierarchical Server functionality.
 */
public class HSOperator {
    private static final CJTrace trace = new CJTrace(HSOperator.class);
    /**
     * Static, so requests on every instance of this service share one lock and run strictly one
     * after another.
     */
    private static Object lock = new Object();

    private Document processMessage(Message msg) throws RemoteException {
        Document w3cDoc = null;
        org.jdom.Document jdomDoc;

        jdomDoc = msg.getJDomDoc();
        Message.Type msgType = msg.getType();

        // With SOAP disabled, no session is opened and the caller gets null.
        if (!CoreProduct.doesSoap()) {
            trace.info("This server does not have Soap enabled. Received msg " + msgType.toString());
            return w3cDoc;
        }

        Element root = jdomDoc.getRootElement();
        trace.info("Received msg " + msgType.toString());

        CoreDataSession cds = null;
        AuditLog auditLog = null;

        try {
            cds = CoreDataSession.open(1);
            cds.setAuditEnabled(false);

            // Authentication runs before any data is read or changed. Its RemoteException reaches
            // the catch below, which logs it and throws it again to the caller.
            validateMsgOrigin(cds);
            // Leaving early here still runs the finally block, so the session is closed.
            if ( isMessageIgnored(msg, cds))
                return null;

            // A single add syncs only its own kind of object, because setupSyncContext(true, ...)
            // adds one rule for the message type.
            if ((msgType == Message.OPERATOR_ADD) || (msgType == Message.ROLE_ADD) || (msgType == Message.GROUP_ADD)) {
                SyncContextImpl sc = setupSyncContext(true, msgType, jdomDoc);
                ProxyManager.syncOne(cds, sc);
            } else if (msgType == Message.SYNC_ALL) {
                // A full sync is applied only when the sender is the recorded parent. That check
                // may also store the sender's address as the parent, and the commit below saves
                // it.
                String senderIp = root.getAttributeValue("my_ip");
                if (isSenderMyParent(senderIp, cds)) {
                    SyncContextImpl sc = setupSyncContext(false, msgType, jdomDoc);
                    ProxyManager.syncAll(cds, sc);
                }
            } else if (msgType == Message.OPERATOR_DELETE) {
                // Lookup tries hs_guid first and then the login. A missing hs_guid defaults to "",
                // which getNodeByHS_Guid treats as absent. The audit comment is written whether or
                // not an operator was found and deleted.
                String loginName = root.getChild("OPERATOR").getAttributeValue("login");
                String hsGuid = root.getChild("OPERATOR").getAttributeValue("hs_guid", "");
                CoreNode operator = getOperator(cds, hsGuid, loginName);

                if (operator != null)
                    operator.delete();

                AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted operator " + loginName);
            } else if (msgType == Message.ROLE_DELETE) {
                String refName = root.getChild("ROLE").getAttributeValue("reference-name");
                String hsGuid = root.getChild("ROLE").getAttributeValue("hs_guid", "");

                CoreNode role = getRole(cds, hsGuid, refName);
                if (role != null) {
                    role.delete();
                    AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted role " + refName);
                }
            } else if (msgType == Message.GROUP_DELETE) {
                String refName = root.getChild("OPERATOR-GROUP").getAttributeValue("reference-name");
                String hsGuid = root.getChild("OPERATOR-GROUP").getAttributeValue("hs_guid", "");

                CoreNode operGroup = getOperatorGroup(cds, hsGuid, refName);
                if (operGroup != null) {
                    operGroup.delete();
                    AuditLog.logComment(Operator.getRootOperator(), null, "Sync request from parent server: Deleted operator group " + refName);
                }
            } else if (msgType == Message.I_AM_HERE) {
                // If the id matches a known child's address, only that child is fully resynced.
                // Otherwise every child gets a YOU-ARE message, and any child that reports not
                // receiving it is fully synced.
                String ip = root.getChild("I-AM-HERE").getAttributeValue("id");
                List servNodes = HSUtil.getHSServNodes(cds.getExpectedNode("/trees/geographic"));
                HSSyncClient sender = new HSSyncClient();
                if (doesChildExist(ip, servNodes))
                    sender.syncAllOnSingleChild(cds, ip);
                else {  // send a 'YOU-ARE' message to every child
                    Iterator iterCE = servNodes.iterator();
                    while (iterCE.hasNext()) {
                        CoreNode servEntry = (CoreNode) iterCE.next();
                        // A CJException here goes to the general catch, which stops the loop for
                        // any children still left.
                        String servAddress = HSUtil.getServerIP(servEntry);
                        boolean childReceivedMsg = sender.sendYouAreMsgToChild(cds, servAddress);
                        if (childReceivedMsg == false)    // otherwise sync the child at this address
                            sender.syncAllOnSingleChild(cds, servAddress);
                    }
                }
            } else if (msgType == Message.YOU_ARE) {
                Element elem = root.getChild("YOU-ARE");
                String who = elem.getAttributeValue("id");
                String senderIp = elem.getAttributeValue("my_ip");
                // The && means isMyAddressDifferent, which stores the new address, runs only when
                // the sender is the parent. The false reply is built only when that stored address
                // has changed. In every other case null is returned.
                if (isSenderMyParent(senderIp, cds) && isMyAddressDifferent(who, cds)) {
                    org.jdom.Document jdomReply = new org.jdom.Document();
                    Element eleRep = new Element("REPLY-U-R");
                    eleRep.setAttribute("value", "false");
                    jdomReply.setRootElement(eleRep);
                    w3cDoc = HSScheduleUtility.converJDOMToW3C(jdomReply);
                }
            } else if (msgType == Message.UPDATE_PW) {
                // Only a parent HS accepts this. The new password is committed before
                // changeOperator sends the changed operator out.
                if (HSUtil.isParentHS(cds)) {
                    Element elem = root.getChild("UPDATE-PW");
                    String userName = elem.getAttributeValue("login");
                    String password = elem.getAttributeValue("pw");

                    CoreNode operator = cds.getExpectedNode("/trees/config/operators/operatorlist").getChildByAttribute(CoreNode.KEY, userName);
                    CoreNode pwNode = operator.getChild("password");
                    pwNode.setValueString(password);
                    cds.commit();

                    HSSyncClient sender = new HSSyncClient();
                    sender.changeOperator(operator);
                }
            } else if (msgType == Message.UPDATE_PREFERENCES) {
                // Same pattern as UPDATE_PW. A RemoteException from updateOperatorPreferences
                // skips both commits and is thrown on to the caller.
                if (HSUtil.isParentHS(cds)) {
                    Element elem = root.getChild("UPDATE-PREFS");
                    String userName = elem.getAttributeValue("login");

                    CoreNode operator = cds.getExpectedNode("/trees/config/operators/operatorlist").getChildByAttribute(CoreNode.KEY, userName);
                    updateOperatorPreferences(operator, elem);
                    cds.commit();

                    HSSyncClient sender = new HSSyncClient();
                    sender.changeOperator(operator);
                }
            } else {    // Unknown request
                trace.error("Message " + msgType + " is not handled");
            }

            // Saves the changes from the sync and delete branches, plus any parent or own address
            // recorded during the checks.
            cds.commit();
            if (auditLog != null) {
                auditLog.flush();
            }
            
            trace.info("Finished processing msg " + msgType.toString());
        } catch (RemoteException rx) {
            trace.error(rx.getMessage(), rx);
            throw new RemoteException(rx.getMessage(), rx);
        } catch (Exception ex) {
            trace.error("Failed to process message " + msgType, ex);
        } finally {
            if (auditLog != null)
                auditLog.close();
            if (cds != null)
                cds.close();
        }

        return w3cDoc;
    }

    /**
     * A blank id never matches. A child whose address can't be read is logged and skipped, and the
     * search continues with the rest.
     */
    private boolean doesChildExist(String ip, List servNodes) {
        if (ip.trim().length() == 0)
            return false;

        Iterator iterCE = servNodes.iterator();
        while (iterCE.hasNext()) {
            CoreNode servEntry = (CoreNode) iterCE.next();
            try {
                String myIP = HSUtil.getServerIP(servEntry);
                if (myIP.equals(ip)) {
                     return true;
                }
            } catch (CJException cx) {
                trace.error("Can't determine address for child server " + servEntry, cx);
            }                            
        }
        return false;
    }

    // Checks whether the sender is my parent. Stores the sender's address if no parent address is set.
    private boolean isSenderMyParent(String ipAddress, CoreDataSession cds) {
        if (HSUtil.isChildHS(cds)) {
            CoreNode addrNode = cds.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr");
            String parentIP = addrNode.getValueString();
            if (parentIP.trim().length() == 0) {
                addrNode.setValueString(ipAddress);
                return true;
            }

            if (!parentIP.equalsIgnoreCase(ipAddress)) {
                String msg = "Received message to synchronize operators from an HS server at address " + ipAddress +
                        ". This message will be rejected because HS parent address is " + parentIP;
                trace.error(msg);
                cds.logError( 9100, msg);
            }

            return parentIP.equalsIgnoreCase(ipAddress);
        }

        return false;
    }

    // Check if my network address was changed; stores the new address.
    private boolean isMyAddressDifferent(String ipAddress, CoreDataSession cds) {
        if (HSUtil.isChildHS(cds)) {
            CoreNode addrNode = cds.getExpectedNode("/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent");
            String myIP = addrNode.getValueString();
            if ((myIP.trim().length() == 0) || (!myIP.equalsIgnoreCase(ipAddress))) {
                addrNode.setValueString(ipAddress);
                return true;
            }
        }

        return false;
    }

    /**
     * isSingle picks the one rule that matches the add type. An isSingle call with any other type
     * adds no rule. A full sync adds all three rules.
     */
    private SyncContextImpl setupSyncContext(boolean isSingle, Message.Type msgType, org.jdom.Document jdomDoc) throws XMLInputException {
        SyncRules rule = new SyncRules();
        if (isSingle) {
            if (msgType == Message.ROLE_ADD)
                rule.addRolesRule();
            else if (msgType == Message.OPERATOR_ADD)
                rule.addOperatorsRule();
            else if (msgType == Message.GROUP_ADD)
                rule.addOperatorGroupsRule();
        } else {
            rule.addRolesRule();
            rule.addOperatorsRule();
            rule.addOperatorGroupsRule();
        }

        // The cast assumes ProxyManager returns a SyncContextImpl. The two null arguments are
        // passed through as given.
        SyncContextImpl sc = (SyncContextImpl) ProxyManager.createSyncContext(jdomDoc, rule, null, null);
        return sc;
    }

    public Document processRequest(Document doc) throws RemoteException {
        synchronized (lock) {     // one message at a time
            Document w3cDoc = null;

            Message msg = new Message(doc);
            w3cDoc = processMessage(msg);

            return w3cDoc;
        }
    }

    private void validateMsgOrigin(CoreDataSession cds) throws RemoteException {
        // The password comes from the current Axis request context and must equal the configured
        // HS password exactly. A CJDataValueException while reading the configured value is also
        // reported as bad credentials.
        MessageContext msgContext = MessageContext.getCurrentContext();
        String password = msgContext.getPassword();
        try {
            String configPasswd = HSUtil.getPassword(cds);
            if (!password.equals(configPasswd))
                throw new RemoteException("Invalid authentication credentials. Remote access not allowed.");
        } catch (CJDataValueException dx) {
            throw new RemoteException("Invalid authentication credentials. Re-enter the password to correct the problem. " + dx.getMessage());
        }
    }

    private boolean isMessageIgnored(Message msg, CoreDataSession cds) {
        // The ignore setting is checked first, so an ignored message is never compared on security
        // domains.
        boolean ignore = cds.getExpectedNode("/trees/config/system/hierarchical_servers/ignore_sync_messages").getBooleanAttribute(CoreNode.VALUE);
        if (ignore) {
            trace.info("Message " + msg.getType().toString() + " is rejected because this system is configured to ignore HS synchronization requests.");
            return true;
        }

        // Boolean.valueOf returns false for a missing attribute or any text other than "true" in
        // any case, so the sender then counts as disabled. For example, if this server is enabled
        // and the sender sends no attribute, the message is logged and rejected.
        if (msg.hasSecurityDomainsFlag()) {
            boolean mineEnabled = Operator.securityDomainsEnabled();
            Element root = msg.getJDomDoc().getRootElement();
            String attValue = root.getAttributeValue("security-domains-enabled");
            boolean senderEnabled = Boolean.valueOf(attValue);
            if (mineEnabled != senderEnabled) {
                String errMsg = "This server has location-dependent security " + describeSecurityPolicy(mineEnabled) +
                                " while sender server has location-dependent security " + describeSecurityPolicy(senderEnabled);
                trace.error(errMsg);
                cds.logError( 9100, errMsg);

                return true; // reject this message
            }
        }

        return false;
    }

    /**
     * Supplies the wording for the security-domain mismatch message.
     */
    private String describeSecurityPolicy(boolean isEnabled) {
        if (isEnabled)
            return "enabled";
        else
            return "disabled";
    }

    /**
     * Looks up by hs_guid first and falls back to the login name. A CJException from the login
     * lookup is dropped, so the caller gets null and skips the delete.
     */
    private CoreNode getOperator(CoreDataSession cds, String hsGuid, String loginName) {
        CoreNode operators = cds.getExpectedNode("/trees/config/operators/operatorlist");
        CoreNode operator = getNodeByHS_Guid(operators, hsGuid);
        if (operator == null)
            try {
                operator = Operator.getOperatorNode(cds, loginName);
            } catch (CJException cx){ }
        return operator;
    }

    private CoreNode getRole(CoreDataSession cds, String hsGuid, String refName) {
        CoreNode roles = cds.getExpectedNode("/trees/config/roles");
        return getChild(roles, hsGuid, refName);
    }

    /**
     * Used for both roles and operator groups: roles is whichever parent node is passed in. It
     * tries hs_guid and then the child named refName, returning null if neither is found.
     */
    private CoreNode getChild(CoreNode roles, String hsGuid, String refName) {
        CoreNode role = getNodeByHS_Guid(roles, hsGuid);
        if (role == null)
            try {
                role = roles.getChild(refName);
            } catch (CoreNotFoundException cx) {
            }
        return role;
    }

    /**
     * A null or empty guid returns null without searching. A lookup with no match also returns
     * null rather than throwing.
     */
    private CoreNode getNodeByHS_Guid(CoreNode roles, String hsGuid) {
        if (hsGuid == null || hsGuid.length() == 0)
            return null;

        try {
            return roles.getChildByAttribute(CoreNode.HS_GUID, hsGuid);
        } catch (CoreNotFoundException cx) {
            return null;
        }
    }

    private CoreNode getOperatorGroup(CoreDataSession cds, String hsGuid, String refName) {
        CoreNode roles = cds.getExpectedNode("/trees/config/operator_groups");
        return getChild(roles, hsGuid, refName);
    }

    /**
     * Each SETTING child holds an expression that is evaluated relative to the operator's
     * preferences node, and its value is validated before it is set. A failure on one setting is
     * logged and the rest are still applied. Only a missing preferences node aborts the whole
     * update.
     */
    private void updateOperatorPreferences(CoreNode operator, Element operatorElem) throws RemoteException {
        List elList = operatorElem.getChildren("SETTING");
        CoreNode prefs = null;
        try {
            prefs = operator.getChild("preferences");
        } catch (CoreNotFoundException cx) {
            throw new RemoteException("Didn't find expected node 'preferences' for operator " + operator.getDisplayName() + ". Error: " + cx.getMessage(), cx);
        }

        Iterator iter = elList.iterator();
        while(iter.hasNext()) {
            Element el = (Element) iter.next();
            String expr = el.getAttributeValue("expression");
            String value = null;
            // value-is-null="true" sets a null value. Otherwise the element's trimmed text is
            // used, so "  en " becomes "en".
            if (!"true".equals(el.getAttributeValue("value-is-null")))
                value = el.getTextTrim();

            CoreNode pref = null;
            try {
                pref = prefs.evalToNode(expr);
                pref.validate(CoreNode.VALUE, value);
                pref.setValueString(value);
            } catch (CJException cx) {
                trace.error("Failed to set operator preference " + expr + " to " + value, cx);
            }
        }
    }
}
