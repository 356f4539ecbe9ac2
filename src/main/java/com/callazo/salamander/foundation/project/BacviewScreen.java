/*
 * Holds one named screen as an ordered list of text fragments plus an optional footer, each a
 * dom4j element tree. Fragments added through addBacviewText first have their link inputs
 * rewritten to call top.gotoScreen on click. getTextAsXML gathers all fragments under one new
 * bacview root, and getHtml works on a clone of that root, swapping each non-link input for plain
 * placeholder text built by per-control-type helpers. The footer is returned either raw or with
 * its link inputs padded by spaces toward fixed soft-key columns.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.FlyweightText;

public class BacviewScreen
{
    private String name;
    private boolean isSystemScreen;

    /**
     * Ordered fragments; isEmpty and hasContent both read this list, so a screen built with the
     * two-argument constructor starts with no content.
     */
    private List<BacviewText> textList = new Vector<BacviewText>();
    /**
     * Null until set by the four-argument constructor or setFooter; hasFooter and getFooter test
     * for that null.
     */
    private BacviewText footer;


    public BacviewScreen(String name, boolean isSystemScreen)
    {
        this.name = name;
        this.isSystemScreen = isSystemScreen;
    }

    /**
     * Stores the text as given, without the link rewriting that addBacviewText applies.
     */
    public BacviewScreen(String name, BacviewText text, boolean isSystemScreen)
    {
        this.name = name;
        this.textList.add(text);
        this.isSystemScreen = isSystemScreen;
    }

    public BacviewScreen(String name, BacviewText text, BacviewText footer, boolean isSystemScreen)
    {
        this.name = name;
        this.textList.add(text);
        this.footer = footer;
        this.isSystemScreen = isSystemScreen;
    }

    public boolean isEmpty()
    {
        return (textList.size() == 0);
    }

    public String getName()
    {
        return name;
    }

    public String getHtml()
    {
        Element bacviewXml = getTextAsXML();
        // The clone is edited so that input elements in the assembled tree stay as they are.
        Element clonedBacview = (Element) bacviewXml.clone();
        // An XPath != test only matches inputs that carry a control attribute, so inputs without
        // one are left untouched.
        String xpath = "descendant::input[@control!='"+DataStoreConstants.BacviewControlType.bacview_link.toString()+"']";
        List<Element> inputElements = Dom4jHelper.selectElementNodes(clonedBacview, xpath);
        for (Element inputElement : inputElements)
        {
            String value = getInputAsText(inputElement);
            FlyweightText text = new FlyweightText(value);
            Element parentElement = inputElement.getParent();
            // Inserting the text at the input's own index and then removing the input keeps the
            // placeholder in the same place among its siblings, e.g. content [a, input, b] becomes
            // [a, text, b].
            int currentPosition = parentElement.indexOf(inputElement);
            List content = parentElement.content();
            content.add(currentPosition, text);
            parentElement.remove(inputElement);
        }

        return clonedBacview.asXML();
    }

    public Element getTextAsXML()
    {
        Element html = Dom4JUtility.createDocument("bacview");
        for (BacviewText bacviewText : textList)
        {
            Element myText = bacviewText.getText();
            // detach takes each stored root off its current parent so dom4j accepts it under the
            // new root; the stored fragments are moved here, not copied.
            html.add(myText.detach());
        }
        return html;
    }

    public void setFooter(BacviewText footer)
    {
        this.footer = footer;
    }

    /**
     * Needs a footer to be set, since both branches read it; with applySpacing false the stored
     * element is returned unchanged.
     */
    public Element getFooterAsElement(boolean applySpacing)
    {
        if (!applySpacing)
            return footer.getText();

        Element text = footer.getText();
        // Only direct input children are visited, and those without a control attribute are left
        // out of the spaced result.
        Iterator iterator = text.elementIterator("input");
        Element spacedFooter = Dom4JUtility.createDocument("footer");
        Element div = spacedFooter.addElement("div");
        int offset = 0;
        while (iterator.hasNext())
        {
            Element inputElement = (Element) iterator.next();
            if (inputElement.attributeValue("control") != null)
            {

                String linkText = inputElement.attributeValue("link_text");
                String softKey = inputElement.attributeValue("assign_to_softkey");
                // Centre column of the soft key: F1 to F4 sit at 5, 15, 25 and 35, and any other
                // or missing key falls back to column 1.
                int softKeyPosition = 1;
                if ("F1".equals(softKey))
                    softKeyPosition = 5;
                else if ("F2".equals(softKey))
                    softKeyPosition = 15;
                else if ("F3".equals(softKey))
                    softKeyPosition = 25;
                else if ("F4".equals(softKey))
                    softKeyPosition = 35;
                // A link counts as its text plus three characters, centred on the soft-key column,
                // while offset tracks where the previous link ended. Example: Back on F2 gives
                // size 7, center 3, inputOffset 12, so 12 spaces are written and offset becomes
                // 19; Next on F3 then gives inputOffset 22, diff 3 and offset 29.
                int size = linkText.length() + 3;
                int center = size / 2;
                int inputOffset = softKeyPosition - center;
                // Because of Math.abs, a link whose start falls left of the current offset still
                // gets padding equal to the overlap instead of none.
                int diff = Math.abs(inputOffset - offset);
                offset += size + diff;
                if (diff > 0)
                {
                    char[] buf = new char[diff];
                    for (int j = 0; j < diff; j++)
                        buf[j] = ' ';
                    String padded = new String(buf);
                    div.addText(padded);
                }
                // A clone is added so the stored footer keeps its own inputs.
                div.add((Element) inputElement.clone());
            }     // check for control==null
        }         //  while()
        return spacedFooter;
    }

    /**
     * Serialised footer XML, or an empty string when no footer is set.
     */
    public String getFooter()
    {
        if (footer != null)
            return footer.getText().asXML();
        else
            return "";
    }

    public boolean hasFooter()
    {
        return (footer != null);
    }

    public boolean hasContent()
    {
        return !textList.isEmpty();
    }

    public boolean isSystemScreen()
    {
        return isSystemScreen;
    }

    public void addBacviewText(BacviewText bacviewText)
    {
        textList.add(prepLinksForPreview(bacviewText));
    }

    /**
     * Edits the given root in place: the // path searches its whole document for bacview_link
     * inputs. Each one gets a pointer cursor and an onclick that calls top.gotoScreen with its
     * link_to_screen value, and any size attribute is dropped. The returned wrapper shares the
     * same root element.
     */
    private BacviewText prepLinksForPreview(BacviewText bacviewText)
    {
        Element bacviewTextRoot = bacviewText.getText();
        //find all link input elements, set style and onclick, remove size
        List<Element> linkElements = Dom4jHelper.selectElementNodes(bacviewTextRoot, "//input[@control='bacview_link']");
        for (Element linkElement : linkElements)
        {
            //	client side managed links -- all we need to do is call gotoScreen()
            String linkToScreen = linkElement.attributeValue("link_to_screen");
            linkElement.addAttribute("style", "cursor:pointer");
            linkElement.addAttribute("onclick", "top.gotoScreen('"+linkToScreen+"')");
            Attribute sizeAttribute = linkElement.attribute("size");
            if (sizeAttribute != null)
                linkElement.remove(sizeAttribute);

            linkElement.attributeValue("value");
        }


        return new BacviewText(bacviewText.getScreenName(), bacviewTextRoot);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the control value names no constant; other
     * matched types get the fixed Not Implemented text.
     */
    private String getInputAsText(Element inputElement)
    {
        DataStoreConstants.BacviewControlType controlType = DataStoreConstants.BacviewControlType.valueOf(inputElement.attributeValue("control"));
        switch (controlType)
        {
            case bacview_number:
                return getTextForBacviewNumber(inputElement);
            case bacview_multistate:
                return getTextForBacviewMultistate(inputElement);
            case bacview_date:
                return getTextForBacviewDate(inputElement);
            case bacview_time:
                return getTextForBacviewTime(inputElement);
            default:
                return "Not Implemented";
        }
    }

    /**
     * Builds a digit mask: one 0 per digits_left, then a dot and one 0 per digits_right when that
     * is above zero, an optional degree suffix, and brackets around it all when editable is true.
     * Example: editable true, digits_left 3 and digits_right 1 give [000.0]. A digit attribute
     * that fails StringUtility.isStringAnInteger adds nothing.
     */
    private String getTextForBacviewNumber(Element inputElement)
    {
        String text = "";
        boolean isEditable = Boolean.valueOf(inputElement.attributeValue("editable"));
        if (isEditable) {text = text+"[";}

        String digitsLeftStr = inputElement.attributeValue("digits_left");
        if (StringUtility.isStringAnInteger(digitsLeftStr))
        {
            int digitsLeft = Integer.parseInt(digitsLeftStr);
            for (int counter = 0; counter < digitsLeft; counter++)
                text = text+"0";
        }

        String digitsRightStr = inputElement.attributeValue("digits_right");
        if (StringUtility.isStringAnInteger(digitsRightStr))
        {
            int digitsRight = Integer.parseInt(digitsRightStr);
            if (digitsRight > 0)
                text = text+".";
            for (int counter = 0; counter < digitsRight; counter++)
                text = text+"0";
        }

        boolean showDegree = Boolean.valueOf(inputElement.attributeValue("show_degree"));
        if (showDegree){text = text +"\u00c2\u00b0";}

        if (isEditable) {text = text+"]";}

        return text;
    }

    /**
     * Shows the longest display value in value_array, which is split on | into pairs; the value is
     * the second ;-separated field, so each pair needs a ; or the [1] index throws.
     */
    private String getTextForBacviewMultistate(Element inputElement)
    {
        String text = "";
        boolean isEditable = Boolean.valueOf(inputElement.attributeValue("editable"));
        if (isEditable) {text = text+"[";}

        String[] keyValuesPairs = inputElement.attributeValue("value_array").split("\\|");
        String longestValue = "";
        for (String keyValuePair : keyValuesPairs)
        {
            String value = keyValuePair.split(";")[1];
            if (value.length() > longestValue.length())
            {
                longestValue = value;
            }
        }

        // Sizing applies only when the use_value attribute holds the text use_value and
        // field_width passes the integer check; the value is then left-padded with underscores or
        // cut to the width. Example: with longest Off, width 5 gives __Off and width 2 gives Of.
        // If the width check fails, nothing goes between the brackets.
        String sizingCriteria = inputElement.attributeValue("use_value");
        if ("use_value".equals(sizingCriteria))
        {
            String fieldWidthStr = inputElement.attributeValue("field_width");
            if (StringUtility.isStringAnInteger(fieldWidthStr))
            {
                int fieldWidth = Integer.parseInt(fieldWidthStr);
                int difference = fieldWidth - longestValue.length();
                if (difference == 0)
                    text = text+longestValue;
                else if (difference < 0)
                    text = text+longestValue.substring(0, fieldWidth);
                else if (difference > 0)
                {
                    for (int counter = 0; counter < difference; counter++)
                        text = text+"_";
                    text = text+longestValue;
                }
            }
        }
        else
            text = text+longestValue;

        if (isEditable) {text = text+"]";}

        return text;
    }

    /**
     * Date and time inputs show their format attribute as the placeholder text.
     */
    private String getTextForBacviewDate(Element inputElement)
    {
        return inputElement.attributeValue("format");
    }

    private String getTextForBacviewTime(Element inputElement)
    {
        return inputElement.attributeValue("format");
    }
}
