/*
 * Contract for one matrix cell: size, painting, shallow copying, comparison and collapse state.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface Cell<CellType extends Cell>
{
    Dimension getSize();

    CellType shallowCopy();
    void paint(Graphics2D graphics2D);

    boolean isEqual(Cell cell);

    boolean isCollapsed();
}
