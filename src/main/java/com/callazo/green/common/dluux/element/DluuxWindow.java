package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import org.jdom.Element;

/**
 * Dluux window element: the root box of a document; its title is the window title.
 */
public class DluuxWindow extends DluuxBox
{
    public DluuxWindow(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        // Like DluuxTab, it calls init itself because DluuxBox skips it for subclasses.
        init();
    }

    /**
     * @return the title for the window showing the document
     */
    public String getWindowTitle()
    {
        // May be null when the window element has no title.
        return getTitle(element);
    }
}
