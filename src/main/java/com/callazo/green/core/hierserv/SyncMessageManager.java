/*
 * Sends a Message as a SOAP call over HTTPS to other servers in a parent/child hierarchy, picking
 * the direction from the session's role. transmitMsg is the entry point: a parent sends to one
 * child address, or to every child server node under the geographic tree when no address is given,
 * and a child sends to its parent. Each send wraps the message's root element in one SOAP body
 * element, asks the shared Axis Service for a Call signed in as the root operator, and posts to
 * "/_common/webservices/" plus the service name. Failures are written to the trace and to the
 * date-stamped "hsmessages" file, then raised as CJException.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.io.IOException;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends hierarchical server synchronization messages to the child servers or to the parent server.
 */
public class SyncMessageManager {
    private static final CJTrace trace = new CJTrace(SyncMessageManager.class);
    /**
     * One Axis Service is kept per manager and creates a fresh Call for every send through
     * configureCall.
     */
    private Service svc;
    /**
     * Stays null if the log file can't be created, and logError then writes only to the trace.
     */
    private FileLogger logger = null;


    /**
     * If the log file can't be opened, the error is printed and dropped, so the manager still
     * works without file logging.
     */
    public SyncMessageManager() {
        svc = new Service();
        try {
            logger = FileLogger.createDateStampLogger("hsmessages");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent role is checked first, so a session that is both parent and child is treated as a
     * parent. A child ignores childAddress. A server that is neither sends nothing and returns
     * normally.
     */
    public void transmitMsg(Message msg, CoreDataSession session, String serviceName, String childAddress)
            throws CJException {

        boolean isParent = HSUtil.isParentHS(session);
        boolean isChild = HSUtil.isChildHS(session);

        if (isParent) {
            if (childAddress == null)
                sendMsgToAllChildren(session, msg, serviceName);
            else
                sendMsgToChild(session, msg, serviceName, childAddress);
        } else if (isChild) {
            sendMsgToParent(session, msg, serviceName);
        }
    }

    /**
     * Extracts the reply from the SOAPEnvelope and updates the Message with the reply value.
     *
     * @param se  - SOAPEnvelope
     * @param msg - Message to be updated
     * @throws javax.xml.soap.SOAPException - If can't extract from SOAPEvelope
     */
    private void processReply(SOAPEnvelope se, Message msg)
            throws SOAPException {

        // Only the first body child named REPLY-U-R is read. Boolean.valueOf gives true only for
        // "true" in any letter case, so a missing or other value sets the reply to false. With no
        // such element the reply is left unchanged.
        Name elemName = se.createName("REPLY-U-R");
        Name attrName = se.createName("value");

        Iterator it = se.getBody().getChildElements(elemName);

        if (it.hasNext()) {
            SOAPElement myElem = (SOAPElement) it.next();
            String myValue = myElem.getAttributeValue(attrName);
            msg.setReply(Boolean.valueOf(myValue));
        }
    }

    /**
     * Transmits the message to a single child server.
     *
     * @param session     - CoreDataSession
     * @param msg         - The Message to send
     * @param ChildIpAddress - The IP address of the Child to which to send this message
     * @return Always null
     * @throws CJException - All exceptions catch and re-thrown as CJException
     */
    private Document sendMsgToChild(CoreDataSession session, Message msg, String serviceName, String ChildIpAddress)
            throws CJException {

        Document reply = null;
        // Checked again here, so a direct call from a server that is not a parent sends nothing
        // and returns null.
        if (HSUtil.isParentHS(session)) {
            final SOAPBodyElement[] input = prepareMsg(msg);
            try {
                final Call call = configureCall(session);
                call.setTargetEndpointAddress("https://" + ChildIpAddress + "/_common/webservices/" + serviceName);
                call.invoke(input);

                // Only YOU_ARE messages read a reply from the response envelope, and every other
                // type ignores the response.
                if (msg.getType() == Message.YOU_ARE) {
                    final SOAPEnvelope se = call.getResponseMessage().getSOAPEnvelope();
                    processReply(se, msg);
                }

                trace.info("Sent msg " + msg.getType().toString() + " to child server with address " + ChildIpAddress);
            } catch (ServiceException | RemoteException | SOAPException e) {
                String reason = "Failed to synchronize permissions on child server at address " + ChildIpAddress;
                logError(reason, e);
                throw new CJException(reason, e);
            }
        }
        return reply;
    }

    /**
     * @param session     - CoreDataSession
     * @param msg         - The Message to send
     * @throws CJException - All exceptions catch and re-thrown as CJException
     */
    private void sendMsgToParent(CoreDataSession session, Message msg, String serviceName)
            throws CJException {

        if (HSUtil.isChildHS(session)) {
            final SOAPBodyElement[] input = prepareMsg(msg);
            try {
                // The lookup sits inside the try, so its CJException reaches the second catch
                // below.
                String ipAddress = getParentServerAddress(session);
                final Call call = configureCall(session);
                call.setTargetEndpointAddress("https://" + ipAddress + "/_common/webservices/" + serviceName);
                call.invoke(input);
                trace.info("Sent msg " + msg.getType().toString() + " to parent server with address " + ipAddress);
            } catch (ServiceException | RemoteException e) {
                String errorMsg = "Failed to synchronize permissions with parent server";
                session.logError(9100, errorMsg);
                logError(errorMsg, e);
                throw new CJException(errorMsg, e);
            } catch (CJException e) {
                String reason = "Failed to synchronize permissions with parent server: can't determine parent server IP address";
                session.logError(9100, reason);
                logError(reason, e);
                e.prependToMessage(reason);
                throw e;
            }
        }
    }

    /**
     * @param session     - CoreDataSession
     * @param msg         - The Message to send
     * @throws CJException - All exceptions catch and re-thrown as CJException
     */
    private void sendMsgToAllChildren(CoreDataSession session, Message msg, String serviceName)
            throws CJException {
        // A server that is not a parent returns quietly, without sending or throwing.
        if (!HSUtil.isParentHS(session)) {
            return;
        }

        // The body element array is built once and reused for every child.
        final SOAPBodyElement[] input = prepareMsg(msg);
        String type = msg.getType().toString();
        List<String> exceptionReasons = new ArrayList<>();
        // Each child server node gets its own Call. A failure for one child does not stop the
        // loop: its reason is kept and the rest are still tried.
        Arrays.stream(HSUtil.getHSServNodes(session.getExpectedNode("/trees/geographic")).toArray())
                .map( childServer -> (CoreNode)childServer )
                .forEach(
                    childServer -> {
                        try {
                            String ipAddress = HSUtil.getServerIP(childServer);
                            final Call call = configureCall(session);
                            call.setTargetEndpointAddress("https://" + ipAddress + "/_common/webservices/" + serviceName);
                            call.invoke(input);
                            trace.info("Sent msg " + type + " to child server with address " + ipAddress);
                        } catch (CJException | ServiceException | RemoteException e) {
                            // A connect failure (java.net or java.rmi ConnectException as the
                            // cause) is tested first, so it wins even for a CJException. It gives
                            // a "couldn't connect" text with the display name. Otherwise a
                            // CJException means the child's IP couldn't be read, and any other
                            // error keeps the generic text with the exception message.
                            Throwable t = e.getCause();
                            String reason = "Failed to synchronize permissions on child server " + childServer + ": " + e.getMessage();
                            if ((t instanceof ConnectException) | (t instanceof java.rmi.ConnectException)) {
                                reason = "Failed to synchronize permissions on child server \"" + childServer.getDisplayName() + "\": Couldn't connect to child server.";
                            } else if (e instanceof CJException) {
                                reason = "Failed to synchronize permissions on child server. Can't determine address " + childServer;
                            }
                            session.logError(9100, reason);
                            logError(reason, e);
                            exceptionReasons.add(reason);
                        }
                    }
                );

        // The error is raised only after every child has been tried. For example, two unreachable
        // children give one CJException with two lines.
        if (!exceptionReasons.isEmpty()) {
            throw new CJException(String.join("\n", exceptionReasons));
        }
    }

    /**
     * The password error is turned into a ServiceException, so callers handle it in the catch they
     * already have for Call creation.
     */
    private Call configureCall(CoreDataSession session)
            throws ServiceException {
        Call call = (Call) svc.createCall();
        call.setUsername(Operator.getRootOperator().getLoginName());
        try {
            call.setPassword(HSUtil.getPassword(session));
        }
        catch (CJDataValueException e) {
            throw new ServiceException("Password is of incorrect format.  Please re-enter the password to correct this problem. " +
                    e.getMessage()
            );
        }
        return call;
    }



    /**
     * Call.invoke is given an array of body elements, so the single root element goes into an
     * array of length one.
     */
    private SOAPBodyElement[] prepareMsg(Message msg) {
        // wrap the message's root element in a SOAP body element
        Element w3cRootElement = msg.getW3cRootElement();
        final SOAPBodyElement[] input = new SOAPBodyElement[1];
        input[0] = new SOAPBodyElement(w3cRootElement);

        return input;
    }

    /**
     * A non-blank value stored under hs_parent_addr wins and is returned as stored, untrimmed.
     * Only a blank or whitespace-only value falls back to HSUtil.getParentServerIP.
     */
    private String getParentServerAddress(CoreDataSession session) throws CJException {
        final CoreNode addrNode = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr");
        String address = addrNode.getValueString();

        if (address.trim().length() == 0) {
            address = HSUtil.getParentServerIP(session);
        }

        return address;
    }

    /**
     * The error always goes to the trace. The file gets the message, a space and the stack text
     * only when a logger exists.
     */
    private void logError(final String msg, @NotNull final Exception e) {
        trace.error(msg, e);
        if (logger != null) {
            final String stack = CJIO.traceToString(e);
            try {
                logger.write(msg);
                logger.write(" ");
                logger.write(stack);
            } catch (IOException e1) {
                // fall back to the console if the log file can't be written
                System.err.println("Warning: Can't log HSMESSAGE.");
                System.err.println("HSMESSAGE: " + new Date() + " " + msg);
                System.err.println(stack);
            }
        }
    }
}
