package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.web.reports.enhancedreporting.util.AbstractColumnCalculator;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;

/**
 * This class takes column data fom ColumnWidthMetric and converts the widths to inches based
 * on a withd of the report page width.
 * @see AbstractColumnCalculator
 * @see ColumnWidthMetric
 */
public class XhtmlColumnCalculator extends AbstractColumnCalculator {

	// the page size in units
	private float pageWidthInches = 0.0f;

	// the total sum of the value of the header widths. This may exceed the page width
	private float headerWidthSum = 0.0f;

	// a list of a header column widths
	private ColumnWidthMetric[] absoluteHeaderWidths;

	/**
	 * Constructor that takes the report's page width as a parameter
	 * @param pageWidthInches page width
	 */
	public XhtmlColumnCalculator(float pageWidthInches) {
		
		this.columnWidths = new ArrayList<ColumnWidthMetric>();
		this.pageWidthInches = pageWidthInches;
	}
	
	/**
	 * Converts the column widths of the ColumnWidthMetrics into an array unites of inches
	 * where the resultant array will fit on the page
	 * @return an array of floats that represent the calculated widths of a band of columns
	 * @see com.callazo.green.web.reports.enhancedreporting.util.AbstractColumnCalculator#getHeaderWidths()
	 */
	public float[] getHeaderWidths() {
		
		// define a mutable reference to the column widths so we can adjust the list if needed
		ArrayList<ColumnWidthMetric> mutableColumnWidths = new ArrayList<ColumnWidthMetric>();
		// This is a shallow clone. Calls to set() on the copy change only the copy, so
		// columnWidths keeps the widths as the layout gave them.
		mutableColumnWidths = (ArrayList<ColumnWidthMetric>) columnWidths.clone();
		// The array is sized from the unchanged list. Both lists keep the same length, because
		// elements are replaced, never removed.
		float[] headerwidths = new float[columnWidths.size()];

		// if the calcualted width needed is greater than what's available, this flag
		// will precipitate a recalculation
		boolean recalculationNeeded = true;
		// Each pass turns at most one column into a fixed width. There is at most one more pass
		// than there are columns, so the loop always ends.
		for(int colNum = 0;recalculationNeeded && colNum<=mutableColumnWidths.size();colNum++){
			
			// parse the column widths and type values
			ArrayList columnWidthValues = new ArrayList();
			ArrayList<String> columnWidthTypes = new ArrayList<String>();
			parseColumnWidths(mutableColumnWidths, columnWidthValues, columnWidthTypes);

			// get the sum of the proportional values
			float proportionSum = getProportionSum(columnWidthValues, columnWidthTypes);
			
			// get the sum of fixed values
			float fixedSum = getFixedSum(columnWidthValues, columnWidthTypes);
			
			// get the amount of non-fixed space which will be retrofitted with the calculated propotions 
			float proportionalSpace = pageWidthInches - fixedSum;

			for(int i = 0;i<headerwidths.length;i++){				
				
				float headerValue = 0.0f;
				
				// if the column type is proportional, calculate the proportion of the new relative units		
				// which will fit in the proportional space
				if("P".equalsIgnoreCase(columnWidthTypes.get(i))){
					
					// Each proportional value gets its share of the space left after fixed
					// columns. Example: values 1 and 3 with 6 inches free give 1.5 and 4.5 inches.
					headerValue = (((Integer)columnWidthValues.get(i)).floatValue() / proportionSum)*proportionalSpace; 
				
				// for the column value is inches, just add
				}else if("FI".equalsIgnoreCase(columnWidthTypes.get(i))){
					
					headerValue = (Float)columnWidthValues.get(i);
					
				// this class converts all units to inches, so for centimeter values, convert
				}else if("FC".equalsIgnoreCase(columnWidthTypes.get(i))){

					// Centimetres are divided by 2.54 to get inches, so 5.08 cm becomes 2.0
					// inches.
					headerValue = (Float)columnWidthValues.get(i) / 2.54f;
				}
			
				headerwidths[i] = headerValue;

			}
			
			/*if calculated width needed is not available to the point that the report's contents would be clipped, 
			 * try removing a greedy column to gain some space so that content is not clipped.
			 */
			recalculationNeeded = false;
			for(int i = 0;i<mutableColumnWidths.size();i++){
				
				// This compares the widths from this pass with what each column needs. The first
				// column that gets less than it needs is made fixed, and then the widths are
				// worked out again.
				if(headerwidths[i]<mutableColumnWidths.get(i).getNeededWidth()){
					
					// here's where we try to remove a greedy column by replacing it with a column with no defined
					// widths other than the needed width
					ColumnWidthMetric oldMetric = mutableColumnWidths.get(i);
					// The replacement gives the needed width as a string, with "in" as the unit
					// type. Once a column is fixed, its space comes out of the proportional pool
					// on the next pass.
					mutableColumnWidths.set(i, new ColumnWidthMetric(""+mutableColumnWidths.get(i).getNeededWidth(),
							"in",mutableColumnWidths.get(i).getNeededWidth()));

					// set this flag to true so width can be recalculated with the additional column
					recalculationNeeded = true;
					// Only one column is changed per pass, because fixing it moves the share given
					// to every other proportional column.
					break;
				}
			}		
		}
		
		// If a column still does not fit when the loop ends, the widths from the last pass are
		// returned as they are.
		return headerwidths;
	}
	
	/**
	 * Create an absolute with of each column based on the page size and the values in the ColumnWidthMetrics
	 * @param units display units
	 * @return an array ColumnWidthMetrics to represent each column
	 */
	private ColumnWidthMetric[] generateAbsoulteHeaderWidths(String units){
		
		// Every column in the result uses the given units, but the values are always worked out in
		// inches.
		float[] headerWidths = getHeaderWidths();
		// create the data bean that will contain ColumnWidthMetrics that relate to the new absolute widths
		this.absoluteHeaderWidths = new ColumnWidthMetric[headerWidths.length];
		
		// create widthMetrics to represent the new absolute widths
		for(int i = 0;i<this.absoluteHeaderWidths.length;i++){
			
			this.absoluteHeaderWidths[i] = new ColumnWidthMetric((""+headerWidths[i]),units);
			// tally the total width and see if it will exceed the page width
			headerWidthSum += headerWidths[i];

		}
		
		return absoluteHeaderWidths;
	}


	/**
	 * Static factory method that calculates ColumnWidthMetrics based on the page width and returns an instance
	 * @param pageWidthStr page width
	 * @param headerWidthsFromLayout ColumnWidthMetrics that represent the current column widths
	 * @return an instance of a calculator
	 */
	static public XhtmlColumnCalculator getColumnCalculator(String pageWidthStr, ColumnWidthMetric[] headerWidthsFromLayout){
		
		// Throws NumberFormatException if the page width string is not a number.
		float pageWidth = Float.parseFloat(pageWidthStr); 
		XhtmlColumnCalculator xhtmlColumnCalculator = new XhtmlColumnCalculator(pageWidth);
		
		// add a manager for each column defined for this section
		for(int i = 0;i<headerWidthsFromLayout.length;i++)
			xhtmlColumnCalculator.add(headerWidthsFromLayout[i]);
		
		// generate the absolute widths based on the page size
		xhtmlColumnCalculator.generateAbsoulteHeaderWidths("in");
		
		return xhtmlColumnCalculator;
	}

	/**
	 * Returns the absolute width of each column, ie, it sums to the page width
	 * @return column widths
	 */
	public ColumnWidthMetric[] getAbsoluteHeaderWidths() {

		return absoluteHeaderWidths;
	}
	
	/**
	 * Returns the calculated the shortage in horizonal space in order to display the report's full layout width.
	 * No shortage will mean there will be no cropped or hidden columns, while a positive value will indicate that content in the
	 * report will be cropped or hidden.
	 * @return the horizonal space shortage in units
	 */
	public float getHorizontalShortage(){
		
		// A positive result is how much the columns need beyond the page width. Zero or less means
		// everything fits.
		return getHeaderWidthSum() - getPageWidthInches();		
	}

	/**
	 * returns the sum of the calculated size of the column widths for the page
	 * @return the sum of the widths of all columns that are part of the band
	 */
	public float getHeaderWidthSum(){
		return headerWidthSum;
	}
	
	/**
	 * The report page width
	 * @return the width of the page based on same units as the column widths
	 */
	public float getPageWidthInches(){
		return pageWidthInches;
	}
}
