/*
 * Holds a symbol together with a reference name and a display name. Only the display name has a
 * plain setter; the other two change through the Internal setters.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.thirdparty.foundation.symbols.Symbol;

/*
* Struct to hold information about a generator object. 
*/
public class GeneratorObjectInfo
{
	private Symbol symbol;
	private String referenceName;
	private String displayName;
	
	public GeneratorObjectInfo(Symbol symbol, String referenceName, String displayName)
	{
		this.symbol = symbol;
		this.referenceName = referenceName;
		this.displayName = displayName;
	}

	/**
	 * Copies the three references, so the copy and the source share the same Symbol object. Later
	 * setter calls on either one do not affect the other.
	 */
	public GeneratorObjectInfo(GeneratorObjectInfo generatorObjectInfoToCopy)
	{
		this.symbol = generatorObjectInfoToCopy.getSymbol();
		this.referenceName = generatorObjectInfoToCopy.getReferenceName();
		this.displayName = generatorObjectInfoToCopy.getDisplayName();
	}

	public Symbol getSymbol()
	{
		return symbol;
	}

	public void setSymbolInternal(Symbol symbol)
	{
		this.symbol = symbol;
	}

	public String getReferenceName()
	{
		return referenceName;
	}

	public void setReferenceNameInternal(String referenceName)
	{
		this.referenceName = referenceName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
