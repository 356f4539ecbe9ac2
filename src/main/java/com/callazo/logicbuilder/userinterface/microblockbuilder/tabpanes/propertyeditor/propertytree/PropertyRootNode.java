/*
 * Acts as the top node of the property tree, holding a List of ImmutableProperty objects as its
 * user object. loadChildren wraps each property in an ImmutablePropertyNode with child sorting on
 * and the short label form, and the node always shows the fixed label " Properties".
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeNode;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PropertyRootNode extends DefaultMutableTreeNode implements DecorativeTreeNode {
    public PropertyRootNode(Object userData) {
        super(userData);
    }

    public PropertyRootNode() {
    }

    /**
     * Expects the user object to be a List; the no-argument constructor leaves it unset, so
     * callers need to supply one first.
     */
    public List getProperties() {
        return (List) getUserObject();
    }

    public Icon getIcon(LanguageInfo languageInfo) {
        if (languageInfo == null)
            return null;
        return languageInfo.getImageIcon("control-properties.gif");
    }

    public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo) {
    }

    public boolean isExpandable() {
        return !getProperties().isEmpty();
    }

    protected List loadChildren() {
        List children = new ArrayList();
        List properties = getProperties();
        for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
            ImmutableProperty property = (ImmutableProperty) iterator.next();
            // true turns on sorting by reference-name for the children of each property node;
            // top-level order follows the list.
            ImmutablePropertyNode propertyNode = new ImmutablePropertyNode(property, true);
            children.add(propertyNode);
        }
        return children;
    }

     public String getText(LanguageInfo languageInfo) {
       // Returns null when no LanguageInfo is given, matching getIcon.
       if (languageInfo == null)
           return null;
       String text = " Properties";
         if (text == null) {
             text = getProperties().toString();
         }
         return text;
     }
}
