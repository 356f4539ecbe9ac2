/*
 * Helpers for building and deep-copying JDOM elements. addChild creates a namespaced element and
 * appends it to a parent. copyElement makes a new element and fills it through
 * copyAllPartsOfElement, which first resets the target's namespace, name, content and attributes
 * to match the source. It then copies each child: elements recursively, text trimmed with blank
 * runs dropped, and comments as new Comment nodes. Any other kind of child content is not copied.
 * The class holds no state.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

public class XmlUtility {
    /**
     * Create an element and add it as a child.
     * @param parentElement the element to add the new child to
     * @param tag the name of the new element
     * @param namespace the namespace of the new element
     * @return the newly created child element
     */
    public Element addChild(Element parentElement, String tag, Namespace namespace) {
        Element element = createElement(tag, namespace);
        parentElement.addContent(element);

        return element;
    }


    public Element createElement(String tag, Namespace namespace) {
        Element element = new Element(tag, namespace);
        return element;
    }


    /**
     * Create a copy of the original Element
     * @param sourceElement the element to copy
     * @return the new and separate copy of the element
     */
    public Element copyElement(Element sourceElement) {
        // Only the name is set here; namespace, attributes and children are filled in by
        // copyAllPartsOfElement.
        Element targetElement = new Element(sourceElement.getName());
        copyAllPartsOfElement(sourceElement, targetElement);
        return targetElement;
    }


    public void copyAllPartsOfElement(Element sourceElement, Element targetElement) {
        // A null source or target leaves everything unchanged and raises no exception.
        if (sourceElement == null || targetElement == null)
            return;

        targetElement.setNamespace(sourceElement.getNamespace());
        targetElement.setName(sourceElement.getName());
        // Clearing the target's content first means an existing element passed as target ends up
        // with only the source's children.
        targetElement.removeContent();

        copyAttributes(sourceElement, targetElement);
        copyElementChildren(sourceElement, targetElement);
    }


    private void removeAttributes(Element targetElement) {
        // Have to copy a list of the attributes to avoid ConcurrentModificationException
        ArrayList<Attribute> attributes = new ArrayList<Attribute>(targetElement.getAttributes());

        for (Attribute attribute : attributes) {
            targetElement.removeAttribute(attribute);
        }
    }


    private void copyAttributes(Element sourceElement, Element targetElement) {
        // Clearing first means attributes that only the target had do not survive the copy.
        removeAttributes(targetElement);

        ArrayList<Attribute> attributes = new ArrayList<Attribute>(sourceElement.getAttributes());

        for (Attribute attribute : attributes) {
            // Only name and value are copied, so an attribute's namespace and type are not carried
            // over to the target.
            targetElement.setAttribute(attribute.getName(), attribute.getValue());
        }
    }


    private void copyElementChildren(Element sourceElement, Element targetElement) {
        List<Content> contents = sourceElement.getContent();

        // Children are handled in turn and appended, so the copied children keep their original
        // order.
        for (Content child : contents) {
            copyChildContent(child, targetElement);
        }
    }


    private void copyChildContent(Content childContent, Element targetElement) {
        // The checks run in the order element, text, comment, and the first one that matches ends
        // the chain.
        if (handleElement(childContent, targetElement))
            return;

        if (handleText(childContent, targetElement))
            return;

        handleComment(childContent, targetElement);
    }


    private boolean handleElement(Content childContent, Element targetElement) {
        if (!(childContent instanceof Element))
            return false;

        // copyElement recurses, so nested elements are copied as new nodes rather than moved out
        // of the source.
        Element copyOfChild = copyElement( (Element) childContent);
        targetElement.addContent(copyOfChild);
        return true;
    }


    private boolean handleText(Content childContent, Element targetElement) {
        if (!(childContent instanceof Text))
            return false;

        String newIsland = ((Text)childContent).getText();
        // Trimming turns "  hello  " into "hello" and drops a node holding only spaces or
        // newlines. CDATA sections, being Text in JDOM, are re-added as plain text.
        newIsland = newIsland.trim();
        if (!newIsland.equals(""))
            targetElement.addContent(newIsland);
        // Returns true even when nothing was added, so blank text never falls through to the
        // comment check.
        return true;
    }


    private boolean handleComment(Content childContent, Element targetElement) {
        if (!(childContent instanceof Comment))
            return false;

        String newComment = ((Comment)childContent).getText();
        // A new Comment with the same text is added, because JDOM lets a node have only one parent
        // and the source's node is still attached.
        targetElement.addContent(new Comment(newComment));
        return true;
    }


    @Override
    public boolean equals(Object that) {
        // With no fields to compare, any two XmlUtility instances are equal and share one hash
        // code.
        return EqualsBuilder.reflectionEquals(this, that);
    }


    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
