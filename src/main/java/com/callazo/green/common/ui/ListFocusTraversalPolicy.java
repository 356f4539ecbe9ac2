/*
 * Cycles keyboard focus through a fixed copy of a component list, ignoring the container AWT
 * passes in. Every query goes through step, which walks the list from a start point in one
 * direction with wraparound and returns the first component that is visible, displayable, enabled
 * and focusable, or null when none is.
 */
package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the keyboard focus through the given components in list order, wrapping around and
 * skipping components that cannot take the focus (hidden, disabled or not focusable).
 */
public class ListFocusTraversalPolicy extends FocusTraversalPolicy
{
    private final List<Component> order;

    public ListFocusTraversalPolicy(List<? extends Component> order)
    {
        // Copied so later changes to the caller's list do not alter the focus order.
        this.order = new ArrayList<Component>(order);
    }

    private static boolean accepts(Component component)
    {
        return component.isVisible() && component.isDisplayable() && component.isEnabled() && component.isFocusable();
    }

    private Component step(Component from, int direction)
    {
        if (order.isEmpty())
        {
            return null;
        }
        int start = order.indexOf(from);
        // An unlisted or null component starts just outside the list: forward from -1 the first
        // candidate is index 0; backward from 0 with three items, floorMod(-1, 3) gives index 2,
        // the last.
        if (start < 0)
        {
            start = direction > 0 ? -1 : 0;
        }
        // Running size steps reaches every other component once and ends back on the start, so the
        // current component is returned only when no other one accepts focus.
        for (int count = 1; count <= order.size(); count++)
        {
            int index = Math.floorMod(start + direction * count, order.size());
            Component candidate = order.get(index);
            if (accepts(candidate))
            {
                return candidate;
            }
        }
        return null;
    }

    public Component getComponentAfter(Container container, Component component)
    {
        return step(component, 1);
    }

    public Component getComponentBefore(Container container, Component component)
    {
        return step(component, -1);
    }

    public Component getFirstComponent(Container container)
    {
        return step(null, 1);
    }

    public Component getLastComponent(Container container)
    {
        return step(null, -1);
    }

    public Component getDefaultComponent(Container container)
    {
        return getFirstComponent(container);
    }
}
