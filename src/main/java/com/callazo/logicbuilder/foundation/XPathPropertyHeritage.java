/*
 * Builds XPath-like paths of name[@reference-name='…'] steps joined by '/', either as a
 * HeritageVisitor fed one property at a time or, statically, by walking a JDOM element up to a
 * given ancestor. As a visitor it keeps one shared buffer: starting clears it, each accepted
 * visitedProperty call prepends a step, and getXPath reads the result.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import org.jdom.Element;

public class XPathPropertyHeritage implements ImmutableProperty.HeritageVisitor {
    private StringBuffer buffer = new StringBuffer();
    /**
     * Compared by identity in visitedProperty; when this property is reached it adds no step.
     */
    private ImmutableProperty topMostProperty;
    private boolean includeRoot;

    public XPathPropertyHeritage(boolean includeRoot) {
        this.includeRoot = includeRoot;
    }

    public XPathPropertyHeritage(ImmutableProperty topMostProperty, boolean includeRoot) {
        this.topMostProperty = topMostProperty;
        this.includeRoot = includeRoot;
    }

    public void starting() {
        buffer.delete(0, buffer.length());
    }

    public boolean visitedProperty(Hierarchy property, boolean isRoot) {
        if (isRoot && !includeRoot)
            return false;
        if (topMostProperty == property)
            return false;
        // properties are visited from the leaf upwards, so each portion is prepended
        String myXPathPortion = property.getName() + "[@reference-name='" + property.getAttribute("reference-name") + "']";
        if (buffer.length() != 0) {
            // The separator goes only between steps, so a single step has no leading '/'; e.g.
            // leaf x visited before parent p gives p[…]/x[…].
            buffer.insert(0, '/');
        }
        buffer.insert(0, myXPathPortion);
        return true;
    }

    public String getXPath() {
        return buffer.toString();
    }

    public static String generateXPath(Element relativeParent, Element sourceElement) {
        Element element = sourceElement;
        String xPath = element.getName() + "[@reference-name='" + element.getAttributeValue("reference-name") + "']";
        // The relativeParent's own step is prepended before the loop stops; e.g. source C under B
        // under A, with A as parent, gives A[…]/B[…]/C[…], and C as its own parent gives just
        // C[…].
        while (element != null && !element.equals(relativeParent)) {
            element = (Element) element.getParent();
            xPath = element.getName() + "[@reference-name='" + element.getAttributeValue("reference-name") + "']/" + xPath;
        }
        return xPath;
    }
}
