package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The <code>GQLExpressionParser</code> class is used to interpret the
 * GQL expression syntax. This syntax is as follows:
 * <p/>
 * <b>node1/node2/node3/.Value</b>
 * <p/>
 * The {@link com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor}
 * class is used to generate this expression
 */
public class GQLExpressionParser {

    private final static String PATH_SEPARATOR = "/";
    private final static String ATTRIBUTE_SEPARATOR = ".";
    private final static String REFERENCE_NAME = "reference-name";
    /**
     * Both separators together, so the tokenizer breaks on either "/" or ".".
     */
    private static final String SEPARATOR_TOKEN = PATH_SEPARATOR + ATTRIBUTE_SEPARATOR;

    /**
     * Parses the passed expression and returns a property that matches the
     * given template <code>level</code>.
     *
     * @param immutablePropertyTemplate the node from which the expression will be parsed.
     * @param gqlExpression             the expression that will be evaluated.
     * @return returns the property or <code>null</code> if no property is found.
     */
    public static Hierarchy getProperty(final Hierarchy immutablePropertyTemplate,
                                        final String gqlExpression) {
        // Each call consumes one path segment and recurses on the rest. For example, "a/b/c" is
        // looked up as "a", then as "b/c".
        Hierarchy immutableProperty = immutablePropertyTemplate;
        StringTokenizer gqlTokenizer = new StringTokenizer(gqlExpression, PATH_SEPARATOR);

        // An empty or separator-only expression gives null rather than the starting node.
        if (gqlTokenizer.hasMoreTokens()) {
            String nextToken = gqlTokenizer.nextToken();
            immutableProperty = ExpressionParser.getChild(immutableProperty, REFERENCE_NAME, nextToken);
            if (gqlTokenizer.hasMoreTokens() && immutableProperty != null) {
                // Skips the token and its separator. This assumes the expression does not start
                // with "/"; for "/a/b" the skip would be wrong.
                int nextIndex = nextToken.length() + 1;
                return getProperty(immutableProperty, gqlExpression.substring(nextIndex));
            } else {
                return immutableProperty;
            }
        } else {
            return null;
        }

    }

    public static Object getProperty(final Object structureProperty,
                                     final String gqlExpression,
                                     final DomAbstraction abstraction) {
        return getProperty(structureProperty, gqlExpression, abstraction, false);
    }

    public static Object getProperty(final Object structureProperty,
                                     final String gqlExpression,
                                     final DomAbstraction abstraction,
                                     final boolean ignoreEndingAttribute) {
        Object property = structureProperty;

        // Tokenize the GQL expression into parts and process each individual part
        // Include the token delimiters "." and "/" so we can handle the case when
        // someone puts an attribute in the middle of the lookup (which is not legal)
        StringTokenizer st = new StringTokenizer(gqlExpression, SEPARATOR_TOKEN, true);
        boolean sawAttributeSeparator = false;

        // The walk stops as soon as a lookup returns null, so a missing node anywhere gives null.
        while (st.hasMoreElements() && property != null) {
            String part = (String) st.nextElement();

            // If we are moving to another entity .... move on and continue
            if (part.equals(PATH_SEPARATOR)) {
                sawAttributeSeparator = false;
                continue;
            }

            // If we find the attribute separator, we have two options now.
            // Look for the next entity via reference-name separator
            // or get the value of the attribute.
            else if (part.equals(ATTRIBUTE_SEPARATOR)) {
                sawAttributeSeparator = true;
                continue;
            }

            // If we see the attribute separator, but this is not an attribute ... we
            // need to see if we are ignoring the attribute as the end of this exp
            else if (sawAttributeSeparator) {
                // With ignoreEndingAttribute, a trailing ".attr" is skipped and the node itself is
                // returned. For example, "a/b.Value" gives node b.
                if (ignoreEndingAttribute) {
                    continue;
                } else {
                    // Attribute reads belong to getPropertyValue; here they are an error unless
                    // they are being ignored.
                    throw new RuntimeException("Illegal GQL expression. getProperty trying to access an attribute '" + part + "'. Use getPropertyValue instead.");
                }
            }
            // Special case parent moves to go "backward" in the hierarchy
            // It is up to the abstraction ... I suppose .... to decide
            // that no such parent exists ... in the case of hitting the
            // root or something of that sort.
            else if ("~parent".equals(part)) {
                property = abstraction.getParent(property);
            }
            // We have received a name of a reference-name ... looks like we have got
            // to go looking for it.
            else {
                property = getChild(property, part, abstraction);
            }
        }
        return property;
    }

    public static String getPropertyValue(final ImmutableProperty structureProperty,
                                          final String gqlExpression,
                                          final DomAbstraction abstraction) {
        Object property = structureProperty;

        // Tokenize the GQL expression into parts and process each individual part
        // Include the token delimiters "." and "/" so we can handle the case when
        // someone puts an attribute in the middle of the lookup (which is not legal)
        StringTokenizer st = new StringTokenizer(gqlExpression, SEPARATOR_TOKEN, true);
        boolean sawAttributeSeparator = false;

        while (st.hasMoreElements() && property != null) {

            // Grab the next element
            String part = (String) st.nextElement();

            // If we are moving to another entity .... move on and continue
            if (part.equals(PATH_SEPARATOR)) {
                sawAttributeSeparator = false;
                continue;
            }

            // If we find the attribute separator, we have two options now.
            // Look for the next entity via reference-name separator
            // or get the value of the attribute.
            else if (part.equals(ATTRIBUTE_SEPARATOR)) {
                sawAttributeSeparator = true;
                continue;
            }

            // A part following the attribute separator names an attribute of the
            // current property
            if (sawAttributeSeparator) {
                // We will ignore the entire balance of the given expression and return
                // the value of the named attribute.
                return abstraction.getAttribute(property, part);
            }

            // Special case parent moves to go "backward" in the hierarchy.
            // It is up to the abstraction ... I suppose
            // .... to decide that no such parent exists ... in the case of hitting
            // the root or something of that sort.
            else if ("~parent".equals(part)) {
                property = abstraction.getParent(property);
            }
            // We have received a name of a reference-name ... looks like we have got
            // to go looking for it.
            else {
                property = getChild(property, part, abstraction);
            }
        }
        // With no attribute part, the value of the node that was reached is returned.
        return (property == null) ? null : abstraction.getValue(property);
    }

    /*
    * Returns the child reference-name that loosely matches the given gqlToken.
    * If no such reference-name is found, then null is returned. The startingProperty
    * is used as the base property from which the lookup will be performed.
    */
    private static Object getChild(final Object startingProperty,
                                   final String gqlToken,
                                   final DomAbstraction abstraction) {
        Object parent = startingProperty;
        Object currentResult = null;

        // The abstraction must not return null here.
        List children = abstraction.getChildren(parent);
        Iterator walker = children.iterator();

        // Walk through the children of the given property and look at the reference-name attributes.
        // Find one that matches and return that property.  If none matches, this will
        // return a null from this method.
        while (walker.hasNext() && currentResult == null) {
            currentResult = walker.next();
            // A child without a reference-name gives null and is treated as not matching.
            String referenceName = abstraction.getAttribute(currentResult, REFERENCE_NAME);

            // If this does not match, lets look for a better match.
            if (referenceName == null || !referenceName.equalsIgnoreCase(gqlToken)) {
                currentResult = null;
            }
        }

        return currentResult;
    }

    ///
    /// Inner classes
    ///

    /**
     * The abstraction needed to allow getProperty and getPropertyValue to
     * lookup values within any tree structure.
     *
     * @see ExpressionParser
     */
    public interface DomAbstraction {
        /**
         * Gets the immediate children for the passed in structure property.
         *
         * @param parent Object for which children are to be found.
         * @return the children.
         */
        List getChildren(Object parent);

        /**
         * Gets a String attribute at a given level.
         *
         * @param property      to search on.
         * @param attributeName String name of the requested attribute.
         * @return the value.
         */
        String getAttribute(Object property, String attributeName);

        /**
         * Gets a String representation of the value.
         *
         * @param property to search on.
         * @return the value.
         */
        String getValue(Object property);

        /**
         * Gets the parent for the passed in Object.
         *
         * @param property for which the parent is to be found.
         * @return the parent Object.
         */
        Object getParent(Object property);
    }
}
