/*
 * Service layer for user-defined source trees: it lists tree properties, adds, updates and removes
 * source trees, attaches and detaches equipment, reapplies rules and reorders equipment nodes.
 * Each public entry point without a session argument opens a CoreDataSession in
 * try-with-resources, hands it to an overload or private helper, and turns CoreDatabaseException
 * or other exceptions into a DomainResponse carrying a PayloadErrorEntity. Caller paths go through
 * locationsToPaths before SourceTreeCoreHelper resolves them to CoreNodes. Most helpers commit
 * after a successful change and return an error response without committing otherwise. The
 * detachError field carries a detach failure message from a callback to the response built
 * afterwards.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.commontree.AssignmentResults;
import com.callazo.green.commontree.NotationHelper;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.ReferenceNameHelper;
import com.callazo.green.core.utility.sourcetree.RuleManager;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.restfoundation.responses.PayloadErrorEntity;
import com.callazo.green.utility.DisplayNameValidator;
import com.callazo.green.utility.ReferenceNameValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SourceTreeService
{
	/**
	 * Holds the message most recently passed to the detach callback in detachSourceTreeEquipment.
	 * It is instance state, so the failure response reads whatever the last report on this object
	 * set, or null if none was made.
	 */
	private String detachError = null;

	/**
	 * Returns properties for every root node whose tree type is user defineable, read as custom
	 * source tree properties. Roots whose properties read as null are left out.
	 */
	public List<TreeProperties> getAllEnabledUserDefinedSourceTrees(CoreDataSession session)
	{
		return getSourceTreeProperties(session,
			TreeType::isUserDefineable, TreeProperties::readCustomSourceTreeProperties);
	}

    /**
     *
     * @param session - a new data session that is required until the return value is fully used up.
     */
	List<TreeProperties> getAllEnabledSourceTrees(CoreDataSession session)
	{
		// Same walk as the user-defined variant, but it keeps every source tree type and reads
		// properties with getSourceTreeProperties.
		return getSourceTreeProperties(session,
				TreeType::isSourceTree, TreeProperties::getSourceTreeProperties);
	}

	/**
	 * Walks all tree root nodes in the order TreeType returns them and keeps those whose type
	 * passes treeTypeFilter. For each kept root it adds the non-null result of
	 * treePropertiesReader, so an empty list comes back when nothing matches.
	 */
	private List<TreeProperties> getSourceTreeProperties(CoreDataSession session, Function<Integer, Boolean> treeTypeFilter,
												  Function<CoreNode, TreeProperties> treePropertiesReader)
	{
		List<TreeProperties> activatedTrees = new ArrayList<>();
		CoreNode trees[] = TreeType.getTreeRootCoreNodes(session);
		for (CoreNode tree : trees)
		{
			if (!treeTypeFilter.apply(tree.getTreeType()))
				continue;

			TreeProperties attributes = treePropertiesReader.apply(tree);
			if (attributes == null)
				continue;

			activatedTrees.add(attributes);
		}

		return activatedTrees;
	}

	/**
	 * Looks up the root node by reference name and removes it through removeSourceTree with a
	 * no-op interaction, so messages reported during removal are dropped. A missing tree and a
	 * refused or failed removal both give the same 404 response. A CoreDatabaseException from the
	 * session becomes a server error.
	 */
	public DomainResponse<String> removeSourceTreeByTreeReferenceName(String treeReferenceName)
	{

		try
		{
			try (CoreDataSession cds = CoreDataSession.open())
			{
				CoreNode treeNode = TreeProperties.getTreeRootNode(cds, treeReferenceName);
				boolean removed = false;
				if (treeNode != null)
				{
					int treeType = treeNode.getTreeType();
					removed =  removeSourceTree(cds, treeType, s -> {});
				}

				if (removed)
				{
					// After a successful removal the response carries the reference name from the
					// source tree information looked up with the key "$last".
					String lastSourceTreeReferenceName = new SourceTreeCoreHelper().getSourceTreeInformation("$last").getSuccess().getReferenceName();
					return new DomainResponse<String>(lastSourceTreeReferenceName);
				}
				else
				{
					return new DomainResponse<>(new PayloadErrorEntity()
							.addDetail("about:blank")
							.addDetail("No user defined source tree [" + treeReferenceName + "]")
							.addTitle("No user defined source tree [" + treeReferenceName + "]")
							.addStatus(404)
							.addLangKey("@lang_treeNotFound"));
				}
			}
		}
		catch (CoreDatabaseException e)
		{
			return new DomainResponse<>(new PayloadErrorEntity()
					.addDetail(e.getMessage())
					.addTitle("Error deleting source tree [" + treeReferenceName + "]")
					.addServerErrorAsServerError()
					.addLangKey("@lang_serverError"));
		}
	}

    /**
     * True only for the exact, case-sensitive names user_defined_1 through user_defined_20. For
     * example, user_defined_21 or a null name gives false.
     */
    private boolean isUserDefinedTreeRefName(String treeRefName)
    {
        for (int treeNum = 1; treeNum <= 20; treeNum++)
        {
            if (("user_defined_" + treeNum).equals(treeRefName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes the names user_defined_1 to user_defined_20 in order and returns the first one that
     * has no tree root node in the session. It returns an empty string when all twenty are taken.
     */
    private String findFirstAvailableSourceTreeRefName(CoreDataSession cds)
	{
		for (int treeNum = 1; treeNum <= 20; treeNum++)
		{
			String firstAvailableSTRefName = "user_defined_" + treeNum;

			CoreNode treeNode = TreeProperties.getTreeRootNode(cds, firstAvailableSTRefName);

			if (treeNode == null)
			{
				return firstAvailableSTRefName;
			}
		}

		return "";
	}

	/**
	 * Only user-defineable tree types are removed; any other type returns false at once. The work
	 * runs in its own session opened from the caller's user session, in this order: unassign
	 * equipment under the root, remove the custom tree properties, unapply the tree's rules,
	 * rename the root if needed, then commit. Any exception is printed and reported through the
	 * interaction, and the result becomes false. The working session is closed in every case.
	 */
	public boolean removeSourceTree(CoreDataSession session, int treeType, RemoveSourceTreeInteraction interaction)
	{
		if (!TreeType.isUserDefineable(treeType))
		{
			return false;
		}

		CoreDataSession workingSession = null;

		try
		{
			workingSession = CoreDataSession.open(session.getUserSession(), 5);
			CoreNode treeRootNode = SourceTreeCoreHelper.getTreeRootNode(workingSession, treeType);
			assert(treeRootNode != null);


			List<CoreNode> nodesToUnassign = getEquipmentToUnassign(treeRootNode);
			unassignEquipment(nodesToUnassign, interaction);
			TreeProperties.removeCustomSourceTree(treeRootNode);
			removeSourceRules(treeRootNode, interaction);

			// A root whose reference name is not one of the user_defined_N slot names is renamed
			// to the first free slot name. When all slots are taken, the empty result leaves the
			// name as it is.
			if (!isUserDefinedTreeRefName(treeRootNode.getReferenceName()))
			{
                String newSTName = findFirstAvailableSourceTreeRefName(session);

                if (newSTName.length() > 0)
                {
                    treeRootNode.setReferenceName(newSTName);
                }
			}

			workingSession.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			interaction.reportError("Internal error. Failed to remove source tree");
			return false;
		}
		finally
		{
			if (workingSession != null)
				workingSession.close();
		}
		return true;
	}

	/**
	 * Loads the tree's rules in sorted order, then either clears the node's rules or unapplies
	 * that rule list, as the interaction decides, and finally applies the rules again. A
	 * TreeWalkerException from any of these steps is handed to the interaction and the method
	 * returns false.
	 */
	public boolean reapplyRulesForNode(CoreNode coreNode, ReapplySourceTreeRulesInteraction interaction)
	{
		try
		{
			RuleManager ruleMgr = new RuleManager(coreNode);

			List rules = ruleMgr.getSortedRulesForTree();

			if(interaction.shouldClearRules())
			{
                ruleMgr.clearRules(coreNode);
			}
			else
            {
                 ruleMgr.unapplyRules(coreNode, rules);
            }

			ruleMgr.applyRules(coreNode, rules, rules);

			return true;
		}
		catch (TreeWalkerException e)
		{
			interaction.reportError(e);
			return false;
		}
	}

	/**
	 * Collects reference nodes to detach. A direct reference child of the root whose target is
	 * equipment is taken itself. One whose target is a site contributes its own reference
	 * children, one level down. Children with any other target are skipped.
	 */
	private List<CoreNode> getEquipmentToUnassign(CoreNode treeRootNode)
	{
		List<CoreNode> nodesToUnassign = new ArrayList<>();

		List <CoreNode> coreNodechildren = treeRootNode.getChildrenByType(CoreReferenceNode.NODE_TYPE);

		for (CoreNode referenceNode : coreNodechildren)
		{
			CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(referenceNode);

			if (targetNode instanceof CoreEquipmentNode)
			{
				nodesToUnassign.add(referenceNode);
			}
			else if (targetNode instanceof CoreSiteNode)
			{
				List<CoreNode> siteNodesChildren = referenceNode.getChildrenByType(CoreReferenceNode.NODE_TYPE);

				nodesToUnassign.addAll(siteNodesChildren);
			}
		}
		return nodesToUnassign;
	}

	/**
	 * An empty list returns before EquipmentHelper is created, so detach is never called with
	 * nothing to do.
	 */
	private void unassignEquipment(List<CoreNode> nodesToUnassign, RemoveSourceTreeInteraction interaction) {
		if (nodesToUnassign.isEmpty())
			return;

		new EquipmentHelper()
			.detach(nodesToUnassign, new AttachEquipmentDetachInteraction(){

				@Override
				public void nodesAboutToBeUnassigned(List<CoreNode> nodes) {
					//Do nothing with the nodes
				}

				@Override
				public void reportError(String errorMessage) {
					// Detach errors are forwarded with a note that removal goes on, because
					// reporting does not stop the removal steps that follow.
					interaction.reportError(errorMessage + " " + "The view will be removed, but the values of some control programs may still reflect the settings of this source tree.");

				}
			});
	}

	/**
	 * Unapplies every sorted rule of the tree. A TreeWalkerException is reported but not rethrown,
	 * so removeSourceTree still goes on to rename and commit.
	 */
	private void removeSourceRules(CoreNode treeRootNode, RemoveSourceTreeInteraction interaction) {
		RuleManager ruleMgr = new RuleManager(treeRootNode);

		List rules = ruleMgr.getSortedRulesForTree();

		try
		{
			ruleMgr.unapplyRules(rules);
		}
		catch (TreeWalkerException e)
		{
			interaction.reportError("Internal error. Failed to remove the rules. The tree may be present next time you open the database.");
		}
	}

	/**
	 * This function returns a node that is ready for an attachment of new source nodes.
	 */
	public CoreNode findUnusedSourceTreeNode(CoreDataSession workingSession)
	{
		return TreeType.getNextAvailableUserDefinableSourceTree(workingSession);
	}

	/**
	 * This function creates default attributes for the view if the viewNode has none yet.
	 * Existing attributes are left unchanged.
	 */
	public void createViewAttributes(CoreDataSession workingSession, CoreNode newTreeCoreNode)
	{
		TreeProperties treeProperties = TreeProperties.readCustomSourceTreeProperties(newTreeCoreNode);
		if (treeProperties == null)
		{
			// The tree type is read from the node's TREE_TYPE attribute, so the default properties
			// are created for that specific tree.
			int treeType = newTreeCoreNode.getIntAttribute(CoreNodeConstants.TREE_TYPE);
			treeProperties = TreeProperties.createDefaultUserDefinedSourceTreeProperties(treeType);
			treeProperties.save(workingSession);
		}
	}

	/**
	 * Takes the next free user-definable tree root; null means none is left and gives a 400
	 * response. Otherwise the view attributes are ensured, and the response is the first entry of
	 * the rule set found under the node's reference name.
	 */
	private DomainResponse<SourceTreeProperties> addSourceTree(CoreDataSession cds)
	{
		CoreNode newTreeCoreNode = findUnusedSourceTreeNode(cds);
		if (newTreeCoreNode != null)
		{
			createViewAttributes(cds, newTreeCoreNode);

			DomainResponse<List<SourceTreeProperties>> sourceTreePropertiesReturned = new SourceTreeRulesService().findSourceTreeRuleSet(cds, newTreeCoreNode.getReferenceName());

			return new DomainResponse<>(sourceTreePropertiesReturned.getSuccess().get(0));


		}
		else
		{
			return new DomainResponse<SourceTreeProperties>(new PayloadErrorEntity()
					.addTitle("Unable to add source tree")
					.addDetail("The maximum number of supported user defined source trees has been exceeded.")
					.addLangKey("@lang_UserDefSrcTreeLimitError")
					.addBadRequestAsClientError());
		}
	}

	/**
	 * Opens a session, runs the helper and commits before returning, so the default view
	 * attributes saved by the helper are kept. Session errors become a server error response.
	 */
	public DomainResponse<SourceTreeProperties> addSourceTree()
	{
		try
		{
			try (CoreDataSession cds = CoreDataSession.open(1))
			{
				DomainResponse<SourceTreeProperties>  sourceTreeProperties = addSourceTree(cds);
				cds.commit();
				return sourceTreeProperties;
			}
		}
		catch (CoreDatabaseException e) {
			return new DomainResponse<SourceTreeProperties>(new PayloadErrorEntity()
					.addTitle("Unable to add source tree")
					.addDetail("Unable to add source tree: " + e.getMessage())
					.addLangKey("@lang_AddSourceTreeError")
					.addServerErrorAsServerError());
		}
	}

	/**
	 * Validates the display name first, and the reference name only when the display name passed,
	 * so at most one validation error is returned. For user-defineable trees it sets the display
	 * name, makes the requested reference name unique and stores it on the root. If the generated
	 * name is null or differs from the request other than by case, a 400 response is returned
	 * before anything is saved. Notes are then updated, the properties saved, and the rule set
	 * re-read by the node's current reference name.
	 */
	private DomainResponse<SourceTreeProperties> updateSourceTree(String treeReferenceName, SourceTreePropertiesBase sourceTreePropertiesBase, CoreDataSession cds)
	{
			CoreNode treeRootNode = TreeProperties.getTreeRootNode(cds, treeReferenceName);
			if (treeRootNode != null)
			{
				DisplayNameValidator dnValidator = new DisplayNameValidator("treeName", true);
				PayloadErrorEntity error = dnValidator.validateDisplayNameContent(sourceTreePropertiesBase.getTreeDisplayName(),
						(msgDetail, langKey) -> new PayloadErrorEntity()
								.addLangKey(langKey)
								.addBadRequestAsClientError()
								.addDetail(msgDetail)
								.addTitle(msgDetail)
								.addInvalidParameterDetail("treeDisplayName", "", "", ""));
				if (error == null) {
					ReferenceNameValidator validator = new ReferenceNameValidator("treeReferenceName");
					error = validator.validateReferenceNameContent(sourceTreePropertiesBase.getTreeRefName(), true,
							(msgDetail, langKey) -> new PayloadErrorEntity()
									.addLangKey(langKey)
									.addBadRequestAsClientError()
									.addDetail(msgDetail)
									.addTitle(msgDetail)
									.addInvalidParameterDetail("treeReferenceName", "", "", ""));
				}
				if (error != null)
					return new DomainResponse<>(error);

				TreeProperties treeProperties = TreeProperties.getSourceTreeProperties(treeRootNode);

				try
				{
					if (TreeType.isUserDefineable(treeProperties.getTreeType()))
					{
						treeProperties.setDisplayName(sourceTreePropertiesBase.getTreeDisplayName());

						String newReferenceName = ReferenceNameHelper.generateUniqueReferenceName(sourceTreePropertiesBase.getTreeRefName(), treeRootNode);

						treeProperties.setNodeReferenceName(treeRootNode, newReferenceName);

						// The comparison ignores case, so a generated name that only changes
						// letter case is accepted. Any other difference is treated as a rejected
						// name.
						if (newReferenceName == null || !newReferenceName.equalsIgnoreCase(sourceTreePropertiesBase.getTreeRefName()))
						{
							return new DomainResponse<>(new PayloadErrorEntity()
									.addTitle("The reference name was either duplicate or invalid")
									.addDomainPayload(sourceTreePropertiesBase)
									.addDetail("The reference name was either duplicate or invalid.")
									.addLangKey("@lang_BadRefName")
									.addStatus(400)
									.addInvalidParameterDetail("ReferenceName", "Malformed reference name",
											"Refname must not be duplicate have have valid characters", "@lang_BadRefName"));
						}
					}

					// Runs outside the user-defineable check, so notes are updated even for tree
					// types whose names are not changed here.
					new NotationHelper().updateNotation(treeRootNode, sourceTreePropertiesBase.getNotes());
				}
				catch (CJDataValueException e)
				{
					return new DomainResponse<>(new PayloadErrorEntity()
							.addServerErrorAsServerError()
							.addTitle("Update to source tree failed. Tree:[" + treeReferenceName + "]")
							.addDetail("System error when updating source tree:" + e.getMessage())
							.addLangKey("@lang_UpdateSourceTreeError"));
				}

				treeProperties.save(cds);

				// The lookup uses the root's reference name after the update, since it may differ
				// from treeReferenceName.
				DomainResponse<List<SourceTreeProperties>> sourceTreePropertiesReturned = new SourceTreeRulesService().findSourceTreeRuleSet(cds, treeRootNode.getReferenceName());
				return new DomainResponse<>(sourceTreePropertiesReturned.getSuccess().get(0));
			}
			else
			{
				return new DomainResponse<SourceTreeProperties>(new PayloadErrorEntity()
						.addTitle("Tree node not found")
						.addDomainPayload(sourceTreePropertiesBase)
						.addLangKey("@lang_TreeNotFound")
						.addNotFoundAsClientError()
						.addInvalidParameterDetail("treenode", "Tree not found", "Treenode must exist and be a source tree node.", "@lang_TreeNotFound"));
			}

	}

	public DomainResponse<SourceTreeProperties> updateSourceTree(String treeReferenceName, SourceTreePropertiesBase sourceTreePropertiesBase)
	{
		try
		{
			try (CoreDataSession cds = CoreDataSession.open(1))
			{
				DomainResponse<SourceTreeProperties> response = updateSourceTree(treeReferenceName, sourceTreePropertiesBase, cds);
				if (response.hasSuccess())
				{
					// We don't want to commit the session if the update fails for any reason.
					cds.commit();
				}
				return response;
			}
		}
		catch (CoreDatabaseException e)
		{
			// A database error while opening or committing the session gets the same response text
			// as a data value error inside the helper.
			return new DomainResponse<>(new PayloadErrorEntity()
					.addServerErrorAsServerError()
					.addTitle("Update to source tree failed. Tree:[" + treeReferenceName + "]")
					.addDetail("System error when updating source tree:" + e.getMessage())
					.addLangKey("@lang_UpdateSourceTreeError"));
		}
	}


    /**
     * Any exception from opening the session or from the detach overload becomes a server error
     * whose detail is the exception message.
     */
    public DomainResponse<List<String>> detachSourceTreeEquipment(String treeReferenceName,
                                                                  List<String> detachNodeLocations)
	{
		try
		{
				try (CoreDataSession cds = CoreDataSession.open(1))
				{
					return detachSourceTreeEquipment(treeReferenceName, detachNodeLocations, cds);

				}
        }
        catch (Exception e) {

            return new DomainResponse<>(new PayloadErrorEntity()
                    .addServerErrorAsServerError()
                    .addTitle("Detach equipment failed. Tree:[" + treeReferenceName + "]")
                    .addDetail(e.getMessage())
                    .addLangKey("@lang_DetachEquipFailed"));

        }
    }

	/**
	 * Strips a leading "ABSPATH:1:" prefix (ten characters) from each entry in place and returns
	 * the same list, so the caller's list is changed. For example, "ABSPATH:1:/site/pump" becomes
	 * "/site/pump". Entries without the prefix are left as they are.
	 */
	private List<String> locationsToPaths(List<String> locations)
	{
		for(int index = 0; index < locations.size(); index++)
		{
			String path = locations.get(index);
			if(path.startsWith("ABSPATH:1:") )
			{
				path = path.substring(10);
				locations.set(index, path);
			}
		}
		return locations;
	}

	/**
	 * Resolves each node to its target and requires every target to be in category 2105344. The
	 * first one outside it gives false, and an empty list gives true.
	 */
	private boolean assertEquipmentNodes(List<CoreNode> nodeList)
	{
		for(CoreNode coreNode : nodeList)
		{
			CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
			if(!targetNode.isInCategory(2105344))
			{
				return false;
			}
		}
		return true;
	}



    /**
     * Normalizes the locations, resolves them to nodes, and refuses the request with a 400 if any
     * target fails the category check. Detach then runs with a callback that stores its message in
     * detachError. On success the session is committed and the normalized locations are returned.
     */
    public DomainResponse<List<String>> detachSourceTreeEquipment(String treeReferenceName, List<String> detachNodeLocations, CoreDataSession cds) {
        try
        {
            detachNodeLocations = locationsToPaths(detachNodeLocations);

            List<CoreNode> detachNodesList = SourceTreeCoreHelper.getCorrespondingCoreNodesByPath(cds, detachNodeLocations);
			if(!assertEquipmentNodes(detachNodesList))
			{
				return new DomainResponse<>(new PayloadErrorEntity()
						.addDetail("Error detaching equipment")
						.addTitle("Error detaching equipment [" + treeReferenceName + "]. Attempt to detach an equipment that is a non-equipment node.")
						.addBadRequestAsClientError()
						.addLangKey("@lang_AttemptToDeleteNonEqNode"));
			}
            EquipmentHelper equipmentHelper = new EquipmentHelper();
            boolean detachWorked = equipmentHelper.detach(detachNodesList, cds,
                    new AttachEquipmentDetachInteraction()
					{
						@Override
						public void nodesAboutToBeUnassigned(List<CoreNode> nodes) {
							// Do nothing with the nodes
						}

						@Override
						public void reportError(String errorMessage)
						{
							// Written from the callback so that the failure response built after
							// detach returns can include the message.
							detachError = errorMessage;
						}
					});

            if (detachWorked)
            {
                cds.commit();
                return new DomainResponse<>(detachNodeLocations);
            }
        }
        catch (CoreDatabaseException e)
        {
            return new DomainResponse<>(new PayloadErrorEntity()
                    .addDetail(e.getMessage())
                    .addTitle("Error detaching equipment [" + treeReferenceName + "]")
                    .addServerErrorAsServerError()
                    .addLangKey("@lang_serverError"));
        }

        // Reached only when detach returns false. The detail is whatever detachError holds at this
        // point.
        return new DomainResponse<>(new PayloadErrorEntity()
                .addServerErrorAsServerError()
                .addTitle("Detach equipment failed. Tree:[" + treeReferenceName + "]")
                .addDetail(detachError)
                .addLangKey("@lang_detachEquipmentError"));
    }

	/**
	 * Session errors and any other exception become a server error that echoes the requested
	 * source paths in its payload.
	 */
	public DomainResponse<List<String>> attachSourceTreeEquipment(String treeReferenceName, SourceTreePathData detachNodeFullPaths)
	{
		try
		{
			try(CoreDataSession cds = CoreDataSession.open(5))
			{
				return attachSourceTreeEquipment(treeReferenceName, detachNodeFullPaths, cds);
			}
		}
		catch (Exception e)
		{
			return new DomainResponse<>(new PayloadErrorEntity()
					.addServerErrorAsServerError()
					.addDomainPayload(detachNodeFullPaths.getSourcePaths())

					.addTitle("Source tree attach failed.")
					.addDetail(e.getMessage())
					.addLangKey("@lang_EquipAttachError"));
		}
	}
	/**
	 * Destination and source paths are resolved together. The first node becomes the attach
	 * parent, and AssignSourceEquipmentHelper assigns the rest under it. Any failed assignment, or
	 * no successful one (for example with an empty source list), gives an error response before
	 * the session is committed.
	 */
	public DomainResponse<List<String>> attachSourceTreeEquipment(String treeReferenceName, SourceTreePathData pathData, CoreDataSession cds)
	{
		AssignSourceEquipmentHelper assignEquipmentHelper = new AssignSourceEquipmentHelper();
		// The destination path goes first so that its node can be taken off as the attach parent.
		List<String> nodeFullPaths = new ArrayList<String>();
		String parentPath = pathData.getDestinationPath();
		nodeFullPaths.add(parentPath);
		List<String> sourceLocations = pathData.getSourcePaths();
		nodeFullPaths.addAll(sourceLocations);
		// addAll copied the paths into a separate list, so the prefix stripping here leaves
		// sourceLocations unchanged, and the response echoes the source paths as supplied.
		List<CoreNode> nodesList = SourceTreeCoreHelper.getCorrespondingCoreNodesByPath(cds, locationsToPaths(nodeFullPaths));
		// Removing index 0 leaves nodesList holding only the source nodes.
		CoreNode attachParent = nodesList.remove(0);
		AssignmentResults assignmentResults =  assignEquipmentHelper.assignSourceEquipmentAndCommit(attachParent, nodesList);

		if (!assignmentResults.getFailedAssignments().isEmpty() || assignmentResults.getSuccessfullyAssignedNodes().isEmpty())
		{
			return new DomainResponse<>(new PayloadErrorEntity()
					.addNotFoundAsClientError()
					.addTitle("Source tree attach failed.")
					.addDomainPayload(sourceLocations)
					.addDetail("Failed to attach equipment. Tree:[" + treeReferenceName + "]")
					.addLangKey("@lang_EquipAttachFailed"));

		}

		cds.commit();

		return new DomainResponse<>(sourceLocations);
	}




	/**
	 * Opens a session and passes the plain source path list to the overload. Any exception becomes
	 * a server error response.
	 */
	public DomainResponse applySourceRules(String treeReferencename, SourceTreePathList nodesToApplyRulesTo, boolean shouldClearRules)
	{
		try
		{
			try(CoreDataSession cds = CoreDataSession.open(5))
			{
				return applySourceRules(treeReferencename, nodesToApplyRulesTo.getSourcePaths(), shouldClearRules, cds);
			}
		}
		catch (Exception e)
		{
			return new DomainResponse<>(new PayloadErrorEntity().addServerErrorAsServerError()
					.addTitle("Apply rules failed. Tree:[" + treeReferencename + "]")
					.addDetail(e.getMessage())
					.addLangKey("@lang_ApplyRulesFailed"));
		}
	}
	public DomainResponse applySourceRules(String treeReferenceName, List<String> nodesToApplyRulesTo, boolean shouldClearRules, CoreDataSession cds)
	{
		nodesToApplyRulesTo = locationsToPaths(nodesToApplyRulesTo);
		// A one-element array lets the anonymous interaction store an error, because it can only
		// capture effectively final locals.
		final Exception[] reportedError = new Exception[1];
		ReapplySourceTreeRulesInteraction reapplySourceTreeRulesInteraction = new ReapplySourceTreeRulesInteraction() {
			@Override
			public void reportError(Exception e)
			{
				// Errors are kept for this call only, so other calls on this instance are not affected.
				reportedError[0] = e;
			}

			@Override
			public boolean shouldClearRules()
			{
				return shouldClearRules;
			}
		};


		List<CoreNode> nodesList = SourceTreeCoreHelper.getCorrespondingCoreNodesByPath(cds, nodesToApplyRulesTo);
		for(CoreNode coreNode : nodesList)
		{
			reapplyRulesForNode(coreNode, reapplySourceTreeRulesInteraction);
			// The captured error is checked after each node. The first node that reports one ends
			// the loop with a server error before commit, so work on earlier nodes is not
			// committed by this method.
			if(reportedError[0] != null)
			{
				return new DomainResponse<>(new PayloadErrorEntity().addServerErrorAsServerError()
						.addTitle("Apply rules failed" + "Tree:[" + treeReferenceName + "]")
						.addDetail(reportedError[0].getMessage())
						.addLangKey("@lang_ApplyRulesFailed"));
			}
		}
		// Reached only when every node was processed without a reported error; the success
		// response has no payload.
		cds.commit();
		return new DomainResponse<>();
	}

	/**
	 * The error title names the first requested path and the direction. Any exception from the
	 * overload ends up here.
	 */
	public DomainResponse positionTreeNode(String treeReferencename, SourceTreePathList nodesToMove, String direction)
	{
		try
		{
			try(CoreDataSession cds = CoreDataSession.open(5))
			{
				return positionTreeNode(treeReferencename, nodesToMove.getSourcePaths(), direction, cds);
			}
		}
		catch (Exception e)
		{
			return new DomainResponse<>(new PayloadErrorEntity().addServerErrorAsServerError()
					.addTitle("Move of tree node failed. Tree:[" + treeReferencename + "] Node:["+ nodesToMove.getSourcePaths().get(0) + "] Direction:[" + direction + "]")
					.addDetail(e.getMessage())
					.addLangKey("@lang_MoveNodesFailed"));
		}
	}
	/**
	 * Only the first requested node moves, swapping its sort value with its neighbour among the
	 * parent's sorted children. "up" in any letter case moves toward index 0; any other direction
	 * moves toward the end. For siblings [A, B, C], moving B up gives targetIndex 1 and offset -1,
	 * so B swaps with A. Moving C down gives index 2, equal to size - 1, with offset 1, and is
	 * refused with a 400.
	 */
	public DomainResponse positionTreeNode(String treeReferenceName, List<String> nodesToMove, String direction, CoreDataSession cds)
	{
		nodesToMove = locationsToPaths(nodesToMove);

		//TODO: If the first node fails then maybe we should not proceed, tell the UI,
		// and let them try again with the valid nodes?

		List<CoreNode> nodesList = SourceTreeCoreHelper.getCorrespondingCoreNodesByPath(cds, nodesToMove);

		if(null == nodesToMove || nodesToMove.isEmpty() || !assertEquipmentNodes(nodesList))
		{
			return new DomainResponse<>(new PayloadErrorEntity()
				.addDetail("Error moving equipment")
				.addTitle("Error moving equipment [" + treeReferenceName + "]. Attempt to move an equipment that is a non-equipment node.")
				.addBadRequestAsClientError()
				.addLangKey("@lang_AttemptToMoveNonEqNode"));
		}
		List<CoreNode> childrenNodeList = nodesList.get(0).getParent().getSortedChildren();
		int targetIndex = childrenNodeList.indexOf(nodesList.get(0));
		int directionOffset = "up".equalsIgnoreCase(direction) ? -1 : 1;

		// Rejects a node with no siblings and any move past either end of the sibling list, before
		// any sort value changes.
		if(childrenNodeList.size() <= 1 || isGoingPastBeginning(targetIndex, directionOffset) || isGoingPastEnd(childrenNodeList, targetIndex, directionOffset))
		{
			return new DomainResponse<>(new PayloadErrorEntity()
					.addDetail("Error moving equipment")
					.addTitle("Error moving equipment [" + treeReferenceName + "]. Attempt to move an equipment that cannot be moved in the specified direction.")
					.addBadRequestAsClientError()
					.addLangKey("@lang_AttemptToMoveInValidPosition"));
		}

		CoreNode targetNode = nodesList.get(0);
		CoreNode swapToNode = childrenNodeList.get(targetIndex + directionOffset);

		// the indexOf method of the SortedChildren list will be the position of both the
		// node and the next/previous node. This assumes the sort order is re computed every time a node is added
		// so the next time we access the list, the nodes will be in proper order.
		int sortOrderTemp = targetNode.getSort();
		targetNode.setSort(swapToNode.getSort());
		swapToNode.setSort(sortOrderTemp);

		// Committed at once. The response echoes the normalized paths, including any beyond the
		// first, which were not moved.
		cds.commit();
		return new DomainResponse<>(nodesToMove);
	}

	/**
	 * True only for a downward move (+1) from the last index, for example index 2 with three
	 * siblings.
	 */
	private boolean isGoingPastEnd(List<CoreNode> childrenNodeList, int targetIndex, int directionOffset)
	{
		return  targetIndex == (childrenNodeList.size() - 1) && directionOffset == 1;
	}

	/**
	 * True only for an upward move (-1) from index 0.
	 */
	private boolean isGoingPastBeginning(int targetIndex, int directionOffset)
	{
		return  targetIndex == 0 && directionOffset == -1;
	}


}
