/*
 * Captures a BACnet/IPv6 connection's settings from a core node tree, carries them through XML,
 * and writes them onto a target connection node on paste. copyFrom runs the superclass step, then
 * reads named children into the fields; toXmlElement and fromXmlElement round-trip those fields as
 * child elements of the proxy element; applyValues runs the superclass step, then pushes the
 * fields into the target node. A missing required child turns into CopyException or
 * PasteException. An invalid network node value, an unknown foreign device choice or a missing
 * alternate-device child is only traced and skipped. Registration devices are written only when
 * the applied choice is "force".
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
 * Copy/Paste proxy for BACnet/IPv6 connections.
 */
public class ProxyConnectionBACnetIPv6 extends ProxyConnection
{
    /**
     * Messages are written only when its on flag is set, so skipped values leave no trace
     * otherwise.
     */
    private static final CJTrace traceLog = new CJTrace(ProxyConnectionBACnetIPv6.class);
    /**
     * String fields stay null when copyFrom has not run and the matching XML element was absent;
     * the null checks in applyValues and toXmlElement rely on that.
     */
    private String ipv6Address;
    private String multicastAddress;
    private String networkNode;
    private boolean disableFieldEvents;
    /**
     * Numeric fields stay 0 until copyFrom or fromXmlElement sets them.
     */
    private int port;
    private int multicastPort;
    private int prefixLength;
    private String zoneIndex;
    private String foreignDeviceChoice;
    private String registerWithDevice;
    /**
     * Optional: stays null on a fresh proxy when the source node has no register_with_alt_device
     * child.
     */
    private String alternateDevice;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode connectionNode) throws CopyException
    {
        // The base connection data is captured first; if it throws, none of the fields below are
        // read.
        super.copyFrom(context, connectionNode);

        try
        {
            // Any missing required child aborts the whole copy via CoreNotFoundException, and a
            // bad typed value via CJDataValueException; both are rewrapped as CopyException below.
            ipv6Address = connectionNode.getChild("ipv6_address").getValueString();
            multicastAddress = connectionNode.getChild("ipv6_multicast_address").getValueString();
            port = connectionNode.getChild("port").asInteger().getValue();
            multicastPort = connectionNode.getChild("ipv6_multicast_port").asInteger().getValue();
            prefixLength = connectionNode.getChild("prefix_length").asInteger().getValue();
            zoneIndex = connectionNode.getChild("ipv6_zone_index").getValueString();
            disableFieldEvents = connectionNode.getChild("disable_field_events").asBoolean().getValue();
            networkNode = connectionNode.getChild("network_node").getValueString();
            foreignDeviceChoice  = connectionNode.getChild("foreign_device").getValueString();
            registerWithDevice  = connectionNode.getChild("register_with_device").getValueString();
            // Read separately because, unlike the children above, its absence must not fail the
            // copy.
            readAlternateDevice(connectionNode);
        }
        catch (CJDataValueException e)
        {
            throw new CopyException("Encountered corrupt data during copy.  Error: " + e.getMessage());
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Connection missing data.  Error: " + e.getMessage());
        }
    }
     /**
      * When the child is absent the CoreNotFoundException is swallowed, alternateDevice keeps its
      * previous value and only a trace message records it.
      */
     private void readAlternateDevice(CoreNode connectionNode)
    {
           try {
               alternateDevice = connectionNode.getChild("register_with_alt_device").getValueString();
           }catch (CoreNotFoundException noFdrAlternate) {
               if(traceLog.on) {
                   traceLog.info("No core node defined \"register_with_alt_device\" check db version ");
               }
           }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode connectionNode)
            throws PasteException
    {
        // The base values are applied before the subclass children are written.
        super.applyValues(context, connectionNode);

        try
        {
            connectionNode.getChild("ipv6_address").setValueString(ipv6Address);
            connectionNode.getChild("ipv6_multicast_address").setValueString(multicastAddress);
            connectionNode.getChild("prefix_length").asInteger().setValue(prefixLength);
            // Null when NETWORK-NODE was absent from the XML; the target then keeps its own
            // network_node value.
            if (networkNode != null)
                applyNetworkNode(connectionNode);

            connectionNode.getChild("disable_field_events").asBoolean().setValue(disableFieldEvents);
            connectionNode.getChild("port").asInteger().setValue(port);
            connectionNode.getChild("ipv6_multicast_port").asInteger().setValue(multicastPort);
            connectionNode.getChild("ipv6_zone_index").setValueString(zoneIndex);
           // Returns the stored choice, or "invalid_choice" when it cannot be validated; so only a
           // valid "force" writes the registration devices, and any other choice leaves them as
           // the target had them.
           String appliedForeignDeviceChoice =  applyForeignDeviceChoice(connectionNode);
            if("force".equals(appliedForeignDeviceChoice))
                applyForeignDevices(connectionNode);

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
        // A missing network_node child still propagates as CoreNotFoundException and becomes a
        // PasteException in applyValues; only a rejected value is dropped.
        try
        {
            connectionNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
        } catch (CJDataValueException e)
        {
            if (traceLog.on) traceLog.info("dropping invalid network_node value: " + networkNode);
        }
    }
    /**
     * The result of getChildByAttribute is discarded: the lookup only checks that the definition
     * has a child whose KEY equals the stored choice. A null or unknown choice, or a missing
     * foreign_device child, throws, leaves the node unchanged and yields "invalid_choice".
     */
    private String applyForeignDeviceChoice(CoreNode connectionNode) {
        try {
            CoreNode fdNode = connectionNode.getChild("foreign_device");
            CoreNode fdChoices = fdNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            fdChoices.getChildByAttribute(CoreNode.KEY,foreignDeviceChoice);
            fdNode.setValueString(foreignDeviceChoice);
            return foreignDeviceChoice;
        } catch (CoreNotFoundException e) {
            if (traceLog.on) traceLog.info("fallback to default device registration due to invalid choice: " + foreignDeviceChoice);
            return "invalid_choice";
        }
    }

    /**
     * Set the register_with_device and, if the core definition has it, the register_with_alt_device
     * @param connectionNode
     */
    private void applyForeignDevices(CoreNode connectionNode) throws CoreNotFoundException{
            // register_with_device is required here; if it is missing, the CoreNotFoundException
            // propagates and becomes a PasteException.
            connectionNode.getChild("register_with_device").setValueString(registerWithDevice);
        try
        {
            // Optional child: its absence is traced and the stored alternateDevice is not applied.
            connectionNode.getChild("register_with_alt_device").setValueString(alternateDevice);
        } catch (CoreNotFoundException priorDbVersion) {
            if (traceLog.on) traceLog.info("register_with_alt_device is not present in core definition, structure value is dropped");
        }
    }


    @Override
    protected String getCloneSource()
    {
        // The clone source comes from the BACNET_IPV6 connection type.
        return ConnectionType.BACNET_IPV6.getCloneSource();
    }

    //
    // XML serializing or de-serializing methods
    //

    static final String[] xmlElementNames = { "CONNECTION-BACNET-IPV6" };

    @Override
    public String getXmlElementName()
    {
        // The array holds one name, so index 0 is always the element name.
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element proxyCoreElem, Element sourceCoreElem)
    {
        // The base content is written into the same element before the subclass children are
        // appended.
        super.toXmlElement(proxyCoreElem, proxyCoreElem);

        // Null strings are omitted, so fromXmlElement reads them back as null through
        // getChildTextTrim.
        if (ipv6Address != null)
            JDomHelper.addChildWithText(proxyCoreElem, "IPV6-ADDRESS", ipv6Address);
        if (multicastAddress != null)
            JDomHelper.addChildWithText(proxyCoreElem, "MULTICAST-ADDRESS", multicastAddress);
        if (networkNode != null)
            JDomHelper.addChildWithText(proxyCoreElem, "NETWORK-NODE", networkNode);

        // Primitives are always written because fromXmlElement parses them unconditionally.
        JDomHelper.addChildWithText(proxyCoreElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(proxyCoreElem, "PORT", String.valueOf(port));
        JDomHelper.addChildWithText(proxyCoreElem, "MULTICAST-PORT", String.valueOf(multicastPort));
        JDomHelper.addChildWithText(proxyCoreElem, "PREFIX-LENGTH", String.valueOf(prefixLength));
        JDomHelper.addChildWithText(proxyCoreElem, "ZONE-INDEX", String.valueOf(zoneIndex));
        JDomHelper.addChildWithText(proxyCoreElem, "FOREIGN-DEVICE-REGISTRATION", foreignDeviceChoice);
        if (registerWithDevice != null)
            JDomHelper.addChildWithText(proxyCoreElem, "REGISTRATION-DEVICE", registerWithDevice);
        if (alternateDevice != null)
            JDomHelper.addChildWithText(proxyCoreElem, "REGISTRATION-ALTERNATE", alternateDevice);
    }

    @Override
    public void fromXmlElement(Element proxyCoreElem, Element sourceCoreElem) throws XMLInputException
    {
        super.fromXmlElement(proxyCoreElem, proxyCoreElem);

        ipv6Address = proxyCoreElem.getChildTextTrim("IPV6-ADDRESS");
        multicastAddress = proxyCoreElem.getChildTextTrim("MULTICAST-ADDRESS");
        // PORT, PREFIX-LENGTH and MULTICAST-PORT must be present and numeric; a missing or
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        port = Integer.valueOf(proxyCoreElem.getChildTextTrim("PORT"));
        prefixLength = Integer.valueOf(proxyCoreElem.getChildTextTrim("PREFIX-LENGTH"));
        networkNode = proxyCoreElem.getChildTextTrim("NETWORK-NODE");
        multicastPort = Integer.valueOf(proxyCoreElem.getChildTextTrim("MULTICAST-PORT"));
        zoneIndex =  proxyCoreElem.getChildTextTrim("ZONE-INDEX");
        // Boolean.valueOf yields false for a missing element or any text other than "true",
        // ignoring case.
        disableFieldEvents = Boolean.valueOf(proxyCoreElem.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        foreignDeviceChoice = proxyCoreElem.getChildTextTrim("FOREIGN-DEVICE-REGISTRATION");
        registerWithDevice = proxyCoreElem.getChildTextTrim("REGISTRATION-DEVICE");
        alternateDevice = proxyCoreElem.getChildTextTrim("REGISTRATION-ALTERNATE");

        // All content of the element is removed once every field has been read from it.
        proxyCoreElem.removeContent();
    }
}
