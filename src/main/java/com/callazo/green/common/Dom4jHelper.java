package com.callazo.green.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * XPath helpers for dom4j trees.
 */
public class Dom4jHelper
{
    /** The prefix XPath expressions use for the default (unprefixed) namespace of a document. */
    public static final String DEFAULT_PREFIX = "default";

    private Dom4jHelper()
    {
    }

    /**
     * The elements the XPath expression selects from the element. Prefixes in the expression are
     * those declared on the element and its ancestors; "default" stands for the namespace
     * declared without a prefix, unless a "default" prefix is declared. Selected nodes that are
     * not elements are left out.
     */
    public static List<Element> selectElementNodes(Element element, String xpathExpression)
    {
        // XPath 1.0 matches unprefixed names only in no namespace. That is why namespaced
        // documents need the "default" prefix in expressions.
        XPath xpath = element.createXPath(xpathExpression);
        xpath.setNamespaceURIs(namespacesInScope(element));
        List<Element> result = new ArrayList<Element>();
        // Attributes, text and other non-element nodes are dropped here.
        for (Object o : xpath.selectNodes(element))
        {
            if (o instanceof Element)
                result.add((Element) o);
        }
        return result;
    }

    private static Map<String, String> namespacesInScope(Element element)
    {
        Map<String, String> map = new HashMap<String, String>();
        // from the outermost ancestor in, so inner declarations win
        List<Element> chain = new ArrayList<Element>();
        // Each element goes in at the front, so the list runs from the outermost ancestor to the
        // element.
        for (Element e = element; e != null; e = e.getParent())
            chain.add(0, e);
        // Adds the root when the parent chain does not reach it, so declarations on the root still
        // count.
        if (element.getDocument() != null && element.getDocument().getRootElement() != null
            && !chain.contains(element.getDocument().getRootElement()))
            chain.add(0, element.getDocument().getRootElement());
        String defaultUri = null;
        for (Element e : chain)
        {
            for (Object o : e.declaredNamespaces())
            {
                Namespace ns = (Namespace) o;
                // An unprefixed declaration sets the default URI. A later, inner one replaces an
                // outer one.
                if (ns.getPrefix() == null || ns.getPrefix().length() == 0)
                    defaultUri = ns.getURI();
                else
                    map.put(ns.getPrefix(), ns.getURI());
            }
            // Also takes the element's own namespace, which may be set without any declaration on
            // the element.
            Namespace own = e.getNamespace();
            if (own != null && own.getURI() != null && own.getURI().length() > 0)
            {
                if (own.getPrefix() == null || own.getPrefix().length() == 0)
                    defaultUri = own.getURI();
                else
                    map.put(own.getPrefix(), own.getURI());
            }
        }
        // A document that declares a "default" prefix itself keeps that mapping.
        if (defaultUri != null && !map.containsKey(DEFAULT_PREFIX))
            map.put(DEFAULT_PREFIX, defaultUri);
        return map;
    }
}
