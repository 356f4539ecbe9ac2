/*
 * Holds a node's language-specific display names as two parallel lists, languages and values,
 * which addValue keeps aligned by index. copy collects the extended DISPLAY_NAME attributes of a
 * node other than the "default" language. toXmlElement and fromXmlElement round-trip those names
 * through DISPLAY-NAME elements with a locale attribute. paste writes each name back onto a target
 * node, plus the display name key when it is set.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DisplayNames
{
    /**
     * Parallel to values by index; both lists stay null until the first addValue, and null means
     * no names.
     */
    private List<String> languages;
    private List<String> values;
    private String key;

    /**
     * A node with no matching attributes still yields a DisplayNames object, whose lists stay
     * null.
     */
    public static DisplayNames copy(CopyContextImpl context, CoreNode target) throws CopyException
    {
        DisplayNames dispNames = new DisplayNames();

        List allAttrs = target.getAttributes();
        for (int i = 0; i < allAttrs.size(); i++)
        {
            NodeAttribute na = (NodeAttribute)allAttrs.get(i);
            if (na.isExtendedInstance() && na.getBaseAttribute() == CoreNode.DISPLAY_NAME &&
                    !na.getLanguage().equals("default"))
            {
                dispNames.addValue(na.getLanguage(), target.getAttribute(na));
            }
        }

        return dispNames;
    }

    public void paste(PasteContextImpl context, CoreNode target) throws PasteException
    {
        try
        {
            if (languages != null)
            {
                for (int i = 0; i < languages.size(); i++)
                {
                    // Languages with no extended attribute found by lookup are skipped; a
                    // CJDataValueException from setting a value is rethrown as a PasteException
                    // carrying its message.
                    NodeAttribute na = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, languages.get(i));
                    if (na != null) target.setAttribute(na, values.get(i));
                }
            }
            if (key != null) target.setAttribute(CoreNode.DISPLAY_NAME_KEY, key);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException(ex.getMessage());
        }
    }

    public void toXmlElement(Element elem)
    {
        if (languages != null)
        {
            Element dispNameElem;
            for (int i = 0; i < languages.size(); i++)
            {
                dispNameElem = JDomHelper.addChildWithText(elem, "DISPLAY-NAME", values.get(i));
                dispNameElem.setAttribute("locale", languages.get(i));
            }
        }
    }

    public static DisplayNames fromXmlElement(Element elem)
    {
        DisplayNames dispNames = new DisplayNames();

        Iterator it = elem.getChildren("DISPLAY-NAME").iterator();
        Element el;
        while (it.hasNext())
        {
            el = (Element)it.next();
            dispNames.addValue(el.getAttributeValue("locale"), el.getTextTrim());
        }
        // Null when there is no DISPLAY-NAME-KEY child, and paste then leaves the key attribute
        // unchanged.
        dispNames.key = elem.getChildTextTrim("DISPLAY-NAME-KEY");

        return dispNames;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DisplayNames)) return false;
        return equals((DisplayNames)obj);
    }

    /**
     * Compares regardless of order: each language is found by indexOf in the other object and the
     * paired values are compared. For example, [en, fr] with [a, b] equals [fr, en] with [b, a].
     * The key is not compared, and a repeated language matches only its first occurrence in the
     * other list.
     */
    public boolean equals(DisplayNames dn)
    {
        // if either list is null, both must be null
        if (languages == null || dn.languages == null) return languages == dn.languages;

        if (languages.size() != dn.languages.size()) return false;

        for (int i = 0; i < languages.size(); i++)
        {
            String lang = languages.get(i);
            int idx = dn.languages.indexOf(lang);
            if (idx == -1) return false;

            String val1 = values.get(i);
            String val2 = dn.values.get(idx);
            if (!val1.equals(val2)) return false;
        }
        return true;
    }

    /**
     * Returns the value paired with the first occurrence of language, or null if that language is
     * not stored.
     */
    public String findValue(String language)
    {
        if (languages == null) return null;
        
        int idx = languages.indexOf(language);
        if (idx == -1) return null;

        return values.get(idx);
    }

    /**
     * Appends without checking for duplicates; both lists are created together so they stay
     * aligned by index.
     */
    public void addValue(String language, String value)
    {
        if (languages == null)
        {
            languages = new ArrayList<String>();
            values = new ArrayList<String>();
        }
        languages.add(language);
        values.add(value);

    }
}
