package com.callazo.green.config.foundation.services;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.commontree.AssignmentResults;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.sourcetree.AssignSourceEquipmentHelper;
import com.callazo.green.sourcetree.CoreNodeActionValidationInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AttachEquipmentHelper {
    private static final CJTrace trace = new CJTrace(AttachEquipmentHelper.class);
    private CcnFactory ccnFactory = CcnFactory.instance();
    private AssignSourceEquipmentHelper assignSourceEquipmentHelper = new AssignSourceEquipmentHelper();


    /**
     * Validates the selection and attaches it to the device, always reporting the results to the
     * interaction, even when the node is not a hardware device and nothing was tried.
     */
    public AssignmentResults attachEquipmentAndCommit(final AttachEquipmentInteraction interaction,
                                                      CoreDataSession session,
                                                      final CoreNode deviceNode,
                                                      List<CoreNode> equipmentList){


        final AssignmentResults assignmentResults = new AssignmentResults();

        // A node that is not a CoreHWDevice gets empty results, with no failure recorded.
        if ( deviceNode instanceof CoreHWDevice) {
            CoreHWDevice device = (CoreHWDevice) deviceNode;

            // One non-equipment node fails the whole list; every node gets the same failure
            // message.
            if ( ! areAllEquipmentInstances(equipmentList)) {
                assignmentResults.addFailures(equipmentList, "ERROR: There are no Equipment Node(s) currently selected.");
            }
            else {
		        // Pending changes are committed first so the attach is committed on its own, with
		        // automatic PAR marking off for the duration.
		        session.commit();
                session.setAutoMarkPars(false);
                attachEquipment(device, equipmentList, assignmentResults);
                // Marking is turned back on before the final commit; if attachEquipment throws, it
                // stays off and nothing is committed.
                session.setAutoMarkPars(true);
                session.commit();
            }
        }
        interaction.finishedAttaching(deviceNode, assignmentResults);
        return assignmentResults;
    }

    private boolean areAllEquipmentInstances(List<CoreNode> nodes) {
        for ( CoreNode node : nodes) {
            if (! NodeType.isInCategory(node.getNodeType(), 2105344) ) {
                return false;
            }
        }
        return true;
    }



    /**
     * Two phases: each node is validated against the device, then all that passed are attached in
     * one call. A node that failed validation gets a failure and is never attached.
     */
    private void attachEquipment(CoreHWDevice device, List<CoreNode> equipmentList, AssignmentResults assignmentResults) {        
        List<CoreNode> attachmentsToPerform = new Vector<CoreNode>();

        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(device);
        for (CoreNode coreNode : equipmentList) {

            CoreNode equipmentCoreNode = CoreNodeUtility.getTargetCoreNode(coreNode);

            try {
                // The count passed includes this candidate plus those already accepted, so the
                // device can check its capacity against the running total (third candidate with
                // two accepted passes 3).
                if ( deviceHelper.validateAttach((CoreEquipmentNode)equipmentCoreNode, attachmentsToPerform.size()+1) )
                    attachmentsToPerform.add(coreNode); // ok to attach
            }
            catch ( DeviceNodeHelper.ValidationException e) {

                // Original message would just give the errors.  We prefix the basic setup
                assignmentResults.addFailure(new AssignmentFailure(coreNode, "Unable to attach " + equipmentCoreNode.getReferenceName() + " to " + device.getDisplayName() + " (" + device.getReferenceName() + ") : " + SiteBuilderUtility.fixUpErrorMessage(e)));
            }
            catch ( DeviceNodeHelper.DeviceException exception ) {
                assignmentResults.addFailure(new AssignmentFailure(coreNode, exception.getMessage()));
            }
        }

        // Every accepted node starts as a failure and is removed once a reference to it comes
        // back, so a node the device drops without saying why is still reported.
        List<CoreNode> failedAttachments = new ArrayList<CoreNode>(attachmentsToPerform);
        List<CoreNode> createdReferenceNodes =  deviceHelper.attachValidatedEquipment(attachmentsToPerform);

        // Create all valid refs for the attaching equipment.  Successful or not, the List contains all attachments.
        for ( CoreNode coreNode : createdReferenceNodes ) {
            // References whose target is null are skipped; their nodes stay in the failed list.
            CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(coreNode);
            if ( targetCoreNode != null ) {
                // remove() works by equals against the resolved target, while the list holds the
                // nodes as given; if a given node is itself a reference it is never removed and is
                // reported both as a success and as "Unknown reason".
                failedAttachments.remove(targetCoreNode);   // if we succeed in creating ref to equipment, then the
                                                            // attach must have succeeded
                assignmentResults.addSuccess(targetCoreNode, coreNode);
            }
        }

        for (CoreNode coreNode : failedAttachments ) {
            assignmentResults.addFailure(coreNode, "Unknown reason");
        }
    }


    /**
     * True only when every node passes; stops at the first failure, so the interaction hears about
     * at most one node. Null or empty input is false.
     */
    public boolean isValidAssignment(List<CoreNode> nodesToAssign,
                                     CoreNode destinationOfAssignment,
                                     RunMode runMode,
                                     CoreNodeActionValidationInteraction validationInteraction){

        // Nothing to do if nothing to assign or where to assign to.
        if(destinationOfAssignment == null || nodesToAssign == null || nodesToAssign.isEmpty())
        {   if(trace.general)
            trace.info("Nothing to assign");
            return false;
        }

        CoreNode targetOfDestinationOfAssignment = CoreNodeUtility.getTargetCoreNode(destinationOfAssignment);
        CoreNode targetOfNodeToAssign;

        for(CoreNode nodeToAssign : nodesToAssign)
        {
            targetOfNodeToAssign = CoreNodeUtility.getTargetCoreNode(nodeToAssign);
            
        	if(!isValidAssignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, runMode, validationInteraction))
        	{
                if(trace.general)
                    trace.info("is NOT a valid assignment");
        		return false;
        	}
        }
        if(trace.general)
            trace.info("Is a valid assignment");
        return true;
    }

    /**
     * The checks run in order and the first failure ends it, so each message reflects the earliest
     * rule broken. Source-tree assignments skip all the checks below, read-only mode included, and
     * get it passed on instead.
     */
    public boolean isValidAssignment(CoreNode nodeToAssign,
                                     CoreNode targetOfNodeToAssign,
                                     CoreNode destinationOfAssignment,
                                     CoreNode targetOfDestinationOfAssignment,
                                     RunMode runMode,
                                     CoreNodeActionValidationInteraction validationInteraction){

        try
        {
            if(isSourceTreeAssignment(targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment))
            {
                return assignSourceEquipmentHelper.isValidAssignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, runMode.isReadOnly(), validationInteraction);
            }

            if(runMode.isReadOnly())
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Cannot make changes in Read-Only mode.");
                return false;
            }

            if(nodeToAssign.isDiscovered() || destinationOfAssignment.isDiscovered())
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Cannot alter Auto-Discovered items.");
                return false;
            }

            if(nodeToAssign.isAncestorOf(destinationOfAssignment))
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Cannot assign a node to one of its ancestors.");
                return false;
            }

		    // Runs before the device cast below, so non-equipment types are rejected here before
		    // any cast is tried.
		    if(!NodeChildrenRules.canAddChildLink(targetOfNodeToAssign.getNodeType(), destinationOfAssignment))
		    {
                validationInteraction.validationFailed(targetOfNodeToAssign, "This type of node cannot be assigned to the parent.");
			    return false;
            }

            // Extra check to help refine the message.
            if ( ! (destinationOfAssignment instanceof CoreHWDevice))
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Can only assign this to a device.");
                return false;
            }

            // For HW devices, this is getting weird.  In simplified cases, we can do a test on a potential
            // equipment assignment to a device operation here.  Something such as a primary function may also
            // be blocking the assignment and we have no way to check.  Best case would be to expose more APIs in the
            // right places, but this has revealed the difficulty of this approach.  This approach will probably
            // only get used for a failed test.  The actual assignment will undoubtedly get a better message coming
            // back.

            try
            {
                DeviceNodeHelper deviceHelper = new DeviceNodeHelper((CoreHWDevice)destinationOfAssignment);

                // One stands for a single equipment item, with nothing else pending.
                deviceHelper.validateAttach((CoreEquipmentNode)targetOfNodeToAssign, 1);
            }
            catch ( DeviceNodeHelper.ValidationException e) {
                // A validation failure is reported but does not return, so the remaining checks
                // still run and can report more messages for the same node.
                validationInteraction.validationFailed(targetOfNodeToAssign, "Unable to attach " + targetOfNodeToAssign.getReferenceName() + " to " + targetOfDestinationOfAssignment.getDisplayName() + " (" + targetOfDestinationOfAssignment.getReferenceName() + ") : " + SiteBuilderUtility.fixUpErrorMessage(e));

            }
            catch ( DeviceNodeHelper.DeviceException exception ) {
                validationInteraction.validationFailed(targetOfNodeToAssign, exception.getMessage());
                return false;
            }



            if(targetOfNodeToAssign.isInTree(destinationOfAssignment.getTreeType()))
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "The node is already assigned in this tree.");
                return false;
            }

            if(!NodeChildrenRules.isSameProtocol(targetOfNodeToAssign.getNodeType(), targetOfDestinationOfAssignment.getNodeType()))
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Nodes must be the same network protocol.");
                return false;
            }

            if(!((CoreEquipmentNode)targetOfNodeToAssign).isAttached())
            {
                return true;
            }
            else
            {
                validationInteraction.validationFailed(targetOfNodeToAssign, "Already attached");
                return false;
            }
        }
        catch (Exception e)
        {
            // Any runtime error, a failed cast included, becomes a generic failure and does not
            // propagate.
            e.printStackTrace();
            validationInteraction.validationFailed(targetOfNodeToAssign, "Unexpected internal error.");
            return false;
        }
    }

    public boolean isValidUnassignment(CoreNode nodeToUnassign,
                                       CoreNode targetOfNodeToUnassign,
                                       CoreNode destinationOfUnassignment,
                                       CoreNodeActionValidationInteraction validationInteraction){

        // Only nodes in category 8192 can be unassigned.
        if(!NodeType.isInCategory(targetOfNodeToUnassign.getNodeType(), 8192))
        {   validationInteraction.validationFailed(targetOfNodeToUnassign, "Only Equipment can be unassigned.");
            return false;
        }

        // The discovered check is on the target node, but the message names the node as given.
        if(targetOfNodeToUnassign.isDiscovered() || destinationOfUnassignment.isDiscovered())
        {   validationInteraction.validationFailed(nodeToUnassign, "Cannot alter Auto-Discovered items.");
            return false;
        }
        return true;
    }

    /**
     * Assignments that add a child reference are handled by the source-tree helper, not by attach.
     */
    public boolean isSourceTreeAssignment(CoreNode targetOfNodeToAssign,
                                          CoreNode destinationOfAssignment,
                                          CoreNode targetOfDestinationOfAssignment)
    {
        boolean result = NodeChildrenRules.canAddChildRef(targetOfNodeToAssign.getNodeType(), destinationOfAssignment, targetOfDestinationOfAssignment);
        if(trace.general)
            trace.info("isSourceAssignment: " + result + ". for '" + targetOfNodeToAssign + "' assigned to '" + destinationOfAssignment + "'");
        return result;
    }

    // Performs standard validation checks to see if child reference is paste-able under a parent.
    // Next, we do a quick check to see if nodes may be restricted from moving into certain data locations
    // governed by CCN license.
    public boolean isValidPasteOperation(CoreNode nodeToPaste, CoreNode targetOfPasteDestination, boolean isCut)
    {
        // Check for valid paste ops which do not handle special CCN based BACnet only rules.  These must be
        // done first.  We don't want to do the CCN checks if they are trying to put a device under a non-device.

        if(!NodeChildrenRules.canPasteChild(nodeToPaste, targetOfPasteDestination, isCut))
            return false;

        // Despite the name, true here means the license blocks the move.
        if ( validCCNMove(nodeToPaste, targetOfPasteDestination) ) {
            return false; // licensing will not allow the move
        }

        // Some restrictions on paste / move when creating a BACnetOverIP node.  Filter out devices that are unable
        // to handle IP.
        String networkType = targetOfPasteDestination.getAttribute(CoreNode.MEDIA_TYPE);
        if ( networkType != null && networkType.equals(MediaType.BACNET_IP.toString())) {
                return allowedUnderBACnetIPNode(nodeToPaste);
        }
        return true;
    }

    // Returns true when the CCN license restricts moving the node into the destination's site.
    private boolean validCCNMove(CoreNode nodeToPaste, CoreNode targetOfPasteDestination)
    {
        try
        {
            CoreSiteNode site = (CoreSiteNode) targetOfPasteDestination.findMySite();

            // For a category 32768 node, only its children of type 233 are checked; one blocked
            // child blocks the whole paste.
            if ( nodeToPaste.isInCategory(32768) ) {

                // Just test the devices under the copy
                for ( Object child : nodeToPaste.getChildrenByType((short) 233) ) {
                    CoreNode device = (CoreNode) child;
                    // Recursion, with the site as the destination; the site's own site is taken to
                    // be itself.
                    if ( validCCNMove(device, site) )
                        return true;
                }
                return false;
            }
            else if ( nodeToPaste.isInCategory(4352) ) {

                CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice)nodeToPaste;
                if ( ! bacnetDevice.supportsCCN() ) {
                    return false; // not a CCN device
                }

                // CCN network devices under non-CCN site will be very restricted.  They cannot be gateways or managers.
                // The tree would not be able to represent the actual network.
                return ! ( isCcnDeviceManagerAllowedInSite(bacnetDevice, site) &&
                        isCcnGatewayAllowedInSite(bacnetDevice, site));
            }
            return false;
        }
        catch ( CoreNotFoundException e ) {
            // If the site cannot be found, the move is allowed.
            return false;
        }
    }

    // A gateway may only stay within its own site.
    private boolean isCcnGatewayAllowedInSite(CoreBACnetHWDevice device, CoreSiteNode destinationSite) throws CoreNotFoundException {
        try {
            CoreSiteNode site = (CoreSiteNode)device.findMySite();
            // If it cannot be told whether the device is a gateway, it is allowed.
            return site.equals(destinationSite) || !ccnFactory.createCcnDeviceManager(device).isGateway();
        } catch ( CcnException e ) {
            return true; // no problem
        }
    }

    private boolean isCcnDeviceManagerAllowedInSite(CoreBACnetHWDevice device, CoreSiteNode destinationSite) throws CoreNotFoundException
    {
        CoreNode defNode = device.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        return ccnFactory.retrieveCcnLicense().isDefinitionAllowedInSite(destinationSite,defNode);
    }


    public boolean allowedUnderBACnetIPNode(CoreNode coreNode) {

        if ( coreNode instanceof CoreBACnetHWDevice ) {
            // allow if device is not uploaded
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) coreNode;
            try {
                // A device not yet uploaded is allowed, since its definition cannot be checked.
                return device.isNotUploaded() || device.getDeviceDefinition().isIpNetworkSupport();
            } catch (CoreNotFoundException e) {
                return false;
            }
        }
        else { // we dont know about these
            // Anything that is not a BACnet hardware device is rejected under a BACnet/IP node.
            return false;
        }
    }


}
