package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Class used to translate a RowModel of gridcells into a set of conditions and objects and vice versa.
 */
public class BacviewRow {

	/**
	 * The row, as represented as gridcells
	 */
	private GridCell[] gridcellRow = null;
	
	/**
	 * The row, as represented as an array of objects
	 */
	private Object[] objectRow = null;
	
	/**
	 * The conditions on this row
	 */
	private ArrayList<Condition> rowConditions = new ArrayList<Condition>();
	
	/**
	 * Constructor when passed in a row from a model
	 * @param gridcellRow the grid cell array that represents the content ONLY of a row from the view
	 */
	public BacviewRow(GridCell[] gridcellRow)	{
		// Builds the object form from cells; the other constructor goes the other way, so either
		// form is always filled in.
		this.gridcellRow = gridcellRow;
		initializeFromGrid();
	}


	/**
	 * Constructor when passed in a row of objects and conditions
	 * @param objectRow the array of objects that represent the content ONLY of a row
	 */
	public BacviewRow(Object... objectRow) {
		this.objectRow = objectRow;
		initializeFromObjectArray();
	}


	/**
	 * Read in a row of gridcells and translate them back into objects appropriate to the bacview row model
	 */
	private void initializeFromGrid()	{
		//make the row an arrayList so we can manipulate it
		ArrayList rowValues = new ArrayList();
		
		//evaluator for cells without a conditional
		ValueGridCellEvaluator valueGridCellEvaluator = new ValueGridCellEvaluator();
		//keep iterating through the row, looking for values or conditions that need to be squashed
		for (int index = 0; index < gridcellRow.length; index++)	{
			GridCell gridCell = gridcellRow[index];
			// Plain and conditional runs alternate, and each handler returns the last index it
			// used so the loop's ++ moves on to the next cell.
			if (valueGridCellEvaluator.evaluate(gridCell)) {
				index = initializeValuesFromGrid(gridcellRow, index, rowValues, valueGridCellEvaluator);
			} else {
				index = initializeConditionFromGrid(gridcellRow, index, rowValues);
			}
		}
		//initialize the objects
		this.objectRow = rowValues.toArray();
	}
	
	private interface GridCellEvaluator {
		
		/**
		 * @param serializedState - the gridcell to be evaluated for something
		 * @return true or false after evaluating given gridcell
		 */
		public boolean evaluate(GridCell serializedState);
	}

	/**
	 * Evaluates whether a gridcell holds a normal, non-conditional value
	 */
	private class ValueGridCellEvaluator implements GridCellEvaluator {
		@Override
		public boolean evaluate(GridCell cell) {
			//no condition?  Then yes, this is a valid description of normal non-conditional values
			return (cell.getConditional() == null);
		}
		
	}
	
	/**
	 * Logic handler for initializing conditions.
	 * @param gridCells the array of gridcells from which to initialize
	 * @param startIndex the index within the gridCells from which it should start
	 * @param rowValuesList the list of row values in which we will add the gridcell values to
	 * @return the index where we left off
	 */
	private int initializeConditionFromGrid(GridCell[] gridCells, int startIndex, ArrayList rowValuesList)	{
		//set up the condition
		Condition condition = new Condition(gridCells[startIndex].getConditional());
		ConditionGridCellEvaluator conditionGridCellEvaluator = new ConditionGridCellEvaluator(condition);
		//try to fit as many conditional cells into the condition as possible
		int index = startIndex;
		while (index < gridCells.length && condition != null)	{
			//keep track of the current cell as is applies to this listener
			GridCell gridCell = gridCells[index];
			//if we are still in the condition, iterate
			if (conditionGridCellEvaluator.evaluate(gridCell)) {
				//handle the case that one should be a control (not just a value group)
				index = initializeValuesFromGrid(gridCells, index, condition.getValuesList(), conditionGridCellEvaluator);
			} else {
				//we left of the last condition
				index--;
				//wrap it up
				condition.setExtent(startIndex, index);
				//shut it down
				rowValuesList.add(condition);
				//now, if were still on a conditional (albeit the next one), we need to shift over one and start work on it
				if (gridCell.getConditional() != null) {
					startIndex = index+1;
					condition = new Condition(gridCell.getConditional());
					conditionGridCellEvaluator = new ConditionGridCellEvaluator(condition);
				} else {
					//finish this thing off
					condition = null;
				}
			}
			index++;
		}
		//index ended up incremented, so undo that
		index--;
		if (condition != null) {
			//wrap it up
			condition.setExtent(startIndex, index);
			rowValuesList.add(condition);
		}
		return index;
	}

	/**
	 * Evaluates a gridcell in the context of the condition that it's looking through
	 */
	private class ConditionGridCellEvaluator implements GridCellEvaluator {
		
		/**
		 * The condition that is driving the logic below
		 */
		private Condition condition;
		
		/**
		 * Constructor with a condition
		 * @param condition the condition to evaluate against
		 */
		public ConditionGridCellEvaluator(Condition condition) {
			this.condition = condition;
		}

		@Override
		public boolean evaluate(GridCell gridCell) {
			//determine if it has the same condition pointer
			return (gridCell.getConditional() == condition.getConditional());
		}
	}
	
	/**
	 * Logic handler for initializing the non-conditional values of the row model.
	 * @param gridCells the array of gridcells from which to initialize
	 * @param startIndex the index from an owning row or condition from which it should start
	 * @param rowValuesList the list of row values in which we will add the gridcell values to
	 * @return the index where we left off, so the parent object can continue on.
	 */
	private int initializeValuesFromGrid(GridCell[] gridCells, int startIndex, ArrayList rowValuesList, GridCellEvaluator evaluator)	{
		//hold onto the values we encounter
		StringBuffer textValue = new StringBuffer();
		//index is our progress through the gridCells array
		int index = startIndex;
		while (index < gridCells.length && evaluator.evaluate(gridCells[index]))	{
			//go to the current cell
			GridCell gridCell = gridCells[index];
			//if it is a controlled cell, handle it as such
			if (gridCell.isControlled())	{
				// A control covers several cells; the contains check adds it only once.
				if (!rowValuesList.contains(gridCell.control)) {
					//so, we hit a control.  We need to add any text we've accumulated into the values list, then add this control.
					//catch up the text strings, and reset the string buffer to keep from adding duplicate strings
					if (textValue.length() > 0) {
						rowValuesList.add(textValue.toString());
						textValue = new StringBuffer();
					}
					//add the control to the list, and go on to the next one
					rowValuesList.add(gridCell.control);
				}
			} else {
				//just a regular old value, add it to the textValue string buffer
				textValue.append(gridCell.cellValue == null ? " " : gridCell.cellValue);
			}
			//iterate
			index++;
		}
		// Text just before a conditional is kept even if it is only spaces, so the condition's
		// start column stays right; trailing space at the end of the row is dropped.
		if (index < gridCells.length && !evaluator.evaluate(gridCells[index])) {
			//keep any text found before the next conditional
			String textBeforeAConditional = textValue.toString();
			if (textBeforeAConditional.length() > 0)
				rowValuesList.add(textBeforeAConditional);
		} else {
			//dump the rest of the text if that's where we ended up, unless it is only whitespace
			if (textValue.toString().trim().length() > 0)
				rowValuesList.add(textValue.toString());
		}
		//step back to the last cell handled
		index--;
		return index;
	}

	/**
	 * Initialize the gridCellRow from a row of at least objects, possibly with conditions
	 */
	private void initializeFromObjectArray()	{
		ArrayList<GridCell> gridCellList = new ArrayList<GridCell>();
		//add the values to the gridcells
		initializeFromObjectArray(objectRow, gridCellList, null);
		//copy the values into the grid array
		GridCell[] gridCell = new GridCell[gridCellList.size()];
		this.gridcellRow = gridCellList.toArray(gridCell);
	}
	
	/**
	 * Method that handles the conditional logic to set the output of initializing from
	 * an object array.
	 * @param rowValues - the objects being read into the gridcellevaluator
	 * @param gridCells - the array of gridcells to be filled with values
	 * @param condition - the condition, if any, to which the row values belong
	 */
	private void initializeFromObjectArray(Object[] rowValues, ArrayList<GridCell> gridCells, Condition condition)	{
		for (Object rowValue : rowValues)	{
			if (rowValue instanceof Condition)	{
				Condition valueCondition = (Condition)rowValue;
				//add special padding cells to denote this condition as uninitialized
				int numberOfCellsToAdd  = valueCondition.getStartingColumn() - gridCells.size();
				for (int addedCount = 0; addedCount < numberOfCellsToAdd; addedCount++ )	{
					gridCells.add(new GridCell(null));
				}
				initializeFromObjectArray(valueCondition.getConditionedValues(), gridCells, valueCondition);
				//add  special padding cells to denote this condition as uninitialized
				int numberOfConditionedCellsToAdd  = valueCondition.getEndingColumn() + 1 - gridCells.size();
				for (int addedCount = 0; addedCount < numberOfConditionedCellsToAdd; addedCount++ )	{
					//add with a conditional but leave the cell value empty
					gridCells.add(new GridCell(null, null, valueCondition.getConditional()));
				}
			} else if (rowValue instanceof String) {
				for (char chardude : ((String)rowValue).toCharArray())	{
					GridCell gridCell = new GridCell(String.valueOf(chardude));
					if (condition != null)
						gridCell.setConditional(condition.getConditional());
					gridCells.add(gridCell);
				}
			} else if (rowValue instanceof Control) {
				// Each preview character becomes a cell that points to the same control, which is
				// why reading back removes duplicates by control.
				for (char chardude : ((BacviewControl)rowValue).getPreviewText().toCharArray())	{
					GridCell gridCell = new GridCell(String.valueOf(chardude), (Control)rowValue);
					if (condition != null)
						gridCell.setConditional(condition.getConditional());
					gridCells.add(gridCell);
				}
			}
		}
	}

	/**
	 * returns the iterator for objects of this row
	 * @return the iterator for objects of this row
	 */
	public Iterator getValuesIterator()	{
		// Gives a fixed-size view backed by the array; calling remove on the iterator throws.
		return Arrays.asList(objectRow).iterator();
	}

	/**
	 * returns the array of values representing the objects that make up this row
	 * @return the array of values representing the objects that make up this row
	 */
	public Object[] getValues()	{
		// Returns the internal array, not a copy.
		return objectRow;
	}
	
	/**
	 * returns the grid cell representation of this array for use by the internal grid model
	 * @return the grid cell representation of this array for use by the internal grid model
	 */
	public GridCell[] getGridCellValues()	{
		return this.gridcellRow;
	}
}
