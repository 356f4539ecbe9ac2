/*
 * Lays out components in a fixed grid of rows and columns. Each component is first registered with
 * its cell through addLayoutComponent, and that map of cells is the state every later call reads.
 * measure takes the largest width of each column and the largest height of each row over the
 * visible registered components. layoutSize adds gaps, margins and insets to those sums for the
 * preferred and minimum sizes. layoutContainer stretches each registered component over its whole
 * cell and gives any width beyond the preferred size to the last column.
 */
package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays components out in a grid of fixed rows and columns. Each component is added with the
 * Constraints of its cell. A column is as wide as its widest component and a row as high as its
 * highest; components fill their cells, and extra width goes to the last column.
 */
public class TableLayout implements LayoutManager2
{
    /**
     * The cell of a component.
     */
    public static class Constraints
    {
        private final int row;
        private final int column;

        public Constraints(int row, int column)
        {
            this.row = row;
            this.column = column;
        }

        public int getRow()
        {
            return row;
        }

        public int getColumn()
        {
            return column;
        }
    }

    private final int rows;
    private final int columns;
    private final int rowGap;
    private final int columnGap;
    private final int margin;
    /**
     * Components of the container that have no entry here are neither measured nor placed;
     * removeLayoutComponent drops the entry.
     */
    private final Map<Component, Constraints> constraints = new HashMap<Component, Constraints>();

    /**
     * A table without gaps between its cells.
     */
    public TableLayout(int rows, int columns)
    {
        this(rows, columns, 0, 0);
    }

    /**
     * @param rowGap pixels between rows
     * @param columnGap pixels between columns
     */
    public TableLayout(int rows, int columns, int rowGap, int columnGap)
    {
        this(rows, columns, rowGap, columnGap, 0);
    }

    /**
     * @param rowGap pixels between rows
     * @param columnGap pixels between columns
     * @param margin pixels around the table, inside the insets of the container
     */
    public TableLayout(int rows, int columns, int rowGap, int columnGap, int margin)
    {
        this.rows = rows;
        this.columns = columns;
        this.rowGap = rowGap;
        this.columnGap = columnGap;
        this.margin = margin;
    }

    public void addLayoutComponent(Component component, Object constraint)
    {
        if (!(constraint instanceof Constraints))
        {
            throw new IllegalArgumentException("A TableLayout needs TableLayout.Constraints");
        }
        Constraints cell = (Constraints) constraint;
        // Cells are zero-based, so a 3x2 table takes rows 0 to 2 and columns 0 and 1, and rejects
        // row 3 or column 2.
        if (cell.row < 0 || cell.row >= rows || cell.column < 0 || cell.column >= columns)
        {
            throw new IllegalArgumentException("Cell " + cell.row + "," + cell.column + " is outside the " + rows + "x" + columns + " table");
        }
        constraints.put(component, cell);
    }

    public void addLayoutComponent(String name, Component component)
    {
        throw new IllegalArgumentException("A TableLayout needs TableLayout.Constraints");
    }

    public void removeLayoutComponent(Component component)
    {
        constraints.remove(component);
    }

    /**
     * Returns {column widths, row heights}, each entry the largest size in that column or row, or
     * 0 when none is there; preferred widths of 80 and 120 in column 0 give 120.
     */
    private int[][] measure(Container parent, boolean minimum)
    {
        int[] widths = new int[columns];
        int[] heights = new int[rows];
        for (Component component : parent.getComponents())
        {
            Constraints cell = constraints.get(component);
            if (cell == null || !component.isVisible())
            {
                continue;
            }
            Dimension size = minimum ? component.getMinimumSize() : component.getPreferredSize();
            widths[cell.column] = Math.max(widths[cell.column], size.width);
            heights[cell.row] = Math.max(heights[cell.row], size.height);
        }
        return new int[][]{widths, heights};
    }

    private Dimension layoutSize(Container parent, boolean minimum)
    {
        int[][] sizes = measure(parent, minimum);
        Insets insets = parent.getInsets();
        // Gaps lie only between cells, so n columns add n-1 gaps, and Math.max keeps an empty
        // table from subtracting one; three columns of 50, 100 and 70 with gap 5, margin 4 and no
        // insets need 220 + 10 + 8 = 238.
        int width = insets.left + insets.right + 2 * margin + Math.max(0, columns - 1) * columnGap;
        int height = insets.top + insets.bottom + 2 * margin + Math.max(0, rows - 1) * rowGap;
        for (int columnWidth : sizes[0])
        {
            width += columnWidth;
        }
        for (int rowHeight : sizes[1])
        {
            height += rowHeight;
        }
        return new Dimension(width, height);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layoutSize(parent, false);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layoutSize(parent, true);
    }

    public Dimension maximumLayoutSize(Container target)
    {
        // Any width is allowed, but the height stays the preferred height.
        return new Dimension(Integer.MAX_VALUE, preferredLayoutSize(target).height);
    }

    public void layoutContainer(Container parent)
    {
        int[][] sizes = measure(parent, false);
        int[] widths = sizes[0];
        int[] heights = sizes[1];
        Insets insets = parent.getInsets();
        // Only a positive surplus is handed out; in a container 300 wide with a preferred width of
        // 238, the last column gets 62 more, while in a narrower container the cells keep their
        // preferred widths.
        int extra = parent.getWidth() - preferredLayoutSize(parent).width;
        if (extra > 0 && columns > 0)
        {
            widths[columns - 1] += extra;
        }
        int[] xs = new int[columns];
        int[] ys = new int[rows];
        int x = insets.left + margin;
        for (int column = 0; column < columns; column++)
        {
            // The columns start at running offsets, which for the example above are 4, 59 and 164.
            xs[column] = x;
            x += widths[column] + columnGap;
        }
        int y = insets.top + margin;
        for (int row = 0; row < rows; row++)
        {
            ys[row] = y;
            y += heights[row] + rowGap;
        }
        for (Component component : parent.getComponents())
        {
            Constraints cell = constraints.get(component);
            if (cell != null)
            {
                // Invisible registered components are placed too, sized by the visible components
                // that share their row and column.
                component.setBounds(xs[cell.column], ys[cell.row], widths[cell.column], heights[cell.row]);
            }
        }
    }

    public float getLayoutAlignmentX(Container target)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0.5f;
    }

    /**
     * No sizes are cached, so each size request and each layout measures the components again.
     */
    public void invalidateLayout(Container target)
    {
    }
}
