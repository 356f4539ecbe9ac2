/*
 * Implements GQL-based read, write and browse operations for SOAP services on top of Base. Each
 * helper authenticates the operator and requires functional privilege 220. It then wraps the
 * operator in a SoapUserSession, opens a CoreDataSession, works against the node tree from the
 * session root, and closes both sessions in finally. Reads resolve an expression and return a raw
 * or display value. Writes run each expression through access and editability checks and then
 * commit once at the end. Browsing walks a node's children through a filter and a result-builder
 * callback. CJException from the data layer is reported as RemoteException carrying only its
 * message.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.trend.TrendAdapter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;

/**
 * Base class for SOAP services that support GQL
 */
public class BaseEval extends Base
{
    private final static CJTrace trace = new CJTrace(BaseEval.class);

    /**
     * The error prefix marks a failed slot in getValuesHelper results, and the success string
     * fills each successful slot in setValueHelper results.
     */
    private static final String EVAL_ERROR_PREFIX = "[ERROR]: ";
    private static final String EVAL_SUCCESS_STRING = "[OK]";


    /**
     * Builds the caller description "SOAP client at " followed by the remoteaddr property. Outside
     * a message context, or without that property, it returns a fixed placeholder instead. The
     * text is passed to Operator.getOperator as the login source.
     */
    public static String getSoapSourceAddress()
    {
        MessageContext mc = MessageContext.getCurrentContext();
        Object property = mc != null ? mc.getProperty("remoteaddr") : null;

        if (property != null )
        {
            return "SOAP client at "+property.toString();
        }
        else
        {
            return "unknown SOAP client";
        }
    }

    protected String getValueHelper(String user, String passwd,
                                    String expression, boolean rawValue) throws RemoteException
    {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try
        {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            // Flag value 8 is used here and in getValuesHelper, while setValueHelper builds its
            // own flags.
            cds = CoreDataSession.open(us, 8);

            // A null or empty expression is not checked here. evalExpressionHelper throws
            // CJException for it, which becomes RemoteException below.
            return evalExpressionHelper(cds, expression, rawValue);
        }
        catch (CJException ex)
        {
            throw new RemoteException(ex.getMessage());
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }

            if (cds != null)
            {
                cds.close();
            }
        }
    }

    /**
     * Evaluates many expressions in one session. A failure in one expression is written into that
     * expression's slot instead of failing the call. For {"#a", ""} the result is the value of #a
     * followed by "[ERROR]: Expression is empty".
     */
    protected String[] getValuesHelper(String user, String passwd,
                                       String[] expressions, boolean rawValue) throws RemoteException
    {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try
        {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            cds = CoreDataSession.open(us, 8);

            String[] rval = new String[expressions.length];

            for (int i = 0; i < expressions.length; i++)
            {
                String expression = expressions[i];
                try
                {
                    if (expression != null && !expression.equals(""))
                    {
                        String s = evalExpressionHelper(cds, expression, rawValue);
                        rval[i] = s;
                    } else
                    {
                        rval[i] = EVAL_ERROR_PREFIX + "Expression is empty";
                    }
                }
                catch (CJException e)
                {
                    rval[i] = EVAL_ERROR_PREFIX + e.getMessage();
                }
            }
            return rval;
        }
        catch (CJException ex)
        {
            throw new RemoteException(ex.getMessage());
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }

            if (cds != null)
            {
                cds.close();
            }
        }
    }

    /**
     * Applies the same privilege-220 test as Base.getSoapUserSession, but throws RemoteException.
     * That exception passes through the callers' CJException handlers unchanged.
     */
    protected Operator getOperatorObject(String user, String passwd) throws CJException, RemoteException
    {
        Operator operator = Operator.getOperator(user, passwd, false, getSoapSourceAddress());
        if (!operator.hasFunctionalPrivilege(220))
        {
            throw new RemoteException("Operator is not allowed remote access");
        }
        return operator;
    }

    /**
     * Resolves the expression once to check view privilege and then picks how to evaluate it. Raw
     * mode evaluates the resolved ExpInfo. Display mode resolves the expression string again from
     * the root.
     */
    private String evalExpressionHelper(CoreDataSession cds, String expression, boolean rawValue) throws CJException
    {
		CoreNode root = cds.getRoot();

		if (expression != null && !expression.equals(""))
		{
            CoreNode.ExpInfo expInfo = root.evalToExpInfo(expression);
            if (!expInfo.node.hasViewPriv())
            {
                throw new CJException("Access denied to \"" + expression + "\"");
            }
            // with no attribute or method given, evaluate the node's "present_value" child if it has one
            if (expInfo.attribute == null && expInfo.method == null && expInfo.node.hasChild("present_value"))
            {
                // For example, "#ahu/zt", whose node has a present_value child and no attribute or
                // method, is evaluated again as "#ahu/zt/present_value". The recursion continues
                // only while the resolved node still has such a child.
                return evalExpressionHelper(cds, expression + "/present_value", rawValue);
            } else if (rawValue)
            {
                if (trace.detail) trace.info("Evaluating raw value of expression :" + expression);
                return CoreNode.eval(expInfo, true, false);
            }
            if (trace.detail) trace.info("Evaluating display value of expression :"+expression);
            return cds.getRoot().evalToDisplayValueString(expression, true);
		}
        else
		{
			throw new CJException("Expression is empty");
		}
    }

    /**
     * Writes newValues[i] to expressions[i] for each index in one session and commits once, so
     * newValues must be at least as long as expressions. Each result slot ends as "[OK]" or an
     * error message. With abortOnError set, the first failure is thrown instead.
     */
    protected String[] setValueHelper(String user, String passwd,
                                      String[] expressions, String[] newValues, String changeReason, boolean displayValue, boolean abortOnError)
            throws RemoteException
    {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try
        {
            if (changeReason == null)
            {
                changeReason = "";
            }

            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            // Privilege 223 turns auditing off. Flag 4 is added to the base flags 9, giving 13, no
            // audit transaction is started, and no change reason is ever demanded.
            boolean dontAuditSoapChanges = operator.hasFunctionalPrivilege(223);
            int sessionFlags = 9;

            if (dontAuditSoapChanges)
            {
                sessionFlags |= 4;
            }

            cds = CoreDataSession.open(us, sessionFlags);

            // begin a new audit log transaction if this session will be auditing changes
            if (!dontAuditSoapChanges)
            {
                // The audit transaction is attached before the loop, so it is in place for every
                // set made below.
                AuditLog log = AuditLog.beginTransaction(operator, null, "SOAP set value", changeReason);
                cds.setAuditLog(log);
            }

            String[] rval = new String[expressions.length];
            for (int i = 0; i < expressions.length; i++)
            {
                String expression = expressions[i];
                String newValue = newValues[i];

                // Each slot starts as success. A caught failure below overwrites it with the bare
                // message, which carries no error prefix, unlike getValuesHelper.
                rval[i] = EVAL_SUCCESS_STRING;

                try
                {
                    // An empty expression is thrown as RemoteException, so it goes through the
                    // same per-slot handling as the checks that follow.
                    if (expression == null || expression.equals(""))
                    {
                        throw new RemoteException("Expression is empty");
                    }
                    CoreNode.ExpInfo expInfo = cds.getRoot().evalToExpInfo(expression);

                    // default to "value" if no attribute was given
                    if (expInfo.attribute == null && expInfo.method == null)
                    {
                        expInfo.attribute = CoreNode.VALUE;
                    }

                    CoreNode node = expInfo.node;

                    if (expInfo.method != null)
                    {
                        throw new RemoteException("Invalid attribute \"" + expInfo.method + "\" in expression \"" + expression + "\"");
                    }

                    // Read-only nodes cannot be modified
                    if (node.getIsReadOnly())
                    {
                        throw new RemoteException("Value for \"Read-Only\" expression \"" + expression + "\" cannot be modified");
                    }

                    if (!node.hasViewPriv())
                    {
                        throw new RemoteException("Operator \"" + user + "\" does not have access to \"" + expression + "\"");
                    }

                    if (!node.hasEditPriv(expInfo.attribute))
                    {
                        throw new RemoteException("Operator \"" + user + "\" does not have privilege to modify \"" + expression + "\"");
                    }

                    if (!isAllowedToEdit(expInfo))
                    {
                        throw new RemoteException("Cannot set value for \"" + expression + "\" because the value is not changeable via SOAP");
                    }

                    // Check for empty Changed reason string, if it is needed
                    if (!dontAuditSoapChanges && node.getRequiresChangeReason() && changeReason.length() == 0)
                    {
                        throw new RemoteException("Must provide change reason for expression \"" + expression + "\"");
                    }

                    if (trace.detail) trace.info(("Set value \"" + expression + "\" to value \"" + newValue + "\""));

                    // The literal "<clear>", in any letter case, asks for the value to be cleared
                    // and is passed on as null.
                    if (newValue != null && newValue.equalsIgnoreCase("<clear>"))
                    {
                        newValue = null;
                    }

                    // Identity comparison works here because the default above assigns the same
                    // CoreNode.VALUE constant.
                    if (expInfo.attribute == CoreNode.VALUE)
                    {
                        if (displayValue)
                        {
                            node.setDisplayValueString(newValue);
                        } else
                        {
                            // Only nodes of type 409 go through validateValue before the raw
                            // string is stored. Display strings go through setDisplayValueString
                            // with no such check.
                            if (node.getNodeType() == 409)
                            {
                                validateValue(node, newValue);
                            }
                            node.setValueStringAfterValidation(newValue);
                        }
                    }
                    else
                    {
                        // Other attributes that pass isAllowedToEdit, such as display_name,
                        // notations or disabled, are written through the ExpInfo.
                        expInfo.set(newValue);
                    }
                }
                catch (RemoteException e)
                {
                    if (trace.on) trace.info("RemoteException when setting value. User:"
                        +user+",Expression:"+expression+", New value:"+newValue, e);
                    // With abortOnError, the loop stops at the first failure and the commit below
                    // is never reached.
                    if (abortOnError)
                    {
                        throw e;
                    }
                    else
                    {
                        rval[i] = e.getMessage();
                    }
                }
                catch (CJException e)
                {
                    if (trace.on) trace.info("CJException when setting value. User:"
                        +user+",Expression:"+expression+", New value:"+newValue, e);
                    if (abortOnError)
                    {
                        throw new RemoteException(e.getMessage());
                    }
                    else
                    {
                        rval[i] = e.getMessage();
                    }
                }
            }

            // Without abortOnError, the commit still runs when some slots failed. The sets that
            // succeeded are committed, and the failed slots report their messages.
            cds.commit();
            return rval;
        }
		catch (CJException ex)
		{
            if (trace.on) trace.info("Exception when setting value. User:"+user, ex);
            throw new RemoteException(ex.getMessage());
		}
		finally
        {
            if (us != null)
            {
                us.close();
            }

            if (cds != null)
            {
                cds.close();
            }
        }
    }

    /**
     * Decides whether SOAP may write the attribute in expInfo. The node must be in tree 1 or 2.
     * The attribute, reduced to its base attribute if it is an extended instance, must then be
     * display_name, notations, disabled or value, and it must meet the node condition that goes
     * with it.
     */
    private boolean isAllowedToEdit(CoreNode.ExpInfo expInfo)
    {
        CoreNode node = expInfo.node;
        // Only allow values to be set for nodes inside tree 1 or tree 2
        if (!(node.isInTree(1) || node.isInTree(2)))
        {
            return false;
        }

        NodeAttribute testAttr = expInfo.attribute;
        if (testAttr.isExtendedInstance())
        {
            testAttr = testAttr.getBaseAttribute();
        }
        // Limited access for "display_name"
        if ((testAttr == CoreNode.DISPLAY_NAME)
        && (node.hasAttribute(CoreNode.DISPLAY_NAME_KEY) || node.getAttribute(testAttr) != null))
        {
            return true;
        }
        // getNamedTrendLogHelper requires the same category value. Node type 9 sets the isArea
        // case.
        boolean isEq = node.isInCategory(2105344);
        boolean isArea = node.getNodeType() == 9;
        // Limited access for "notations"
        if ((testAttr == CoreNode.NOTATIONS) && (isEq || isArea))
        {
            return true;
        }
        // Limited access for "disabled"
        if ((testAttr == CoreNode.DISABLED) && node.isInCategory(4096))
        {
            return true;
        }

        // For all others it HAD to be "value"
        if ((testAttr == CoreNode.VALUE) && (node.getBaseDataType() != 0))
        {
            return true;
        }

        return false;
    }

    /**
     * Checks a raw value for type-409 nodes. When a definition node exists, the value must equal
     * the KEY of one of its children, or be null when ALLOWNULL is set. Without a definition
     * attribute, or when the definition node is not found, the value must parse as an int.
     */
    private void validateValue(CoreNode node, String newValue) throws CJDataValueException
    {
        if (node.hasAttribute(CoreNode.DEFINITION))
        {
            if ((newValue == null) && (node.getBooleanAttribute(CoreNode.ALLOWNULL)))
            {
                return;
            }
            try
            {
                CoreNode defnNode = node.getCoreNodeAttribute(CoreNode.DEFINITION);
                if (defnNode.hasChildByAttribute(CoreNode.KEY, newValue))
                {
                    return;
                }
                else
                {
                    // The message lists every child key in child order, for example ""5" is not a
                    // valid choice for "x". Valid choices are [LOW,HIGH]".
                    StringBuffer buff = new StringBuffer();
                    buff.append("\""+newValue+"\" is not a valid choice for \""
                    +node.toString()+"\". Valid choices are [");
                    Iterator it = defnNode.getChildren().iterator();
                    while (it.hasNext())
                    {
                        buff.append(((CoreNode)it.next()).getAttribute(CoreNode.KEY));
                        if (it.hasNext())
                        {
                            buff.append(",");
                        }
                    }
                    buff.append("]");
                    throw new CJDataValueException(buff.toString());
                }
            }
            catch (CoreNotFoundException e)
            {
                // ignore an absent definition node
            }
        }
        try
        {
            // A null value gets here when ALLOWNULL is not set. Integer.parseInt(null) throws
            // NumberFormatException, so it is reported as "null is not a number". "12" passes,
            // while "1.5" and "abc" fail.
            Integer.parseInt(newValue);
        }
        catch (NumberFormatException ex)
        {
            throw new CJDataValueException("\""+newValue+"\" is not a number");
        }
    }

    /**
     * This callback receives each child that getChildrenHelper accepts, in the order returned by
     * getSortedChildren.
     */
    public interface GetChildrenResultBuilder
    {
        public void handleChild(CoreNode child);
    }

    /**
     * This predicate decides, after the view-privilege test, which children reach the result
     * builder.
     */
    public interface GQLNodeFilter
    {
        boolean allowNode(CoreNode node);
    }

    /**
     * Lists the children of the node named by an expression and passes each viewable child that
     * the filter allows to resultBuilder. Credentials are checked before the expression, so bad
     * credentials are reported even for an empty expression.
     */
    protected void getChildrenHelper(String user, String passwd,
                                     String expression,
                                     GQLNodeFilter filter,
                                     GetChildrenResultBuilder resultBuilder) throws RemoteException
    {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try
        {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            if (expression == null || expression.equals(""))
            {
                throw new RemoteException("Expression is empty");
            }
            else
            {
                cds = CoreDataSession.open(us);
                // The dot test runs on the raw text, so any expression containing a dot is refused
                // without being evaluated.
                if (expression.indexOf(".") != -1)
                {
                    throw new RemoteException("The given expression does not evaluate to a node");
                }
                CoreNode parent = cds.getRoot().evalToNode(expression);
                if (trace.on) trace.info("Getting children of node: " + parent.toString());
                List childrenList = parent.getSortedChildren();
                Iterator it = childrenList.iterator();
                while (it.hasNext())
                {
                    CoreNode child = (CoreNode) it.next();
                    // hasViewPriv is tested first, so filters only see nodes the operator can
                    // view.
                    if (child.hasViewPriv() && filter.allowNode(child))
                    {
                        resultBuilder.handleChild(child);
                    }
                }
            }
        }
        catch (CJException ex)
        {
            throw new RemoteException(ex.getMessage());
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }

            if (cds != null)
            {
                cds.close();
            }
        }
    }

    /**
     * Returns the reference names of every viewable child, using a filter that accepts every node.
     */
    protected String[] getChildrenHelper(String user, String passwd, String expression) throws RemoteException
    {
        final List<String> childrenRefNames = new ArrayList<String>();
        GQLNodeFilter nullFilter = new GQLNodeFilter()
        {
            public boolean allowNode(CoreNode node)
            {
                return true;
            }
        };
        GetChildrenResultBuilder resultsBuilder = new GetChildrenResultBuilder() {
            public void handleChild(CoreNode child)
            {
                childrenRefNames.add(child.getReferenceName());
            }
        };

        getChildrenHelper(user, passwd, expression, nullFilter, resultsBuilder);

        // convert list to array and return
        final String[] children = new String[childrenRefNames.size()];
        return childrenRefNames.toArray(children);
    }

    /**
     * Returns one GQLNode for each viewable child in category 16. Only the filter name WEB_GEO, in
     * any letter case, is accepted. Any other name fails before authentication or opening a
     * session.
     */
    protected GQLNode[] getChildrenHelper(String user, String passwd, String expression, String filter) throws RemoteException
    {
        final List<GQLNode> childNodes = new ArrayList<GQLNode>();
        GetChildrenResultBuilder resultsBuilder = new GetChildrenResultBuilder() {
            public void handleChild(CoreNode child)
            {
                GQLNode node = new GQLNode();
                node.displayName = child.getDisplayName();
                node.referenceName = child.getReferenceName();
                // Node types 207 and 302 are both reported as "EQUIPMENT". Any other type uses the
                // name NodeType gives it.
                switch (child.getNodeType())
                {
                case 207:
                case 302:
                    node.type = "EQUIPMENT";
                    break;
                default:
                    node.type = NodeType.toString(child.getNodeType());
                }
                childNodes.add(node);
            }
        };

        if (filter.equalsIgnoreCase("WEB_GEO"))
        {
            GQLNodeFilter myFilter = new GQLNodeFilter()
            {
                public boolean allowNode(CoreNode node)
                {
                    return node.isInCategory(16);
                }
            };


            // the filter only lets geo nodes through
            getChildrenHelper(user, passwd, expression, myFilter, resultsBuilder);
            final GQLNode[] results = new GQLNode[childNodes.size()];
            return childNodes.toArray(results);
        }
        else
        {
            throw new RemoteException("The specified filter \""+filter+"\" is not supported");
        }
    }

    /**
     * Looks through the direct children of the node at eqRefPath for a trend node whose reference
     * name equals trendLogRefName, ignoring case. The path must name a viewable node in category
     * 2105344. The first matching viewable trend node is returned, or null when none matches.
     */
    protected GQLNode getNamedTrendLogHelper(String user, String passwd, String eqRefPath, String trendLogRefName)
            throws RemoteException
    {
        CoreDataSession cds = null;
        SoapUserSession us = null;

        try
        {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            if (eqRefPath == null || eqRefPath.equals(""))
            {
                throw new RemoteException("Expression is empty");
            }
            else
            {
                cds = CoreDataSession.open(us);
                if (eqRefPath.indexOf(".") != -1)
                {
                    throw new RemoteException("The given expression does not evaluate to a node");
                }

                CoreNode treeRoot = cds.getRoot().evalToNode(eqRefPath);
                if (!treeRoot.hasViewPriv())
                {
                    throw new RemoteException("Access denied to \"" + eqRefPath + "\"");
                }
                if (!treeRoot.isInCategory(2105344))
                {
                    throw new RemoteException("The specified GQL expression \""+eqRefPath+"\" is not an equipment");
                }
                List children = treeRoot.getChildren();
                GQLNode gqlNode = null;
                Iterator it = children.iterator();
                while (it.hasNext())
                {
                    CoreNode child = (CoreNode) it.next();
                    if (TrendAdapter.isTrendNode(child) && child.hasViewPriv())
                    {
                        if (child.getReferenceName().equalsIgnoreCase(trendLogRefName))
                        {
                            gqlNode = new GQLNode();
                            gqlNode.type = "TREND_LOG";
                            try
                            {
                                // Both names are measured from the child's own enclosing
                                // equipment. referenceName is the child's relative path from it,
                                // and displayName joins the display names along that path.
                                CoreNode equipment = child.findMyEquipment();
                                gqlNode.referenceName = child.getRelativePath(equipment);
                                gqlNode.displayName = getDisplayPath(child, equipment);
                            } catch (CoreNotFoundException e)
                            {
                                throw new RemoteException(e.getMessage(), e);
                            }

                            break; // our work here is done
                        }
                    }
                }

                if (trace.detail)
                {
                    if (gqlNode == null)
                    {
                        trace.info("Trend log with reference name "+
                                trendLogRefName+" does not exist in the equipment "+eqRefPath);
                    }
                    else
                    {
                        trace.info("Returning GQLNode for : "+gqlNode.referenceName);
                    }
                }
                return gqlNode;
            }
        }
        catch (CJException ex)
        {
            throw new RemoteException(ex.getMessage());
        }
        finally
        {
            if (us != null)
            {
                us.close();
            }

            if (cds != null)
            {
                cds.close();
            }
        }
    }

    /**
     * Drops the first entry of the ancestry list from node to ancestor and joins the display names
     * of the rest with " / ". For a list [A, B, C] the result is "B / C" using their display
     * names, and a single-entry list gives "".
     */
    private String getDisplayPath(CoreNode node, CoreNode ancestor)
    {
        List ancestors = node.getAncestryToNode(ancestor);
        ancestors.remove(0); // get rid of the start node
        StringBuffer buff = new StringBuffer();
        for (Iterator it = ancestors.iterator(); it.hasNext();)
        {
            CoreNode coreNode =  (CoreNode) it.next();
            buff.append(coreNode.getDisplayName());
            if (it.hasNext())
            {
                buff.append(" / ");
            }
        }

        return buff.toString();
    }

}
