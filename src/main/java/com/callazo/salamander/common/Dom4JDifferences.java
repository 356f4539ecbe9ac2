package com.callazo.salamander.common;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Differences between two dom4j documents. Each mismatch is written as the XPath-like location of
 * both nodes and the message; subclasses say how an element is named in the path (e.g. by its
 * identifying attribute).
 */
public abstract class Dom4JDifferences implements Differences
{
    private final List<String> differences = new ArrayList<String>();

    public Dom4JDifferences()
    {
    }

    /**
     * @return the step of the path that names this element
     */
    protected abstract String getElementNameInXPath(Element element);

    @Override
    public void add(Object node1, Object node2, String message)
    {
        // The format is "path1 <> path2: message", e.g. "/a/b/@id <> null: missing".
        differences.add(getPath(node1) + " <> " + getPath(node2) + ": " + message);
    }

    @Override
    public int getCount()
    {
        return differences.size();
    }

    @Override
    public List<String> getDifferences()
    {
        // This is the list itself, not a copy, so callers see later additions and can change it.
        return differences;
    }

    /**
     * @return the path of the node from the root, "null" for none
     */
    protected String getPath(Object object)
    {
        // Anything that is not a node, including null, is shown through String.valueOf, so null
        // gives "null".
        if (!(object instanceof Node))
            return String.valueOf(object);
        Node node = (Node) object;
        StringBuilder path = new StringBuilder();
        // Attributes and text start from their parent element, then get "/@name" or "/text()"
        // appended.
        Element element = node instanceof Element ? (Element) node : node.getParent();
        while (element != null)
        {
            // The path is built root-first by inserting each ancestor's step at the front.
            path.insert(0, "/" + getElementNameInXPath(element));
            element = element.getParent();
        }
        if (node instanceof Attribute)
            path.append("/@").append(((Attribute) node).getName());
        else if (node.getNodeType() == Node.TEXT_NODE)
            path.append("/text()");
        return path.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (String difference : differences)
            sb.append(difference).append('\n');
        return sb.toString();
    }
}
