/*
 * A JSP tag that builds a commons-collections Predicate and passes it up to the nearest enclosing
 * FilterParent tag. The predicate comes either from a ready-made Predicate given through
 * setType(Predicate), or from the type, expression and match attributes via getFilter. While the
 * body runs, nested filter tags call addFilter, which folds their predicates together with AND or
 * OR. doEndTag then ANDs that fold onto its own predicate, optionally negates the result, and
 * hands it upward. At the end, cleanup resets only childPredicates and filter; the string
 * attributes keep their values.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.web.cjx.xml.NodeExpressionFilter;
import com.callazo.green.web.coreaccess.nodefilters.ConfigTreeNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeGeoNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeNetNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeCategoryFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeTypeFilter;
import com.callazo.green.web.coreaccess.nodefilters.TrendPointNodeFilter;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.CoreMicroblockDataEntry;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.collections.functors.OrPredicate;
import org.jetbrains.annotations.NotNull;

public class TagTreeFilter extends BodyTagSupport implements FilterParent {
    private static final CJTrace trace = new CJTrace(TagTreeFilter.class);

    private String type;
    private String not;
    private String expression;
    private String match;
    private boolean andchildren;
    private Predicate filter;

    /**
     * The ready-made predicate takes priority over the string attributes. For example,
     * type="category", not="true" and two children with andchildren false give
     * Not(And(categoryFilter, Or(child1, child2))).
     */
    public int doEndTag() throws JspException {
        Predicate result = null;
        if(filter == null) {
            try {
                result = getFilter(getType(), getExpression(), getMatch());
            } catch (CJException e) {
                throw new JspException("Failed to create filter for TagTreeFilter: " + e.getMessage() , e);
            }
        } else result = filter;

        // The applier check is made on the bare predicate, before any And or Not wrapper is put
        // around it, so the instanceof test still sees the original object.
        if(result instanceof ExpressionApplier) addToParent((ExpressionApplier)result);

        // Children are always ANDed onto this tag's own predicate; andchildren only decides how
        // the children are combined with each other.
        if(childPredicates != null) result = new AndPredicate(result, childPredicates);

        // Only the exact string "true" negates the result; values such as "TRUE" or "yes" leave it
        // unchanged.
        if("true".equals(getNot())) result = new NotPredicate(result);

        // If no ancestor is a FilterParent, the predicate is dropped without any error.
        addToParent(result);

        // This must run after addToParent, because it clears childPredicates, which has already
        // been folded into the result.
        cleanup();

        return Tag.EVAL_PAGE;
    }


    /**
     * Walks up every ancestor, not just the direct parent, and stops at the first FilterParent it
     * finds.
     */
    private void addToParent(Predicate result) {
        Tag parent = getParent();
        while (parent != null) {
            if (parent instanceof FilterParent) {
                ((FilterParent)parent).addFilter(result);
                return;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Same walk as above, but it looks for an ExpressionApplierParent, which can be a different
     * ancestor from the FilterParent.
     */
    private void addToParent(ExpressionApplier applier) {
        Tag parent = getParent();
        while (parent != null) {
            if (parent instanceof ExpressionApplierParent) {
                ((ExpressionApplierParent)parent).addExpressionApplier(applier);
                return;
            }
            parent = parent.getParent();
        }
    }

    public void setType(String  type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * When this overload is used, doEndTag ignores type, expression and match until cleanup clears
     * the stored predicate.
     */
    public void setType(Predicate filter) {
        this.filter = filter;
    }

    public String getNot() {
        return not;
    }

    public void setNot(String not) {
        this.not = not;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public boolean getAndchildren() {
        return andchildren;
    }

    public void setAndchildren(boolean andchildren) {
        this.andchildren = andchildren;
    }

    /**
     * Any value other than exactly "true", including null, sets andchildren to false.
     */
    public void setAndchildren(String andchildren) {
        this.andchildren = "true".equals(andchildren);
    }

    /**
     * Stays null until the first child reports in, and doEndTag uses that null to mean there are
     * no children.
     */
    Predicate childPredicates;

    /**
     * The first child is stored as it is, and later children are left-folded: three children a, b,
     * c with andchildren false give Or(Or(a, b), c). The flag is read on each call, so its value
     * when each child is added is the one that counts.
     */
    public void addFilter(Predicate child) {
        if(childPredicates == null)
            childPredicates = child;
        else {
            if(andchildren)
                childPredicates = new AndPredicate(childPredicates, child);
            else
                childPredicates = new OrPredicate(childPredicates, child);
        }
    }
    
    /**
     * A null id is handled the same way as "type". Any other unknown id throws a CJException,
     * which doEndTag wraps in a JspException.
     */
    public Predicate getFilter(String id, String expression, String match) throws CJException {
        if("type".equals(id) || id == null) return getNodeTypeFilter(id, expression);

        if(id.equals("category"))
            return getCategoryFilter(id, expression);

        if(id.equals("geo"))
            return new NodeFilterPredicate(new NavigationTreeGeoNodeFilter(true));

        if(id.equals("geo_no_mbs"))
            return new NodeFilterPredicate(new NavigationTreeGeoNodeFilter(true, false));

        if(id.equals("net"))
            return new NodeFilterPredicate(new NavigationTreeNetNodeFilter(true));

        if(id.equals("net_no_mbs"))
            return new NodeFilterPredicate(new NavigationTreeNetNodeFilter(true, false));

        if(id.equals("config"))
            return new NodeFilterPredicate(new ConfigTreeNodeFilter(expression));

        // Objects that are not a CoreDataEntry are always rejected. For those that are, the
        // decision is left to the entry's data access layer, cast to CoreDataAccessLayer.
        if(id.equals("viewpriv")) return new Predicate() {
            public boolean evaluate(Object object) {
                if (object instanceof CoreDataEntry) {
                    CoreDataEntry coreEntry = (CoreDataEntry) object;
                    return ((CoreDataAccessLayer)coreEntry.getDataAccessLayer()).isPrivileged(coreEntry);
                }
                return false;
            }
        };

        if(id.equals("trend")) 
            return new NodeFilterPredicate(new TrendPointNodeFilter());

        if(id.equals("expression")) {
            return new CoreExpressionFilter(new NodeExpressionFilter(expression, match), expression, null);
        }

        if(id.equals("property")) {
            return makePropertyFilter(expression, match);
        }

        // The category name is converted once, when the filter is built, not each time a node is
        // evaluated.
        if(id.equals("hascatchildren")) {
            int category = NodeType.toCategory(expression);
            return new NodeFilterPredicate(new HasCategoryChildrenFilter(category));
        }

        if(id.equals("hastypechildren")) {
            short type = NodeType.toNodeType(expression);
            return new NodeFilterPredicate(new HasTypeChildrenFilter(type));
        }

        if(id.equals("simplenet_transparent")) {
            return new NodeFilterPredicate(new SimpleNetTransparent());
        }

        throw new CJException("Unknown filter type " + id + ".");
    }

    /**
     * The applier rule is chosen by comparing the expression with the toString of the two USB
     * properties. For those two, it accepts only a CoreDataEntry whose node type is 233; for every
     * other property, it accepts only a CoreMicroblockDataEntry.
     */
    @NotNull
    private Predicate makePropertyFilter(String expression, String match) {
        Predicate applierRule = null;
        ChangeProperty uspVtpProp = ChangeProperty.USB_ROUTER_ENABLED;
        ChangeProperty uspUpgProp = ChangeProperty.USB_COMM_ENABLED;
        if (uspVtpProp.toString().equals(expression) || uspUpgProp.toString().equals(expression)) {
            applierRule = new Predicate() {
                public boolean evaluate(Object object) {
                    if (object instanceof CoreDataEntry) {
                        CoreDataEntry coreEntry = (CoreDataEntry) object;

                        int nodeType = coreEntry.getCoreNode().getNodeType();

                        return (nodeType == 233);
                    }
                    return false;
                }
            };
        }
        else {
            applierRule = new Predicate() {
                public boolean evaluate(Object object) {
                    return (object instanceof CoreMicroblockDataEntry);
                }
            };
        }
        return new CorePropertyFilter(expression, match, applierRule);
    }

    /**
     * Without a comma, a single type is resolved. Otherwise each comma-separated part is resolved
     * as it stands, with no trimming, so "a, b" passes " b" to toNodeType. A NodeTypeException is
     * rethrown as a CJException that names the id.
     */
    private Predicate getNodeTypeFilter(String id, String expression) throws CJException {
        try {
            if(expression.indexOf(",") < 0) {
                int nodeType = NodeType.toNodeType(expression);
                return new NodeFilterPredicate(new NodeTypeFilter(nodeType));
            }

            String[] typeStrs = expression.split(",");
            int[] types = new int[typeStrs.length];
            for (int i=0; i < typeStrs.length; i++) {
                types[i] = NodeType.toNodeType(typeStrs[i]);
            }
            return new NodeFilterPredicate(new NodeTypeFilter(types));
        } catch (NodeType.NodeTypeException e) {
            throw new CJException("Failed to create filter type " + id, e);
        }
    }

    /**
     * Follows the same single-or-comma-list rule as getNodeTypeFilter, but resolves category names
     * and wraps a CategoryTypeException instead.
     */
    private Predicate getCategoryFilter(String id, String expression) throws CJException {
        try {
            if(expression.indexOf(",") < 0) {
                int category = NodeType.toCategory(expression);
                return new NodeFilterPredicate(new NodeCategoryFilter(category));
            }

            String[] catStrs = expression.split(",");
            int[] cats = new int[catStrs.length];
            for (int i=0; i < catStrs.length; i++) {
                cats[i] = NodeType.toCategory(catStrs[i]);
            }
            return new NodeFilterPredicate(new NodeCategoryFilter(cats));
        } catch (NodeType.CategoryTypeException e) {
            throw new CJException("Failed to create filter type " + id, e);
        }
    }

    private static class HasCategoryChildrenFilter implements NodeFilter {
        int category;

        private HasCategoryChildrenFilter(int category) {
            this.category = category;
        }

        /**
         * Allows a node exactly when hasChildrenOfCategory reports true for the category stored at
         * construction.
         */
        public boolean allowNode(CoreNode node) {
            return node.hasChildrenOfCategory(category);
        }
    }

    private static class HasTypeChildrenFilter implements NodeFilter {
        short type;

        private HasTypeChildrenFilter(short type) {
            this.type = type;
        }

        /**
         * Allows a node exactly when hasChildrenOfType reports true for the type stored at
         * construction.
         */
        public boolean allowNode(CoreNode node) {
            return node.hasChildrenOfType(type);
        }
    }

    // Decides per node type whether a node is hidden (transparent) in the simple network tree.
    private static class SimpleNetTransparent implements NodeFilter {
        /**
         * Dispatches on the node type code; any type not listed here is never transparent.
         */
        public boolean allowNode(CoreNode node) {
            short type = node.getNodeType();
            if(type == 105) return isSiteTransparent(node);
            if(type == 202) return isNetworkTransparent(node);
            if(type == 204) return isDeviceTransparent(node);
            if(type == 253) return isDriverTransparent(node);
            if(type == 603) return isCcnTableDriverTransparent();
            return false;
        }

        /**
         * Depends only on a feature flag, so every node of this type gets the same answer.
         */
        private boolean isCcnTableDriverTransparent() {
            return Feature.CCNTableInTree.isSupported();
        }

        /**
         * A network that has been scanned is never transparent. Under a parent in category 4352
         * with more than one network of the same type (the node itself included), the network is
         * transparent only if at most one of them has children in category 4352. For example,
         * three networks with two such parents give 2, so the result is false.
         */
        private boolean isNetworkTransparent(CoreNode node) {
            if(node.getAttribute(CoreNode.LAST_SCAN) != null) return false;

            if(node.getParent().isInCategory(4352)) {
                List<CoreNode> childNetworks = node.getParent().getChildrenByType(node.getNodeType());
                if(childNetworks.size() > 1) {
                    int networksWithChildren = 0;
                    for (CoreNode network : childNetworks) {
                        if(network.hasChildrenOfCategory(4352)) networksWithChildren++;
                    }
                    return networksWithChildren <= 1;
                }
            }
            return true;
        }

        /**
         * The parent is cast to CoreNetwork. The device is transparent only on a non-primary media
         * type and when it has children of type 2.
         */
        private boolean isDeviceTransparent(CoreNode node) {
            CoreNetwork netNode = (CoreNetwork) node.getParent();
            boolean isPrimaryNetwork = MediaTypeUtility.isPrimaryNetwork(netNode.getMediaType());
            return !isPrimaryNetwork && node.hasChildrenOfType((short) 2);
        }

        /**
         * A driver is transparent once its parent has been scanned.
         */
        private boolean isDriverTransparent(CoreNode node) {
            return node.getParent().getAttribute(CoreNode.LAST_SCAN) != null;
        }

        private boolean isSiteTransparent(CoreNode node) {
            boolean discovered = node.getAttribute(CoreNode.LAST_SCAN) != null;
            // Because && binds tighter than ||, TemporaryServer alone is enough. Otherwise
            // CcnDiscovery must be on and CcnMultipleGateways off.
            boolean simpleCcnDiscovery = Feature.TemporaryServer.isSupported()
                    || Feature.CcnDiscovery.isSupported() && !Feature.CcnMultipleGateways.isSupported();
            return !discovered && simpleCcnDiscovery;
        }
    }

    /**
     * Leaves type, not, expression, match and andchildren as they are, so a reused tag instance
     * keeps those attribute values.
     */
    public void cleanup() {
        childPredicates = null;
        filter = null;
    }
}
