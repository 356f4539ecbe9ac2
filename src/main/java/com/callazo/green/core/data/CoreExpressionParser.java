package com.callazo.green.core.data;

/**
 * Resolves a path expression against a node: optional "/" or "$alias" start, "/"-separated child
 * names (parentheses may hold "/"), then an optional ".attribute" or ".method", or "*" for all
 * children. Holds state, so each instance serves one parse.
 */
public class CoreExpressionParser
{
	CoreNode    		currentNode;
	String 		expression;
	int    		offset;
	CoreNode.ExpInfo expInfo;
	CoreDataSession 	session;

	public CoreExpressionParser(CoreNode node, String expression)
	{
		this.offset = 0;
		this.currentNode = node;
		this.expression = expression;
		this.session = currentNode.getSession();
	}

	public CoreNode.ExpInfo parse(CoreNode.ExpInfo useInfo) throws CoreExpressionException
	{
		expInfo       = useInfo;
		try 
		{
			expInfo.exp    = expression;

			// The order matters: the special forms are handled first, then the prefix sets the
			// offset that the navigation steps start from.
			if (checkSimpleCase(expression))
				return expInfo;
			
			if (checkAbsoluteExpression(expression))
				return expInfo;

			currentNode = processNavigators(expression, currentNode);

			// Rejects an expression that ends right after a separator, such as "a/".
			checkMalformedEnd(expression);

			if (checkForAllChildren(expression, currentNode))
				return expInfo;

			int index = expression.indexOf('.', offset);
			if (index < 0)
				return processNoAttributeCase(expression, currentNode);
			else
				return processAttributeCase(expression, index);
			}

		catch (CoreDatabaseException ex)
		{
			throw new CoreExpressionException("database error: " + ex.getMessage(), ex);
		}
	}

	private CoreNode.ExpInfo processAttributeCase(String exp, int index) throws CoreNotFoundException, CoreExpressionException
	{
		String subname = exp.substring(offset, index);
		offset = index + 1;

		if (subname.length()!=0) 
			currentNode = getCoreNodeForEval(currentNode,subname);

		expInfo.node = currentNode;
		String tag = exp.substring(offset);
		
		resolveAttribute(tag);
		
		return expInfo;
	}

	protected void resolveAttribute(String tag) throws CoreExpressionException
	{
		expInfo.attribute = NodeAttribute.lookup(tag);
		if (expInfo.attribute==null) 
		{
			expInfo.method = NodeMethod.findMethod(tag);
			if (expInfo.method==null)  
			{
				throw new CoreExpressionException("Unknown attribute \"" + tag + "\"");
			}
		}
	}

	private boolean checkAbsoluteExpression(String exp) throws CoreNotFoundException, CoreExpressionException
	{
		// Check for an absolute expression (one that starts with a slash)
		if (expression.charAt(0) == '/') {
			// The leading slash is skipped so the first child name starts at offset 1.
			currentNode = session.getRoot();
			offset++; // Skip the slash
		}
		// Now check for a global alias
		if (expression.charAt(0) == '$')  // there is a dollar sign...
		{
			String identifier = getNextIdentifier(exp);
			// First, see if the name matches any of the well-known global aliases
			currentNode = getWellKnownNode(identifier);
			// If that found an exact match, there is no need to continue
			if (offset<0)
			{
				expInfo.node = currentNode;
				return true;
			}
		}
		return false;
	}

	private CoreNode processNavigators(String exp, CoreNode currentNode) throws CoreNotFoundException,
			CoreExpressionException
	{
		int index;
		int left;
		int right;

		for (;;) 
		{
			index = exp.indexOf('/', offset);
			left = exp.indexOf('(', offset);
			// A "/" inside parentheses does not end a step; the search resumes after the first
			// ")".
			if (left >= 0 && left < index) 
			{
				right = exp.indexOf(')', offset);
				if (right <= left) 
				{
					throw new CoreExpressionSyntaxException("mismatched parenthesis in expression at " + left + " in" + " \"" + exp + "\" on " + this);
				}
				index = exp.indexOf('/', right);
			}
			// An empty step, such as "//" or a leading "/" after the prefix, is a syntax error.
			if (index == offset) 
			{
				throw new CoreExpressionSyntaxException("misplaced navigation operator at " + offset + " in" + " \"" + exp + "\" on " + this);
			}
			if (index < 0) 
				break;

			String subname = exp.substring(offset, index);
			currentNode = getCoreNodeForEval(currentNode, subname);
			offset = index + 1;
		}
		return currentNode;
	}

	private CoreNode.ExpInfo processNoAttributeCase(String exp, CoreNode currentNode) throws CoreNotFoundException, CoreExpressionException
	{
		String subname = exp.substring(offset);
		expInfo.node = getCoreNodeForEval(currentNode, subname);
		return expInfo;
	}

	private void checkMalformedEnd(String exp) throws CoreExpressionSyntaxException
	{
		if (offset == exp.length()) 
		{
			throw new CoreExpressionSyntaxException("malformed end of expression \"" + exp + "\" on " + this);
		}
	}

	private boolean checkForAllChildren(String exp, CoreNode currentNode)
	{
		if (exp.charAt(offset) == '*') 
		{
			expInfo.node = currentNode;
			return true;
		}
		return false;
	}

	private String getNextIdentifier(String exp) 
	{
		String identifier;

		// OK: we have a global alias or early bind expression (optimized case)
			
		int separatorIndex = exp.indexOf('/');
				
		// If there is no separator in the expression, use (combined) global alias as the identifier
		// but there might still be a dot to parse
		if (separatorIndex < 0) 
		{
			separatorIndex = exp.indexOf('.');
			if (separatorIndex < 0) 
			{
				identifier = exp;
				// -1 marks that no text follows the alias.
				offset = -1; // So later check will immediately succeed
			} 
			else 
			{
				identifier = exp.substring(0, separatorIndex);
				// Leaves offset on the dot so the attribute search later finds it at the current
				// position.
				offset = separatorIndex;
			}
		} 
		else 
		{
			identifier = exp.substring(0, separatorIndex);
			offset = separatorIndex + 1;
		}
		return identifier;
	}

	private boolean checkSimpleCase(String exp)
	{
		// The simple case: expression is a . or a empty
		if (exp.equals("") || exp.equals(".")) 
		{
			expInfo.node = currentNode;
			return true;
		}
		// Check for the case of a simple slash as the expression
		if (exp.equals("/")) 
		{
			expInfo.node = session.getRoot();
			return true;
		}
		return false;
	}

	private CoreNode getWellKnownNode(String identifier) throws CoreNotFoundException, CoreExpressionException
	{
		// Aliases are matched without regard to case; each one is a fixed path from the root,
		// except $sys, which comes from the session.
		if (identifier.equalsIgnoreCase("$geo")) // Alias for geographic tree
		{
			return session.getRoot().getChild("trees").getChild("geographic");
		}
		else if (identifier.equalsIgnoreCase("$sys")) // Alias for system location
		{
			return session.getSystemLocation();
		}
		else if (identifier.equalsIgnoreCase("$net")) // Alias for network tree
		{
			return session.getRoot().getChild("trees").getChild("network");
		}
		else if (identifier.equalsIgnoreCase("$grp")) // Alias for groups tree
		{
			return session.getRoot().getChild("trees").getChild("groups");
		}
		else if (identifier.equalsIgnoreCase("$cfg")) // Alias for config tree
		{
			return session.getRoot().getChild("trees").getChild("config");
		}
		else if (identifier.equalsIgnoreCase("$dc")) // Alias for master device def tree
		{
			return session.getRoot().getChild("defs").getChild("cbs");
		}
		else if (identifier.equalsIgnoreCase("$dcc")) // Alias for common device def tree
		{
				return session.getRoot().getChild("defs").getChild("cbs").getChild("common");
		}
		else if (identifier.equalsIgnoreCase("$dcg5")) // Alias for gen5 device def tree
		{
					return session.getRoot().getChild("defs").getChild("cbs").getChild("gen5");
		}
		else if (identifier.equalsIgnoreCase("$dcmb")) // Alias for modeled bacnet device def tree
		{
						return session.getRoot().getChild("defs").getChild("cbs").getChild("modeled").getChild("bacnet");
		}
		else if (identifier.equalsIgnoreCase("$dcmbc")) // Alias for common modeled bacnet device def tree
		{
							return session.getRoot().getChild("defs").getChild("cbs").getChild("modeled").getChild("bacnet").getChild("common");
		}
		else if (identifier.equalsIgnoreCase("$dbad")) // Alias for bacnet ashrae defs tree
		{
		return session.getRoot().getChild("defs").getChild("bacnet").getChild("ashrae").getChild("datatypes");
     
		}
		else if (identifier.equalsIgnoreCase("$dbc")) // Alias for BACnet/cjc def tree
		{ 
			return session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc");
		}
		else if (identifier.equalsIgnoreCase("$dbcd")) // Alias for BACnet/cjc/datatypes def tree
		{
			return session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("datatypes");
		}
		else if (identifier.equalsIgnoreCase("$dbco")) // Alias for BACnet/cjc/objecttypes def tree
		{
			return session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("objecttypes");
		}
		else if (identifier.equalsIgnoreCase("$dbch")) // Alias for BACnet/cjc/hwtypes def tree
		{
			return session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("hwtypes");
		}
		else if (identifier.equalsIgnoreCase("$dcdc")) // Alias for driver common def tree
		{
			return session.getRoot().getChild("defs").getChild("cbs").getChild("driver_common");
		}
		else if (identifier.equalsIgnoreCase("$dcgdc")) // Alias for Gen5 driver common def tree
		{
			return session.getRoot().getChild("defs").getChild("cbs").getChild("gen5").getChild("driver_common");
		}
		else if (identifier.equalsIgnoreCase("$dct")) // Alias for Trend definition tree
		{
			return session.getRoot().getChild("defs").getChild("cbs").getChild("trends");
		}
		else if (identifier.equalsIgnoreCase("$drcd")) //Alias for /defs/ccn/cjc/datatypes
		{
			return session.getRoot().getChild("defs").getChild("ccn").getChild("cjc").getChild("datatypes");
		}
		throw new CoreExpressionException("invalid global alias \"" + identifier + "\"");
	}	

	protected CoreNode getCoreNodeForEval(CoreNode node, String subname) throws CoreNotFoundException, CoreExpressionException
	{
    CoreNode child = getCoreNodeForEvalHelper(node, subname);
		return child;
	}

  private CoreNode getCoreNodeForEvalHelper(CoreNode node, String subname) throws CoreNotFoundException, CoreExpressionException
  {
 		// For a dynamic node (type 78) the "target" attribute actually refers to an
    // expression of another node, which is evaluated relative to the node's parent.
    node = node.getChild(subname);
    // Type 78 is a dynamic node: its TARGET is an expression evaluated relative to its parent, and
    // that result replaces the child.
    if(node.getNodeType() == 78)
    {
        String targetAttr = node.getAttribute(CoreNode.TARGET);
        node = node.getParent().evalToNode(targetAttr);
    }
    return node;
  }
}
