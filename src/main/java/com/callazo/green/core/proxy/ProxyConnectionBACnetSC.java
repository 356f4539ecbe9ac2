/*
 * Captures a BACnet/SC connection's primary and failover hub URIs and network node from a core
 * node tree, carries them through XML, and writes them back onto a target connection node on
 * paste. copyFrom and applyValues each run the superclass step first, and a missing child raises
 * CopyException or PasteException. A network node value the target rejects is only traced and
 * dropped. toXmlElement and fromXmlElement round-trip the three fields as child elements of the
 * proxy element.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Copy/Paste proxy for BACnet/SC connections.
 */
public class ProxyConnectionBACnetSC extends ProxyConnection
{
    /**
     * Messages are written only when its on flag is set.
     */
    private static final CJTrace traceLog = new CJTrace(ProxyConnectionBACnetSC.class);
    /**
     * Null until copyFrom runs, or when NETWORK-NODE was absent from the XML; applyValues and
     * toXmlElement then skip it.
     */
    private String networkNode;
    private String primaryHubUri;
    private String failoverHubUri;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode connectionNode) throws CopyException
    {
        super.copyFrom(context, connectionNode);

        try
        {
            // If any of the three children is missing, the whole copy fails as a CopyException.
            primaryHubUri = connectionNode.getChild("primary_hub_uri").getValueString();
            failoverHubUri = connectionNode.getChild("failover_hub_uri").getValueString();
            networkNode = connectionNode.getChild("network_node").getValueString();
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Connection missing data.  Error: " + e.getMessage());
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode connectionNode) throws PasteException
    {
        super.applyValues(context, connectionNode);

        try
        {
            // Both hub URIs are written unconditionally, so a null read from XML is passed to
            // setValueString as is.
            connectionNode.getChild("primary_hub_uri").setValueString(primaryHubUri);
            connectionNode.getChild("failover_hub_uri").setValueString(failoverHubUri);
            // When networkNode is null, the target keeps its own network_node value.
            if (networkNode != null)
                applyNetworkNode(connectionNode);
        }
        catch (CoreNotFoundException e)
        {
            // throw here as this indicates a major issue...not an import issue, which occurs during apply
            throw new PasteException("Incorrect data structure built during create.  Error: " + e.getMessage());
        }
    }

    /**
     * An invalid network_node value is an import issue, not a data structure issue, so it is
     * logged and dropped instead of failing the paste.
     * @param connectionNode
     * @throws CoreNotFoundException
     */
    private void applyNetworkNode(CoreNode connectionNode)
            throws CoreNotFoundException
    {
        try
        {
            // Only CJDataValueException is swallowed; a missing child still propagates and becomes
            // a PasteException in applyValues.
            connectionNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
        } catch (CJDataValueException e)
        {
            if (traceLog.on) traceLog.info("dropping invalid network_node value: " + networkNode);
        }
    }

    @Override
    protected String getCloneSource()
    {
        // The clone source comes from the BACNET_SC connection type.
        return ConnectionType.BACNET_SC.getCloneSource();
    }

    //
    // XML serializing or de-serializing methods
    //

    static final String[] xmlElementNames = { "CONNECTION-BACNET-SC" };

    @Override
    public String getXmlElementName()
    {
        // The array holds one name, so index 0 is always the element name.
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element proxyCoreElem, Element sourceCoreElem)
    {
        // The base content is written into the same element before the children below.
        super.toXmlElement(proxyCoreElem, proxyCoreElem);

        if (networkNode != null)
            JDomHelper.addChildWithText(proxyCoreElem, "NETWORK-NODE", networkNode);

        JDomHelper.addChildWithText(proxyCoreElem, "PRIMARY-HUB-URI", String.valueOf(primaryHubUri));
        JDomHelper.addChildWithText(proxyCoreElem, "FAILOVER-HUB-URI", String.valueOf(failoverHubUri));
    }

    @Override
    public void fromXmlElement(Element proxyCoreElem, Element sourceCoreElem) throws XMLInputException
    {
        super.fromXmlElement(proxyCoreElem, proxyCoreElem);

        // getChildTextTrim returns null for an absent element, and these fields then stay null.
        primaryHubUri = proxyCoreElem.getChildTextTrim("PRIMARY-HUB-URI");
        failoverHubUri = proxyCoreElem.getChildTextTrim("FAILOVER-HUB-URI");
        networkNode = proxyCoreElem.getChildTextTrim("NETWORK-NODE");

        // All content of the element is removed once the fields have been read from it.
        proxyCoreElem.removeContent();
    }
}
