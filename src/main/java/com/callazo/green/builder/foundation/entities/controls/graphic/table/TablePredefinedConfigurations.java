/*
 * Fills a TableDeal with one of thirteen fixed grid layouts, chosen by number. setConfiguation
 * stores the number on the table's setConfiguration field, dispatches to the matching private
 * builder for 0 to 12, then runs validateTableIntegrity and calculateSize. Each builder follows
 * the same order: setTableSize with a row count and column count, one addCell call per cell giving
 * row, column, column span and horizontal and vertical alignment, then calculateSize and
 * setHorizontalAlignment with 0. Every addCell index lies within the size set just before it, and
 * in every layout the spans in each row add up to the column count.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.table;

import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;

/**
 * Holds only static members and no fields, so the builders act only on the TableDeal they are
 * given and keep nothing between calls.
 */
public class TablePredefinedConfigurations
{
    
    /**
     * Layout 0 is a single row and column holding one centered cell, the smallest grid here.
     */
    private static void configuration0 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (1, 1);
        // The third argument is the column span, and 1 fills the only column. Vertical alignment
        // is Bottom in this cell and in every other cell of the file.
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        // Every builder passes this same 0. calculateSize runs just before it here and runs again
        // in setConfiguation after validation.
        tableDeal.setHorizontalAlignment (0);
    }

    /**
     * Layout 1 is two rows of one centered cell each, so it repeats layout 0's cell downward.
     */
    private static void configuration1 (final TableDeal tableDeal)
    {
        // Rows come first in setTableSize: (2, 1) is two rows by one column, which matches the row
        // indices 0 and 1 used below.
        tableDeal.setTableSize (2, 1);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);
    }
    
    /**
     * Layout 2 is one row split in two. In this and every later row with two or more cells, all
     * cells but the last are Right and the last is Left.
     */
    private static void configuration2 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (1, 2);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);
    }
    
    /**
     * Layout 3 repeats layout 2's two-cell row on rows 0 and 1, giving a 2 by 2 grid.
     */
    private static void configuration3 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (2, 2);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);
    }

    /**
     * Layout 4 is one row of three single cells: the two leading cells are Right and the final one
     * is Left.
     */
    private static void configuration4 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (1, 3);        
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);
    }
    
    /**
     * Layout 5 repeats layout 4's row twice. Cells are added row by row and left to right within
     * each row, as in every builder here.
     */
    private static void configuration5 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (2, 3);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);
    }
    
    /**
     * Layout 6 is a full 3 by 3 grid of single cells, nine addCell calls in all.
     */
    private static void configuration6 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (3, 3);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);        
    }
    
    /**
     * Layout 7 is a header row over a two-column body.
     */
    private static void configuration7 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (2, 2);
        // A span of 2 starting at column 0 covers both columns of row 0, so no cell is added at
        // (0, 1). Cells that span every column are the only Center cells in the multi-column
        // layouts.
        tableDeal.addCell (0, 0, 2, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);  
    }
    
    /**
     * Layout 8 is layout 7 with a second body row, three rows in all.
     */
    private static void configuration8 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (3, 2);
        tableDeal.addCell (0, 0, 2, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);  
    }
    
    /**
     * Layout 9 is the full-width header plus three two-cell body rows, so rows 1 to 3 repeat the
     * same Right and Left pair.
     */
    private static void configuration9 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (4, 2);
        tableDeal.addCell (0, 0, 2, FlowControlAttributes.HorizontalAlignment.Center, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 1, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0); 
    }
 
    /**
     * Layout 10 has three columns. Rows 0 and 1 merge columns 1 and 2, and row 2 keeps three
     * separate cells.
     */
    private static void configuration10 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (3, 3);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        // Starting at column 1 with span 2, this cell covers columns 1 and 2, so 1 + 2 = 3 columns
        // are used. The next addCell therefore moves to row 1 instead of adding column 2.
        tableDeal.addCell (0, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);        
    }
    
    /**
     * Layout 11 is layout 6's nine single cells plus a fourth row that merges columns 1 and 2.
     */
    private static void configuration11 (final TableDeal tableDeal)
    {
        tableDeal.setTableSize (4, 3);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        // Row 3 reuses layout 10's span-2 pattern, so the last row has two cells instead of three.
        tableDeal.addCell (3, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);        
    }
    
    /**
     * Five rows by three columns. Rows 0 to 2 each give column 1 a span of 2. Rows 3 and 4 split
     * into three single cells, so after any change here the cell list should
     * be checked against what validateTableIntegrity accepts.
     */
    private static void configuration12 (final TableDeal tableDeal)
    {
        // The cell count works out as 3 rows of 2 cells plus 2 rows of 3 cells, so 6 + 6 = 12
        // addCell calls.
        tableDeal.setTableSize (5, 3);
        tableDeal.addCell (0, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (0, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (1, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (2, 1, 2, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (3, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (4, 0, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (4, 1, 1, FlowControlAttributes.HorizontalAlignment.Right, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.addCell (4, 2, 1, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Bottom);
        tableDeal.calculateSize ();
        tableDeal.setHorizontalAlignment (0);        
    }
    

    /**
     * Callers pick a layout by number. Each value from 0 to 12 runs one builder. Any other value
     * matches no case, so only the field write, validateTableIntegrity and calculateSize run, on
     * the table as it already stands.
     */
    public static void setConfiguation (final int number, final TableDeal tableDeal)
    {
        // This is written before the switch, so the field holds the requested number even when
        // that number matches no layout.
        tableDeal.setConfiguration = number;
        // Each case maps the number to the builder with the same suffix. For example, 7 runs
        // configuration7, the header over two columns.
        switch (number)
        {
            case 0:
                configuration0 (tableDeal);
                break;
                
            case 1:
                configuration1 (tableDeal);
                break;

            case 2:
                configuration2 (tableDeal);
                break;
                
            case 3:
                configuration3 (tableDeal); 
                break;
                
            case 4:
                configuration4 (tableDeal);
                break;
                
            case 5:
                configuration5 (tableDeal);
                break;
                
            case 6:
                configuration6 (tableDeal);
                break;
                
            case 7:
                configuration7 (tableDeal);
                break;
                
            case 8:
                configuration8 (tableDeal);
                break;
                
            case 9:
                configuration9 (tableDeal);
                break;
                
            case 10:
                configuration10 (tableDeal);
                break;
                
            case 11:
                configuration11 (tableDeal);
                break;
                
            case 12:
                configuration12 (tableDeal);
                break;
                
        }
        // This runs after every branch, including the case where no number matched, so each call
        // to setConfiguation reaches the integrity step whatever number was given.
        tableDeal.validateTableIntegrity ();
        // This is a second size calculation, so the size is computed from the table's state after
        // validateTableIntegrity returns. For numbers 0 to 12 it is the second calculateSize call
        // on the same table.
        tableDeal.calculateSize ();
    }
}
