/*
 * Wraps semantic tag evaluation for JSP expressions so that failures turn into default values
 * instead of exceptions. Each eval method simplifies the tag into a base node and an expression,
 * and then evaluates the expression on that base node. The simplifying goes through a
 * PathPreProcessorImpl bound to an explicit location, or else through the session's associator.
 * The location fixed at construction also appears in error traces and supplies the session for
 * preference lookups.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PathPreProcessor;
import com.callazo.green.web.coreaccess.PathPreProcessorImpl;
import com.callazo.green.web.util.SemanticTagEvalToNode;

import org.jetbrains.annotations.NotNull;

/**
 * This is a helper to turn error throwing semantic tag expression evalution
 * into more convenient exception-less EL methods that don't break out and
 * redirect the current JSP page rather, return a default value for that
 * calculation.
 */
public class JspExpressionHelper
{
	private static final CJTrace trace = new CJTrace(JspExpressionHelper.class);
	
	private UserSession userSession;
	private CoreNode location;
	private PathPreProcessor pathProcessor;

	public JspExpressionHelper(UserSession userSession)
	{
		this.userSession = userSession;

		// pathProcessor stays null here, so simplify goes through the session's associator; a null
		// session fails on this call.
		location = userSession.getCurrentLocation();
	}

	public JspExpressionHelper(UserSession userSession, CoreNode locationNode)
	{
		this.userSession = userSession;

		this.location = locationNode;
		pathProcessor = new PathPreProcessorImpl(locationNode);
	}

	/**
	 * Never returns null: a null display value and any thrown error both give an empty string, and
	 * only errors are traced.
	 */
	public String evalToString(String semanticTag)
	{
		try
		{
			String returnString = evalToDisplayValueString(semanticTag, true);
			if (returnString == null)
				returnString = "";
			return returnString;
		}
		catch(Throwable t)
		{
			trace.error("Can not evaluate expression '"+semanticTag+"' at "+ location);
		}

		return "";
	}
	boolean hasSession() {
		return userSession != null;
	}

	public boolean evalIsNull(String semanticTag) {
		try
		{
			return evalToDisplayValueString(semanticTag, true) == null;
		}
		catch(Throwable t)
		{
			trace.error("Can not evaluate expression '"+semanticTag+"' at "+ location);
		}

		return true;
	}

	/**
	 * Unlike the one-argument form, a null display value is returned as null; defaultVal is used
	 * only when evaluation throws, and nothing is traced.
	 */
	public String evalToString(String semanticTag, String defaultVal)
	{
		try
		{
			return evalToDisplayValueString(semanticTag, true);
		}
		catch(Throwable t)
		{
			return defaultVal;
		}
	}

	/**
	 * parseInt throws on null or non-numeric text, so "12" gives 12 but "12.5" gives defaultVal.
	 */
	public int evalToInt(String semanticTag, int defaultVal)
	{
		try
		{
			String tmp;
			tmp = evalAndWait(semanticTag);
			return Integer.parseInt(tmp);
		}
		catch(Throwable t)
		{
			return defaultVal;
		}
	}

	/**
	 * The match is exact and case-sensitive, so "TRUE" gives false; a null result throws on equals
	 * and yields defaultVal.
	 */
	public boolean evalToBool(String semanticTag, boolean defaultVal)
	{
		try
		{
			String tmp;
			tmp = evalAndWait(semanticTag);
			return tmp.equals("true");
		}
		catch(Throwable t)
		{
			return defaultVal;
		}
	}

	public boolean evalToBool(String semanticTag)
	{
		try
		{
			String expr = evalAndWait(semanticTag);
			if (expr == null)
				expr = "";
			return expr.equals("true");
		}
		catch (Throwable t)
		{
			trace.error("Can not evaluate expression '"+semanticTag+"' at "+ location);
		}

		return false;
	}
	/**
	 * A tag is valid only when evaluation succeeds and the resolved node, and each ancestor below
	 * the root, is visible; any exception yields false.
	 */
	public boolean expressionIsValid(String semanticTag)
	{
		try {
			// simplify the path
			PathPreProcessor.SimplifiedPath path = simplify(semanticTag);
			// perform the evaluation via the base node and path
			path.getBaseNode().eval(path.getExpression());
			// double check that the node isn't invisible
			CoreNode node = SemanticTagEvalToNode.evalToNodeWithTags(path.getBaseNode(), path.getExpression());
			if (!nodeOrParentIsInvisible(node))
				return true;
		}
		catch(Throwable t)
		{

		}

		return false;
	}

	/**
	 * The root itself is never tested, since the check stops before reading its flag.
	 */
	private boolean nodeOrParentIsInvisible(CoreNode node) {
		if (node.isRootNode()) {
			return false;
		}
		if (node.getIsInvisible()) {
			return true;
		}
		return nodeOrParentIsInvisible(node.getParent());
	}


	private String evalAndWait(String semanticTag)
			throws CJException
	{
		// simplify the path
		PathPreProcessor.SimplifiedPath path = simplify(semanticTag);
		// perform the evaluation via the base node and path
		return path.getBaseNode().evalAndWait(path.getExpression());
	}
	private String evalToDisplayValueString(String semanticTag, boolean removeLeadingKey)
			throws CJException
	{
		// simplify the path
		PathPreProcessor.SimplifiedPath path = simplify(semanticTag);
		// perform the evaluation via the base node and path
		return path.getBaseNode().evalToDisplayValueString(path.getExpression(), removeLeadingKey);
	}

	@NotNull
	private PathPreProcessor.SimplifiedPath simplify(String semanticTag)
	{
		// Null only after the one-argument constructor; the cast then needs a PlatformUserSession,
		// and a failing cast is caught by the eval methods like any evaluation error.
		if (pathProcessor==null)
		{
			return (((PlatformUserSession)userSession).getAssociator().simplifyPath(semanticTag));
		}
		else
		{
			return (pathProcessor.simplifyPath(semanticTag));
		}
	}

    static public String AUTODOWNLOADSCHEDULES = "autoDownloadSchedules";

	/**
	 * Reads the flag through the location's session, not userSession, and has no try block, so
	 * failures reach the page.
	 */
	public boolean hasPreference(String preference) {
		return location.getSession().getOperator().getPreferences(location.getSession()).getBooleanValue(preference);
	}
}
