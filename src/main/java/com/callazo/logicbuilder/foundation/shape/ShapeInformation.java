/*
 * Holds the result of laying out one microblock: its offset, the size of its primitive shape, and
 * the size of the whole thing. The ShapeLayout and the receptacle lists are filled in later
 * through setters. Until they are set, those getters return null.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

/**
 * This <code>ShapeInformation</code> is the 'intermediate result' from the
 * layout engine, indicating where the different parts of a microblock should be.
 */
public class ShapeInformation {

    private Dimension primitiveShapeSize  ;
    private Dimension entireSize ;
    private Point offset ;
    private ShapeLayout shapeLayout ;

    /**
     * Both lists stay null until setReceptacles is called.
     */
    private List<Receptacle> inputReceptacles;
    private List<Receptacle> outputReceptacles;


    public ShapeInformation(Point offset, Dimension primitiveShapeSize, Dimension entireSize) {
        this.offset = offset ;
        this.primitiveShapeSize = primitiveShapeSize ;
        this.entireSize =  entireSize ;
    }

    public Dimension getPrimitiveShapeSize() {
        return primitiveShapeSize;
    }

    public Dimension getEntireSize() {
        return entireSize;
    }

    public Point getOffset() {
        return offset;
    }

    public ShapeLayout getShapeLayout() {
        return shapeLayout;
    }

    public void setShapeLayout(ShapeLayout shapeLayout) {
        this.shapeLayout = shapeLayout;
    }

    /**
     * A new Rectangle is built from offset and entireSize on each call, and primitiveShapeSize is
     * ignored. For example offset (5,5) with an entire size of 40x20 gives a box from (5,5) to
     * (45,25).
     */
    public Rectangle getBounds() {
        return new Rectangle(offset, entireSize);
    }

    public List<Receptacle> getInputReceptacles() {
        return inputReceptacles;
    }

    public List<Receptacle> getOutputReceptacles() {
        return outputReceptacles;
    }

    /**
     * A null argument becomes an immutable empty list, so after this call neither getter returns
     * null. Non-null lists are stored as given, not copied.
     */
    public void setReceptacles(List<Receptacle> inputReceptacles, List<Receptacle> outputReceptacles) {
        this.inputReceptacles = inputReceptacles;
        this.outputReceptacles = outputReceptacles;

        if (this.inputReceptacles == null) {
            this.inputReceptacles = Collections.emptyList();
        }
        if (this.outputReceptacles == null) {
            this.outputReceptacles = Collections.emptyList();
        }
    }
}
