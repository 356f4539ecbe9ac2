package com.callazo.logicbuilder.foundation.search;

public class ReplaceCriteria {

    private String replaceWithText;
    
    /** Creates a new instance of ReplaceCriteria */
    public ReplaceCriteria(String replaceWithText) {
        this.replaceWithText = replaceWithText;
    }
    
    
    public String getReplaceWithText() {
        return replaceWithText;
    }
    

    /**
     * A null value counts as empty. When no match is found the value comes back unchanged.
     */
    public String getNewValue(SearchCriteria searchCriteria, String value) {
        if (value == null) value = "";
        
        // convert both the value (string to be replaced in) and the
        // text to search for into all-lowercase characters, as 
        // necessary, to ensure that case isn't a variable in the
        // index-of call.
        String searchValue = value;
        
        if (!searchCriteria.isCaseSensitive())
        {
            searchValue = searchValue.toLowerCase();
        }
        
        String searchedForText = searchCriteria.getFindWhat();
        
        // Blank find text matches only a blank value, in step with
        // SearchCriteria.isTextuallyAMatch; the whole value is then replaced.
        if (searchedForText.equals(""))
        {
            // Handle scenario of Find What field being blank in special ways.
            
            // If the value is blank
            if (searchValue == null || searchValue.equals(""))
            {
                // Then no other result makes sense
                // Except for the complete replacement
                return replaceWithText;
            }
            else
            {
                // The value isn't blank and searching for blank text will
                // never cause a replace-in-value, so if the find what is 
                // blank, there will be no change to the original value, so
                // return the original value
                return value;
            }
        }

        // Lowercasing is done on a separate copy so the case of unmatched text in the value is
        // kept.
        if (!searchCriteria.isCaseSensitive())
        {
            searchedForText = searchedForText.toLowerCase();
        }

        int skipOverLastSearchIndex = 0;
        
        int startingIndex = searchValue.indexOf(searchedForText);
    
        while (startingIndex != -1)
        {
            
            // Replace this occurance of the search test
            String newValue = value.substring(0, startingIndex);
            newValue += replaceWithText;
            newValue += value.substring(startingIndex + searchedForText.length());
            
            value = newValue;

            // Now reset the original scanned string to the new string
            // and in the case-insensitive search scenario convert it to all
            // lowercase so we can start another scan.
            searchValue = value;
            
            if (!searchCriteria.isCaseSensitive())
            {
                searchValue = searchValue.toLowerCase();
            }
            
            // Assume that later occurances of the searchedForText are NOT
            // within the text just added to the value (e.g. by searching
            // for "i" and replacing it with "iii").
            
            skipOverLastSearchIndex = startingIndex + replaceWithText.length();
            
            // And continue the scan right after the last replacement.  
            startingIndex = searchValue.indexOf(searchedForText, skipOverLastSearchIndex);
        }
        
        return value;
    }
}
