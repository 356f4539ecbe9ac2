/*
 * Walks the junction graph of a logic list and groups every receptacle, label and wire that is
 * reachable through shared junctions into one connection, reporting each group to a
 * ConnectionInteraction callback. startConnection opens a group for a container not yet visited.
 * walkJunctions then recurses depth-first along each junction to the containers it joins.
 * Equivalent labels are pulled in as if they were joined, and, when the callback asks, multiblock
 * receptacles are linked to their inner IO-point receptacles. Two visited lists are shared across
 * the whole walk, so each container and each junction is handled at most once and each container
 * lands in exactly one group. keepWalking is polled in every loop so the walk can stop early.
 */
package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConnectionWalker
{


    /**
     * completedWalkingConnections is called after the walk even when keepWalking has cut it short.
     */
    public static void walkConnections(LogicList logicList, ConnectionInteraction interaction)
    {
        walkConnectionsInternally(logicList, interaction);
        interaction.completedWalkingConnections();
    }

    /**
     * Walks only the group that contains junctionContainer, using fresh visited lists; unlike
     * walkConnections, it does not call completedWalkingConnections.
     */
    public static void walkLinkConnection(LogicList logicList, JunctionContainer junctionContainer, ConnectionInteraction interaction)
    {
        List<Junction> alreadyVisitedJunctions = new LinkedList<Junction>();
        List<JunctionContainer> alreadyVisitedJunctionContainers = new LinkedList<JunctionContainer>();

        startConnection(logicList, interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
    }

    private static void walkConnectionsInternally(LogicList logicList, ConnectionInteraction interaction)
    {
        List<Junction> alreadyVisitedJunctions = new LinkedList<Junction>();
        List<JunctionContainer> alreadyVisitedJunctionContainers = new LinkedList<JunctionContainer>();

        // Microblock receptacles are walked first. A label or wire already reached from them is
        // marked visited, so the later loops open groups only for containers that are still
        // unreached.
        for (Iterator iterator = logicList.getMicroblocks().iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Microblock microblock = (Microblock) iterator.next();
            walkMicroblockReceptacles(logicList, interaction, microblock.getOutputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            walkMicroblockReceptacles(logicList, interaction, microblock.getInputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            // Descending into a multiblock's inner logic list happens only when the callback opts
            // in.
            if (interaction.stepThroughMultiblocks())
                walkMultiblockConnections(interaction, microblock, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }

        // Labels come before wires; each container reached earlier is skipped inside
        // startConnection.
        for (Iterator iterator = logicList.getLabels().iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Label label = (Label) iterator.next();
            startConnection(logicList, interaction, label, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }

        for (Iterator iterator = logicList.getWires().iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Wire wire = (Wire) iterator.next();
            startConnection(logicList, interaction, wire, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }
    }

    /**
     * Recurses through nested multiblocks with the same visited lists, walking the receptacles of
     * every microblock in each inner logic list. It returns at once for a plain microblock.
     */
    private static void walkMultiblockConnections(ConnectionInteraction interaction,
                                                  Microblock microblockInQuestion,
                                                  List<Junction> alreadyVisitedJunctions,
                                                  List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        if (!microblockInQuestion.isMultiblock())
            return;

        Multiblock multiblock = (Multiblock) microblockInQuestion;
        LogicList logicList = multiblock.getLogicBlock().getLogicList();
        for (Iterator iterator = logicList.getMicroblocks().iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Microblock microblock = (Microblock) iterator.next();
            walkMicroblockReceptacles(logicList, interaction, microblock.getOutputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            walkMicroblockReceptacles(logicList, interaction, microblock.getInputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            // There is no stepThroughMultiblocks check here, because the outermost caller has
            // already made it.
            walkMultiblockConnections(interaction, microblock, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }
    }

    /**
     * Starts a group per receptacle; startConnection skips any receptacle already visited.
     */
    private static void walkMicroblockReceptacles(LogicList logicList,
                                        ConnectionInteraction interaction,
                                        List<Receptacle> receptacles,
                                        List<Junction> alreadyVisitedJunctions,
                                        List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        for (Iterator iterator = receptacles.iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Receptacle receptacle = (Receptacle)iterator.next();
            startConnection(logicList, interaction, receptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }
    }

    /**
     * This is the only place a new group is opened. The container is marked visited before
     * walking, so a path that leads back to it does not add it twice.
     */
    private static void startConnection(LogicList logicList,
                                        ConnectionInteraction interaction,
                                        JunctionContainer junctionContainer,
                                        List<Junction> alreadyVisitedJunctions,
                                        List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        if (!alreadyVisitedJunctionContainers.contains(junctionContainer))
        {
            alreadyVisitedJunctionContainers.add(junctionContainer);
            // startNewConnection must come before the add, so that the container and everything
            // walked from it belong to the new group.
            interaction.startNewConnection();
            interaction.addJunctionContainerToConnection(junctionContainer);
            walkJunctions(interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            if (junctionContainer.isLabel())
            {
                // we need to walk equivalent labels, but we don't want to walk those equivalent labels
                // twice -- so we need to pass in the list of junctions we've already visited
                walkLabelConnections(interaction, (Label) junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            }
        }
    }

    /**
     * Each unvisited junction is marked, and then every container it joins is added to the current
     * group and walked in turn. Because junctions are tracked apart from containers, a junction
     * reached again from its other end is not followed again.
     */
    private static void walkJunctions(ConnectionInteraction interaction,
                                      JunctionContainer junctionContainer,
                                      List<Junction> alreadyVisitedJunctions,
                                      List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        for (Iterator iterator = junctionContainer.getJunctions().iterator(); iterator.hasNext() && interaction.keepWalking(); )
        {
            Junction junction = (Junction)iterator.next();
            if (!alreadyVisitedJunctions.contains(junction))
            {
                alreadyVisitedJunctions.add(junction);
                walkJunctionContainerList(interaction, junction.getJunctionContainers(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            }
        }

        // After the ordinary junctions, a multiblock receptacle and its inner IO-point receptacle
        // are treated as joined in either direction, so a group crosses the multiblock boundary.
        if (interaction.stepThroughMultiblocks())
        {
            walkMultiblockReceptacleJunction(interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            walkMultiblockIOPointReceptacleJunction(interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
        }
    }

    private static void walkMultiblockReceptacleJunction(ConnectionInteraction interaction,
                                                         JunctionContainer junctionContainer,
                                                         List<Junction> alreadyVisitedJunctions,
                                                         List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        // Goes from the outer receptacle, through its definition and IO point, to the receptacle
        // inside. That receptacle joins the current group without a startNewConnection call.
        if (junctionContainer instanceof MultiblockReceptacle)
        {
            MultiblockReceptacleDefinition multiblockReceptacleDefinition = ((MultiblockReceptacle) junctionContainer).getMultiblockReceptacleDefinition();
            MultiblockIOPoint multiblockIOPoint = multiblockReceptacleDefinition.getMultiblockIOPoint();
            MultiblockIOPointReceptacle multiblockIOPointReceptacle = multiblockIOPoint.getMultiblockReceptacle();
            if (!alreadyVisitedJunctionContainers.contains(multiblockIOPointReceptacle))
            {
                alreadyVisitedJunctionContainers.add(multiblockIOPointReceptacle);
                interaction.addJunctionContainerToConnection(multiblockIOPointReceptacle);
                walkJunctions(interaction, multiblockIOPointReceptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            }
        }
    }

    private static void walkMultiblockIOPointReceptacleJunction(ConnectionInteraction interaction,
                                                                JunctionContainer junctionContainer,
                                                                List<Junction> alreadyVisitedJunctions,
                                                                List<JunctionContainer> alreadyVisitedJunctionContainers)
    {
        if (junctionContainer instanceof MultiblockIOPointReceptacle)
        {
            MultiblockIOPointReceptacle multiblockIOPointReceptacle = (MultiblockIOPointReceptacle) junctionContainer;
            MultiblockReceptacle multiblockReceptacle = multiblockIOPointReceptacle.getMultiblockReceptacle();
            // A null outer receptacle ends the crossing at this point.
            if (multiblockReceptacle != null && !alreadyVisitedJunctionContainers.contains(multiblockReceptacle))
            {
                alreadyVisitedJunctionContainers.add(multiblockReceptacle);
                interaction.addJunctionContainerToConnection(multiblockReceptacle);
                walkJunctions(interaction, multiblockReceptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            }
        }
    }

    /**
     * Adds and walks each container in the list that is not yet visited. Both junction walking and
     * label equivalence use this, so both extend the same current group.
     */
    private static void walkJunctionContainerList(ConnectionInteraction interaction,
                                                  List<? extends JunctionContainer> junctionContainersToWalk,
                                                  List<Junction> alreadyVisitedJunctions,
                                                  List<JunctionContainer> alreadyVisitedJunctionContainers
    )
    {
        for (Iterator junctionContainerIterator = junctionContainersToWalk.iterator(); junctionContainerIterator.hasNext() && interaction.keepWalking(); )
        {
            JunctionContainer otherJunctionContainer = (JunctionContainer) junctionContainerIterator.next();
            if (!alreadyVisitedJunctionContainers.contains(otherJunctionContainer))
            {
                interaction.addJunctionContainerToConnection(otherJunctionContainer);
                alreadyVisitedJunctionContainers.add(otherJunctionContainer);
                walkJunctions(interaction, otherJunctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
                // Equivalent labels are reached through getEquivalentLabels rather than through
                // junctions, so a label found by a junction brings them along here, as
                // startConnection does for a starting label.
                if (otherJunctionContainer.isLabel())
                    walkLabelConnections(interaction, (Label)otherJunctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
            }
        }
    }

    /**
     * The shared visited lists are passed, so an equivalent label already in the group is skipped,
     * and the equivalence loops between labels end.
     */
    private static void walkLabelConnections(ConnectionInteraction interaction,
                                             Label label,
                                             List alreadyVisitedJunctions,
                                             List alreadyVisitedJunctionContainers)
    {
        walkJunctionContainerList(interaction, label.getEquivalentLabels(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers);
    }


    /**
     * startNewConnection marks the start of each group, and addJunctionContainerToConnection is
     * then called once for every container in it. keepWalking is polled in every loop, and
     * stepThroughMultiblocks decides whether multiblock boundaries are crossed.
     */
    public static interface ConnectionInteraction
    {
        public void startNewConnection();
        public void addJunctionContainerToConnection(JunctionContainer junctionContainer);
        public void completedWalkingConnections();

        public boolean keepWalking();
        public boolean stepThroughMultiblocks();
    }
}
