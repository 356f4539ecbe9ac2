package com.callazo.green.common.ui;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays the children of a SpringLayout container out in a compact grid (each column as wide as its
 * widest child, each row as high as its highest), filling the cells row by row or column by
 * column.
 */
public class SpringLayoutUtilities
{
    /**
     * The order in which the children fill the cells.
     */
    public enum ComponentDirection
    {
        /** Child i goes to row i / cols, column i % cols. */
        StripeHorizontally,
        /** Child i goes to row i % rows, column i / rows. */
        StripeVertically
    }

    private SpringLayoutUtilities()
    {
    }

    /**
     * @throws ClassCastException if the container does not use a SpringLayout
     */
    public static void makeCompactGrid(ComponentDirection direction, Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
    {
        // Precondition: the layout must be a SpringLayout; no check is made before the cast.
        SpringLayout layout = (SpringLayout) parent.getLayout();

        Spring x = Spring.constant(initialX);
        for (int col = 0; col < cols; col++)
        {
            Spring width = Spring.constant(0);
            for (int row = 0; row < rows; row++)
            {
                // Cells past the last child are empty, so the last row or column may be partly
                // filled.
                SpringLayout.Constraints constraints = constraints(direction, layout, parent, row, col, rows, cols);
                if (constraints != null)
                    width = Spring.max(width, constraints.getWidth());
            }
            for (int row = 0; row < rows; row++)
            {
                SpringLayout.Constraints constraints = constraints(direction, layout, parent, row, col, rows, cols);
                if (constraints != null)
                {
                    constraints.setX(x);
                    constraints.setWidth(width);
                }
            }
            // The trailing xPad is kept, so the parent's width is initialX plus all column widths
            // plus cols times xPad.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int row = 0; row < rows; row++)
        {
            Spring height = Spring.constant(0);
            for (int col = 0; col < cols; col++)
            {
                SpringLayout.Constraints constraints = constraints(direction, layout, parent, row, col, rows, cols);
                if (constraints != null)
                    height = Spring.max(height, constraints.getHeight());
            }
            for (int col = 0; col < cols; col++)
            {
                SpringLayout.Constraints constraints = constraints(direction, layout, parent, row, col, rows, cols);
                if (constraints != null)
                {
                    constraints.setY(y);
                    constraints.setHeight(height);
                }
            }
            // As with x, yPad is added after the last row as well.
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        // Setting the parent's south and east edges gives the container a preferred size that fits
        // the grid.
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
        parentConstraints.setConstraint(SpringLayout.EAST, x);
    }

    /**
     * @return the constraints of the child in that cell, or null when the cell is empty
     */
    private static SpringLayout.Constraints constraints(ComponentDirection direction, SpringLayout layout, Container parent, int row, int col,
                                                        int rows, int cols)
    {
        // Example with 5 children, 2 rows, 3 columns: horizontally child 4 is at row 1, column 1;
        // vertically at row 0, column 2. In both cases cell (1,2) is empty.
        int index = direction == ComponentDirection.StripeVertically ? col * rows + row : row * cols + col;
        if (index >= parent.getComponentCount())
            return null;
        return layout.getConstraints(parent.getComponent(index));
    }
}
