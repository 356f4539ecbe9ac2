package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds a single condition for a Condition Group.  It contains two data entries: the Conditional which evaluates
 * to determine if the condition is "true" or "false"; and a List of one or more values.  If the condition evaluates to "true",
 * then all values represented by this condition will be displayed, and if the condition evaluates to "false", then none of
 * the values represented by this condition will be displayed.
 */
public class Condition {
	/**
	 * Constructor
	 * @param conditional			The conditional for this condition which can be evaluated to return "true" or "false".
	 */
	public Condition(Conditional conditional) {
		// The conditional may be null, since nothing here checks it.
		this.conditional = conditional;
	}

	// List of Values
	/** An ArrayList of BacviewRowItem objects or BacviewControl objects that represent the conditioned parts of this
	 * row.  This Array is only to be modified by methods within this class!  It's exposed in get() form only because
	 * of its frequent utility. */
	private ArrayList values = new ArrayList();

	/** Returns an ArrayList of the entries to be displayed when the condition is "true".  These values can be BacviewRowItems
	 * or BacviewControls.  This Array is only to be modified by methods within this class!  It's exposed in get() form only
	 * because of its frequent utility.
     * @return The values for this condition.  These values may be modified.
     */
	public ArrayList getValuesList() {	return values;						}

	/**
     * Sets the values of this condition.
     * @param values
     * @return The values for this condition.  the values may be modified
     */
	public ArrayList setValuesList(List values) {
		// The list is copied, so later changes to the caller's list do not affect this condition;
		// the returned list is the internal one, and changes to it do.
		this.values = new ArrayList(values);

		return this.values;
	}

	/**
     * Returns the values for this condition as a new array.
     * @return The values for this condition.
     */
    public Object[] getConditionedValues() {
		// This returns a snapshot array; changing the array does not change the stored values.
		return values.toArray();
	}

	// Condition

	/** The conditional for this condition which can be evaluated to return "true" or "false"	*/
	private Conditional conditional = null;

	/** Returns the conditional for this condition which can be evaluated to return "true" or "false".	*/
	public Conditional getConditional() {	return conditional;					}

	// Secondary Attributes

	/**
	 * Sets the starting and ending column indices for this condition group.  This is a 0-based value describing the left
	 * and right boundaries of the column in which this condition will display its data.
	 * @param startingColumn The starting (left) column for this condition group.
	 * @param endingColumn The ending (right) column for this condition group.
	 */
	public void setExtent(int startingColumn, int endingColumn) {
		// The columns are stored unchecked; a start greater than the end makes getSpan zero or
		// negative.
		setStartingColumn(startingColumn);
		setEndingColumn(endingColumn);
	}

	/** Returns the number of columns this condition spans for a row in the conditioned group.
     * @return The number of columns this condition spans for a row in the conditioned group.
     */
	public int getSpan() {
		// The bounds are inclusive, so columns 2 through 5 give a span of 4. While both bounds are
		// still -1 the span is 1.
		return getEndingColumn() - getStartingColumn() + 1;
	}

	/** The starting (left) column for this condition group; -1 until set. */
	private int startingColumn = -1;
	/** Returns the starting (left) column for this condition group.
     * @return The starting (left) column for this condition group.
     */
	public int getStartingColumn() {			return startingColumn;						}
	/** Sets the starting (left) column for this condition group.
     * @param startingColumn The starting (left) column for this condition group.
     */
	public void setStartingColumn(int startingColumn) {	this.startingColumn = startingColumn;	}

	/** The ending (right) column for this condition group; -1 until set. */
	private int endingColumn = -1;
	/** Returns the ending (right) column for this condition group.  If it is zero or greater, it must be the same or greater
     * than the value returned for startingColumn().
     * @return The ending (right) column for this condition group.
     */
	public int getEndingColumn() {				return endingColumn;						}
	/** Sets the ending (right) column for this condition group.
     * @param endingColumn The ending (right) column for this condition group.
     */
	public void setEndingColumn(int endingColumn){		this.endingColumn = endingColumn;		}

	/** Is this condition the only condition for all row entries of the screen?
	 * @param columnCount The maximum number of columns per row to compare with to determine if this condition covers all columns.
	 **/
	public boolean spansEntireRow(final int columnCount) {	return (endingColumn - startingColumn + 1) == columnCount;	}

}
