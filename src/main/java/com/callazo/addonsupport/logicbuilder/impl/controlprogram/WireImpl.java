/*
 * Presents a foundation wire through the add-on Wire API. Most operations call checkValid first,
 * then read the wire or replace its joints through a WireEditor that the context creates for the
 * wire and the block's logic list. Connecting builds an orthogonal route: the end points are
 * snapped to the grid and ordered left to right, then joined by a straight segment or by a
 * four-point Z route. When the original start lay right of the end, a six-point route loops out
 * past both ends instead. Receptacle indexes shift the bends so wires from neighbouring
 * receptacles stay apart.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.InvalidConnectionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;
import com.callazo.addonsupport.logicbuilder.impl.ReceptacleImpl;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.services.WireEditor;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the Wire type.
 */
public class WireImpl extends LogicItemImpl implements Wire {
    private com.callazo.logicbuilder.foundation.links.Wire wire;

    public WireImpl(com.callazo.logicbuilder.foundation.links.Wire wire, LogicBlock logicBlock, ControlProgramContext cpContext) {
        super(wire, wire, cpContext, logicBlock);
        // Typed reference to the foundation wire, used for the wire-specific calls below.
        this.wire = wire;
    }

    @Override
    @NotNull
    public ConnectionType getWireType() {
        checkValid();
        // Only ANALOG maps to Analog; any other foundation type is reported as Binary.
        if (wire.getType() == Type.ANALOG) {
            return ConnectionType.Analog;
        }
        return ConnectionType.Binary;
    }

    @Override
    @NotNull
    public List<Point> getPoints() {
        checkValid();
        // Returns a copy of the joints, so changing the list does not move the wire.
        return wire.getCopyOfJoints();
    }

    @Override
    @NotNull
    public Wire setPoints(@NotNull List<Point> points) {
        checkValid();
        // Explicit joints need only at least two points with distinct ends. Unlike connect, inner
        // points are not checked and no point is snapped to the grid.
        if (points.size() < 2) {
            throw new InvalidConnectionException("Cant' set wire connection, must have at least two points");
        }
        if (points.get(0).equals(points.get(points.size() - 1))) {
            throw new InvalidConnectionException("Cant' set wire connection, the output and input can't be the same");
        }
        WireEditor editor = cpContext.createWireEditor(wire, logicBlock.getLogicList());
        editor.setJoints(points);
        return this;
    }

    public com.callazo.logicbuilder.foundation.links.Wire getSource() {
        checkValid();
        return wire;
    }

    @Override
    @NotNull
    public Wire connect(@NotNull Point start, @NotNull Point end) {
        checkValid();
        // Bare points have no receptacle, so both indexes are 0 and the bends get no extra offset.
        setEndPoints(start, end, 0, 0);
        return this;
    }

    @Override
    @NotNull
    public Wire connect(@NotNull Receptacle out, @NotNull Receptacle in) {
        checkValid();
        // Both receptacles must carry the same connection type as the wire.
        if (getWireType() != out.getType()) {
            throw new InvalidConnectionException("Cant' set wire connection, the output's ConnectionType does not match the wire");
        }
        if (getWireType() != in.getType()) {
            throw new InvalidConnectionException("Cant' set wire connection, the input's ConnectionType does not match the wire");
        }
        // If we were not given outputs and inputs correctly, swap them
        ReceptacleImpl start = (ReceptacleImpl) out;
        ReceptacleImpl end = (ReceptacleImpl) in;
        // The swap happens only when the first receptacle is an input and the second is not; two
        // inputs or two outputs keep their given order.
        if (start.isInput() && !end.isInput()) {
            start = (ReceptacleImpl) in;
            end = (ReceptacleImpl) out;
        }
        // The receptacles' source indexes become the bend offsets in setEndPoints.
        setEndPoints(start.getCoordinates(), end.getCoordinates(), start.getSource().getIndex(),
                end.getSource().getIndex());
        return this;
    }

    /**
     * Sets the endpoints of the wire connection, routing it with orthogonal bends.
     *
     * @param start The start
     * @param end The end
     * @param startIndex  The index of the start receptacle, used to offset the bends
     * @param endIndex   The index of the end receptacle, used to offset the bends
     */
    private void setEndPoints(Point start, Point end, int startIndex, int endIndex) {
        // Snap points to grid
        start = new Point(start);
        // Copies are snapped, so the caller's Point objects are never changed.
        Utility.snapPointToGrid(start);
        end = new Point(end);
        Utility.snapPointToGrid(end);

        // Checked after snapping, because two different points can snap onto the same grid point.
        if (start.equals(end)) {
            throw new InvalidConnectionException("Cant' set wire connection, the output and input can't be the same");
        }

        // If the start is to the right of the end, swap them and route the wire around with extra bends.
        boolean forceYBend = false;
        // After the swap start is always the leftmost point, and forceYBend records that the route
        // must loop around.
        if (start.x > end.x) {
            Point temp = start;
            start = end;
            end = temp;
            forceYBend = true;
        }
        WireEditor editor = cpContext.createWireEditor(wire, logicBlock.getLogicList());
        if (start.x == end.x || start.y == end.y) {
            // Wiring is already either horizontal or vertical
            editor.setJoints(Arrays.asList(start, end));
        } else {
            // Offset the bends by the receptacle indexes so wires from neighbouring receptacles don't overlap
            int offsetStartBend = startIndex;
            int offsetEndBend = endIndex;

            // Bend offsets are twice the indexes: positive when the start is lower on screen,
            // since AWT y grows downward, and negative otherwise.
            if (start.y > end.y) {
                offsetStartBend *= 2;
                offsetEndBend *= 2;
            } else {
                offsetStartBend *= -2;  // negate these parameters
                offsetEndBend *= -2;  // "
            }

            int deltaX = end.x - start.x;
            int deltaY = Math.max(start.y, end.y) - Math.min(start.y,  end.y);
            if (forceYBend) {
                offsetStartBend += 20;
                offsetEndBend += 20;

                // Example: start (200,100), end (100,40), indexes 0 and 0. After the swap start is
                // (100,40) and end is (200,100), and the offsets are 0 + 20 = 20. middleY = 60 / 2
                // + 40 = 70, so the joints are (100,40), (80,40), (80,70), (220,70), (220,100),
                // (200,100).
                int middleY = deltaY / 2 + Math.min(start.y, end.y);
                editor.setJoints(Arrays.asList(start, new Point(start.x - offsetStartBend, start.y),
                        new Point(start.x - offsetStartBend, middleY),
                        new Point(end.x + offsetEndBend, middleY),
                        new Point(end.x + offsetEndBend, end.y),
                        end));
            } else {
                int middleX = deltaX / 2  + start.x;
                if (startIndex < endIndex) {
                    // When the end index is larger, its offset moves the middle bend instead of
                    // the start's.
                    offsetStartBend = offsetEndBend;
                }
                // Only shift the middle bend if there is enough horizontal room for it
                if (deltaX >= (20 + Math.abs(offsetStartBend))) {
                    middleX += offsetStartBend;
                }
                // Example: start (0,0), end (100,60), indexes 1 and 2. The offsets become -2 and
                // -4, middleX starts at 50, and -4 is chosen. Since 100 >= 24, middleX becomes 46,
                // so the joints are (0,0), (46,0), (46,60), (100,60).
                editor.setJoints(Arrays.asList(start, new Point(middleX, start.y), new Point(middleX, end.y), end));
            }
        }
    }

    @Override
    @NotNull
    public LogicItemType getItemType() {
        return LogicItemType.WIRE;
    }

    @Override
    @NotNull
    public LogicList getSingleItemLogicList() {
        // A new logic list that holds only this wire.
        return new LogicListInstance(wire);
    }
}
