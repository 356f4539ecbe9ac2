/*
 * One logic sheet of a control program: it extends LogicItemCollection for lookups and adds
 * factory methods that append new items, plus access to the current selection, protocol mappers
 * and a rendered image. Each append call returns the new item, non-null and typed by kind, so the
 * caller can go on to place or edit it. A Logic is handed to code through ControlProgram.getLogic
 * or as the argument of a LogicAction run by LogicReference.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.GeometricFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.ImageFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.TextFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.selection.Selection;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Logic extends LogicItemCollection {
    @NotNull
    List<String> getMicroblockTypesAllowed();

    @NotNull
    Symbol appendSymbol(@NotNull File file);

    @NotNull
    Label appendLabel(String type);

    /**
     * Unlike the rectangle and ellipse calls, an arc also takes predefinedShapeId, an int whose
     * values are not defined here.
     */
    @NotNull
    GeometricFigure appendArc(int x, int y, int predefinedShapeId);

    @NotNull
    GeometricFigure appendRectangle(int x, int y);

    @NotNull
    GeometricFigure appendEllipse(int x, int y);

    /**
     * Lines and polygons take a list of points instead of one x, y origin.
     */
    @NotNull
    GeometricFigure appendLine(List<Point> points);

    @NotNull
    GeometricFigure appendPolygon(List<Point> points);

    @NotNull
    Microblock appendMicroblock(@NotNull String microblockType);

    @NotNull
    Microblock appendCustomMicroblock();

    @NotNull
    TextFigure appendText();

    /**
     * Image data comes from the caller's stream, with a filename passed alongside it.
     */
    @NotNull
    ImageFigure appendImage(String filename, InputStream inputStream);

    @NotNull
    Wire appendWire(ConnectionType type);

    /**
     * Takes one or more protocol names as varargs and may return null, so check the result before
     * calling ProtocolMapper methods on it.
     */
    @Nullable
    ProtocolMapper getProtocolMapper(@NotNull String... protocol);

    @NotNull
    Selection getCurrentSelection();

    /**
     * Renders the sheet to a java.awt.Image; Symbol has a call of the same shape whose flag
     * selects black and white output.
     */
    @NotNull
    Image generateImage(boolean useBinaryColors);
}
