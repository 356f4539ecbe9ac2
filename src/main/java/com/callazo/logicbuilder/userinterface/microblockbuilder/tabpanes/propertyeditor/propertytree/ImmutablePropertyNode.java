/*
 * Presents an ImmutableProperty and its child properties as lazily built tree nodes with an icon
 * and a label. loadChildren wraps each child property in a new node that inherits this node's
 * sorting and display flags, and optionally orders the children by their reference-name attribute.
 * getText renders either a short "reference-name [element]" label or every attribute of the
 * property, and getXPath builds a path to the property relative to a given parent.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.green.common.ui.VirtualChildrenTreeNode;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImmutablePropertyNode extends VirtualChildrenTreeNode implements DecorativeTreeNode {
    /**
     * Passed unchanged to every child node, so one setting applies to the whole subtree.
     */
    private boolean sortChildren;
    /**
     * Selects the long label form in getText; also inherited by child nodes.
     */
    private boolean showAllAttributes;
    /**
     * Cached after the first lookup with a non-null LanguageInfo.
     */
    private ImageIcon icon = null;

    public ImmutablePropertyNode(ImmutableProperty userData, boolean sortChildren) {
        this(userData, sortChildren, false);
    }

    public ImmutablePropertyNode(ImmutableProperty userData, boolean sortChildren, boolean showAllAttributes) {
        super(userData);
        this.sortChildren = sortChildren;
        this.showAllAttributes = showAllAttributes;
    }

    public ImmutableProperty getProperty() {
        return (ImmutableProperty)getUserObject();
    }

    /**
     * Every call creates fresh child nodes; nothing here caches them.
     */
    protected List loadChildren() {
        List children = new ArrayList();
        List properties = getProperty().getChildren();
        for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
            ImmutableProperty property = (ImmutableProperty) iterator.next();
            children.add(new ImmutablePropertyNode(property, sortChildren, showAllAttributes));
        }
        if (sortChildren)
            sortChildren(children);
        return children;
    }

    private void sortChildren(List children) {
        // Properties without a reference-name sort after the named ones and keep their relative
        // order among themselves.
        Collections.sort(children, new Comparator() {
            public int compare(Object o1, Object o2) {
                ImmutablePropertyNode node1 = (ImmutablePropertyNode) o1;
                ImmutablePropertyNode node2 = (ImmutablePropertyNode) o2;
                String name1 = node1.getProperty().getAttribute("reference-name");
                String name2 = node2.getProperty().getAttribute("reference-name");
                if (name1 == null || name2 == null)
                    return name1 == null ? (name2 == null ? 0 : 1) : -1;
                return name1.compareTo(name2);
            }
        });        
    }

    public boolean isExpandable() {
        // Looks at the property's children directly, so it does not need the child nodes to have
        // been built.
        return !getProperty().getChildren().isEmpty();
    }

    public Icon getIcon(LanguageInfo languageInfo) {
        // A null LanguageInfo returns null without caching, so a later call with a real one still
        // loads the icon.
        if (icon == null && languageInfo != null) {
            // The chosen image depends on the node's leaf state at the moment of the first lookup
            // and is not reconsidered afterwards.
            if (isLeaf())
                icon = languageInfo.getImageIcon("junction_sm.gif");
            else
                icon =  languageInfo.getImageIcon("junction-container.gif");
        }
        return icon;
    }

    public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo) {
    }

    public String getText(LanguageInfo languageInfo) {
        if (showAllAttributes) {
            // Copied so the removals below do not change the list returned by the property.
            List attributeNames = new ArrayList(getProperty().getAttributeNames());
            StringBuffer buffer = new StringBuffer(" [" + getProperty().getName().toLowerCase() + "] ");
            // reference-name is printed first; the others follow in the order getAttributeNames
            // gives them.
            if (attributeNames.contains("reference-name")) {
                attributeNames.remove("reference-name");
                String referenceName = getProperty().getAttribute("reference-name");
                buffer.append("reference-name=\"" + referenceName + "\" ");
            }
            while (!attributeNames.isEmpty()) {
                String attributeName = (String) attributeNames.remove(0);
                String value = getProperty().getAttribute(attributeName);
                if (!"value".equals(attributeName)) {
                    buffer.append(attributeName + "=\"" + value + "\" ");
                } else {
                    // A blank value attribute is left out, while every other attribute is printed
                    // even when empty. Example: element Field with reference-name=speed, value=""
                    // and units=rpm gives ' [field] reference-name="speed" units="rpm" '.
                    if (value != null && !"".equals(value.trim()))
                        buffer.append(attributeName + "=\"" + value + "\" ");
                }
            }
            return buffer.toString();
        } else {
            String text = getProperty().getAttribute("reference-name");
            text += " [" + getProperty().getName().toLowerCase() + "]";
            return text;
        }
    }

    public String toString(LanguageInfo languageInfo) {
        return getProperty().toString();
    }

    public String getXPath(ImmutableProperty parent) {
        // The path is built from the given parent down to this property by letting the property
        // visit its own heritage.
        XPathPropertyHeritage xPath = new XPathPropertyHeritage(parent, true);
        getProperty().visitHeritage(xPath);
        return xPath.getXPath();
    }
}
