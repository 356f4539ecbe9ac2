/*
 * Wraps a Control so it sits in the matrix like a character: its size is read from the control on
 * each call and painting is handed to the control at the origin.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

import com.callazo.green.builder.foundation.entities.controls.Control;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

public class ControlCell<ControlType extends Control> extends CellAbstract<ControlCell> {
    public ControlCell(ControlType control) {
        this.control = control;
    }


    private ControlType control = null;

    public ControlType getControl() {
        return control;
    }

    @Override
    public Dimension getSize() {
        int height = control.getHeight();
        int width = control.getWidth();

        return new Dimension(width, height);
    }

    @Override
    public ControlCell shallowCopy() {
        // The copy shares the same control object.
        ControlCell<ControlType> shallowCopy = new ControlCell<ControlType>(control);
        return shallowCopy;
    }

    @Override
    public void paint(Graphics2D graphics2D) {
        control.paint(graphics2D, new Point());
    }

    @Override
    public boolean isEqual(Cell cell) {
        if (cell instanceof ControlCell) {
            // Equal only when both cells hold the very same control instance.
            return getControl() == ((ControlCell) cell).getControl();
        }

        return false;
    }
}
