/*
 * Gives a batch of row-header components one shared preferred width. Components are added one at a
 * time, and complete then widens every collected component to the widest preferred width while
 * keeping each height, before emptying the batch.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.RowHeaderCollector;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class SwingRowHeaderCollector implements RowHeaderCollector
{
    /**
     * Raw list of JComponent. complete clears it, so the collector can gather the next batch.
     */
    private List components = new ArrayList();

    public void complete()
    {
        final int largestWidth = getLargestWidth();
        setWidth(largestWidth);
        components.clear();
    }

    public void add(JComponent component)
    {
        components.add(component);
    }

    /**
     * Example: preferred widths 40, 75 and 60 give 75, and an empty batch gives 0.
     */
    public int getLargestWidth()
    {
        int widestComponent = 0;
        for (final Iterator iterator = components.iterator(); iterator.hasNext();)
        {
            final JComponent component = (JComponent) iterator.next();
            final int width = component.getPreferredSize().width;
            widestComponent = Math.max(width, widestComponent);
        }
        return widestComponent;
    }

    private void setWidth(int width)
    {
        for (final Iterator iterator = components.iterator(); iterator.hasNext();)
        {
            final JComponent component = (JComponent) iterator.next();
            Dimension preferredSize = component.getPreferredSize();
            component.setPreferredSize(new Dimension(width, preferredSize.height));
        }
    }
}
