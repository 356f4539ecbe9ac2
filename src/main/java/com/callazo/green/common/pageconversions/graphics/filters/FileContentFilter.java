package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

/**
 * One step of the text pre-processing of a page, in the manner of a servlet filter: it changes the
 * content and hands on to the chain.
 */
public interface FileContentFilter
{
	void init(FileContentFilterConfig config) throws FileFilterException;

	/**
	 * The content is changed in place in the StringBuffer. Passing it on happens only through
	 * chain.doFilter.
	 */
	void doFilter(StringBuffer content, IFileContentTransformationContext context, IFileContentFilterChain chain)
			throws FileFilterException;

	void destroy();
}
