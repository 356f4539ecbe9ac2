package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.junction.BasicJunction;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelJunctionInformation;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireJunctionInformation;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleJunctionInformation;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConnectionAssistant {


    public static class Information {
        public Type junctionType = null;
        public Point junctionPoint = null;
        public boolean hasInputVsOutput = false;
        public boolean isInput = false;
        public JunctionContainer junctionContainer;

        public Information(Point junctionPoint, Type junctionType, boolean hasInputVsOutput, boolean isInput, JunctionContainer junctionContainer) {
            // The point is copied, so later changes to the caller's Point do not move the stored
            // junction point.
            this.junctionPoint = new Point(junctionPoint);
            this.junctionType = junctionType;
            this.hasInputVsOutput = hasInputVsOutput;
            this.isInput = isInput;
            this.junctionContainer = junctionContainer;
        }
    }

    /*******************************************************************************************/
    /**
     * Locate a connection for the requested point. Will first check to see if the incoming
     * point is near an existing receptacle. If so, it will return information that would
     * have to be used for that receptacle. If not, it will check to see if the incoming point
     * is near an existing wire. If so, it will return information that would have to be used
     * for that wire. If not, it will check to see if the incoming point is near an existing
     * label. If so, it will return information for that label. Otherwise it will return null.
     *
     * @param thePoint - the point where the proposed link will end
     * @param target - the logic list the proposed link will be contributing to
     * @param ignoreType - whether or not to consider the link's type
     * @param linkType - the type of the proposed link
     * @param ignoreIsInput - whether or not to consider the incoming / outgoing nature of the proposed link
     * @param isInput - whether or not the proposed link will be incoming
     * @param marginOfError - how much error to allow in the measurement between the proposed link
     *                      end point and any potentially matching figures. If zero is provided, the
     *                      point must intersect the target indicators exactly. If it is not
     *                      zero, it means that the point must be within the margin of error
     *                      to be considered a match.
     * @param ignoreThese - what figures to ignore in the analysis
     * @param ifWireOnlyOnEndpoint - only wire endpoints will be considered for matching
     * @return - either connection information for the nearby receptacle / wire / label or null
     */
    public static Information getInformationForConnection(Point thePoint, LogicList target,
                                                        boolean ignoreType, Type linkType,
                                                        boolean ignoreIsInput, boolean isInput,
                                                        double marginOfError, List ignoreThese,
                                                        boolean ifWireOnlyOnEndpoint) {

        // get the closest receptacle based on criteria provided
        ReceptacleJunctionInformation rpJunctionInfo = getClosestReceptacleTo(thePoint, target,
                                                ignoreIsInput, isInput,
                                                ignoreType, linkType,
                                                marginOfError, ignoreThese);
        // Receptacles take priority over wires, and wires over labels. A receptacle match is
        // always reported with hasInputVsOutput true and its own direction.
        if (rpJunctionInfo != null) {
            return new ConnectionAssistant.Information(rpJunctionInfo.actualPoint,
                    rpJunctionInfo.receptacle.getType(),
                    true,
                    rpJunctionInfo.receptacle.isInput(),
                    rpJunctionInfo.receptacle);
        }

        // either no receptacle was close enough or when we found the closest receptacle, it did not match
        // criteria the user was looking for (i.e. we found a receptacle that was an input when they want
        // to create an output). Look for a wire close enough
        WireJunctionInformation wireJunctionInfo = getWireClosestTo(thePoint, target,
                                                ignoreType, linkType,
                                                marginOfError, ignoreThese,
                                                ifWireOnlyOnEndpoint);
        // Wires have no direction, so hasInputVsOutput and isInput are both false.
        if (wireJunctionInfo != null) {
            return new ConnectionAssistant.Information(wireJunctionInfo.point,
                    wireJunctionInfo.wire.getType(),
                    false,
                    false,
                    wireJunctionInfo.wire);
        }

        // wasn't able to find a receptacle or a wire, check for labels that could be used.
        LabelJunctionInformation labelJunctionInfo = getLabelClosestTo(thePoint, target, ignoreIsInput,
                                                isInput, marginOfError, ignoreThese);

        if (labelJunctionInfo != null) {
            // there is a label nearby. The type of this link must be the same as the type of the existing label
            List<JunctionContainer> alreadyProcessedJunctionContainers = new ArrayList<JunctionContainer>();
            // A new list on each call, so the cycle tracking from one lookup never hides
            // containers from the next.
            Type type = determineAppropriateLabelType(labelJunctionInfo.label, alreadyProcessedJunctionContainers);

            // The label's direction is reported, but its type is taken from the labels and items
            // it is tied to, and may be null if none of them has a type.
            return new ConnectionAssistant.Information(labelJunctionInfo.point, type, true,
                    labelJunctionInfo.label.isInput(),
                    labelJunctionInfo.label);
        }

        return null;
    }

    /*******************************************************************************************/
    /**
     * Find an appropriate type to use on this label. Look at all labels contributing to this link
     * to determine what type they are. If the labels are not connected to anything, then they are not
     * currently being used and they can be changed to any type. If there is more than one type, that's
     * ugly, so just pick the first one found.
     *
     * @param label - the label that is being considered
     * @param alreadyProcessedJunctionContainers - keeps track of junction containers that have already been
     *                                            checked. We must track this information to avoid infinite loops,
     *                                           otherwise we would check A, which checks B, which checks A, which
     *                                           checks B, ad infinitum.
     * @return - the type that this additional link must use to stay consistent with other former link
     */
    static Type determineAppropriateLabelType(Label label, List<JunctionContainer> alreadyProcessedJunctionContainers) {
        // Cycle guard. Labels and their equivalents can refer back to each other, so a container
        // already on the list ends that branch with null.
        if (alreadyProcessedJunctionContainers.contains(label)) {
            return null;
        }

        Type type = getTypeOfFirstConnectedItem(label, alreadyProcessedJunctionContainers);
        if (type != null) {
            return type;
        }

        // The label is marked as processed only after its connected items are checked, so the
        // search through its equivalents cannot come back to it.
        alreadyProcessedJunctionContainers.add(label);

        // Used only when neither the label nor anything wired to it has a type; its equivalent
        // labels are then tried in order.
        return determineAppropriateLabelTypeOfEquivalentLabels(label, alreadyProcessedJunctionContainers);
    }

    /****************************************************************************
     * Find the first type that can be determined from the label's equivalent labels.
     *
     * @param label - the label whose equivalent labels are searched
     * @param alreadyProcessedJunctionContainers - junction containers that have already been checked
     * @return - the first type found or null
     */
    private static Type determineAppropriateLabelTypeOfEquivalentLabels(Label label, List<JunctionContainer> alreadyProcessedJunctionContainers) {
        Type type = null;
        // The loop stops at the first equivalent label that gives a non-null type, so with mixed
        // types the first one found wins.
        for (Iterator<Label> iterator = label.getEquivalentLabels().iterator(); iterator.hasNext() && type== null;) {
            Label equivalentLabel = iterator.next();
            type = ConnectionAssistant.determineAppropriateLabelType( equivalentLabel, alreadyProcessedJunctionContainers);
        }
        return type;
    }

    /*******************************************************************************************/
    /**
     * Get the type of the first connected item. Search through all other items that the source is
     * connected to. As soon as we hit one with a type that is not null, we return that type. If we
     * make it through the entire search without finding anything with a type, then we return null.
     *
     *
     * @param sourceJunctionContainer - the source from which we will begin the search
     * @return - the type of the first connected item or null
     */
    private static Type getTypeOfFirstConnectedItem(JunctionContainer sourceJunctionContainer,
                                                    List<JunctionContainer> alreadyProcessedJunctionContainers) {
       Type type = null;

       // A container that already has a type ends the search at once, without walking its
       // junctions.
       if (sourceJunctionContainer.getType() != null) {
           return sourceJunctionContainer.getType();
       }

       // Both loops also test type == null, so the walk stops as soon as any branch gives a type.
       for (Iterator<Junction> iterator = sourceJunctionContainer.getJunctions().iterator(); iterator.hasNext() && type == null;) {
           Junction junction = iterator.next();

           for (Iterator<JunctionContainer> it2 = junction.getJunctionContainers().iterator(); it2.hasNext() && type == null;) {
               JunctionContainer otherJunctionContainer = it2.next();

               // Each container is marked before the recursive call. Without this, two containers
               // that share a junction would recurse into each other forever.
               if (!alreadyProcessedJunctionContainers.contains(otherJunctionContainer)) {
                   alreadyProcessedJunctionContainers.add(otherJunctionContainer);
                   // A typed Label would have been caught by the getType check in the recursive
                   // call. Labels are sent to their equivalents here because a label's type can
                   // come from a label of the same name elsewhere on the page.
                   if (otherJunctionContainer instanceof Label) {
                       type = determineAppropriateLabelTypeOfEquivalentLabels( (Label) otherJunctionContainer, alreadyProcessedJunctionContainers);
                   }
                   else {
                       type = getTypeOfFirstConnectedItem(otherJunctionContainer, alreadyProcessedJunctionContainers);
                   }
               }
           }
       }

       return type;
    }


    /**
     * These comparators are shared by all calls. Each is initialized just before it sorts, because
     * its criteria differ from one call to the next.
     */
    private static final ClosestReceptacleComparator crc = new ClosestReceptacleComparator();
    private static final ClosestWireComparator cwc = new ClosestWireComparator();
    private static final ClosestLabelComparator clc = new ClosestLabelComparator();



    /*******************************************************************************************/
    /**
     * Get the closest receptacle of applicable type and input vs output to the program where they
     * are requesting creation of a link. The provided point must either exactly contain the
     * receptacle location or intersect with it or be close enough to the receptacle location
     * with a variance equivalent to marginOfError. If marginOfError is greater than zero, this
     * method must check all receptacles on the page to see which one is the closest to the point.
     *
     * @param atPoint - point to look for nearby receptacles
     * @param target - the logic list to search
     * @param ignoreIsInput - whether or not to consider the incoming / outgoing nature of the proposed link
     * @param isInput - whether or not the proposed link will be incoming. if true, we will search
     *                for output receptacles, otherwise we will search for input receptacles.
     * @param ignoreType - whether or not to consider the link's type
     * @param matchType - the type of the proposed link
     * @param marginOfError - how much error to allow in the measurement between the proposed link
     *                      end point and any potentially matching figures. If zero is provided, the
     *                      point must intersect the target indicators exactly. If it is not
     *                      zero, it means that the point must be within the margin of error
     *                      to be considered a match.
     * @param ignoreThese - what figures to ignore in the analysis
     * @return - connection information for the nearby receptacle or null if none exist
     */
    private static ReceptacleJunctionInformation getClosestReceptacleTo(Point atPoint, LogicList target,
                                                               boolean ignoreIsInput, boolean isInput,
                                                               boolean ignoreType, Type matchType,
                                                               double marginOfError, List ignoreThese) {

        // get information from all microblocks on the page
        List list = new ArrayList();
        ConnectionAssistant.getAllReceptaclesCloseTo(list, atPoint, marginOfError, target, ignoreThese);
        if (list.isEmpty()) {
            return null;
        }

        // figure out which microblock the user would have wanted them to use. This is the microblock
        // that has the closest receptacle to their point
        ReceptacleJunctionInformation rpJunctionInfo = null;

        // Sorting is skipped for a single candidate, so the comparator criteria do not affect that
        // case.
        if (list.size() > 1) {
            crc.initialize(ignoreIsInput, isInput);
            Collections.sort(list, crc);
        }

        // After the sort, the first element is the preferred candidate under the comparator's
        // distance and direction rules.
        rpJunctionInfo = (ReceptacleJunctionInformation) list.get(0);
        if (ignoreType) {
            return rpJunctionInfo;
        }

        // if the type must match, then the closest receptacle must match type, UNLESS there is a
        // receptacle under the point (distance == 0) that is of the wrong type
        if (rpJunctionInfo.receptacle.getType() != matchType && rpJunctionInfo.distance > 0) {
            return null;
        }

        return rpJunctionInfo;
    }

    /*******************************************************************************************/
    /**
     * Get all microblocks that have receptacles close to the provided point
     *
     * @param results - holding area for results
     * @param atPoint - point representing the potential location of an attachment
     * @param marginOfError - how much error to allow in the measurement between the proposed link
     *                      end point and any potentially matching figures. If zero is provided, the
     *                      point must intersect the target indicators exactly. If it is not
     *                      zero, it means that the point must be within the margin of error
     *                      to be considered a match.
     * @param target - the logic list to search for nearby microblocks
     * @param ignoreThese - what figures to ignore in the analysis
     */
    private static void getAllReceptaclesCloseTo(List results, Point atPoint, double marginOfError, LogicList target, List ignoreThese) {
        for (Iterator iterator = target.getMicroblocks().iterator(); iterator.hasNext();) {
            Microblock microblock = (Microblock) iterator.next();
            if (!ignoreThese.contains(microblock)) {
                // Each microblock adds its own candidates to results, so results collects matches
                // from every microblock that is not ignored.
                microblock.getReceptaclesClosestTo(results, atPoint, marginOfError);
            }
        }
    }

    /*******************************************************************************************/
    /**
     * See if the point indicated intersects enough with a wire. If so, return information about the
     * wire that the user would probably be attempting to interact with
     *
     * @param atPoint - point to search around
     * @param target - the logic list to search
     * @param ignoreType - whether or not to consider the link's type
     * @param matchType - the type of the proposed link
     * @param marginOfError - how much error to allow in the measurement between the proposed link
     *                      end point and any potentially matching figures. If zero is provided, the
     *                      point must intersect the target indicators exactly. If it is not
     *                      zero, it means that the point must be within the margin of error
     *                      to be considered a match.
     * @param ignoreThese - what figures to ignore in the analysis
     * @param useEndpointsOnly - only wire endpoints will be considered for matching
     * @return - wire information or null
     */
   static WireJunctionInformation getWireClosestTo(Point atPoint, LogicList target, boolean ignoreType, Type matchType,
                                      double marginOfError, List ignoreThese, boolean useEndpointsOnly) {

        List wires = new ArrayList();

        // With endpoints only, a wire counts only when its first or last joint is within
        // marginOfError of the point; with a margin of 0 the joint must sit exactly on the point.
        if (useEndpointsOnly) {
            ConnectionAssistant.getAllWiresCloseToOnlyEndpoints(wires, atPoint, marginOfError, target, ignoreThese, useEndpointsOnly);
        }
        else {
            ConnectionAssistant.getAllWiresCloseTo(wires, atPoint, marginOfError, target, ignoreThese, useEndpointsOnly);
        }

        if (wires.size() == 0) {
            return null;
        }

        // The comparator is set up with the type criteria, so when type matters a matching wire
        // can sort ahead of a closer one of another type.
        if (wires.size() > 1) {
            cwc.initialize(ignoreType, matchType);
            Collections.sort(wires, cwc);
        }

        WireJunctionInformation wirePlus = (WireJunctionInformation) wires.get(0);
        if (ignoreType) {
            return wirePlus;
        }

        // Same rule as for receptacles: a wire of the wrong type is returned only when it lies
        // exactly under the point.
        if (wirePlus.wire.getType() != matchType && wirePlus.distance > 0) {
            return null;
        }

        return wirePlus;
    }

    private static void getAllWiresCloseTo(List results, Point atPoint, double marginOfError, LogicList target, List ignoreThese, boolean onlyConsiderEndpoints) {
        for (Iterator iterator = target.getWires().iterator(); iterator.hasNext();) {
            Wire wire = (Wire) iterator.next();
            if (!ignoreThese.contains(wire)) {
                Point foundPoint = wire.getJunctionLocation(atPoint, marginOfError);
                createWireJunctionInformation(results, atPoint, foundPoint, wire);
            }
        }

    }

    private static void getAllWiresCloseToOnlyEndpoints(List results, Point atPoint, double marginOfError, LogicList target, List ignoreThese, boolean onlyConsiderEndpoints) {
        for (Iterator iterator = target.getWires().iterator(); iterator.hasNext();) {
            Wire wire = (Wire) iterator.next();
            if (!ignoreThese.contains(wire)) {
                Point firstPoint = wire.getFirstJoint();
                Point lastPoint = wire.getLastJoint();

                // The two tests are separate, so a wire whose first and last joints are both in
                // range is added twice, once for each endpoint.
                if (firstPoint.distance(atPoint) <= marginOfError) {
                    createWireJunctionInformation(results, atPoint, firstPoint, wire);
                }
                if (lastPoint.distance(atPoint) <= marginOfError) {
                    createWireJunctionInformation(results, atPoint, lastPoint, wire);
                }

            }
        }
    }

    private static void createWireJunctionInformation(List results, Point atPoint, Point foundPoint, Wire wire) {
        // A null foundPoint means the wire had no location within the margin, and no candidate is
        // added.
        if (foundPoint != null) {
            double distance = atPoint.distance(foundPoint);
            // The junction may be null when the wire has none at that point yet; the record still
            // stores the distance for sorting.
            Junction foundJunction = wire.getJunctionAt(foundPoint);
            results.add(new WireJunctionInformation(wire, foundPoint, distance, foundJunction));
        }
    }

    /*******************************************************************************************/
    /**
     * See if the point indicated is near any labels. If so, return information about the
     * closest label that the user would probably be attempting to interact with.
     *
     * @param newJoint - point to search around
     * @param target - the logic list to search
     * @param ignoreIsInput - whether or not to consider the incoming / outgoing nature of the proposed link
     * @param isInput - whether or not the proposed link will be incoming
     * @param marginOfError - how much error to allow in the measurement between the proposed link
     *                      end point and any potentially matching figures. If zero is provided, the
     *                      point must intersect the target indicators exactly. If it is not
     *                      zero, it means that the point must be within the margin of error
     *                      to be considered a match.
     * @param ignoreThese - what figures to ignore in the analysis
     * @return - label information or null
     */
    static LabelJunctionInformation getLabelClosestTo(Point newJoint, LogicList target, boolean ignoreIsInput,
                                                      boolean isInput, double marginOfError, List ignoreThese) {
        List labels = new ArrayList();

        ConnectionAssistant.getAllLabelsCloseTo(labels, newJoint, marginOfError, target, ignoreThese);

        if (labels.size() == 0) {
            return null;
        }

        // Labels are never filtered by type here. The type is worked out later from the connected
        // items.
        if (labels.size() > 1) {
            clc.initialize(ignoreIsInput, isInput);
            Collections.sort(labels, clc);
        }

        LabelJunctionInformation labelPlus = (LabelJunctionInformation) labels.get(0);
        return labelPlus;
    }

    private static void getAllLabelsCloseTo(List results, Point atPoint, double marginOfError, LogicList target, List ignoreThese) {
        for (Iterator iterator = target.getLabels().iterator(); iterator.hasNext();) {
            Label label = (Label) iterator.next();
            if (!ignoreThese.contains(label)) {
                Point foundPoint = label.getJunctionLocation(atPoint, marginOfError);
                // As with wires, only labels that report a location within the margin become
                // candidates.
                if (foundPoint != null) {
                    double distance = atPoint.distance(foundPoint);
                    Junction foundJunction = label.getJunctionAt(foundPoint);
                    results.add(new LabelJunctionInformation(label, foundPoint, distance, foundJunction));
                }
            }
        }

    }

    /*******************************************************************************************/
    /**
     * Create a junction at the provided point, or reuse one that either link already has there.
     * Hook that junction up so that it is known to be related to the indicated links. This
     * method does not consider whether or not the links can rightly be connected.
     *
     * @param point - the point where they will intersect
     * @param junctionContainerA - the first link to be involved in the junction
     * @param junctionContainerB - the second link to be involved in the junction
     * @return - the junction
     */
    static Junction createJunctionAt(Point point, JunctionContainer junctionContainerA, JunctionContainer junctionContainerB) {
        // An existing junction at the point is reused, container A's first, then B's, so that a
        // third link meeting at the same point joins the same junction instead of making a
        // parallel one.
        Junction junction = junctionContainerA.getJunctionAt(point);
        if (junction == null) {
            junction = junctionContainerB.getJunctionAt(point);
        }
        if (junction==null) {
            junction = new BasicJunction(point);
        }

        // Links are recorded both ways, container to junction and junction to container, because
        // the walks and removals here go from either side.
        junctionContainerA.addJunction(junction);
        junctionContainerB.addJunction(junction);

        junction.addJunctionContainer(junctionContainerA);
        junction.addJunctionContainer(junctionContainerB);

        return junction;
    }

    /*******************************************************************************************/
    /**************************        removing connections      ***************************************/
    /*******************************************************************************************/

    /**
     *
     * Remove all of the junctions and junction containers involved with the provided LogicList
     *
     * @param logicList - the items to be removed
     */
    public static void removeConnections(LogicList logicList) {
        // walk through all microblocks removing all receptacle junctions
        for (Iterator iterator = logicList.getMicroblocks().iterator(); iterator.hasNext();) {
            Microblock microblock = (Microblock) iterator.next();
            removeConnections(microblock.getInputReceptacles());
            removeConnections(microblock.getOutputReceptacles());
        }

        // Receptacles go first, then wires, then labels. Labels are last so that their equivalence
        // lists are cleared only after every junction has been detached.
        removeConnections(logicList.getWires());
        removeLabelConnections(logicList);
    }

    /**
     * Removes references to all junction containers on the input list
     * @param junctionContainers - list of junction containers to remove
     *
     **/
    private static void removeConnections(List junctionContainers) {
        // The list is copied because removing junctions can change the lists held by the
        // containers while they are being walked.
        List removalList = new ArrayList(junctionContainers);
        while (!removalList.isEmpty()) {
            JunctionContainer junctionContainer = (JunctionContainer) removalList.remove(0);
            // Copied for the same reason: removeJunctionFromSpecificContainer changes the
            // container's junction list.
            List junctionContainerRemovalList = new ArrayList(junctionContainer.getJunctions());
           while (!junctionContainerRemovalList.isEmpty()) {
               Junction junction = (Junction) junctionContainerRemovalList.remove(0);
               removeJunctionFromSpecificContainer(junction, junctionContainer);
           }
        }
    }

    /**
     * Remove a single junction from the provided junction container. This could result in the removal
     * of the junction itself if it is not being used by anything else
     *
     * @param removedJunction
     * @param removedJunctionContainer
     */
    private static void removeJunctionFromSpecificContainer(Junction removedJunction, JunctionContainer removedJunctionContainer) {
        removedJunction.removeJunctionContainer(removedJunctionContainer);
        removedJunctionContainer.removeJunction(removedJunction);

        // A junction left with only one container no longer joins anything, so it is detached from
        // that last container too and dropped from both sides.
        if (removedJunction.getJunctionContainers().size() == 1) {
            JunctionContainer lastJunctionContainer = removedJunction.getJunctionContainers().get(0);
            removedJunction.removeJunctionContainer(lastJunctionContainer);
            lastJunctionContainer.removeJunction(removedJunction);
        }

        // When a label is removed, the junction's remaining containers are also visited so that no
        // junction they hold still refers to the label.
        if (removedJunctionContainer instanceof Label) {
            breakLabelConnections(removedJunction, removedJunctionContainer);
        }
    }

    private static void breakLabelConnections(Junction labelJunction, JunctionContainer label) {
        for (Iterator iterator = labelJunction.getJunctionContainers().iterator(); iterator.hasNext();) {
            JunctionContainer otherJunctionContainer = (JunctionContainer) iterator.next();
            for (Iterator iterator2 = otherJunctionContainer.getJunctions().iterator(); iterator2.hasNext();) {
                Junction junction = (Junction) iterator2.next();
                junction.removeJunctionContainer(label);
            }
        }
    }

    /*******************************************************************************************/
    /*******************************    adding connections    *******************************************/
    /*******************************************************************************************/

    /**
     * Re-connect all of the links that were in the first logic list based on those that are found
     * in the second logic list.
     *
     * @param saved - resources and such from a previous instance
     * @param target - the currently active instance
     */
    public static void makeConnections(LogicList saved, LogicList target)  {
        AddConnectionVisitor visitor = new AddConnectionVisitor(target);
        // The same value 7 is passed to visitElements when crossing links are connected.
        saved.visitElements(7, visitor);
    }

    /*******************************************************************************************/

    /**
     * Created to visit all of the elements in a logic list and connect them all up.
     */
    private static class  AddConnectionVisitor implements LogicListVisitor {

        private LogicList target;
        public AddConnectionVisitor(LogicList target) {
            this.target = target;
        }

        public void visitingFigure(Figure figure) {
            // figure does not require any connection actions
        }

        public void visitingLabel(Label label) {
            ConnectionAssistant.connectLabel(label, target);
        }

        public void visitingMicroblock(Microblock microblock) {
            ConnectionAssistant.connectAllReceptacles(microblock, target);
        }

        public void visitingWire(Wire wire) {
            ConnectionAssistant.connectWire(wire, target);
        }
    }

    /*******************************************************************************************/

    /**
     * Connect all of the receptacles on the provided microblock
     * located in the provided target logic list
     * @param microblock
     * @param targetLogicList
     */
    private static void connectAllReceptacles(Microblock microblock, LogicList targetLogicList) {
        // The microblock's own receptacles are excluded so that a receptacle cannot match itself
        // or another receptacle on the same block.
        List ignoredMicroblock = new ArrayList();
        ignoredMicroblock.add(microblock);

        for (Iterator iterator = microblock.getInputReceptacles().iterator(); iterator.hasNext();) {
            Receptacle receptacle = (Receptacle) iterator.next();
            connectSingleReceptacle(receptacle, targetLogicList, ignoredMicroblock);
        }

        for (Iterator iterator = microblock.getOutputReceptacles().iterator(); iterator.hasNext();) {
            Receptacle receptacle = (Receptacle) iterator.next();
            connectSingleReceptacle(receptacle, targetLogicList, ignoredMicroblock);
        }
    }

    /*******************************************************************************************/

    /**
     * Connect the provided receptacle. Will find the joint in the targeted logic
     * list and attach to it.
     * @param receptacle
     * @param targetLogicList
     */
    private static void connectSingleReceptacle(Receptacle receptacle, LogicList targetLogicList, List ignoredThese) {
        // A zero margin means that only links lying exactly at the receptacle's location connect,
        // and the types must match unless something lies exactly under the point.
        Information info = ConnectionAssistant.getInformationForConnection(receptacle.getLocation(), targetLogicList, false,
                                                                        receptacle.getType(), false, receptacle.isInput(),
                                                                        0, ignoredThese, false);

        if (info == null) {
            return;
        }

        ConnectionAssistant.createJunctionAt(info.junctionPoint, receptacle, info.junctionContainer);
    }

    /*******************************************************************************************/

    /**
     * Connect the label.
     *
     * @param label - label to connect
     * @param targetLogicList - the logic list to search for the connection
     */
     static void connectLabel(Label label, LogicList targetLogicList) {
        // The label is first grouped with the labels of the same name, so equivalent labels exist
        // before any type lookup through them.
        connectLabel(targetLogicList, label);

        List ignoredLabels = new ArrayList();
        ignoredLabels.add(label);

        // Type is ignored, and the direction is the opposite of the label's own, so an input label
        // looks for what feeds it and an output label for what it feeds.
        Information info = ConnectionAssistant.getInformationForConnection(label.getJunctionPoint(), targetLogicList, true,
                                                                        label.getType(), false, !label.isInput(),
                                                                        0, ignoredLabels, false);
        if (info == null) {
            return;
        }

        ConnectionAssistant.createJunctionAt(info.junctionPoint, label, info.junctionContainer);
        // The label is moved so that its junction offset falls on the junction point. For example,
        // a junction at (100,50) with an offset of (10,5) puts the label at (90,45).
        Point newPoint = new Point(info.junctionPoint.x - label.getJunctionOffset().x, info.junctionPoint.y - label.getJunctionOffset().y);
        label.setLocation(newPoint);
    }

    /*******************************************************************************************/

    /**
     * Connect the wire.
     *
     * @param wire - wire to connect
     * @param targetLogicList - the logic list to search for the connection
     */
    static void connectWire(Wire wire, LogicList targetLogicList) {
        // Both endpoints are tried, each with a zero margin and with type and direction ignored,
        // so whatever lies exactly at an end is joined.
        Point firstPoint = wire.getFirstJoint();
        connectWireAtEndpoint(wire, firstPoint, targetLogicList);

        Point lastPoint = wire.getLastJoint();
        connectWireAtEndpoint(wire, lastPoint, targetLogicList);

        // The wire is then joined wherever other links touch it along its length, not only at its
        // ends.
        List ignoredWire = new ArrayList();
        ignoredWire.add(wire);
        connectWireWhereCrossingLinks(wire, targetLogicList, ignoredWire);
    }

    private static void connectWireAtEndpoint(Wire wire, Point point, LogicList targetLogicList) {
        List ignoredWire = new ArrayList();
        ignoredWire.add(wire);

        Information info = ConnectionAssistant.getInformationForConnection(point, targetLogicList, true,
                                                null, true, true,
                                                0, ignoredWire, false);
        if (info == null) {
            return;
        }

        ConnectionAssistant.createJunctionAt(info.junctionPoint, wire, info.junctionContainer);
    }

    private static void connectWireWhereCrossingLinks(final Wire wire, LogicList targetLogicList, final List ignoreThese) {
        // The bounds test is a cheap check done first; exact junction points are then taken with a
        // zero margin.
        final Rectangle bounds = wire.getBounds();

        targetLogicList.visitElements(7, new LogicListVisitor() {

            public void visitingFigure(Figure figure) {
                // do nothing
            }

            public void visitingMicroblock(Microblock otherMicroblock) {
                if (ignoreThese.contains(otherMicroblock)) {
                    return;
                }

                if (otherMicroblock.getBounds().intersects(bounds)) {
                    connectWireAndMicroblockIfApplicable(wire, otherMicroblock);
                }
            }

            public void visitingWire(Wire otherWire) {
                if (ignoreThese.contains(otherWire)) {
                    return;
                }

                if (otherWire.getBounds().intersects(bounds)) {
                    // determine if they intersect at either of their ends
                    Point point = wire.getJunctionLocation(otherWire.getFirstJoint(), 0);
                    if (point != null) {
                        // Both endpoints are checked independently, so a wire whose two ends touch
                        // this one gets two junctions.
                        createJunctionAt(point, otherWire, wire);
                    }

                    point = wire.getJunctionLocation(otherWire.getLastJoint(), 0);
                    if (point != null) {
                        ConnectionAssistant.createJunctionAt(point, otherWire, wire);
                    }
                }
            }

            public void visitingLabel(Label label) {
                if (ignoreThese.contains(label)) {
                    return;
                }

                if (label.getBounds().intersects(bounds)) {
                    // determine if they intersect at the label's location
                    Point point = wire.getJunctionLocation(label.getJunctionPoint(), 0);
                    if (point != null) {
                        createJunctionAt(point, label, wire);
                    }

                }
            }
        });
    }

    private static void connectWireAndMicroblockIfApplicable(Wire wire, Microblock microblock) {
        for (Iterator iterator = microblock.getInputReceptacles().iterator(); iterator.hasNext();) {
            Receptacle receptacle = (Receptacle) iterator.next();
            connectWireAndReceptacleIfApplicable(wire, receptacle);
        }

        for (Iterator iterator = microblock.getOutputReceptacles().iterator(); iterator.hasNext();) {
            Receptacle receptacle = (Receptacle) iterator.next();
            connectWireAndReceptacleIfApplicable(wire, receptacle);
        }
    }

    private static void connectWireAndReceptacleIfApplicable(Wire wire, Receptacle receptacle) {
        Point receptacleLocation = receptacle.getLocation();
        
        // A receptacle that does not lie exactly on the wire is skipped before a junction location
        // is asked for.
        if (!wire.isOnWire(receptacleLocation, 0)) {
            return;
        }
        Point point = wire.getJunctionLocation(receptacleLocation, 0);
        if (point != null) {
            createJunctionAt(point, receptacle, wire);
        }
    }


    /*******************************************************************************************/

    /**
     * Connect the provided label to the labels with the same name
     *
     * @param targetLogicList - the logic list to search for the connection
     * @param newLabel - label to attach to the other items
     * @return - the new list of equivalent labels that resulted from the new connection
     */
    public static List<Label> connectLabel(LogicList targetLogicList, Label newLabel) {
        // Matching is by display name and is case sensitive, since String.equals is used.
        List<Label> otherLabels = getLabelsWithMatchingNames(newLabel.getDisplayName(), targetLogicList);

        // The new label is added even when it is not yet in the target list, so it ends up in its
        // own equivalence group.
        if (!otherLabels.contains(newLabel)) {
            otherLabels.add(newLabel);
        }

        // Every label in the group is given the same list, so each label's view of its equivalents
        // includes all of them.
        for (Iterator iterator = otherLabels.iterator(); iterator.hasNext();) {
            Label otherLabel = (Label) iterator.next();
            otherLabel.setEquivalentLabels(otherLabels);
        }
         newLabel.setEquivalentLabels(otherLabels);
        return otherLabels;
    }

    private static void removeLabelConnections(LogicList removedThings) {
        removeConnections(removedThings.getLabels());

        // Equivalence is cleared only after removeConnections has detached the junctions, which
        // follows the label-last rule in removeConnections.
        for (Iterator iterator = removedThings.getLabels().iterator(); iterator.hasNext();) {
            Label label = (Label) iterator.next();
            removeLabelConnection(label);
        }
    }

    /*******************************************************************************************/

    /**
     * Remove the connection information for the provided label. Change the other labels so that they only
     * include whatever is remaining.
     *
     * @param label - the label to remove
     */
     public static void removeLabelConnection(Label label) {
        // The label is removed from the equivalence list it holds, then given an empty immutable
        // list so it has no equivalents.
        label.getEquivalentLabels().remove(label);
        label.setEquivalentLabels(Collections.EMPTY_LIST);
    }

    /*******************************************************************************************/

    /**
     * Get all of the labels that match the provided name.
     *
     * @param labelName - the name to match to
     * @param logicList - the logic list to search for labels
     * @return - any labels that match, including the name that was provided
     */
    public static List<Label> getLabelsWithMatchingNames(String labelName, LogicList logicList) {
        return getLabelsWithMatchingNames(labelName, logicList.getLabels());
    }

    private static List<Label> getLabelsWithMatchingNames(String labelName, List<Label> sourceOfLabels) {
        List<Label> results = new ArrayList<Label>();

        for (Iterator<Label> iterator = sourceOfLabels.iterator(); iterator.hasNext();) {
            Label label = iterator.next();
            if (label.getDisplayName().equals(labelName)) {
                results.add(label);
            }
        }

        return results;
    }

    /**
     * Returns true when the connections after remaking differ from those before, and false when
     * they are unchanged or when reconnecting throws.
     */
    public static boolean breakAndRemakeConnections(LogicList sourceList, LogicList destinationList) {
        List<Connection> oldConnections = recordCurrentConnections(sourceList);

        // All existing junctions are broken first so that makeConnections rebuilds from a clean
        // state rather than adding to old junctions.
        removeConnections(sourceList);

        try {
            makeConnections(sourceList, destinationList);
        }
        catch (Exception e) {
            // On failure the partial connections are removed again, so the source list is left
            // with none rather than half of them.
            e.printStackTrace();
            removeConnections(sourceList);
            return false;
        }

        List<Connection> newConnections = recordCurrentConnections(sourceList);
        return !areConnectionsEqual(oldConnections, newConnections);
    }

    public static boolean breakAndRemakeConnections(Microblock microblock, LogicList destinationList) {
        // A single microblock is wrapped in a logic list so that it uses the same path.
        LogicListInstance logicListInstance = new LogicListInstance(microblock);
        return breakAndRemakeConnections(logicListInstance, destinationList);
    }

    private static List<Connection> recordCurrentConnections(LogicList logicList) {
        RecordingConnectionWalker recordingConnectionWalker = new RecordingConnectionWalker();
        ConnectionWalker.walkConnections(logicList, recordingConnectionWalker);
        return recordingConnectionWalker.connections;
    }

    private static class RecordingConnectionWalker implements ConnectionWalker.ConnectionInteraction {
        /**
         * IDs start at 1, since startNewConnection increments before creating a connection. They
         * serve only in toString; equality ignores them.
         */
        int connectionID = 0;
        private List<Connection> connections = new ArrayList<Connection>();
        private Connection currentConnection;

        public RecordingConnectionWalker() {
            reset();
        }

        public void reset() {
            this.currentConnection = null;
            this.connectionID = 0;
            connections.clear();
        }

        /**
         * Each new connection is added to the list at once, so addJunctionContainerToConnection
         * must only be called after startNewConnection.
         */
        public void startNewConnection() {
            ++connectionID;
            currentConnection = new Connection(connectionID);
            connections.add(currentConnection);
        }

        public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
            currentConnection.add(junctionContainer);
        }

        public void completedWalkingConnections() {
        }

        public boolean keepWalking() {
            return true;
        }

        public boolean stepThroughMultiblocks() {
            return false;
        }
    }

    private static class Connection {
        int connectionID;
        private List<JunctionContainer> junctionContainers = new ArrayList<JunctionContainer>();

        public Connection(int connectionID) {
            this.connectionID = connectionID;
        }

        public void add (JunctionContainer junctionContainer) {
            junctionContainers.add (junctionContainer);
        }

        public String toString() {
            return "Connection: " + connectionID + ". " + junctionContainers.size() + " junction containers.";
        }

        public boolean equals(Object obj) {
            if (obj.getClass() != Connection.class) {
                return false;
            }

            return equals((Connection) obj);
        }

        /**
         * The container lists are compared as sets with equal counts, so order does not matter.
         */
        public boolean equals(Connection otherConnection) {
            // if they have a different number of junction containers, then they are different, no need to
            // examine further
            if (junctionContainers.size() != otherConnection.junctionContainers.size()) {
                return false;
            }

            boolean matches = true;
            for (Iterator<JunctionContainer> iterator = junctionContainers.iterator(); iterator.hasNext() &&
                                                                                        matches; ) {
                JunctionContainer junctionContainer = iterator.next();
                if (!otherConnection.junctionContainers.contains(junctionContainer)) {
                    matches = false;
                }
            }

            return matches;
        }

    }

    /**
     * Lists are compared by count and then by containment, which uses Connection.equals, so the
     * order of connections and their IDs do not matter.
     */
    private static boolean areConnectionsEqual (List<Connection> oldConnections, List<Connection> newConnections) {
        if (oldConnections.size() != newConnections.size()) {
            return false;
        }

        boolean areEqualivalent = true;
        for (Iterator<Connection> iterator = oldConnections.iterator(); iterator.hasNext() && areEqualivalent; ) {
            Connection oldConnection = iterator.next();
            if (!newConnections.contains(oldConnection)) {
                areEqualivalent = false;
            }
        }

        return areEqualivalent;
    }


}
