package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Assists in preserving the scroll position during the life of a component.
 */
public class DisplayedFieldScrollAssistant
{
    private Point previousPosition;

    public DisplayedFieldScrollAssistant()
    {
    }

    /**
     * Creates an assistant with a preset previous position.
     *
     * @param previousPosition the position to restore, or null for none
     */
    DisplayedFieldScrollAssistant(Point previousPosition)
    {
        this.previousPosition = previousPosition;
    }

    /**
     * Find the first scroll pane in the component and record the current scrolled position.
     * This recording assists in restoring the position next time the same component tree is rendered.
     */
    public void recordCurrentScrolledPosition(JComponent componentTree)
    {
        JScrollPane scrollPane = findFirstScrollPane(componentTree);
        // With no scroll pane found, the earlier recorded position is kept rather than cleared.
        if (scrollPane != null)
            previousPosition = scrollPane.getViewport().getViewPosition();
    }

    /**
     * Find the first scroll pane in the component and restore the previously scrolled
     * position, based on the calls to {@link #recordCurrentScrolledPosition(JComponent)}.
     * Does nothing if no position has been recorded.
     */
    public void restorePreviousScrolledPosition(JComponent componentTree)
    {
        // Until a position has been recorded, the view is left where it is instead of being moved
        // to the origin.
        if (previousPosition == null)
            return;

        JScrollPane scrollPane = findFirstScrollPane(componentTree);
        if (scrollPane != null)
            scrollPane.getViewport().setViewPosition(previousPosition);
    }

    /**
     * Find a scroll pane within the component or any of its children.
     * For a tabbed pane only the selected tab is searched.
     *
     * @return a scroll pane in the heirarchy of children or this component itself; null otherwise.
     */
    private JScrollPane findFirstScrollPane(Component component)
    {
        if (component == null)
            return null;

        // A scroll pane is returned before its own children are searched, so a scroll pane nested
        // inside another is never chosen.
        if (component instanceof JScrollPane)
            return (JScrollPane) component;

        // Plain AWT components are not descended into; only Swing components are searched for
        // children.
        if (!(component instanceof JComponent))
            return null;

        // Only the selected tab is searched, because hidden tabs are not shown and their scroll
        // position would not be the one the user sees.
        if (component instanceof JTabbedPane)
            return findFirstScrollPane(((JTabbedPane) component).getSelectedComponent());
        return findFirstScrollPaneChild((JComponent) component);
    }

    /**
     * Find a scroll pane in the descendent heirarchy of the children, searching them in order.
     *
     * @return the first scroll pane found among the children's heirarchies; null otherwise.
     */
    private JScrollPane findFirstScrollPaneChild(JComponent component)
    {
        Component[] children = component.getComponents();

        if (children == null)
            return null;

        JScrollPane scrollPane = null;
        // Children are searched depth first in order, and the loop stops at the first hit, so an
        // earlier sibling's nested scroll pane wins over a later sibling's direct one.
        for (int i = 0; i < children.length && scrollPane == null; i++)
        {
            Component child = children[i];
            scrollPane = findFirstScrollPane(child);
        }

        return scrollPane;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object that)
    {
        // Equality and hash code both come from the fields by reflection, so two assistants
        // holding the same recorded position are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
