package com.callazo.green.update.wrapper;

import org.jdom.Element;

/**
 * JDOM element helpers the update code borrows from the common JDomHelper.
 */
public interface JDomHelperWrapper
{
    Element addChild(Element parent, String childName);

    Element addChildWithText(Element parent, String childName, String node);

    /**
     * Replaces the named child (or adds it when absent) with one holding the given text.
     */
    Element replaceChildWithText(Element parent, String childName, String text);
}
