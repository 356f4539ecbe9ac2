/*
 * Rewrites JSP include directives such as <%@ include file="x.jsp" %> into XML-syntax
 * <jsp:directive.include file="x.jsp" /> elements, using a pattern for the directive's opening and
 * one for the whole directive.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceJspIncDirectiveFilter extends AbstractReplaceRepeatedPatternFilter {

	public void init(FileContentFilterConfig config) throws FileFilterException {
		startOfPattern = Pattern.compile("<%@[ ]*include[ ]*file[ ]*=");
		wholePattern = Pattern.compile("<%@[ ]*include[ ]*file[ ]*=[ ]*\"[^\"]*\"[ ]*%>");
	}
	
	protected String replacePiece(Matcher m, String piece) {
		
		int start = m.start();
		// The start pattern holds no quote, so the first quote after the match start opens the
		// file value.
		int fileStart = piece.indexOf("\"", start);
		int fileEnd = piece.indexOf("\"", fileStart + 1);
		String page = piece.substring(fileStart + 1, fileEnd);
		String directiveInclude = "<jsp:directive.include file=\"" + page + "\" />";
		return piece.replaceFirst(wholePattern.pattern(), directiveInclude);
	}
}
