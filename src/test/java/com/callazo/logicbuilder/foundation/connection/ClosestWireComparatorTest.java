/*
 * Checks that the closest-wire comparator ranks a wire of the new link's type ahead of a nearer
 * wire of another type, whatever order the two candidates are passed in. Each candidate is a
 * straight two-point wire with a junction at its middle, and only its type and distance differ.
 */
package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireJunctionInformation;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The order of wire candidates near the end of a new link whose type must match (the default).
 */
class ClosestWireComparatorTest
{
    @Test
    void wireOfTheLinksTypeComesFirstInEitherArgumentOrder()
    {
        ClosestWireComparator comparator = new ClosestWireComparator();
        // Prepared for a binary link, so the binary candidate at distance 3 must outrank the
        // analog one at distance 1; nearness alone does not decide.
        comparator.initialize(false, Type.BINARY);
        WireJunctionInformation nearAnalog = candidate(Type.ANALOG, 1);
        WireJunctionInformation fartherBinary = candidate(Type.BINARY, 3);

        // A positive result sorts the first argument later, so the nearer analog wire comes after
        // the binary one, and the swapped call must give the opposite sign.
        assertTrue(comparator.compare(nearAnalog, fartherBinary) > 0);
        assertTrue(comparator.compare(fartherBinary, nearAnalog) < 0);
    }

    private static WireJunctionInformation candidate(Type type, double distance)
    {
        Wire wire = new Wire(null, new ArrayList<>(List.of(new Point(0, 0), new Point(40, 0))), type);
        return new WireJunctionInformation(wire, new Point(20, 0), distance, null);
    }
}
