/*
 * Merges the elements of one logic list into another by joining each source element to what lies
 * at its position in the target. The constructor indexes the target's microblock receptacles by
 * exact location. makeConnections then visits the source elements: labels and wires are passed to
 * ConnectionAssistant, and each microblock receptacle is joined to a target receptacle at the same
 * point, or else the closest wire, or else the closest label. Only the first match found gets a
 * junction. The index is built once, so receptacles added to the target after construction are not
 * in it.
 */
package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelJunctionInformation;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireJunctionInformation;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleJunctionInformation;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A connection assistant allowing the adding of additional logic information to a logic block. It matches
 * any compatible receptacles and creates the connection in the destination logic list.
 * Wires and labels are connected through ConnectionAssistant; this class additionally handles
 * microblock receptacles.
 */
public class LogicBlockConnectionAssistant
{
    /**
     * Maps an exact location to every target receptacle there; several receptacles can share a
     * point, hence the set. Lookups rely on Point equality, so only an exact coordinate match
     * hits.
     */
    private final Map<Point, Set<Receptacle>> pointToReceptacleMap = new HashMap<Point, Set<Receptacle>>();
    private final LogicList source;
    private final LogicList target;

    /**
     * Construct a new connection assistant to link logic source to logic target.
     *
     * @param source The source LogicList.
     * @param target The target LogicList.
     */
    public LogicBlockConnectionAssistant(LogicList source, LogicList target)
    {
        this.source = source;
        this.target = target;
        // The cache must be filled before makeConnections, because receptacle matching reads only
        // the cache.
        populateCache();
    }

    /**
     * Executes the connection step.
     */
    public void makeConnections()
    {
        // The visitor dispatches on element type, and figures are passed over.
        AddConnectionVisitor connectionVisitor = new AddConnectionVisitor(target);
        source.visitElements(7, connectionVisitor);
    }

    private void populateCache()
    {
        for (Microblock microblock : target.getMicroblocks())
        {
            for (Receptacle inputReceptacle : microblock.getInputReceptacles())
            {
                addReceptacleToCache(inputReceptacle);
            }
            for (Receptacle outputReceptacle : microblock.getOutputReceptacles())
            {
                addReceptacleToCache(outputReceptacle);
            }
        }
    }

    private void addReceptacleToCache(Receptacle receptacle)
    {
        Point location = receptacle.getLocation();
        // computeIfAbsent creates the set for the first receptacle at a location; a receptacle
        // added twice is kept once.
        Set<Receptacle> set = pointToReceptacleMap.computeIfAbsent(location, key -> new HashSet<Receptacle>());
        set.add(receptacle);
    }

    /**
     * As an inner class, it reaches the receptacle cache through connectAllReceptacles.
     */
    private class AddConnectionVisitor implements LogicListVisitor
    {
        private LogicList target;

        public AddConnectionVisitor(LogicList target)
        {
            this.target = target;
        }

        @Override
        public void visitingFigure(Figure figure)
        {
        }

        @Override
        public void visitingLabel(Label label)
        {
            ConnectionAssistant.connectLabel(label, target);
        }

        @Override
        public void visitingMicroblock(Microblock microblock)
        {
            connectAllReceptacles(microblock, target);
        }

        @Override
        public void visitingWire(Wire wire)
        {
            ConnectionAssistant.connectWire(wire, target);
        }
    }

    /**
     * Connects all receptacles of the microblock.
     *
     * @param microblock      The microblock to have its receptacles connected.
     * @param targetLogicList The target logic list.
     */
    private void connectAllReceptacles(Microblock microblock, LogicList targetLogicList)
    {
        // nothing can connect to itself
        List ignoredMicroblock = new ArrayList();
        ignoredMicroblock.add(microblock);

        // make sure each input finds something
        for (Iterator iterator = microblock.getInputReceptacles().iterator(); iterator.hasNext(); )
        {
            Receptacle receptacle = (Receptacle) iterator.next();
            // Each receptacle is matched on its own, and one with no match is left unconnected.
            connectSingleReceptacle(receptacle, targetLogicList, ignoredMicroblock);
        }

        // make sure each output finds something
        for (Iterator iterator = microblock.getOutputReceptacles().iterator(); iterator.hasNext(); )
        {
            Receptacle receptacle = (Receptacle) iterator.next();
            connectSingleReceptacle(receptacle, targetLogicList, ignoredMicroblock);
        }
    }

    /**
     * The receptacle's own type and side are the required match. A null result means nothing
     * suitable was found, and no junction is created.
     */
    private void connectSingleReceptacle(Receptacle receptacle, LogicList targetLogicList, List ignoreThese)
    {
        ConnectionAssistant.Information information = getInformationForConnection(
                receptacle.getLocation(),
                targetLogicList,
                false, // don't ignore the type
                receptacle.getType(),
                false, // don't ignore in/out status.
                receptacle.isInput(),
                ignoreThese,
                false); // wires may connect anywhere, not only at an endpoint
        if (information == null)
            return;
        ConnectionAssistant.createJunctionAt(information.junctionPoint, receptacle, information.junctionContainer);
    }

    /**
     * Tries candidates in a fixed order: a receptacle at the exact point, then the closest wire,
     * then the closest label, skipping anything in ignoreThese. The first hit supplies the
     * junction point, type and container for createJunctionAt.
     */
    private ConnectionAssistant.Information getInformationForConnection(Point point,
                                                                        LogicList target,
                                                                        boolean ignoreType, Type matchType,
                                                                        boolean ignoreIsInput, boolean isInput,
                                                                        List ignoreThese, boolean ifWireOnlyOnEndpoint)
    {
        ReceptacleJunctionInformation receptaclePlus = getClosestReceptacleTo(point, target, ignoreIsInput, isInput, ignoreType, matchType, ignoreThese);

        if (receptaclePlus != null)
        {
            return new ConnectionAssistant.Information(receptaclePlus.actualPoint, receptaclePlus.receptacle.getType(), true, receptaclePlus.receptacle.isInput(), receptaclePlus.receptacle);
        }

        WireJunctionInformation wirePlus = ConnectionAssistant.getWireClosestTo(point, target, ignoreType, matchType, 0.0, ignoreThese, ifWireOnlyOnEndpoint);

        if (wirePlus != null)
            return new ConnectionAssistant.Information(wirePlus.point, wirePlus.wire.getType(), false, false, wirePlus.wire);

        LabelJunctionInformation labelPlus = ConnectionAssistant.getLabelClosestTo(point, target, ignoreIsInput, isInput, 0.0, ignoreThese);

        if (labelPlus != null)
        {
            // A fresh, empty visited list is passed, so the type search for this label starts from
            // nothing.
            List<JunctionContainer> alreadyProcessedJunctionContainers = new ArrayList<JunctionContainer>();
            Type type = ConnectionAssistant.determineAppropriateLabelType(labelPlus.label, alreadyProcessedJunctionContainers);
            return new ConnectionAssistant.Information(labelPlus.point, type, true, labelPlus.label.isInput(), labelPlus.label);
        }

        return null;
    }

    private ReceptacleJunctionInformation getClosestReceptacleTo(Point point,
                                                                 LogicList target,
                                                                 boolean ignoreIsInput,
                                                                 boolean isInput,
                                                                 boolean ignoreType,
                                                                 Type matchType, List ignoreThese)
    {
        // Only receptacles cached at exactly this point are considered; if there are none, null is
        // returned at once.
        Set<Receptacle> receptacles = pointToReceptacleMap.get(point);
        if (receptacles == null)
            return null;

        ReceptacleJunctionInformation receptaclePlus;
        // When several receptacles share the point, their microblocks are asked for their closest
        // receptacles and the results are sorted. A single receptacle is taken directly at
        // distance 0 unless its microblock is ignored.
        if (receptacles.size() > 1)
        {
            receptaclePlus = getClosestReceptacleTo(point, receptacles, ignoreIsInput, isInput, ignoreThese);
            if (receptaclePlus == null)
                return null;
        }
        else
        {
            Receptacle receptacle = receptacles.iterator().next();
            if (ignoreThese.contains(receptacle.getMicroblock()))
                return null;
            receptaclePlus = new ReceptacleJunctionInformation(receptacle, receptacle.getLocation(), 0.0);
        }

        // A type mismatch rejects a candidate only when its distance is above 0. A single cached
        // receptacle has distance 0, so one of another type still passes here.
        if (!ignoreType && receptaclePlus.receptacle.getType() != matchType && receptaclePlus.distance > 0)
            return null;
        return receptaclePlus;
    }

    /**
     * Gathers the receptacles of each non-ignored microblock near the point, then sorts them with
     * ClosestReceptacleComparator so the nearest one with the matching side comes first; the
     * caller applies the type check.
     */
    private ReceptacleJunctionInformation getClosestReceptacleTo(Point point, Set<Receptacle> receptacles, boolean ignoreIsInput, boolean isInput, List ignoreThese)
    {
        // The set makes a microblock that holds several receptacles at this point report only
        // once.
        Set<Microblock> microblocks = receptacles.stream().map(Receptacle::getMicroblock).collect(Collectors.toSet());
        List<ReceptacleJunctionInformation> results = new ArrayList<ReceptacleJunctionInformation>();
        for (Microblock microblock : microblocks)
        {
            if (ignoreThese.contains(microblock))
                continue;
            microblock.getReceptaclesClosestTo(results, point, 0.0);
        }
        ClosestReceptacleComparator crc = new ClosestReceptacleComparator();
        crc.initialize(ignoreIsInput, isInput);
        Collections.sort(results, crc);
        // If every microblock is ignored or none reports a receptacle, null is returned.
        if (results.isEmpty())
            return null;
        return results.get(0);
    }
}
