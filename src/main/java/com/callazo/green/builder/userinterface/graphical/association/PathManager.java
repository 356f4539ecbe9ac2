/*
 * Builds a slash-separated path for a JDOM element from the REF attributes of the element and its
 * ancestors, up to the element named ROOT. A REF starting with '#' is global: it is returned as
 * is, or it ends the climb and the "/trees/" prefix is left off.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import org.jdom.Element;

public class PathManager {
    private static char SEPARATOR_CHAR = '/';

    public static String getPath(Element node) {
        if (node == null) return null;
        // A null node gives a null path.
        String referenceName = node.getAttributeValue("REF");
        if (isGlobal(referenceName)) return referenceName;

        StringBuffer buffer = new StringBuffer(referenceName);
        Element parent = (Element) node.getParent();
        // For ROOT > a(REF=x) > b(REF=y), b yields "/trees/x/y"; if x were "#g" the climb would
        // stop at a and give "#g/y".
        while (!isRoot(parent) && !isGlobal(referenceName)) {
            referenceName = parent.getAttributeValue("REF");
            buffer.insert(0, referenceName + SEPARATOR_CHAR);
            parent = (Element)parent.getParent();
        }
        if (!isGlobal(referenceName)) buffer.insert(0, SEPARATOR_CHAR + "trees" + SEPARATOR_CHAR);
        return buffer.toString();
    }

    public static boolean isGlobal(String referenceName) {
        // The reference must be non-null, so every element on the path needs a REF attribute.
        return referenceName.startsWith("#");
    }

    private static boolean isRoot(Element node) {
        return node.getName().equals("ROOT");
    }
}
