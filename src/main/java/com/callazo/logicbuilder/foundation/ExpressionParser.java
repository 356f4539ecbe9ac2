/*
 * Evaluates slash-separated path expressions against a Hierarchy tree and returns either the final
 * node or its text or attribute value, optionally creating missing nodes along the way.
 * breakUpExpression turns each segment into one of four SubExpression kinds, and evaluateInternal
 * runs them in order, feeding each resolved node into the next segment. Each sub-expression stores
 * the node it resolved, so getValue and setValue act on whatever the most recent evaluate call
 * found. The public getChild overloads perform the child searches, either by position among
 * same-named children or by attribute value.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Gives the ability to parse things like a path expression
 */
public class ExpressionParser {
    /**
     * Used as a StringTokenizer delimiter set, so empty segments are dropped: "a//b" splits like
     * "a/b", and a leading or trailing slash adds no segment.
     */
    public static final String SEPARATOR_TOKEN = "/";

    private static final String SINGLE_QUOTE_TOKEN = "'";
    private static final char ATTRIBUTE_TOKEN = '@';
    private static final char OPEN_BRACKET_TOKEN = '[';
    private static final char CLOSE_BRACKET_TOKEN = ']';
    private static final char EQUALS_TOKEN = '=';

    /**
     * Pairs the node reached with the sub-expression evaluated last; when the walk stops early,
     * the node is null and the sub-expression is the one that found nothing.
     */
    private static class EvaluationResults {
        private Hierarchy currentNode;
        private SubExpression lastSubExpression;

        public EvaluationResults(Hierarchy currentNode, SubExpression lastSubExpression) {
            this.currentNode = currentNode;
            this.lastSubExpression = lastSubExpression;
        }

        public Hierarchy getCurrentNode() {
            return currentNode;
        }

        public SubExpression getLastSubExpression() {
            return lastSubExpression;
        }
    }

    /**
     * Callers must run evaluate before getValue or setValue, since both act on the node stored by
     * evaluate; they give null or false when that node is null.
     */
    private interface SubExpression {
        public Hierarchy evaluate(Hierarchy hierarchy, boolean createIfNotFound);

        public String getValue();

        public boolean setValue(String value);
    }

    /**
     * Plain segment such as "child" that resolves through hierarchy.getChild, and through
     * createChild when the child is missing and creation is allowed.
     */
    private static class StraightPathExpression implements SubExpression {
        private String expression;
        private Hierarchy currentHierarchy;

        public StraightPathExpression(String expression) {
            this.expression = expression;
        }

        public Hierarchy evaluate(Hierarchy hierarchy, boolean createIfNotFound) {
            currentHierarchy = hierarchy.getChild(expression);
            if (currentHierarchy == null && createIfNotFound) {
                currentHierarchy = hierarchy.createChild(expression);
            }
            return currentHierarchy;
        }

        public String getValue() {
            if (currentHierarchy == null) {
                return null;
            } else {
                return currentHierarchy.getValue();
            }
        }

        public boolean setValue(String value) {
            if (currentHierarchy == null) {
                return false;
            } else {
                currentHierarchy.setValue(value);
                return true;
            }
        }
    }

    private static class IndexedPathExpression implements SubExpression {
        private Hierarchy currentHierarchy = null;
        private String expression;
        private int index;

        /**
         * Splits "item[2]" into child name "item" and index 2; a missing ']' makes substring
         * throw, and a non-numeric index makes Integer.parseInt throw NumberFormatException.
         */
        public IndexedPathExpression(String expression) {
            int indexOfOpenBracket = expression.indexOf(OPEN_BRACKET_TOKEN);

            String childName = expression.substring(0, indexOfOpenBracket);

            int indexOfCloseBracket = expression.indexOf(CLOSE_BRACKET_TOKEN);
            String numberAtString =
                    expression.substring(indexOfOpenBracket + 1, indexOfCloseBracket);

            index = Integer.parseInt(numberAtString);

            this.expression = childName;
        }

        /**
         * With creation allowed, the loop keeps adding children with the segment's name and
         * repeating the indexed search until that position exists. For example, with two "item"
         * children and index 4, the search succeeds after three more are added.
         */
        public Hierarchy evaluate(Hierarchy hierarchy, boolean createIfNotFound) {
            currentHierarchy = getChild(hierarchy, expression, index);
            if (currentHierarchy == null && createIfNotFound) {
                while (currentHierarchy == null) {
                    hierarchy.createChild(expression);
                    currentHierarchy = getChild(hierarchy, expression, index);
                }
            }
            return currentHierarchy;
        }

        public String getValue() {
            if (currentHierarchy == null) {
                return null;
            } else {
                return currentHierarchy.getValue();
            }
        }

        public boolean setValue(String value) {
            if (currentHierarchy == null) {
                return false;
            } else {
                currentHierarchy.setValue(value);
                return true;
            }
        }
    }

    private static class AttributeExpression implements SubExpression {
        private String hierarchyName;
        private String attribute;
        private Hierarchy currentHierarchy;

        public AttributeExpression(String expression) {
            int indexOfOpenBracket = expression.indexOf(OPEN_BRACKET_TOKEN);
            // The search for ']' begins at '[', so a ']' that comes earlier in the token is not
            // taken as the closing bracket.
            int indexOfCloseBracket = expression.indexOf(CLOSE_BRACKET_TOKEN, indexOfOpenBracket);
            if (indexOfOpenBracket == -1 || indexOfCloseBracket == -1) {
                throw new RuntimeException("Invalid attribute expression: " + expression
                        + ". Could not find matching brackets.");
            }
            hierarchyName = expression.substring(0, indexOfOpenBracket);
            // The +2 skips both '[' and the '@' that interpretSubExpression required, so this
            // assumes the '@' comes right after the bracket.
            attribute = expression.substring(indexOfOpenBracket + 2, indexOfCloseBracket);
        }

        public Hierarchy evaluate(Hierarchy hierarchy, boolean createIfNotFound) {
            currentHierarchy = hierarchy.getChild(hierarchyName);
            if (currentHierarchy == null && createIfNotFound) {
                currentHierarchy = hierarchy.createChild(hierarchyName);
            }
            return currentHierarchy;
        }

        public String getValue() {
            if (currentHierarchy == null) {
                return null;
            } else {
                return currentHierarchy.getAttribute(attribute);
            }
        }

        public boolean setValue(String value) {
            if (currentHierarchy == null) {
                return false;
            } else {
                currentHierarchy.setAttribute(attribute, value);
                return true;
            }
        }
    }

    private static class SpecificAttributeExpression implements SubExpression {
        private String hierarchyName;
        private String attribute;
        private String soughtAttributeValue;
        private Hierarchy currentHierarchy;

        public SpecificAttributeExpression(String expression) {
            int indexOfOpenBracket = expression.indexOf(OPEN_BRACKET_TOKEN);
            int indexOfCloseBracket = expression.indexOf(CLOSE_BRACKET_TOKEN, indexOfOpenBracket);
            if (indexOfOpenBracket == -1 || indexOfCloseBracket == -1) {
                throw new RuntimeException("Invalid (specific) attribute expression: " + expression
                        + ". Could not find matching brackets.");
            }

            hierarchyName = expression.substring(0, indexOfOpenBracket);
            // Worked example: "row[@id='7']" gives hierarchyName "row", tempAttribute "id='7'",
            // then attribute "id" and a sought value of "'7'".
            String tempAttribute = expression.substring(indexOfOpenBracket + 2, indexOfCloseBracket);
            int indexOfEqualsToken = tempAttribute.indexOf(EQUALS_TOKEN);
            if (indexOfEqualsToken == -1) {
                throw new RuntimeException("Invalid (specific) attribute expression: No equal sign");
            }
            attribute = tempAttribute.substring(0, indexOfEqualsToken);
            soughtAttributeValue = tempAttribute.substring(indexOfEqualsToken + 1);
            // Only values wrapped in single quotes lose them ("'7'" becomes "7"); an unquoted
            // value like 7 is compared exactly as written.
            if (soughtAttributeValue.startsWith(SINGLE_QUOTE_TOKEN)
                    && soughtAttributeValue.endsWith(SINGLE_QUOTE_TOKEN)) {
                soughtAttributeValue =
                        soughtAttributeValue.substring(1, soughtAttributeValue.length() - 1);
            }
        }

        public Hierarchy evaluate(Hierarchy hierarchy, boolean createIfNotFound) {
            // An empty name, as in "[@id='7']", matches any child whose attribute fits, whatever
            // its name.
            if (hierarchyName == null || hierarchyName.equals("")) {
                currentHierarchy = getChild(hierarchy, attribute, soughtAttributeValue);
            } else {
                currentHierarchy =
                        getChild(hierarchy, hierarchyName, attribute, soughtAttributeValue);
            }
            // The created child gets the sought attribute straight away, so evaluating the same
            // expression again finds this child instead of adding another.
            if (currentHierarchy == null && createIfNotFound) {
                currentHierarchy = hierarchy.createChild(hierarchyName);
                currentHierarchy.setAttribute(attribute, soughtAttributeValue);
            }
            return currentHierarchy;
        }

        public String getValue() {
            if (currentHierarchy == null) {
                return null;
            } else {
                return currentHierarchy.getValue();
            }
        }

        public boolean setValue(String value) {
            if (currentHierarchy == null) {
                return false;
            } else {
                currentHierarchy.setValue(value);
                return true;
            }
        }
    }

    /**
     * Returns an empty list for null input. Every segment is parsed before anything is traversed,
     * so a malformed segment throws before any node is created.
     */
    private static List breakUpExpression(String expression) {
        List subExpressions = new LinkedList();

        if (expression != null) {
            StringTokenizer tokenizer = new StringTokenizer(expression, SEPARATOR_TOKEN, false);
            while (tokenizer.hasMoreElements()) {
                String token = (String) tokenizer.nextElement();
                SubExpression sub = interpretSubExpression(token);
                subExpressions.add(sub);
            }
        }

        return subExpressions;
    }

    /**
     * Checks run in a fixed order: no '[' gives a plain path, '[' without '@' gives an index, and
     * '@' gives an attribute form, which becomes the specific-value form if '=' appears anywhere
     * in the token.
     */
    private static SubExpression interpretSubExpression(String token) {

        int indexOfBracket = token.indexOf(OPEN_BRACKET_TOKEN);
        if (indexOfBracket == -1) {
            return new StraightPathExpression(token);
        } else {
            int indexOfAttributeToken = token.indexOf(ATTRIBUTE_TOKEN);
            if (indexOfAttributeToken == -1) {
                return new IndexedPathExpression(token);
            } else {
                int indexOfEquals = token.indexOf(EQUALS_TOKEN);
                if (indexOfEquals != -1) {
                    return new SpecificAttributeExpression(token);
                }
                return new AttributeExpression(token);
            }
        }
    }

    /**
     * Returns null if the expression has no segments, or if the walk stopped at a missing node,
     * because the last sub-expression then holds no node.
     */
    public static String evaluate(Hierarchy startingNode, String expression,
            boolean createIfNotFound) {
        String value = null;
        EvaluationResults results = evaluateInternal(startingNode, expression, createIfNotFound);
        if (results != null) {
            SubExpression subExpression = results.getLastSubExpression();
            if (subExpression != null) {
                value = subExpression.getValue();
            }
        }
        return value;
    }

    /**
     * An expression with no segments, such as "" or "/", yields null rather than startingNode.
     */
    public static Hierarchy evaluateToHierarchy(Hierarchy startingNode, String expression,
            boolean createIfNotFound) {
        Hierarchy node = null;
        EvaluationResults results = evaluateInternal(startingNode, expression, createIfNotFound);
        if (results != null) {
            node = results.getCurrentNode();
        }
        return node;
    }

    private static EvaluationResults evaluateInternal(Hierarchy startingNode, String expression,
            boolean createIfNotFound) {
        EvaluationResults results = null;

        Hierarchy currentNode = startingNode;
        SubExpression lastSubExpression = null;
        List expressionPortions = breakUpExpression(expression);
        // Results stay null when there are no segments; both public methods read that as "no
        // result".
        if (expressionPortions.size() != 0) {
            Iterator iterator = expressionPortions.iterator();

            // Stops at the first segment that yields null, so later segments are never evaluated.
            // With creation allowed, each segment adds what is missing and the walk goes on. A
            // null startingNode skips the loop and yields a null node and a null sub-expression.
            while (iterator.hasNext() && currentNode != null) {
                SubExpression currentSubExpression = (SubExpression) iterator.next();
                currentNode = currentSubExpression.evaluate(currentNode, createIfNotFound);
                lastSubExpression = currentSubExpression;
            }
            results = new EvaluationResults(currentNode, lastSubExpression);
        }
        return results;
    }

    /**
     * Index is zero-based and counts only children with the given name. For children [a, b, a, a]
     * with name "a" and index 1, the counter reaches 0 at the first child, skips b, and reaches 1
     * at the third child, which is returned. The result is null if there are fewer matches.
     */
    public static Hierarchy getChild(Hierarchy hierarchy, String name, int soughtIndex) {
        int matchingIndex = -1;
        Hierarchy child = null;
        for (Iterator iterator = hierarchy.getChildren().iterator();
                iterator.hasNext() && child == null; ) {
            child = (Hierarchy) iterator.next();
            if (child.getName().equals(name)) {
                // The counter starts at -1, so the pre-increment makes the first match index 0.
                if (++matchingIndex != soughtIndex) {
                    child = null;
                }
            } else {
                child = null;
            }
        }
        return child;
    }

    /**
     * Returns the first child, in getChildren order, that has both the name and the attribute
     * value; a child lacking the attribute never matches, so a null sought value finds nothing.
     */
    public static Hierarchy getChild(Hierarchy hierarchy, String name, String attribute,
            String soughtAttributeValue) {
        Hierarchy child = null;
        String value;
        for (Iterator iterator = hierarchy.getChildren().iterator();
                iterator.hasNext() && child == null; ) {
            child = (Hierarchy) iterator.next();
            if (child.getName().equals(name)) {
                value = child.getAttribute(attribute);
                if (value == null || !value.equals(soughtAttributeValue)) {
                    child = null;
                }
            } else {
                child = null;
            }
        }
        return child;
    }

    /**
     * Same attribute test as the overload above, but the child's name is ignored, so the first
     * child with the matching attribute value is returned.
     */
    public static Hierarchy getChild(Hierarchy hierarchy, String attribute,
            String soughtAttributeValue) {
        Hierarchy child = null;
        String value;
        for (Iterator iterator = hierarchy.getChildren().iterator();
                iterator.hasNext() && child == null; ) {
            child = (Hierarchy) iterator.next();
            value = child.getAttribute(attribute);
            if (value == null || !value.equals(soughtAttributeValue)) {
                child = null;
            }
        }
        return child;
    }

}
