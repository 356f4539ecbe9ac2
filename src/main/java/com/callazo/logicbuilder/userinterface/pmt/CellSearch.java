package com.callazo.logicbuilder.userinterface.pmt;

public interface CellSearch {

    public CellLocation getCurrentSearchLocation();

    public void setCurrentSearchLocation(CellLocation cellLocation);

    public void resetSearchLocation();

    /**
     * find the previous occurrence.  Search starts from the current search location and goes backwards.
     *
     * @param text value to look for
     * @return return cell location if we find a match
     */
    public CellLocation findPreviousOccurrence(String text);

    /**
     * find the first occurrence.  Search starts from first row first column and goes across the columns
     * and then down the rows.
     *
     * @param text value to look for
     * @return return cell location if we find a match
     */
    public CellLocation findNextOccurrenceFromBeginning(String text);

    public CellLocation findPreviousOccurrenceFromEnd(String text);

    /**
     * Searches forward from the current location; returns null for empty or null text or when no
     * match is left.
     */
    public CellLocation findNextOccurrence(String text);
}
