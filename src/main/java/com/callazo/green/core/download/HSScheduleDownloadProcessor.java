/*
 * Builds an XML tree of the schedules that apply to the given node, its ancestors and the groups
 * containing them, then posts it as a SOAP body to the Schedule web service on the server found
 * for that node. downloadItem wraps the work in progress reporting and NetworkResults counters.
 * downloadSchedules first builds the JDOM tree through addSchedules, addGroupSchedules and
 * exportSchedules, then hands it to sendMessage. Build and send failures are caught separately and
 * reported with different failure details. The progress reporter passed to the constructor is kept
 * for every call, and its single operation is registered up front.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.proxy.DisplayNames;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class HSScheduleDownloadProcessor implements DownloadProcessor
{

    private static final CJTrace trace = new CJTrace(HSScheduleDownloadProcessor.class);

    /**
     * Read once when the class loads; every SOAP call sends this root operator login as its user
     * name.
     */
    private static final String OPERATOR_LOGIN = Operator.getRootOperator().getLoginName();

    private DownloadProgressReporter progress;

    public HSScheduleDownloadProcessor(DownloadProgressReporter progress)
    {
        this.progress = progress;
        // Registers the one operation that downloadItem later begins and completes, so the
        // reporter's total is known before any download runs.
        progress.addOperations(1);
    }

    @Override
    public void downloadItem(Connection conn, CoreNode hsServNode, NetworkResults networkResults, DownloadTaskMasker taskToDo) throws IllegalNetworkTaskException, DownloadTaskException
    {
        NetworkResults.NodeResults nr =
                NetworkResults.createNodeResults(hsServNode, taskToDo.taskBitMask, networkResults.getRequestingOperator());
        progress.beginOperation("Downloading Schedules to \"" + nr.getDisplayPath()+"\"", NetworkStage.DownloadSchedules);
        // The attempt counter rises before the work. If downloadSchedules throws, the download
        // counter and the result node are skipped, so each failure leaves attempts one above
        // downloads.
        networkResults.numberOfScheduleAttempts++;
        downloadSchedules(hsServNode, nr);
        progress.operationComplete();
        progress.taskComplete(Task.DO_SCHEDULES);
        networkResults.numberOfScheduleDownloads++;
        networkResults.addTaskResultNode(nr);
    }

    private void downloadSchedules(CoreNode hsServNode, NetworkResults.NodeResults nr)
        throws DownloadTaskException
    {
        org.jdom.Document jdomDoc = new org.jdom.Document(); // dom representation of all schedule data
        org.jdom.Element jdomRootElement = new org.jdom.Element("SCHEDULE");
        jdomDoc.setRootElement(jdomRootElement);
        // The root element records the target node's full path, and each exported location is
        // nested under it.
        jdomRootElement.setAttribute("system-location", hsServNode.getFullPath());

        // add the schedule data to the JDOM document tree
        try
        {
            addSchedules(jdomRootElement, hsServNode);
        }
        catch (Exception e)
        {
            // Any exception while building the tree, runtime ones included, becomes a bad-message
            // failure. Send errors below become a no-response failure, so the detail tells which
            // step broke.
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.BadHSScheduleMessage, e);
        }

        // transform the jdom-base document to a w3c-based document and send it to the child server
        try
        {
            sendMessage(hsServNode, jdomDoc);
        }
        catch (Exception e)
        {
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ChildServerFailedToRespond, e);
        }
    }

    protected void sendMessage(CoreNode hsServNode, Document jdomDoc)
            throws JDOMException, ServiceException, CJException, RemoteException
    {
        // With SOAP off this returns without sending, yet downloadItem still counts the schedule
        // download as done.
        if (!CoreProduct.doesSoap())
        {
            trace.info("Soap not enabled on this install. Not synchronizing HS schedules.");
            return;
        }
        org.w3c.dom.Document w3cDoc = HSScheduleUtility.converJDOMToW3C(jdomDoc);
        // The converted document element is appended under a new namespaced SCHEDULE element. The
        // body is then namespaced SCHEDULE, then the system-location SCHEDULE, then one GEO- or
        // GRP-SCHEDULE per exported node.
        org.w3c.dom.Element w3cRootElement = w3cDoc.createElementNS("urn:CJ-SCHEDULE", "SCHEDULE");
        w3cRootElement.appendChild(w3cDoc.getDocumentElement());
        SOAPBodyElement[] input = new SOAPBodyElement[1];
        input[0] = new SOAPBodyElement(w3cRootElement);

        Service service = new Service();
        Call call = (org.apache.axis.client.Call) service.createCall();

        String childServerIP = HSUtil.getServerIP(hsServNode);
        // The endpoint is HTTPS to the node's server IP at a fixed path.
        String endpoint = "https://" + childServerIP + "/_common/webservices/Schedule";
        call.setTargetEndpointAddress(endpoint);
        call.setUsername(OPERATOR_LOGIN);
        call.setPassword(HSUtil.getPassword(hsServNode.getSession()));

        // The response is not read. Any fault or transport error propagates and becomes a
        // ChildServerFailedToRespond failure.
        call.invoke(input);
    }

    private void addSchedules(org.jdom.Element docRootElement, CoreNode hsLocation) throws CJException
    {
        // Get the ancestor path of hsLocation
        CoreNode geoTreeRoot = hsLocation.evalToNode("/trees/geographic");
        List ancestors = hsLocation.getAncestryToNode(geoTreeRoot);
        // Each ancestor exports its own schedules, then those of the groups containing it, so the
        // output keeps that per-node order.
        ListIterator it = ancestors.listIterator(ancestors.size()); // start at end of list
        while (it.hasPrevious())
        {
            CoreNode ancestor = (CoreNode)it.previous();
            List schedules = null;
            // Nodes of type 68 add nothing and do not end the walk.
            if (ancestor.getNodeType() == 68)
            {
                continue;
            }
            if (ancestor.hasSchedule())
            {
                schedules = ScheduleUtility.getSchedulesForNode(ancestor, null);
            }
            // An ancestor with no schedules still gets an element with an empty schedule set, so
            // its location appears in the message.
            if (schedules == null)
                schedules = Collections.EMPTY_LIST;
            exportSchedules(docRootElement, ancestor, schedules);
            addGroupSchedules(docRootElement, ancestor);

            // A node marked for ignore is still exported, but the walk stops after it, so list
            // entries before it are never sent.
            if (ScheduleUtility.isMarkedForIgnore(ancestor))
                break;
        }
    }

    private void addGroupSchedules(org.jdom.Element docRootElement, CoreNode node) throws CJException
    {
        // One resolution manager serves every group of this node.
        ScheduleResolutionManager srm = new ScheduleResolutionManager(node.getSession(), null, null);
        List groups = new ScheduleGroupBase(node.getSession()).getGroupsContaining(node);
        Iterator it = groups.iterator();
        while (it.hasNext())
        {
            CoreNode group = (CoreNode)it.next();
            // Merges the group's own schedules with the nested group schedules from the manager.
            // Duplicates are kept, and sorting requires every element to be mutually comparable,
            // otherwise Collections.sort throws.
            List allSchedules = new ArrayList();
            if (group.hasSchedule())
            {
                List grpSchedules = ScheduleUtility.getSchedulesForNode(group, null);
                if (grpSchedules != null)
                    allSchedules.addAll(grpSchedules);
            }
            List nestedGrpSchedules = srm.getGroupSchedules(group);
            if (nestedGrpSchedules != null)
                allSchedules.addAll(nestedGrpSchedules);
            Collections.sort(allSchedules);
            exportSchedules(docRootElement, group, allSchedules);
        }
    }

    private void exportSchedules(org.jdom.Element docRootElement, CoreNode node, List scheduleNodes)
            throws CJException
    {
        // Tree type 1 gives a GEO-SCHEDULE element. Any other tree type gives a GRP-SCHEDULE
        // element, which also carries display names.
        String elemName = (node.getTreeType() == 1) ? "GEO-SCHEDULE" : "GRP-SCHEDULE";
        org.jdom.Element schedRoot = new org.jdom.Element(elemName);
        schedRoot.setAttribute("location", node.getFullPath()); // location attr is the node's full path
        if (elemName.equals("GRP-SCHEDULE"))
        {
            DisplayNames names = DisplayNames.copy(null, node);
            names.toXmlElement(schedRoot);
        }
        // create a JDOM doc that represents the specified schedule nodes
        org.jdom.Document aDoc = HSScheduleUtility.copySchedulesToJDOMDoc(scheduleNodes);

        // copy the jdom document root element to the jdom document tree
        org.jdom.Element cjClipElement = aDoc.getRootElement();
        // A JDOM element can have only one parent, so it is detached from its temporary document
        // before being added here; without this, addContent throws.
        cjClipElement.detach();
        schedRoot.addContent(cjClipElement);
        docRootElement.addContent(schedRoot);
    }
}
