/*
 * Shows its children as the pages of a tabbed pane, each child added as a tab rather than placed
 * in a container layout.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JTabbedPane;

import org.jdom.Element;

/**
 * Dluux tabbox element: a tabbed pane with one page per tab child.
 */
public class DluuxTabBox extends DluuxContainer
{
    private final JTabbedPane tabbedPane = new JTabbedPane();

    public DluuxTabBox(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**
     * Replaces the container's plain add: a DluuxTab gets its tab title (empty without one), and
     * any other child gets an untitled tab.
     */
    protected void addChildComponent(DluuxElement child)
    {
        if (child instanceof DluuxTab)
        {
            tabbedPane.addTab(((DluuxTab) child).getTabTitle(), child.getComponent());
        }
        else
        {
            tabbedPane.addTab("", child.getComponent());
        }
    }

    public Component getComponent()
    {
        return tabbedPane;
    }
}
