/*
 * Converts JSP scriptlet delimiters into XML-syntax jsp:scriptlet tags through the parent's
 * patterns and replacements arrays, which pair up by index. doFilter first records in the shared
 * context whether any "<%=" expression exists, before super.doFilter can rewrite its "<%".
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

public class ReplaceJspScriptletFilter extends ReplaceAllFilter {
	public void doFilter(StringBuffer content, IFileContentTransformationContext context, IFileContentFilterChain chain) throws FileFilterException {
		if (content.indexOf("<%=") > -1){
			context.setProperty("jspExpressionFound", true);
		}
		super.doFilter(content, context, chain);
	}

	public void init(FileContentFilterConfig config) throws FileFilterException {

		patterns = new String[]{
				"<%",				//beginning scriptlet
				"%>"				//ending scriptlet
		};

		replacements = new String[]{
				"<jsp:scriptlet>",
				"</jsp:scriptlet>"
		};

	}
}
