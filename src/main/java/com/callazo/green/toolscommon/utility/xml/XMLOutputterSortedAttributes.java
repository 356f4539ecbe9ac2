/*
 * Writes XML through JDOM with the attributes of each element ordered by qualified name. Each
 * output call clones the document or element it is given and reorders the attributes of the clone
 * and of all its descendant elements. The clone is then handed to the standard XMLOutputter, so
 * the caller's tree keeps its own attribute order.
 */
package com.callazo.green.toolscommon.utility.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An XML outputter that writes the attributes of every element in name order, so files written
 * from the same content are the same whatever order the attributes were set in. The document
 * given is not changed: a copy is sorted and written.
 */
public class XMLOutputterSortedAttributes extends XMLOutputter
{
    /**
     * Plain case-sensitive string order on the prefixed name, so "Z" sorts before "a" and
     * "xml:lang" sorts after "width".
     */
    private static final Comparator<Attribute> BY_NAME = Comparator.comparing(Attribute::getQualifiedName);

    public XMLOutputterSortedAttributes(Format format)
    {
        super(format);
    }

    public void output(Document document, OutputStream out) throws IOException
    {
        Document copy = (Document) document.clone();
        // A document without a root element is written as it is.
        if (copy.hasRootElement())
            sort(copy.getRootElement());
        super.output(copy, out);
    }

    public void output(Document document, Writer out) throws IOException
    {
        Document copy = (Document) document.clone();
        if (copy.hasRootElement())
            sort(copy.getRootElement());
        super.output(copy, out);
    }

    public void output(Element element, OutputStream out) throws IOException
    {
        super.output(sorted(element), out);
    }

    public void output(Element element, Writer out) throws IOException
    {
        super.output(sorted(element), out);
    }

    private static Element sorted(Element element)
    {
        // Sorting a clone leaves the caller's element, and its place in its parent, untouched.
        Element copy = (Element) element.clone();
        sort(copy);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void sort(Element element)
    {
        // A copy is sorted, because detaching attributes changes the element's live list.
        List<Attribute> attributes = new ArrayList<Attribute>((List<Attribute>) element.getAttributes());
        // With zero or one attribute there is nothing to reorder, but the children are still
        // visited.
        if (attributes.size() > 1)
        {
            attributes.sort(BY_NAME);
            List<Attribute> detached = new ArrayList<Attribute>();
            // Each attribute is detached first, since JDOM does not accept an attribute that still
            // belongs to an element.
            for (Attribute attribute : attributes)
                detached.add(attribute.detach());
            element.setAttributes(detached);
        }
        // Recurses into child elements only, one level of recursion per level of nesting.
        for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext(); )
            sort((Element) iterator.next());
    }
}
