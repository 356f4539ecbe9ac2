package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Dluux element whose component holds the components of its child elements.
 */
public abstract class DluuxContainer extends DluuxElement
{
    private final List<DluuxElement> children = new ArrayList<DluuxElement>();

    public DluuxContainer(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
    }

    /**
     * Adds the child and puts its component in this container's component.
     */
    public void addChild(DluuxElement child)
    {
        // The child is recorded even when its component cannot be added.
        children.add(child);
        addChildComponent(child);
    }

    /**
     * Puts the child's component in this container's component.
     */
    protected void addChildComponent(DluuxElement child)
    {
        Component component = getComponent();
        // A child without a component, or a container whose component is not an AWT Container,
        // stays in the list only.
        if (component instanceof Container && child.getComponent() != null)
        {
            ((Container) component).add(child.getComponent());
        }
    }

    public List<DluuxElement> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    /**
     * Enables or disables the children too.
     */
    public void setEnabled(boolean enable)
    {
        // Children follow the container, so enabling it re-enables children that were disabled on
        // their own.
        super.setEnabled(enable);
        for (DluuxElement child : children)
        {
            child.setEnabled(enable);
        }
    }
}
