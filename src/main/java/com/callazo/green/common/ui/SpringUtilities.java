/*
 * Lays children out by linking their Spring constraints rather than fixing pixel sizes, so the
 * cells follow the children's preferred sizes whenever the layout is computed. makeGrid gives
 * every cell one shared size and ties each child to its left neighbour's east edge and its row's
 * first child. makeCompactGrid instead sizes each column and each row separately. Both then pin
 * the parent's south and east edges, so the parent's preferred size covers the grid. Children are
 * taken row by row as index row * cols + col, and a container with fewer than rows * cols children
 * makes getComponent fail.
 */
package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays out the children of a container that uses SpringLayout as a grid.
 */
public class SpringUtilities
{
    private SpringUtilities()
    {
    }

    private static SpringLayout getLayout(Container parent)
    {
        // Checked up front so a container with the wrong layout gets a clear
        // IllegalArgumentException instead of a ClassCastException.
        if (!(parent.getLayout() instanceof SpringLayout))
        {
            throw new IllegalArgumentException("The container must use SpringLayout");
        }
        return (SpringLayout) parent.getLayout();
    }

    /**
     * Lays the first rows * cols children out in a grid whose cells all have the size of the
     * largest child.
     */
    public static void makeGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
    {
        SpringLayout layout = getLayout(parent);
        // Children beyond the first rows * cols are left untouched.
        int count = rows * cols;
        Spring maxWidth = Spring.constant(0);
        Spring maxHeight = Spring.constant(0);
        // In the first pass both Springs become maxima over all cells. A cell may therefore get
        // its width from one child and its height from another.
        for (int index = 0; index < count; index++)
        {
            SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(index));
            maxWidth = Spring.max(maxWidth, constraints.getWidth());
            maxHeight = Spring.max(maxHeight, constraints.getHeight());
        }
        SpringLayout.Constraints last = null;
        SpringLayout.Constraints lastRowStart = null;
        for (int index = 0; index < count; index++)
        {
            SpringLayout.Constraints constraints = layout.getConstraints(parent.getComponent(index));
            constraints.setWidth(maxWidth);
            constraints.setHeight(maxHeight);
            // index % cols == 0 starts a new row: with cols 3, children 0, 3 and 6 begin rows.
            if (index % cols == 0)
            {
                constraints.setX(Spring.constant(initialX));
                // The first row starts at initialY, and each later row starts yPad below the south
                // edge of the previous row's first child. Because every cell shares maxHeight,
                // that child's bottom is also the bottom of its row.
                constraints.setY(lastRowStart == null ? Spring.constant(initialY)
                        : Spring.sum(lastRowStart.getConstraint(SpringLayout.SOUTH), Spring.constant(yPad)));
                lastRowStart = constraints;
            }
            else
            {
                // Other cells sit xPad to the right of the previous cell's east edge and share the
                // top of their row's first cell.
                constraints.setX(Spring.sum(last.getConstraint(SpringLayout.EAST), Spring.constant(xPad)));
                constraints.setY(lastRowStart.getConstraint(SpringLayout.NORTH));
            }
            last = constraints;
        }
        // last is the bottom-right cell, so its edges plus padding bound the grid. When rows or
        // cols is zero, last stays null and the parent's size is left as it was.
        setParentSize(layout, parent, last, xPad, yPad);
    }

    /**
     * Lays the first rows * cols children out in a grid where each column is as wide as its
     * widest child and each row as high as its highest child.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
    {
        SpringLayout layout = getLayout(parent);

        // x accumulates column by column: column 2 starts at initialX + w0 + xPad + w1 + xPad,
        // where w0 and w1 are the widths of the first two columns.
        Spring x = Spring.constant(initialX);
        for (int col = 0; col < cols; col++)
        {
            Spring width = Spring.constant(0);
            for (int row = 0; row < rows; row++)
            {
                // A column's width is the largest width of its cells.
                width = Spring.max(width, getConstraints(layout, parent, row, col, cols).getWidth());
            }
            for (int row = 0; row < rows; row++)
            {
                SpringLayout.Constraints constraints = getConstraints(layout, parent, row, col, cols);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        // Rows are handled like columns: each row starts below the previous one, at the previous
        // row's height plus yPad.
        Spring y = Spring.constant(initialY);
        for (int row = 0; row < rows; row++)
        {
            Spring height = Spring.constant(0);
            for (int col = 0; col < cols; col++)
            {
                height = Spring.max(height, getConstraints(layout, parent, row, col, cols).getHeight());
            }
            for (int col = 0; col < cols; col++)
            {
                SpringLayout.Constraints constraints = getConstraints(layout, parent, row, col, cols);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // After the loops, x and y lie one xPad and one yPad past the last column and row. The
        // parent's east and south edges therefore include trailing padding, and with no columns x
        // is just initialX.
        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
        parentConstraints.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints getConstraints(SpringLayout layout, Container parent, int row, int col, int cols)
    {
        // Row-major order: row 1, column 2 of a 3-column grid is child 5.
        Component component = parent.getComponent(row * cols + col);
        return layout.getConstraints(component);
    }

    private static void setParentSize(SpringLayout layout, Container parent, SpringLayout.Constraints last, int xPad, int yPad)
    {
        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        if (last != null)
        {
            // Adds padding past the last cell, so the parent leaves a margin to the right of and
            // below the grid.
            parentConstraints.setConstraint(SpringLayout.SOUTH, Spring.sum(Spring.constant(yPad), last.getConstraint(SpringLayout.SOUTH)));
            parentConstraints.setConstraint(SpringLayout.EAST, Spring.sum(Spring.constant(xPad), last.getConstraint(SpringLayout.EAST)));
        }
    }
}
