package com.callazo.green.common.pageconversions.graphics.filters;

/**
 * The chain of file content filters; each filter calls doFilter to pass on to the next one.
 */
public interface IFileContentFilterChain
{
	/**
	 * Calls the next filter, which works on the same StringBuffer that later filters see.
	 */
	void doFilter(StringBuffer content, IFileContentTransformationContext context) throws FileFilterException;

	/**
	 * Starts the chain again from the first filter.
	 */
	void reset();
}
