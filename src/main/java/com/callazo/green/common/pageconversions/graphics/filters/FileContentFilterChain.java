/*
 * Walks a list of filters with a cursor: each doFilter call advances the index and runs the next
 * filter, which calls back into the chain to continue. The cursor is per instance, so reset is
 * needed before the chain is reused.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;

import java.util.List;

public class FileContentFilterChain implements IFileContentFilterChain 
{
	static final int START_INDEX = -1;
	private List chain;
	private final int chainLength;
	private int index = START_INDEX; 
	
	public FileContentFilterChain()
	{
		this(TransformationApp.getInstance().getFileFilters());
	}

	FileContentFilterChain(List filterChain)
	{
		this.chain = filterChain;
		this.chainLength = chain.size();		
	}
	
	public void doFilter(StringBuffer content, IFileContentTransformationContext context)
			throws FileFilterException 
	{
		// With three filters, the index moves from -1 to 0, 1 and 2; a fourth call does nothing,
		// which ends the chain.
		if(index < chainLength - 1)
		{
			index++;
			FileContentFilter filter = (FileContentFilter)chain.get(index);
		    filter.doFilter(content, context, this);
		}
	}
	
	public void reset()
	{
		index = START_INDEX;
	}
	
	int getIndex()
	{
		return index;
	}
	
	void setIndex(int index)
	{
		this.index = index;
	}
	

}
