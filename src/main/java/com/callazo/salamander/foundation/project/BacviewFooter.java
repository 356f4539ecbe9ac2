/*
 * Holds a BACview footer's four softkey targets, one screen per slot and each null until set, and
 * builds footer XML. asXML creates a new footer root element, and addLink appends bacview_link
 * inputs to a given element.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;

import org.dom4j.Element;

public class BacviewFooter
{
    private BacviewScreen softkey1;
    private BacviewScreen softkey2;
    private BacviewScreen softkey3;
    private BacviewScreen softkey4;

    public BacviewFooter()
    {
    }

    public BacviewScreen getSoftkey1()
    {
        return softkey1;
    }

    public void setSoftkey1(BacviewScreen softkey1)
    {
        this.softkey1 = softkey1;
    }

    public BacviewScreen getSoftkey2()
    {
        return softkey2;
    }

    public void setSoftkey2(BacviewScreen softkey2)
    {
        this.softkey2 = softkey2;
    }

    public BacviewScreen getSoftkey3()
    {
        return softkey3;
    }

    public void setSoftkey3(BacviewScreen softkey3)
    {
        this.softkey3 = softkey3;
    }

    public BacviewScreen getSoftkey4()
    {
        return softkey4;
    }

    public void setSoftkey4(BacviewScreen softkey4)
    {
        this.softkey4 = softkey4;
    }

    public Element asXML()
    {
        Element footerElement = Dom4JUtility.createDocument("footer");

        return footerElement;
    }

    /**
     * Appends a bacview_link input and returns it. Unlike the link builder in Bacview, the id is
     * the full link text rather than the softkey name, and no style attribute is set. Setting
     * abbreviate shortens the displayed label via StringUtility.abbreviate with a limit of 10.
     * Example: (footer, "home", "Home", "F1", false, false) gives id Home, assign_to_softkey F1,
     * value [Home].
     */
    public Element addLink(Element theElement, String linkToScreen, String linkText,
                           String assignToSoftKey, boolean previousScreen, boolean abbreviate)
    {
        Element inputElement = theElement.addElement("input");
        inputElement.addAttribute("control", "bacview_link");
        inputElement.addAttribute("link_to_screen", linkToScreen);
        String actualLinkText = linkText;
        if (abbreviate)
        {
            actualLinkText = StringUtility.abbreviate(linkText, 10);
        }
        inputElement.addAttribute("link_text", actualLinkText);
        inputElement.addAttribute("id", linkText);
        inputElement.addAttribute("assign_to_softkey", assignToSoftKey);
        inputElement.addAttribute("previous_screen", Boolean.toString(previousScreen));
        inputElement.addAttribute("value", "[" + actualLinkText + "]");
        inputElement.addAttribute("onclick", "top.gotoScreen('" + linkToScreen + "')");
        return inputElement;
    }

}
