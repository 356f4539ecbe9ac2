/*
 * Parses an href once, in the constructor, into five parts that the getters then return; nothing
 * changes them afterwards. The constructor picks the script-call parser by a case-insensitive
 * "javascript:" prefix, and otherwise the query parser if a '?' is present. An href with neither,
 * or a null href, leaves every part null. Both parsers pass values through emptyToNull, so blank
 * parts become null and the rest are trimmed.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation target of a map area's href. Two forms are read:
 * <ul>
 * <li>a script call, e.g. <code>javascript:navigate('#ahu1', 'view', 'graphics', 'default', 'main')</code>:
 * its quoted arguments are, in order, expression, action, action category, instance and facet;</li>
 * <li>a query, e.g. <code>page.jsp?expression=#ahu1&amp;action=view&amp;category=graphics</code>,
 * with the keys expression, action, category, instance and facet.</li>
 * </ul>
 * Parts that are absent or empty are null.
 */
public class HrefInfo {
    private String expression;
    private String action;
    private String actionCategory;
    private String instance;
    private String facet;

    public HrefInfo(String href) {
        if (href == null) {
            return;
        }
        // Trimming comes before the prefix test so leading spaces do not hide the "javascript:"
        // prefix.
        href = href.trim();
        if (href.toLowerCase().startsWith("javascript:")) {
            parseScriptCall(href);
        } else if (href.indexOf('?') >= 0) {
            // Only the text after the first '?' is read, so "page.jsp?action=view" is parsed as
            // "action=view" and the path is dropped.
            parseQuery(href.substring(href.indexOf('?') + 1));
        }
    }

    private void parseScriptCall(String href) {
        int open = href.indexOf('(');
        int close = href.lastIndexOf(')');
        // Without a '(' or with ')' before '(', nothing is read and all parts stay null.
        if (open < 0 || close < open) {
            return;
        }
        List arguments = new ArrayList();
        String argumentText = href.substring(open + 1, close);
        int index = 0;
        // Only quoted text counts as an argument; commas, spaces and unquoted words are skipped.
        // An argument ends at the next matching quote character, so "'a', \"b'c\"" gives a and
        // b'c.
        while (index < argumentText.length()) {
            char c = argumentText.charAt(index);
            if (c == '\'' || c == '"') {
                int end = argumentText.indexOf(c, index + 1);
                if (end < 0) {
                    // An unclosed quote ends the scan, but any arguments found before it are still
                    // used.
                    break;
                }
                arguments.add(argumentText.substring(index + 1, end));
                index = end + 1;
            } else {
                index++;
            }
        }
        // Arguments map to parts by position; with fewer than five, the later parts stay null, and
        // any extra arguments are ignored.
        expression = argument(arguments, 0);
        action = argument(arguments, 1);
        actionCategory = argument(arguments, 2);
        instance = argument(arguments, 3);
        facet = argument(arguments, 4);
    }

    private void parseQuery(String query) {
        // Splits on "&" or on the escaped "&amp;", so "expression=#ahu1&amp;action=view" gives two
        // pairs.
        String[] pairs = query.split("&(amp;)?");
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            if (equals < 0) {
                continue;
            }
            // Keys match case-sensitively and are not trimmed, and values are not URL-decoded.
            // Unknown keys are ignored, and a repeated key keeps its last value.
            String key = pairs[i].substring(0, equals);
            String value = emptyToNull(pairs[i].substring(equals + 1));
            if ("expression".equals(key)) {
                expression = value;
            } else if ("action".equals(key)) {
                action = value;
            } else if ("category".equals(key)) {
                actionCategory = value;
            } else if ("instance".equals(key)) {
                instance = value;
            } else if ("facet".equals(key)) {
                facet = value;
            }
        }
    }

    private static String argument(List arguments, int index) {
        return index < arguments.size() ? emptyToNull((String) arguments.get(index)) : null;
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    public String getExpression() {
        return expression;
    }

    public String getAction() {
        return action;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public String getInstance() {
        return instance;
    }

    public String getFacet() {
        return facet;
    }
}
