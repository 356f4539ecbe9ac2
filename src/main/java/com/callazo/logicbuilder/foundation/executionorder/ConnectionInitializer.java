package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/*
There is one connection object for every receptacle
Each connection object has a id
The id for unique connections can be found by following the from/to info
Every Microblock (MB) gets translated into a MBlock Object
All receptacles of a MBlock will have the connection entry in their connections list modified to reference a specific connection
Connection list will associate each connection object with an id and these ID will be the ID used above ...
    multiple connections with the same ID allows for multiple MicroBlocks to be marked as outputting to the same connection
 */
public class ConnectionInitializer {
    /**
     * Build a connection object for each connection endpoint
     * Modify all MBlocks so that they can reference one of these connection objects
     */
    public MBlock buildConnections(LogicBlock logicBlock, List<Connection> connectionList) {
        // The walk must finish first so every receptacle already has its wire id when the blocks
        // are built.
        ConnectionIdBuilder connectionWalker = new ConnectionIdBuilder();
        ConnectionWalker.walkConnections(logicBlock.getLogicList(), connectionWalker);

        List<Microblock> flattenedMicroblocks = new ArrayList<>();
        flattenOutMultiblocks(logicBlock.getEditOrder(), logicBlock.getLogicList().getMicroblocks(), flattenedMicroblocks);

        return buildConnections(flattenedMicroblocks, connectionWalker, connectionList);
    }

    /**
     * Edit order goes first; blocks missing from it are appended afterwards in logic-list order,
     * and the contains checks keep any block from being added twice.
     */
    private void flattenOutMultiblocks(List<Microblock> sourceMicroblocksInEditOrder, List<Microblock> allSourceMicroblocks, List<Microblock> flattenedMicroblocks) {
        for (Microblock microblock : sourceMicroblocksInEditOrder) {
            flattenOutSingleMicroblock(microblock, flattenedMicroblocks);
        }
        for (Microblock microblock : allSourceMicroblocks) {
            if (!sourceMicroblocksInEditOrder.contains(microblock) && !flattenedMicroblocks.contains(microblock)) {
                flattenOutSingleMicroblock(microblock, flattenedMicroblocks);
            }
        }
    }

    private void flattenOutSingleMicroblock(Microblock microblock, List<Microblock> flattenedMicroblocks) {
        // A multiblock is replaced by its inner blocks, recursively, and its IO points are
        // dropped, so only plain microblocks reach the analyzer.
        if (microblock.isMultiblock()) {
            Multiblock multiblock = (Multiblock) microblock;
            flattenOutMultiblocks(multiblock.getLogicBlock().getEditOrder(), multiblock.getLogicBlock().getLogicList().getMicroblocks(), flattenedMicroblocks);
        } else if (!(microblock instanceof MultiblockIOPoint)) {
            flattenedMicroblocks.add(microblock);
        }
    }

    /**
     * Gives every receptacle reached in one walk the same id. Ids start at 1 and rise by one per
     * walk, so two receptacles share an id exactly when they are wired together.
     */
    private static class ConnectionIdBuilder implements ConnectionWalker.ConnectionInteraction {
        int connectionID = 0;
        private HashMap<JunctionContainer, Integer> junctionContainerToConnectionMap = new HashMap<>();
        private int currentConnectionId;

        @Override
        public void startNewConnection() {
            connectionID++;
            currentConnectionId = connectionID;
        }

        @Override
        public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
            junctionContainerToConnectionMap.put(junctionContainer, currentConnectionId);
        }

        @Override
        public void completedWalkingConnections() {
            // don't need to do anything
        }

        @Override
        public boolean keepWalking() {
            return true;
        }

        @Override
        public boolean stepThroughMultiblocks() {
            return true;
        }

        /**
         * Returns null for a receptacle the walk never reached.
         */
        public Integer getConnection(Receptacle receptacle) {
            return junctionContainerToConnectionMap.get(receptacle);
        }
    }

    /**
     * Builds a singly linked MBlock list in the given order and returns its head, or null when
     * there are no microblocks.
     */
    private MBlock buildConnections(List<Microblock> microblocksInDisplayOrder, ConnectionIdBuilder connectionWalker, List<Connection> connectionList) {
        MBlock firstMBlock = null;
        MBlock lastVisitedMBlock = null;

        for (Microblock microblock : microblocksInDisplayOrder) {
            MBlock mBlock = new MBlock(microblock);

            addReceptaclesToConnections(microblock.getInputReceptacles(), mBlock::addInputConnection, connectionWalker, connectionList);
            addReceptaclesToConnections(microblock.getOutputReceptacles(), mBlock::addOutputConnection, connectionWalker, connectionList);

            if (firstMBlock == null) {
                firstMBlock = mBlock;
            }
            if (lastVisitedMBlock != null) {
                lastVisitedMBlock.setNext(mBlock);
            }
            lastVisitedMBlock = mBlock;
        }

        return firstMBlock;
    }

    /**
     * Each receptacle gets a new Connection appended to the list, and the block stores that
     * entry's index rather than the wire id. For example, a list of size 5 gives index 5 to the
     * next receptacle.
     */
    private void addReceptaclesToConnections(List<Receptacle> receptacles,
                                             Consumer<Integer> indexAdder,
                                             ConnectionIdBuilder connectionWalker, List<Connection> connectionList) {
        for (Receptacle receptacle : receptacles) {
            final Integer connectionId = connectionWalker.getConnection(receptacle);

            // Every receptacle must have been reached by the walk; otherwise building stops here.
            if (connectionId == null) {
                throw new RuntimeException("Unable to locate connection for receptacle on " + receptacle.getMicroblock() + " ... " + receptacle);
            }

            indexAdder.accept(connectionList.size());
            Connection connection = new Connection(connectionId);
            connectionList.add(connection);
        }
    }
}
