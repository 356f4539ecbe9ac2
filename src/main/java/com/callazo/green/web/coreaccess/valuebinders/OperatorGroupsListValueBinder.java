/*
 * Edits an operator's membership in operator groups as a comma-separated list of group names.
 * getValue walks each child of /trees/config/operator_groups. In each group's members node it
 * looks for a reference whose target ends in "/" plus the operator's name, then joins the matching
 * groups' attribute values. setValue splits the incoming list and reconciles every group: it
 * deletes references for unlisted groups and clones the members definition's single template child
 * for listed groups that lack one. Both paths scan members through getReferenceToOperator, which
 * also deletes member nodes that have no target, in a separate write session.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class OperatorGroupsListValueBinder	extends ValueBinder {

	/**
	 * Pattern.split drops trailing empty strings, so "g1,g2," gives [g1, g2]. A leading comma
	 * keeps an empty first entry, and spaces are not trimmed.
	 */
	Pattern splitter = Pattern.compile(",");

	private final static CJTrace trace = new CJTrace(OperatorGroupsListValueBinder.class);

	@Override
	public void setValue(Association assoc, String value) throws CJException {
		CoreAssociation cAssoc = (CoreAssociation) assoc;
		// Only the reference-name attribute is handled; any other attribute is silently ignored,
		// and the comparison is by identity.
		if (cAssoc.getAttribute() != CoreNode.REFERENCE_NAME)
			return;

		String operatorName =  cAssoc.getNode().getAttribute(cAssoc.getAttribute());
		
		String[] memberArray = new String[0];
		// A null or empty value leaves the array empty, which removes the operator from every
		// group it is in.
		if (value != null && value.length() > 0) {
			memberArray = splitter.split(value);
		}

		List memberValue = new ArrayList();
		for (int i = 0; i < memberArray.length; i++)
			memberValue.add(memberArray[i]);

		CoreNode operatorGroups = cAssoc.getNode().evalToNode("/trees/config/operator_groups");
		syncronizeMembersWithOperator(memberValue, operatorGroups, operatorName);
	}
	
	public String getValue(Association assoc) throws CoreExpressionException {
		CoreAssociation cAssoc = (CoreAssociation) assoc;
		CoreNode operatorNode = cAssoc.getNode();

		// Nodes under /defs/core always read as an empty list.
		if(operatorNode.getPath().startsWith("/defs/core")){
			// default operator in "/defs/core" should not be used
			return "";
		}

		String operatorName =  operatorNode.getAttribute(cAssoc.getAttribute());

		List memberNodes = findMembersWithOperator(operatorNode,operatorName);
		
		StringBuffer memberString = new StringBuffer();
		// Groups come in sorted child order. An operator found in g1 and g3 reads as "g1,g3", with
		// no trailing comma.
		for (Iterator iterator = memberNodes.iterator(); iterator.hasNext();) {
			CoreNode coreNode = (CoreNode) iterator.next();
			memberString.append(coreNode.getAttribute(cAssoc.getAttribute()));
			if(iterator.hasNext())
				memberString.append(",");
		}
		
		return memberString.toString();
	}
	
	/**
	 * A CoreExpressionException while finding the groups is logged, and the groups collected so
	 * far (possibly none) are returned.
	 */
	private List findMembersWithOperator(CoreNode node, String operatorName){
		List membersWithOperator = new ArrayList();
	    try
	    {
			// Get the operator groups in which this operator is a
			// member.
			CoreNode operatorGroups = node.evalToNode("/trees/config/operator_groups");

			for(Iterator iterator = operatorGroups.getSortedChildren().iterator(); iterator
					.hasNext();) {
				CoreNode operatorGroup = (CoreNode) iterator.next();
				CoreNode members = operatorGroup.getExpectedChild("members");

				CoreNode refToOperator = getReferenceToOperator(members,operatorName);

				if (null != refToOperator) {
					membersWithOperator.add(operatorGroup);
				}
			}
	    }
		catch(CoreExpressionException ccfe)
		{
			trace.error("Could not find the operator groups that contain " + operatorName, ccfe);
		}
		return membersWithOperator;
	}
	
	/**
	 * Stops at the first member whose target ends in "/" plus the name. For example,
	 * ".../operatorlist/bob" matches "bob". Target-less nodes seen before that point are queued
	 * for deletion, and those after the break are not examined on this call.
	 */
	private CoreNode getReferenceToOperator(CoreNode members, String operatorName) {

		CoreNode refNode = null;
		List<CoreNode> removalList = new ArrayList<CoreNode>();
		for (Iterator iter = members.getChildren().iterator(); iter.hasNext();) {

			CoreNode node = (CoreNode) iter.next();

			String targetString = node.getAttribute(CoreNode.TARGET);
			if (targetString == null) {
				// invalid node - no target
				// The node is deleted later in a separate core data session,
				// so we add it to a list and continue on
				removalList.add(node);
				// now move on...
				continue;
			}

			if (targetString.endsWith("/" + operatorName)) {
				refNode = node;
				break;
			}


		}
		// Deletion runs after the scan, whether or not a match was found.
		deleteInvalidMembers(removalList);
		return refNode;
	}

	private void deleteInvalidMembers(List<CoreNode> removalList)
	{
		if (removalList.size() > 0) {
			CoreDataSession removingSession = null;
			String refName = null;
			try
			{
				// Need to create write Core data session
				removingSession = CoreDataSession.open(1);

				// All queued nodes are deleted in one session and committed together. Any
				// CoreDatabaseException skips the commit and goes to processRemovalException, and
				// the finally block closes the session in every case.
				for (CoreNode inNode: removalList)
					refName = deleteMemberNode(removingSession, inNode);
				
				removingSession.commit();
				CJProduct.logFault("operator groups list corrupted - list successfully repaired");
				removingSession.logInfo(3000, "operator groups list corrupted - list successfully repaired");
			}
			catch (CoreDatabaseException cde)
			{
				processRemovalException(removingSession, refName, cde);
			}
			finally
			{
				if (removingSession != null)
				{
					removingSession.close();
					removingSession = null;
				}
			}
		}
	}


	private String deleteMemberNode(CoreDataSession removingSession,
			CoreNode inNode) throws CoreDatabaseException {
		String refName;
		refName = inNode.getReferenceName();
		// The node is looked up again in the removing session and deleted there, not in the
		// caller's session.
		CoreNode outNode = removingSession.getCorrespondingCoreNode(inNode);
		outNode.delete();
		return refName;
	}
	
	private void processRemovalException(CoreDataSession removingSession, String refName, CoreDatabaseException cde)
	{
		// A null session means opening it failed, so only the trace is written; otherwise the
		// failure is also logged to the session. Both paths record the fault.
		if (removingSession == null)
		{
			trace.error("Could not create core data session to remove node", cde);
		}
		else
		{
			if (cde instanceof CoreNotFoundException)
			{
				trace.error("Could not find node (reference name" + refName + ") in session to delete", cde);
				removingSession.logError(3000, "Could not find node (reference name" + refName + ") in session to delete");
			}
			else
			{
				trace.error("Could not delete node (reference name" + refName + ")", cde);
				removingSession.logError(3000, "Could not delete node (reference name" + refName + ")");
			}
			
		}
		CJProduct.logFault("operator groups list corrupted - list repair unsuccessful");

	}


	/**
	 * For each group: listed with no reference adds one, unlisted with a reference deletes it, and
	 * otherwise nothing changes. For example, with [g1] when the operator is only in g2, g2's
	 * reference is deleted and a g1 reference is added. A CJException stops the loop, leaving
	 * later groups untouched.
	 */
	private void syncronizeMembersWithOperator(List memberList, CoreNode operatorGroups, String operatorName) {
		try
		{
			for (Iterator iterator = operatorGroups.getSortedChildren().iterator(); iterator.hasNext();)
			{

				CoreNode operatorGroup = (CoreNode) iterator.next();
				CoreNode members = operatorGroup.getExpectedChild("members");

				CoreNode refToOperator = getReferenceToOperator(members, operatorName);
				
				String groupName = operatorGroup.getReferenceName();
				// Matching uses String equality on group reference names, so " g1" or "G1" does
				// not match g1.
				if(!memberList.contains(groupName))
				{
					if(refToOperator != null){
						//a previous membership has been deleted
						refToOperator.delete();
					}
				}
				else
				{ // we want operator in group
					if (refToOperator == null) {
						addNewOperator(members, operatorName);	
					}
					
				}
			}
		}
		catch(CJException ccfe)
		{
			trace.error("Could not find the operator groups that contain " + operatorName, ccfe);
		}
	}
	
	private void addNewOperator(CoreNode members, String operRefName) throws CJDataValueException{
		CoreNode cloneNode = null;
		CoreNode defNode;
		try {
			defNode = members.getCoreNodeAttribute(CoreNode.DEFINITION);
		} catch (CoreNotFoundException coreNotFound) {
			throw new CJRuntimeException("No set definition was found, cannot create a new node.");
		}

		if (defNode == null) {
			trace.error("No setdefintion was found, cannot create a new node.");
			throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
		}
		// The template must be the definition's only child; zero or several children throw a
		// runtime exception.
		List listElements = defNode.getSortedChildren();
		if (listElements.size() != 1) {
			trace.error("Definition for \"" + members.getPath() + "\" must have only one child");
			throw new CJRuntimeException("Definition for \"" + members.getPath() + "\" must have at least one child");
		}
		cloneNode = (CoreNode)listElements.get(0);

		if (operRefName == null) {
			operRefName = cloneNode.getReferenceName();
		}
		// The clone's name is made unique within members and validated before cloning. The target
		// set next is the operator list path plus the operator's name, which is the suffix
		// getReferenceToOperator later matches.
		String cloneRefName = members.makeUniqueRefName(operRefName);
		RefName.validate(cloneRefName);
		CoreNode newNode = cloneNode.clone(members, cloneRefName);
		newNode.setAttribute(CoreNode.TARGET, "/trees/config/operators/operatorlist/" + operRefName);		
	}

}
