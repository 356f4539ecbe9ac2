package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import org.jdom.Element;

/**
 * Dluux tab element: one page of a tab box, laid out like a box.
 */
public class DluuxTab extends DluuxBox
{
    public DluuxTab(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        // DluuxBox leaves init to its subclasses, so the tab calls it here.
        init();
    }

    /**
     * @return the text of the tab
     */
    public String getTabTitle()
    {
        String title = getTitle(element);
        // A tab without a title gets an empty label.
        return title != null ? title : "";
    }
}
