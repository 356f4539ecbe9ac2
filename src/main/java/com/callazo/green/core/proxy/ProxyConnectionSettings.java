/*
 * Keeps the valued children of a connection node as name/value pairs on top of what
 * ProxyConnection copies. copyFrom fills the list, the XML methods carry it, and applyValues
 * writes each pair onto the child of that reference name in the pasted connection; each method
 * runs the superclass step first.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Base of the proxies of connections whose settings are plain values: every child of the
 * connection that holds a value (other than the tuning parameters, which ProxyConnection keeps) is
 * copied by reference name and written back by reference name at paste. The XML holds one
 * SETTING element per value.
 */
public abstract class ProxyConnectionSettings extends ProxyConnection
{
    private static final String TUNING = "tuningparams";

    private static final class Setting
    {
        final String refName;
        final String value;

        Setting(String refName, String value)
        {
            this.refName = refName;
            this.value = value;
        }
    }

    /**
     * Kept in getSortedChildren order at copy, or in document order when read from XML.
     */
    private final List<Setting> settings = new ArrayList<Setting>();

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode connectionNode) throws CopyException
    {
        super.copyFrom(context, connectionNode);
        // Cleared first so copying again into the same proxy replaces the list instead of adding
        // to it.
        settings.clear();
        for (CoreNode child : connectionNode.getSortedChildren())
        {
            if (TUNING.equals(child.getReferenceName()))
                continue;
            String value = child.getValueString();
            // A child whose value string is null is left out, so it is neither written to XML nor
            // touched at paste.
            if (value != null)
                settings.add(new Setting(child.getReferenceName(), value));
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode connectionNode) throws PasteException
    {
        super.applyValues(context, connectionNode);
        for (Setting setting : settings)
        {
            try
            {
                // A missing target child only reports a problem; the loop goes on with the next
                // setting.
                connectionNode.getChild(setting.refName).setAttribute(CoreNode.VALUE, setting.value);
            }
            catch (CoreNotFoundException e)
            {
                // the target connection has no such setting; it keeps its default
                context.problemFound(ProxyConflictConstant.NETWORK_CONFIGURATION, connectionNode,
                                     "Connection setting " + setting.refName + " not found");
            }
            catch (CJDataValueException e)
            {
                // A value the target rejects aborts the whole paste, unlike a missing child.
                throw new PasteException("Invalid value \"" + setting.value + "\" for connection setting " + setting.refName, e);
            }
        }
    }

    @Override
    protected void toXmlElement(Element baseElem, Element paramElem)
    {
        // The inherited content goes into baseElem too, so the SETTING elements sit beside it in
        // one element.
        super.toXmlElement(baseElem, baseElem);
        for (Setting setting : settings)
        {
            Element elem = JDomHelper.addChildWithText(baseElem, "SETTING", setting.value);
            elem.setAttribute("name", setting.refName);
        }
    }

    @Override
    protected void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        settings.clear();
        for (Object o : baseElem.getChildren("SETTING"))
        {
            Element elem = (Element) o;
            String name = elem.getAttributeValue("name");
            if (name == null)
                throw new XMLInputException("SETTING element without a name");
            settings.add(new Setting(name, elem.getText()));
        }
        // All content of baseElem is dropped after reading, so a subclass must read its own
        // children before calling this method.
        baseElem.removeContent();
    }
}
