/*
 * Reloads the equipment definitions behind a list of nodes inside a separate work session and
 * reports the outcome in a Result that holds affected nodes and failure messages.
 * reloadEquipmentDefinitions maps each node into the work session and passes it to
 * reloadDefinitionOfThisNode. That method reloads each distinct definition at most once, may ask
 * the status callback for merge rules, and marks every node and link using the definition as
 * affected. The first failing node stops the loop and the session closes without a commit.
 * Affected nodes are converted back to the caller's session before returning.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReloadDefinitionService
    {
    public interface ReloadDefinitionStatus
        {
        /**
         * Notifies the implementer that we are about to start Reloading the
         * specified definition.
          *
          * @param definitionName the name of the definition about to be reloaded
         */
        public void reloadingDefinition(String definitionName);


        /**
         * Prompts the user for attribute merge rules during the Reload Definition operation.
         * <p>
         * Note that this method may not be called if no merge rules are applicable.
         * This method may capture focus or otherwise interact with the user.
         *
         * @param targetCoreNode The node that is having its definition reloaded
         *
         * @return the rules to apply, or null if the operation should be canceled
         */
        public AttributeMergeRule promptForAttributeMergeRules(CoreNode targetCoreNode);
        }

    /**
     * Both collections start empty and are filled in place by the static helpers; callers read the
     * public fields directly.
     */
    public static class Result
        {
        public AffectedNodes affectedNodes;
        public List<ReloadFailure> reloadFailures;

        public Result()
            {
            affectedNodes = new AffectedNodes();
            reloadFailures = new ArrayList<ReloadFailure>();
            }
        }

    public static class ReloadFailure
        {
        public String errorMessage;

        public ReloadFailure(String errorMessage)
            {
            this.errorMessage = errorMessage;
            }

        @Override
        public String toString()
            {
            return errorMessage;
            }
        }


    /**
     * A null or empty list returns an empty Result without opening a session. If the work session
     * cannot be opened, every node gets an "Internal Error" failure.
     */
    public static Result reloadEquipmentDefinitions(List<CoreNode> nodesToReload, CoreDataSession coreDataSession, ReloadDefinitionStatus reloadDefinitionStatus)
        {
        Result result = new Result();

        if (nodesToReload == null || nodesToReload.isEmpty())
            {
            return result;
            }

        // The list is replaced by the target nodes, and every later step, including failure
        // reporting, uses this replaced list.
        nodesToReload = SiteBuilderUtility.getTargetCoreNodes(nodesToReload);

        CoreDataSession workSession = null;
        try
            {
            // The work is done in a separate session opened from the caller's user session, so all
            // changes are committed together or dropped together.
            workSession = CoreDataSession.open(coreDataSession.getUserSession(), 5);
            }
        catch (CoreDatabaseException e)
            {
            e.printStackTrace();
            addAllAsReloadFailures(result, nodesToReload, "Internal Error");
            return result;
            }

        boolean wasSuccessful = true;
        List<String> alreadyLoadedDefinitions = new ArrayList<String>();
        try
            {
            // The loop condition also checks wasSuccessful, so the first false result stops
            // processing and the remaining nodes are neither reloaded nor reported.
            for (Iterator<CoreNode> nodeIterator = nodesToReload.iterator(); nodeIterator.hasNext() && wasSuccessful; )
                {
                CoreNode coreNode = nodeIterator.next();

                // Nodes belong to the caller's session and must be mapped into the work session
                // before they are changed there.
                coreNode = workSession.getCorrespondingCoreNode(coreNode);
                wasSuccessful = reloadDefinitionOfThisNode(coreNode, workSession, result, alreadyLoadedDefinitions, reloadDefinitionStatus);
                }

            // Runs even after a failure, so nodes recorded as affected before the failure are
            // still returned in the caller's session.
            result.affectedNodes.convertToSession(nodesToReload.get(0).getSession());

            if (wasSuccessful)
                {
                workSession.commit();
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            // Any exception, including one from commit, adds an "Internal Error" failure for every
            // node, on top of any failures already recorded.
            addAllAsReloadFailures(result, nodesToReload, "Internal Error");
            }
        finally
            {
            // Closed on every path; when every node succeeded, this happens after the commit.
            workSession.close();
            }

        return result;
        }

    /**
     * Returns true when the definition was reloaded now or had already been reloaded for an
     * earlier node. It returns false when the node is not equipment, its definition cannot be
     * read, the merge prompt is canceled, or the reload throws. Each false case except cancel adds
     * a ReloadFailure.
     */
    private static boolean reloadDefinitionOfThisNode
            (
            CoreNode targetCoreNode,
            CoreDataSession workSession,
            Result result,
            List<String> alreadyLoadedDefinitions,
            ReloadDefinitionStatus reloadDefinitionStatus
            )
        {
        if ( !(targetCoreNode instanceof CoreEquipmentNode))
            {
            result.reloadFailures.add(new ReloadFailure(getUserDisplayableNodeName(targetCoreNode) + " is not node that can be reloaded."));
            return false;
            }

        CoreEquipmentNode equipmentNode = (CoreEquipmentNode) targetCoreNode;

        String definitionName = null;
        try
            {
            CoreNode definitionNode = targetCoreNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            definitionName = definitionNode.getReferenceName();
            }
        catch (CoreNotFoundException e)
            {
            e.printStackTrace();
            result.reloadFailures.add(new ReloadFailure("Failed to determine definition of " + getUserDisplayableNodeName(targetCoreNode)));
            return false;
            }

        // For example, if three nodes share definition X, X is reloaded once; the second and third
        // nodes return true here without notifying or prompting.
        if (alreadyLoadedDefinitions.contains(definitionName))
            {
            return true;
            }

        reloadDefinitionStatus.reloadingDefinition(definitionName);

        AttributeMergeRule rules = null;
        // Merge rules are requested only for phantom nodes whose definition or driver file exists
        // on disk; other nodes reload with null rules.
        if (equipmentNode.isPhantom() && isDefinitionOnDisk(equipmentNode, definitionName))
            {
            rules = reloadDefinitionStatus.promptForAttributeMergeRules(targetCoreNode);
            if (rules == null)
                {
                // Null means the user canceled; returning false without a failure stops the whole
                // batch, and nothing is committed.
                return false;
                }
            }

        try
            {
            // The name is recorded before the reload, so a definition whose reload throws is still
            // marked as loaded, although the false return stops the batch anyway.
            alreadyLoadedDefinitions.add(definitionName);
            equipmentNode.reloadDefinition(rules);
            }
        catch (Throwable e)
            {
            e.printStackTrace();
            result.reloadFailures.add(new ReloadFailure("Failed to reload " + getUserDisplayableNodeName(equipmentNode) + ": Either the file is corrupt or an internal error occurred. " + e.getMessage()));
            return false;
            }

        // Every node and link in the work session that uses this definition is added as affected,
        // not just the target node.
        List<CoreNode> nodes = ControlProgramService.getAllNodesAndLinksWithDefinition(workSession, definitionName);
        result.affectedNodes.addAffectedNodes(nodes);

        return true;
        }

    private static void addAllAsReloadFailures(Result result, List<CoreNode> nodesToReload, String reason)
        {
        for (Iterator<CoreNode> iterator = nodesToReload.iterator(); iterator.hasNext(); )
            {
            CoreNode coreNode = iterator.next();
            result.reloadFailures.add(new ReloadFailure("Failed to reload " + getUserDisplayableNodeName(coreNode) + ": " + reason));
            }
        }

    private static String getUserDisplayableNodeName(CoreNode node)
        {
        // For example, a node named AHU-1 at path /site/bldg becomes "AHU-1 (/site/bldg)".
        String nodeName = node.getDisplayName() + " (" + node.getPath() + ")";
        return nodeName;
        }

    private static boolean isDefinitionOnDisk(CoreEquipmentNode node, String definition)
        {
        // driver node types are looked up as drivers rather than definitions
        if (NodeType.isInCategory(node.getNodeType(), 3145728))
            {
            return EquipmentDefinitionBuilder.isDriverOnDisk(definition);
            }
        else
            {
            return EquipmentDefinitionBuilder.isDefinitionOnDisk(definition);
            }
        }
    }
