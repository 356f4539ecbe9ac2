/*
 * Holds the geometry, text value, control, conditional and UI flags of one cell in a grid of
 * cells. Geometry is an AWT location and size, turned into a Rectangle for drawing or tested
 * directly by contains for hit detection. The value, control and conditional travel together: copy
 * duplicates them, moveValues transfers them from another cell, and resetValues and reset clear
 * them. hasValues treats a cell as filled if any of the three is present.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *         GridCell contains the data for each cell in a ViewerGrid
 **/
public class GridCell {
    public Point 		cellLocation 		= new Point();
    public Dimension 	cellSize 			= new Dimension();
    
    public Rectangle getRectangle() {
    	// Builds a new Rectangle from the current location and size on each call, so changing the
    	// result does not move or resize the cell.
    	return new Rectangle(cellLocation, cellSize);
    }
    
    /**
     * Location and size are copied into new objects, so moving the copy leaves this cell in place.
     * Value, control and conditional are the same references as in this cell. The selected and
     * drop-target flags are not carried over, so the copy starts with both false.
     */
    public GridCell copy() {
    	GridCell	cell 	= new GridCell( new Point(cellLocation.x, cellLocation.y),
    										new Dimension(cellSize.width, cellSize.height));
    	cell.setValue(getValue());
    	cell.setControl(getControl());
    	cell.setConditional(getConditional());
    	
		return cell;
    }

    public GridCell(Point _cellLocation, Dimension _cellSize) {
    	super();
    	cellLocation 	= _cellLocation;
    	cellSize 		= _cellSize;
    }

    public GridCell(Point _cellLocation, Dimension _cellSize, String _cellValue) {
        this(_cellLocation, _cellSize);
        cellValue = _cellValue;
    }

    public GridCell(Point _cellLocation, Dimension _cellSize, String _cellValue, Control _control) {
        this(_cellLocation, _cellSize, _cellValue);
        control = _control;
    }

    public GridCell(Point _cellLocation, Dimension _cellSize, String _cellValue, Control _control, Conditional _conditional) {
        // Chains to the three-argument constructor for location, size and value, then sets the
        // control and conditional here.
        this(_cellLocation, _cellSize, _cellValue);
        control = _control;
        conditional = _conditional;
    }

    public GridCell(String _cellValue) {
        // Cells built without geometry keep the field defaults: location (0,0) and size 0x0.
        cellValue = _cellValue;
    }

    public GridCell(String _cellValue, Control _control) {
        cellValue = _cellValue;
        control = _control;
    }

    public GridCell(String _cellValue, Control _control, Conditional _conditional) {
        cellValue = _cellValue;
        control = _control;
        conditional = _conditional;
    }

    public void resetValues() {
    	setValue( null );
    	setControl( null );
    	// Don't remove Conditional from Cell
    }

    /**
     * Unlike resetValues, this also drops the conditional, leaving hasValues false.
     */
    public void reset() {
    	setValue( null );
    	setControl( null );
    	setConditional( null );
    }

    public void moveValues(GridCell cell) {
        // Value and control are always overwritten, even with null from the source cell. The
        // conditional is taken only when the source has one, so an existing conditional here
        // survives a move from an unconditioned cell.
        setValue(cell.getValue());
        setControl(cell.getControl());
        if (cell.isConditioned()) {
        	setConditional(cell.getConditional());
        }
    }
    
    /**
     * Method to automatically detect if a point intersects with this cell. 
     */
    public boolean contains(Point p) {
    	// All four edges are inclusive. A cell at (10,20) sized 30x15 contains x from 10 to 40 and
    	// y from 20 to 35, so a point on a shared edge, such as x=40, is also inside a neighbour
    	// starting at 40.
    	if (		p.x >= cellLocation.x && 
    				p.y >= cellLocation.y && 
    				p.x <= cellLocation.x + cellSize.width && 
    				p.y <= cellLocation.y + cellSize.height	) {
			return true;
		}

		return false;
	}

    public String 	cellValue = null;
    public void setValue(String _value) { cellValue = _value; }
    public String getValue() { return cellValue; }
    public void resetValue() { setValue(null); }

    public Control control = null;
    public void setControl(Control _control) { control = _control; }
    public Control getControl() { return control; }
    public boolean isControlled() { return control != null; }
    /**
     * Compares by identity; passing null returns true exactly when the cell has no control.
     */
    public boolean isControlled( Control _control ) { return control == _control; }
    /**
     * Clearing the control also clears the text value.
     */
    public void resetControl() {
        setControl( null );
        resetValue();
    }

    private boolean selected = false;
	public void setSelected(boolean cellSelected) {	this.selected = cellSelected; }
	public boolean isSelected() { return selected; }

    private Conditional conditional = null;
    public void setConditional(Conditional _conditional) { conditional = _conditional; }
    public Conditional getConditional() { return conditional; }
    public boolean isConditioned() { return conditional != null; }
    public boolean isConditioned( Conditional _conditional ) { return conditional == _conditional; }
    public void resetConditional() { setConditional( null ); }

	private boolean dropTarget = false;
	public void setDropTarget(boolean isDropTarget) { dropTarget = isDropTarget; }
	public boolean isDropTarget() {	return dropTarget; }

	/**
	 * Checked in order: conditional, then control, then text. Text counts only if something
	 * remains after trimming, so "  " alone gives false while " A " gives true.
	 */
	public boolean hasValues() {
		if (this.isConditioned()) {
			return true;
		} else if (this.isControlled()) {
			return true;
		} else if( getValue() != null && getValue().trim().length() > 0) {
			return true;
		}

		return false;
	}

}
