package com.callazo.green.core.data;

import java.util.Comparator;

/**
 * Makes comparators that order core nodes. The sort types are:
 * <ul>
 * <li><code>int</code>: by an integer attribute (nodes without it last);</li>
 * <li><code>string</code>: by a string attribute, exactly, or for presentation ignoring case with
 *     embedded numbers compared by value ("AHU 2" before "AHU 10");</li>
 * <li><code>expression</code>: by the text a core expression gives for each node, for
 *     presentation;</li>
 * <li><code>PRESENTATION</code>: as nodes are shown, by sort value, then display name.</li>
 * </ul>
 * Ties are broken by reference name, so the order is stable between runs. Sort type names are
 * matched ignoring case; an unknown one throws IllegalArgumentException.
 */
public class ComparatorFactory
{
    private static final ComparatorFactory instance = new ComparatorFactory();

    private ComparatorFactory()
    {
    }

    public static ComparatorFactory getInstance()
    {
        return instance;
    }

    /**
     * A comparator of a sort type that needs no attribute (PRESENTATION), or of "int"/"string" by
     * the SORT / DISPLAY_NAME attribute.
     */
    public Comparator<CoreNode> getComparator(String sortType)
    {
        if ("PRESENTATION".equalsIgnoreCase(sortType))
            return PRESENTATION;
        if ("int".equalsIgnoreCase(sortType))
            return getComparator(sortType, CoreNode.SORT);
        // The one-argument "string" form sorts for presentation; the two-argument form sorts
        // exactly.
        if ("string".equalsIgnoreCase(sortType))
            return getComparator(sortType, CoreNode.DISPLAY_NAME, true);
        throw new IllegalArgumentException("Unknown sort type \"" + sortType + "\"");
    }

    public Comparator<CoreNode> getComparator(String sortType, NodeAttribute attr)
    {
        return getComparator(sortType, attr, false);
    }

    public Comparator<CoreNode> getComparator(String sortType, final NodeAttribute attr, final boolean forPresentation)
    {
        if ("int".equalsIgnoreCase(sortType))
        {
            return (n1, n2) -> {
                // A missing attribute reads as Integer.MAX_VALUE, so such nodes sort last, level
                // with a real MAX_VALUE.
                int c = Integer.compare(n1.getIntAttribute(attr, Integer.MAX_VALUE), n2.getIntAttribute(attr, Integer.MAX_VALUE));
                return c != 0 ? c : byReferenceName(n1, n2);
            };
        }
        if ("string".equalsIgnoreCase(sortType))
        {
            return (n1, n2) -> {
                String s1 = n1.getAttribute(attr);
                String s2 = n2.getAttribute(attr);
                int c = forPresentation ? compareForPresentation(s1, s2) : compareExactly(s1, s2);
                return c != 0 ? c : byReferenceName(n1, n2);
            };
        }
        // Accepted here too; the attribute is then ignored.
        if ("PRESENTATION".equalsIgnoreCase(sortType))
            return PRESENTATION;
        throw new IllegalArgumentException("Unknown sort type \"" + sortType + "\"");
    }

    /**
     * A comparator of type "expression": nodes are ordered by the value of the expression
     * evaluated from each node; a node where it cannot be evaluated sorts last.
     */
    public Comparator<CoreNode> getComparator(String sortType, final String expression)
    {
        // Only "expression" takes an expression.
        if (!"expression".equalsIgnoreCase(sortType))
            throw new IllegalArgumentException("Sort type \"" + sortType + "\" does not take an expression");
        return (n1, n2) -> {
            int c = compareForPresentation(evaluate(n1, expression), evaluate(n2, expression));
            return c != 0 ? c : byReferenceName(n1, n2);
        };
    }

    /**
     * A comparator of the values of nodes of the given node type: numerically for numeric data
     * types (unparsable values last), else for presentation.
     */
    public static Comparator<CoreNode> getComparator(short nodeType)
    {
        if (DataType.isNumericDataType(DataType.getDataType(nodeType)))
        {
            return (n1, n2) -> {
                int c = Double.compare(toNumber(n1.getValueString()), toNumber(n2.getValueString()));
                return c != 0 ? c : byReferenceName(n1, n2);
            };
        }
        return (n1, n2) -> {
            int c = compareForPresentation(n1.getValueString(), n2.getValueString());
            return c != 0 ? c : byReferenceName(n1, n2);
        };
    }

    private static double toNumber(String value)
    {
        try
        {
            // Null or unparsable values map to Double.MAX_VALUE and sort last.
            return Double.parseDouble(value.trim());
        }
        catch (RuntimeException e)
        {
            return Double.MAX_VALUE;
        }
    }

    private static final Comparator<CoreNode> PRESENTATION = (n1, n2) -> {
        int c = Integer.compare(n1.getSort(), n2.getSort());
        if (c == 0)
            c = compareForPresentation(n1.getDisplayName(), n2.getDisplayName());
        return c != 0 ? c : byReferenceName(n1, n2);
    };

    private static String evaluate(CoreNode node, String expression)
    {
        try
        {
            // A failed evaluation gives null, which compareForPresentation sorts last.
            return node.eval(expression);
        }
        catch (CoreExpressionException e)
        {
            return null;
        }
    }

    private static int byReferenceName(CoreNode n1, CoreNode n2)
    {
        return compareExactly(n1.getReferenceName(), n2.getReferenceName());
    }

    /**
     * Null sorts last.
     */
    static int compareExactly(String s1, String s2)
    {
        // Null after every string; two nulls are equal.
        if (s1 == null || s2 == null)
            return (s1 == null) ? ((s2 == null) ? 0 : 1) : -1;
        return s1.compareTo(s2);
    }

    /**
     * Ignores case and compares runs of digits by value; null sorts last.
     */
    static int compareForPresentation(String s1, String s2)
    {
        if (s1 == null || s2 == null)
            return (s1 == null) ? ((s2 == null) ? 0 : 1) : -1;
        // i and j move separately, since matching digit runs may differ in length ("007" against
        // "7").
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length())
        {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2))
            {
                int e1 = i, e2 = j;
                while (e1 < s1.length() && Character.isDigit(s1.charAt(e1)))
                    e1++;
                while (e2 < s2.length() && Character.isDigit(s2.charAt(e2)))
                    e2++;
                // Leading zeros are dropped; then the longer run is larger, else runs are compared
                // as text. Nothing is parsed, so runs of any length work: in "AHU 2" against "AHU
                // 10", "2" is shorter and comes first.
                String d1 = stripZeros(s1.substring(i, e1));
                String d2 = stripZeros(s2.substring(j, e2));
                int c = (d1.length() != d2.length()) ? Integer.compare(d1.length(), d2.length()) : d1.compareTo(d2);
                if (c != 0)
                    return c;
                i = e1;
                j = e2;
            }
            else
            {
                // Folds to upper and then lower case, so letters whose case forms do not map one
                // to one still match.
                int c = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)), Character.toLowerCase(Character.toUpperCase(c2)));
                if (c != 0)
                    return c;
                i++;
                j++;
            }
        }
        // When one string is a prefix of the other, the shorter comes first, e.g. "AHU" before
        // "AHU 1".
        int c = Integer.compare(s1.length() - i, s2.length() - j);
        // A final exact compare keeps strings that differ only by case or leading zeros from
        // tying: "007" comes before "7".
        return c != 0 ? c : s1.compareTo(s2);
    }

    private static String stripZeros(String digits)
    {
        int k = 0;
        // Stops before the last digit, so "000" keeps "0" and never becomes empty.
        while (k < digits.length() - 1 && digits.charAt(k) == '0')
            k++;
        return digits.substring(k);
    }
}
