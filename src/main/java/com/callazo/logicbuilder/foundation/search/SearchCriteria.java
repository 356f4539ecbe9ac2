/*
 * Holds the text to find, whether case matters, and four flags choosing which kinds of elements a
 * search covers, and decides whether one displayed field's value matches. The two-argument
 * constructor turns all four scope flags on.
 */
package com.callazo.logicbuilder.foundation.search;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

public class SearchCriteria {
    
    private boolean searchTextFigures;
    private boolean searchInsideMultiblocks;
    private boolean caseSensitive;
    private boolean searchMicroblocks;
    private boolean searchLabels;
    
    private String findWhat;
    
    /** Creates a new instance of SearchCriteria */
    public SearchCriteria(String findWhat, boolean caseSensitive) {
        this(findWhat, caseSensitive, true, true, true, true);
    }
    
    /** Creates a new instance of SearchCriteria */
    public SearchCriteria(String findWhat, boolean caseSensitive, boolean searchMicroblocks, boolean searchLabels, boolean searchTextFigures, boolean searchInsideMultiblocks) {
        this.searchTextFigures = searchTextFigures;
        this.caseSensitive = caseSensitive;
        this.findWhat = findWhat;
        this.searchMicroblocks = searchMicroblocks;
        this.searchLabels = searchLabels;
        this.searchInsideMultiblocks = searchInsideMultiblocks;
    }
    
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
    
    public String getFindWhat() {
        return findWhat;
    }
    
    public boolean searchInsideMultiblocks() {
        return searchInsideMultiblocks;
    }
    
    public boolean searchLabels() {
        return searchLabels;
    }
    
    public boolean searchTextFigures() {
        return searchTextFigures;
    }
    
    public boolean searchMicroblocks() {
        return searchMicroblocks;
    }

    public boolean isTextuallyAMatch(DisplayedField displayedField) {
        String value = displayedField.getValue();
        
        // A null field value counts as empty: it matches only a null or empty findWhat.
        if (value == null)
        {
            return findWhat == null || findWhat.equals("");
        }
        
        // An empty findWhat means "find empty fields" rather than matching everything, as
        // contains("") would. Past this point findWhat must be non-null.
        if (findWhat.equals(""))
        {
            return value.equals("");
        }
        
        if (caseSensitive)
        {
            return value.contains(findWhat);
        }
        else
        {
            // Both sides are lowercased, so findWhat "ab" matches the value "xABy".
            return value.toLowerCase().contains(findWhat.toLowerCase());
        }
        
    }
    
}
