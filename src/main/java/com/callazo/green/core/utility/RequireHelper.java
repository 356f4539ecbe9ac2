/*
 * Decides whether a node's REQUIRE children are satisfied, either against a given location or
 * globally against the session operator, product features and string conditions. Each REQUIRE
 * child goes to one check, chosen by its class attribute, and an expression attribute of "not"
 * inverts that check's result. Location checks cover privilege, node type, category, attribute and
 * location condition, and pass any other class to the global dispatcher. The global dispatcher
 * knows only functional privilege, feature and condition. An exception while evaluating a
 * requirement is logged inside the check loops and counts as that requirement failing, so it does
 * not reach the caller.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;

import java.util.List;

public class RequireHelper {
    private static final CJTrace trace = new CJTrace(RequireHelper.class);

    private static final String FUNC_PRIV_CLASS = "func-privilege";
    private static final String PRIV_CLASS = "privilege";
    private static final String FEATURE_CLASS = "feature";
    private static final String CONDITION_CLASS = "condition";
    private static final String NODE_TYPE_CLASS = "node-types";
    private static final String NODE_CAT_CLASS = "node-category";
    private static final String HAS_ATTR_CLASS = "has-attribute";
    private static final String LOCATION_CONDITION_CLASS = "location-condition";

    /**
     * Requirements are ANDed: the result is true when there are no REQUIRE children, otherwise the
     * loop stops at the first unmet requirement and returns false.
     */
    public static boolean checkLocationRequires(CoreNode parentNode, CoreNode location){
        boolean shouldPass = true;
        // 74 is the node type of the REQUIRE child nodes
        List<CoreNode> nodes = parentNode.getChildrenByType((short) 74);
        for (CoreNode requireNode : nodes) {
            boolean invert = isInverted(requireNode);
            try {
                boolean hasIt = true;
                // Location-only classes are matched here first; any other class, null included,
                // goes to handleGlobalRequire, which throws for classes it does not know.
                String className = requireNode.getAttribute(CoreNode.CLASS);
                if(PRIV_CLASS.equalsIgnoreCase(className))
                    hasIt = hasLocationPrivilege(requireNode, location);
                else if(NODE_TYPE_CLASS.equalsIgnoreCase(className))
                    hasIt = hasNodeType(requireNode, location);
                else if(NODE_CAT_CLASS.equalsIgnoreCase(className))
                    hasIt = hasCategory(requireNode, location);
                else if(HAS_ATTR_CLASS.equalsIgnoreCase(className))
                    hasIt = hasAttribute(requireNode, location);
                else if(LOCATION_CONDITION_CLASS.equalsIgnoreCase(className))
                    hasIt = hasLocationCondition(requireNode, location);
                else
                    hasIt = handleGlobalRequire(requireNode);

                // This is hasIt XOR invert: hasIt=false with invert=true passes, while hasIt=true
                // with invert=true fails.
                if( ( hasIt || invert ) && (!hasIt || !invert)){
                    // if the compare was successful and we aren't inverting the result or
                    // if the compare wasn't successful and we are inverting result -- then we're ok and we'll loop again
                    continue;
                }
                else {
                    // otherwise we don't have the required thing...
                    shouldPass = false;
                    break;
                }
            } catch (Throwable e) {
                // Catching Throwable makes the check fail, rather than throw to the caller, on an
                // unknown class, a non-numeric privilege value or a rethrown lookup exception.
                trace.error("Unexpected Exception checking REQUIRES node:" + requireNode.toString(), e);
                shouldPass = false;
                break;
            }
        }
        return shouldPass;
    }

    /**
     * andTheOperands true gives AND semantics and false gives OR; with no REQUIRE children the
     * result is true in either mode.
     */
    public static boolean checkGlobalRequires(CoreNode parentNode, boolean andTheOperands){
        boolean expressionResult = true;
        // 74 is the node type of the REQUIRE child nodes
        List<CoreNode> nodes = parentNode.getChildrenByType((short) 74);
        for (CoreNode nextNode : nodes) {
            boolean invert = isInverted(nextNode);
            try {
                boolean hasIt = handleGlobalRequire(nextNode);
                // In OR mode a failing operand records false but keeps looking for a passing one;
                // in AND mode it records false and drops to the break below.
                if ((!hasIt && !invert) || (hasIt && invert)) {
                    if (!andTheOperands) {
                        expressionResult = false;
                        continue;
                    }
                    expressionResult = false;
                } else {
                    // the parameter is checked as to whether the and_operands is true or not.  If it is false we're 'OR'ed
                    if(andTheOperands) {
                        // we're and'ing the operands, so this one is true and we continue
                        continue;
                    } else {
                        // we're "OR'ed" and we found a true, so we can quit and return true
                        expressionResult = true;
                        break;
                    }
                }
            } catch (Throwable e) {
		        trace.error("Unexpected Exception checking REQUIRES node:" + nextNode.toString(), e);
		        expressionResult = false;
	        }
	        // Reached only after an AND-mode failure or an exception, so the loop ends with false;
	        // for example, OR over results false then true sets false, continues, then sets true
	        // and breaks.
	        break;
        }
        return expressionResult;
    }

    /**
     * With no column-include child nothing is restricted, so the result is true; OR is chosen only
     * when the operation attribute equals "or" ignoring case, and any other value or no value
     * means AND.
     */
    public static boolean checkRestrictedGlobalRequires(CoreNode parentNode){
        CoreNode node = null;
		try {
			node = parentNode.getChild("column-include");
		} catch (CoreNotFoundException e) {
			return true;
		}
		String operation = node.getAttribute(CoreNodeConstants.OPERATION);

		boolean isAndOperand = true;
		if(operation != null && "or".equalsIgnoreCase(operation)) {
			isAndOperand = false;
		}

        return checkGlobalRequires(node, isAndOperand);
    }

	/**
	 * Only these three global classes are accepted; any other class is logged and thrown as
	 * CJRuntimeException, which the callers' catch blocks turn into an unmet requirement.
	 */
	private static boolean handleGlobalRequire(CoreNode requireNode) {
		boolean hasIt = true;
		String className = requireNode.getAttribute(CoreNode.CLASS);
		if(FUNC_PRIV_CLASS.equalsIgnoreCase(className))
			hasIt = hasFunctionalPrivilege(requireNode);
		else if(FEATURE_CLASS.equalsIgnoreCase(className))
			hasIt = hasFeature(requireNode);
		else if(CONDITION_CLASS.equalsIgnoreCase(className))
			hasIt = hasCondition(requireNode);
		else{
			trace.error("Bad REQUIRE class '" + className + "'");
			throw new CJRuntimeException("Bad REQUIRE class '" + className + "'");
		}
		return hasIt;
	}

    /**
     * The comparison ignores case, so "NOT" also inverts; a missing attribute means no inversion.
     */
    private static boolean isInverted(CoreNode requireNode) {
        return "not".equalsIgnoreCase(requireNode.getAttribute(CoreNode.EXPRESSION));
    }

    private static boolean hasFunctionalPrivilege(CoreNode requireNode){
        String param = requireNode.getValueString();
        Operator op = requireNode.getSession().getOperator();
        // The node's value must be a decimal integer, or parseInt throws NumberFormatException,
        // which the calling loop treats as a failure.
        int priv = Integer.parseInt(param);
        return op.hasFunctionalPrivilege(priv);
    }

    private static boolean hasLocationPrivilege(CoreNode requireNode, CoreNode locationNode){
        String param = requireNode.getValueString();
        Operator op = requireNode.getSession().getOperator();
        int priv = Integer.parseInt(param);
        return op.hasLocationPriv(locationNode, priv);
    }

    /**
     * The value is a comma-separated list of node type names such as "a,b"; entries are not
     * trimmed, unknown names are skipped, and the first name whose type equals the location's type
     * returns true.
     */
    private static boolean hasNodeType(CoreNode requireNode, CoreNode locationNode){
        String nodeTypes = requireNode.getValueString();
        short targetNodeType = locationNode.getNodeType();
        String[] nodeTypeNames = nodeTypes.split(",");
        for(int i = 0; i < nodeTypeNames.length; i++){
            try{
                if(NodeType.toNodeType(nodeTypeNames[i])!= targetNodeType){
                    continue;
                } else {
                    return true;
                }
            } catch (NodeType.NodeTypeException e){
                // Logged only when tracing is on; either way the loop carries on with the next
                // name.
                if(trace.on){
                    trace.error("\"" + nodeTypeNames[i] + "\" is not a valid node type name in the node_types restriction at " + requireNode.toString() );
                }
            }
        }

        return false;
    }

    private static boolean hasCategory(CoreNode requireNode, CoreNode locationNode){
        String catName = requireNode.getValueString();
        try {
            // An unknown category name yields false rather than an exception.
            int catType = NodeType.toCategory(catName);
            return NodeType.isInCategory(locationNode.getNodeType(), catType);
        } catch (NodeType.CategoryTypeException e){
            if(trace.on){
                trace.error("invalid category name specified '" + catName + "' for node " + requireNode);
            }
        }
        return false;
    }

    private static boolean hasAttribute(CoreNode requireNode, CoreNode locationNode){
        String attrName = requireNode.getValueString();
        NodeAttribute attrib = NodeAttribute.lookup(attrName);
        return locationNode.hasAttribute(attrib);
    }

    private static boolean hasLocationCondition(CoreNode requireNode, CoreNode location){
        String param = requireNode.getValueString();
        try {
            // A CJParameterException from the lookup is rethrown unchecked; the calling loops
            // catch it and count the requirement as unmet.
            return StringCondition.hasLocationCondition(param, location );
        } catch (CJParameterException e) {
		    trace.error("Invalid feature lookup - specified feature:" + param, e);
		    throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
	    }
    }

    private static boolean hasFeature(CoreNode requireNode){
        String param = requireNode.getValueString();
        try {
            // The feature lookup depends only on the value string, not on the session or any
            // location.
            return CoreProduct.hasFeature(param);
        } catch (CJParameterException e) {
		    trace.error("Invalid feature lookup - specified feature:" + param, e);
		    throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
	    }
    }

    private static boolean hasCondition(CoreNode requireNode){
        String param = requireNode.getValueString();
        try {
            return StringCondition.hasCondition(param );
        } catch (CJParameterException e) {
		    trace.error("Invalid feature lookup - specified feature:" + param, e);
		    throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
	    }
    }
}
