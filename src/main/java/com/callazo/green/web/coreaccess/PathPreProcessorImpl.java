package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A class to process expressions based on a base node.  It tries to locate child nodes immediately so that it may
 * shorten the path for the PrimitiveAssociation by supplying a base node other than the ProxyFactory base node.  Thus,
 * it is given the ProxyFactory base node and an expression.  From these two items, it determines the base node for the
 * PrimitiveAssociation and the remaining path based on that base node.
 * <p>
 * This class assumes that the children in any expression starting from the base node will be in the children of the
 * base node.  This is common as the children of the base node are often selected to define references/proxies.  The
 * paths should always work, but if a child of the start of the path is not a child of the designated base node, then
 * the full path of the object is returned by simplifyPath() and the base node supplied to the constructor.  This
 * allows the PrimitiveAssociation (PA) to do its processing exactly as it was originally designed and tested with no
 * ill effects.
 * <p>
 * The Actual ValueBinder (AVB) requires a path and a base node in order to properly run its expression.  Both of
 * these quantities are supplied by simplifyPath().
 */
public class PathPreProcessorImpl implements PathPreProcessor
{
    /**
     * Fixed at construction from where.getPath(); simplifyPath() compares every incoming
     * expression against this prefix, so it reflects the node's path at that moment only.
     */
    private final String locPath;  //The base path for this class instance

    /**
     * Filled lazily on the first simplifyPath() call, keyed by each child's reference name. If two
     * children share a name, the later one in getChildren() order wins.
     */
    private final Map<String, CoreNode> childrenByName = new HashMap<>();

    private final CoreNode where;  //The base CoreNode for this class instance

    public PathPreProcessorImpl(CoreNode where)
    {
        this.where = where;
        locPath = where.getPath();
    }

    /**
     * Initialize the map of child names to child nodes.  This is only done once.
     */
    private void initChildList()
    {
        // The map itself is the lock, so concurrent first calls fill it only once. A base node
        // with no children leaves it empty, and every later call scans the children again.
        synchronized(childrenByName)
        {
            if (childrenByName.isEmpty())
            {
                where.getChildren().forEach(c -> childrenByName.put(c.getReferenceName(), c));
            }
        }
    }

    /**
     * Returns whether the given node is the base node of this class instance or is a child of the base node.  Makes
     * the assumption that the first item of any given path is a child of the base node for this class instance.  If
     * this were not true, it would not be acceptable to use this information to change the expression and base node for
     * the given path and base node from the ProxyFactory.  If that were to be done, the AVB would not be able to
     * properly find the first immediate child node and resolve the path.  Both the first immediate node and the rest of
     * the path has to be determined at AVB construction instead of during operation of the AVB.
     *
     * @param node  the CoreNode to hold for possible use as a base node for an AVB.
     *
     * @return  true if one can accept node as a base node for an AVB creation.
     */
    public boolean isCachedNode(CoreNode node)
    {
        // Only the base node or a direct child qualifies; a grandchild or a node with no parent
        // returns false.
        return node.equals(where) ||
               (node.getParent() != null && node.getParent().equals(where));
    }

    /**
     * Return the held CoreNode
     *
     * @return  the held CoreNode
     */
    public CoreNode getWhere()
    {
        return where;
    }

    /**
     * Given the path and the base node passed to this class at construction, do our best to convert those two items
     * into a base node for the AVB and the remaining path suitable for entry into an AVB.  If any item of the passed
     * path is not a child and we get to it, then the original base node and full path is returned.
     *
     * @param  expression  the expression string sent to AVB, which sent it to this method.
     *
     * @return  a pair consisting of the base node of the AVB and the remaining path (base node to the end).
     */
    @Override @NotNull
    public SimplifiedPath simplifyPath(String expression)
    {
        // Must run before any lookup in getExpressionFromRelativePath(), which reads
        // childrenByName without locking.
        initChildList();
        // Everything before the last '#' is dropped but the '#' itself is kept, so "a#b/c" becomes
        // "#b/c". The result then fails isRelative() unless it matches locPath.
        expression = trimToLastGlobal(expression);  //remove any global prefix
        if (expression.equals(locPath))
        {
            return new SimplifiedPath(where, "");  //we have the base, return it with empty expression.
        }
        // Checking for the "/" separator keeps a sibling like "/x/ab" from matching a base of
        // "/x/a". The separator is dropped, so "/x/a/c/d" becomes "c/d".
        if (expression.startsWith(locPath + "/"))
        {
            return getExpressionFromRelativePath(expression.substring(locPath.length() + 1));
        }
        // Here the '.' is kept, so "/x/a.value" becomes ".value". The first-child name is then
        // empty, which normally finds no child and falls back to the base node.
        if (expression.startsWith(locPath + "."))
        {
            return getExpressionFromRelativePath(expression.substring(locPath.length()));
        }
        // Relative paths are taken to start at the base node and are passed on unchanged.
        if (isRelative(expression))
        {
            return getExpressionFromRelativePath(expression);
        }

        //the given path is either an absolute path or is not rooted on the same base node.  In either case return the
        //original base node and expression.
        return new SimplifiedPath(where, expression);  //use original base node and assume we need the entire expression
    }

    /**
     * Trim off any global path item, which is any string of characters before the last #.
     *
     * @param expression  given expression.
     *
     * @return  given expression with any global part removed.
     */
    @NotNull
    private String trimToLastGlobal(String expression)
    {
        int i = expression.lastIndexOf("#");  //trim to global if necessary.
        // Uses i > 0, not >= 0, so an expression that starts with '#' and has no later '#' is left
        // intact.
        if (i > 0)
        {
            expression = expression.substring(i);  //set to latest global contents.
        }
        return expression;
    }

    /**
     * Determine the first child name of the given path based on either a / or a . terminator.
     *
     * @param expression  the given full path.
     *
     * @return  the non-delimiter portion of the expression path up to the first terminator or the entire expression if
     * no terminator is found.
     */
    @NotNull
    private String getFirstChildName(String expression)
    {
        // A '/' anywhere wins over an earlier '.'. For "a.b/c" the name is "a.b", not "a".
        int i = expression.indexOf("/");
        if (i > -1)
        {
            return expression.substring(0, i);
        }
        i = expression.indexOf(".");
        if (i > -1)
        {
            return expression.substring(0, i);
        }

        return expression;
    }

    /**
     * Determine if a path is rooted at the held CoreNode (i.e. relative to the CoreNode) if the path does not begin
     * with / or #.
     *
     * @param expression  a path in question as to whether it is relative.
     *
     * @return  true if the given path is relative
     */
    private boolean isRelative(String expression)
    {
        // An empty expression counts as relative.
        return (!(expression.startsWith("/") ||
                  expression.startsWith("#")));
    }

    /**
     * Determine the base node and the remaining path from the base node based on the given relative path.  We assume
     * that the first item in the relative path is directly known as the name of a child of a cached node.  We would
     * like to use this cached node as the base for the AVB in order to chop off all the parts of the path up to the
     * matching child of the child.  Falling back from that assumption, if that assumption is not met, we fall back to
     * the base node given to this class at construction and fall all the way back to the path as returned by
     * AVB.getPath(), which is the original AVB implementation of creating paths.
     *
     * @param expression  the given original full path from a PA matching the held base node path.
     *
     * @return  a pair with the base node and remaining path based on the base node.
     */
    private SimplifiedPath getExpressionFromRelativePath(String expression)
    {
        // Returns the whole expression when it has no '/' or '.', so a bare child name matches
        // that child with an empty remaining path.
        String name = getFirstChildName(expression);
        CoreNode newBase = childrenByName.get(name);   //see if it is a node we can use as a base.
        if (newBase != null)  //we found the child we can use as a new base
        {
            // What remains keeps a leading '.', so "c.value" on child c gives ".value". Only a
            // leading '/' is stripped below.
            String newExpr = expression.substring(name.length());  //remove base part of path
            if (newExpr.startsWith("/"))
            {
                newExpr = newExpr.substring(1);  //remove any starting / from our subsetted expression
            }
            // The third argument marks both results of this method, unlike the two-argument
            // results built in simplifyPath().
            return new SimplifiedPath(newBase, newExpr, true);
        }
        //we were not able to find a valid base node.  Return the existing base node and the expression as it was in
        //the original implementation of AVB.
        return new SimplifiedPath(where, expression, true);
    }
}
