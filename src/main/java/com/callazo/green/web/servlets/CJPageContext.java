/*
 * Builds the URL of an interim page from a Location, an optional override page, a tree name and
 * two kinds of extra parameters. Location parameters live in a map, so each name holds one value,
 * while extra parameters sit in two parallel lists that allow repeated names. getResolvedUrl joins
 * these pieces in a fixed order, and toString returns the same string. Contexts made from an
 * external page skip all of this and resolve to that page exactly as given.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide support for an "interim page" sort of functionality.
 * 
 * A Location alone cannot handle all the context for an interim page,
 * so this also carries the page, tree name and extra parameters.
 * 
 */
public class CJPageContext
{
	/**
	 * Null only for contexts built from an external page.
	 */
	private Location location;
	private int startIndex;
	private String overridePage;
	private String currentTreeName;
	
	private Map<String, String> locationParameters = new HashMap<String, String>();
	private List<String> additionalParams;
	private List<String> additionalParamValues;
	
	private boolean backflag;
	
	private boolean external = false;

    /**
     * startIndex is set only by this constructor and by the setter; the other constructors leave
     * it at the default 0.
     */
    public CJPageContext(Location location, int startIndex, String overridePage)
    {
        this.location = location;
        setStartIndex( startIndex );
        setBackFlag( false );
        this.overridePage = overridePage;
        currentTreeName = "";
    }
    /**
     * The tree name is kept as passed and may be null.
     */
    public CJPageContext(Location location, String overridePage, String treeName)
    {
        this.location = location;
        setBackFlag( false );
        this.overridePage = overridePage;
        currentTreeName = treeName;
    }
    public CJPageContext(String externalPage)
    {
    	location = null;
    	setBackFlag( false );
        this.overridePage = externalPage;
        this.currentTreeName = null;
        external = true;
    }
    /**
     * Compares location, tree name, override page, start index and location parameters. The back
     * flag, the external flag and the extra parameters take no part, so two contexts that differ
     * only in those are equal.
     */
    public boolean equals( Object obj )
    {
    	if( obj instanceof CJPageContext )
    	{
    		CJPageContext c = ( CJPageContext ) obj;
    		if( c == null ) return false;
    		if( !compareObjects( location, c.location ) ) return false;
    		if( !compareObjects( currentTreeName, c.currentTreeName ) ) return false;
    		if( !compareObjects( overridePage, c.overridePage ) ) return false;
    		if( startIndex != c.startIndex ) return false;
    		if( !locationParameters.equals( c.locationParameters ) ) return false;
    		
    		return true;
    	}
    	
    	return false;
    }
    /**
     * Null-aware equality: two nulls match, and a null never matches a non-null.
     */
    private boolean compareObjects( Object o1, Object o2 )
    {
    	if( o1 == null && o2 == null ) return true;
    	if( o1 != null && o1.equals( o2 ) ) return true;
		
    	return false;
    }
    
    
    public Location getLocationObject()
    {
    	return location;
    }
    
	public boolean getBackFlag() {
		return backflag;
	}	
	public void setBackFlag(boolean newStatus) {
		this.backflag = newStatus;
	}
	
	public int getStartIndex()
    {
		return startIndex;
	}
	
    public void setStartIndex(int newIndex)
    {
        this.startIndex = newIndex;
    }

    public String getAltUrl()
    {
        return overridePage;
    }

    /**
     * True for any non-null override page, including an empty string.
     */
    public boolean hasAltUrl()
    {
        if (overridePage == null) return false;
        return true;
    }
    
    /**
     * Parts are appended in this order: the encoded location followed by "&", then "page=" with
     * the override page, then each location parameter with a leading "&", then each extra
     * parameter as name=value with a leading "&". Values are appended as stored. Location
     * parameters follow HashMap iteration order, so their order is not fixed, while extra
     * parameters keep insertion order.
     */
    public String getResolvedUrl() {
    	if( isExternal() ) return getAltUrl();
    	
    	StringBuilder returnLocation = new StringBuilder( LocationRequest.encodeLocationUri( getLocationObject() ) + "&" );
    	if( hasAltUrl() )
    	{
    		returnLocation.append( "page" ).append( "=" ).append( getAltUrl() ).append( "&" );
    	}
    	
    	for ( String key : locationParameters.keySet() ) {
    		returnLocation.append( "&").append( key ).append( "=" ).append( locationParameters.get( key ) );
    	}
    	
    	if( hasAdditionalParameters() )
    	{
    		List addImpParamList = getAddedParamListWithValues();
			for (int i = 0; i < addImpParamList.size(); i++) {				
				returnLocation.append( "&" ).append( addImpParamList.get( i ) );
			}
    	}
    	
    	return returnLocation.toString();
    }
    
    public String toString()
    {
    	return getResolvedUrl();
    }
    
    /**
     * Adds an extra parameter; the same name may be added more than once.
     * 
     * @param param The String name of the parameter
     * @param value The value of the parameter
     */
    public void addExtraParameter( String param, String  value)
    {
    	// Both lists are created together and always grown together, so index i in one list pairs
    	// with index i in the other.
    	if( additionalParams == null ) { 
    		additionalParams = new ArrayList<String>(5);
    		additionalParamValues = new ArrayList<String>(5);
    	}
    	
    	additionalParams.add( param );
    	additionalParamValues.add( value );
    }
    /**
     * Removes any existing entries of the parameter from the additional parameter list,
     * then adds the passed in parameter and value to the list.
     * 
     * @param param The String name of the parameter
     * @param newValue The new value of the parameter (String)
     */
    public void replaceExtraParameter( String param, String newValue)
    {
    	if( additionalParams == null )
    	{
    		addExtraParameter(param, newValue);
    	}
    	else
    	{
    		// Removes every entry with this name from both lists at the same index. For example,
    		// with names [a, b, a], replacing a makes the loop run twice and leave [b], and
    		// appending a then gives [b, a].
    		int index = additionalParams.indexOf( param );
    		while(index > -1)
    		{
    			additionalParams.remove(index);
    			additionalParamValues.remove(index);
    			index = additionalParams.indexOf( param );
    		}
    		additionalParams.add( param );
    		additionalParamValues.add( newValue );
    	}    	
    }
    
    private boolean hasAdditionalParameters()
    {
    	return additionalParams != null && additionalParams.size() > 0;
    }
    
    /**
     * Called only after hasAdditionalParameters, so the lists are non-null here; it returns
     * "name=value" strings in list order.
     */
    private List getAddedParamListWithValues()
    {
    	int listSize = additionalParams.size();
    	List results = new ArrayList(listSize);
    	
    	for( int i = 0; i < listSize; i++ )
    	{
    		results.add(
    				additionalParams.get(i) + "=" + additionalParamValues.get(i) );
    	}
    	
    	return results;
    }

	public void setLocationParameter( String param, String value )
	{
		// A null value removes the name, so the map never holds null values.
		if (value == null) {
			locationParameters.remove(param);
		} else {
			locationParameters.put(param, value);
		}
	}

	/**
	 * Returns the live map, so changes a caller makes to it alter equals and getResolvedUrl.
	 */
	public Map getLocationParameters()
	{
		return locationParameters;
	}

    public String getCurrentTreeName() {
        return currentTreeName;
    }

    public void setCurrentTreeName(String currentTreeName) {
        this.currentTreeName = currentTreeName;
    }
    
    public boolean isExternal()
    {
    	return external;
    }
}
