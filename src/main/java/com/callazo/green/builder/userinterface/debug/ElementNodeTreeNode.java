/*
 * Presents a JDOM element as a tree node. loadChildren builds one child node per child element in
 * document order, and isExpandable reports whether there are any child elements. toString renders
 * the start tag with its attributes, followed by the element's text with newlines and tabs
 * escaped.
 */
package com.callazo.green.builder.userinterface.debug;

import com.callazo.green.common.ui.VirtualChildrenTreeNode;

import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

public class ElementNodeTreeNode extends VirtualChildrenTreeNode {

    public ElementNodeTreeNode(Element element) {
        super(element);
    }

    public Element getElement() {
        return (Element) getUserObject();
    }

    public boolean isExpandable() {
        // A node built with a null element is a leaf, and loadChildren returns an empty list for
        // it.
        if (getElement() == null) return false;
        List children = getElement().getChildren();
        if (children.size() > 0) {
          return true;
        }
        return false;
    }

    @SuppressWarnings({"unchecked"})
    protected List loadChildren() {
        List returnedChildren = new Vector();

            if(getElement() == null) return returnedChildren;
            List children = getElement().getChildren();
        if (children != null && children.size() > 0) {
            int treeIndex = 0;
            // Iterating backwards while inserting at position 0 keeps document order: children
            // [A,B] give [B], then [A,B].
            for (int index = children.size() - 1; index >= 0; index--) {
                Element child = (Element) children.get(index);
                ElementNodeTreeNode node = createChild(child);
                returnedChildren.add(treeIndex, node);
            }
        }
        return returnedChildren;
    }

    /**
     * Subclasses can override this to produce their own node type for every descendant.
     */
    protected ElementNodeTreeNode createChild(Element element) {
        return new ElementNodeTreeNode(element);
    }

    public String toString() {
        return nodeToString(getElement());
    }

    public String nodeToString(Element element) {
        List attributes = element.getAttributes();
        StringBuffer text = new StringBuffer(50);
        text.append("<" + element.getName());

        for (int index = 0; index < attributes.size(); index++) {
            Attribute singleAttribute = (Attribute) attributes.get(index);
            // Each attribute is written with a space on both sides, so <a x="1"> renders as <a
            // x="1" />.
            String temp =" " + singleAttribute.getName() +"=\"" + singleAttribute.getValue() + "\" ";
            text.append(temp);
        }
        text.append("/>");

        String value = element.getText();
        if (value != null && value.length() > 0) {
            value = replaceCharacters(value);
            text.append(value);
        }
        return text.toString();
    }

    /**
     * Turns each newline or tab into a two-character escape, so multi-line text fits on a single
     * tree row.
     */
    private String replaceCharacters(String value) {
        StringBuffer buffer = new StringBuffer(value);
        for (int index = 0; index < buffer.length(); index++) {
            char c = buffer.charAt(index);
            if (c == '\n') {
                buffer.replace(index, index + 1, "\\n");
            } else if (c == '\t') {
                buffer.replace(index, index + 1, "\\t");
            }
        }
        return buffer.toString();
    }
}
