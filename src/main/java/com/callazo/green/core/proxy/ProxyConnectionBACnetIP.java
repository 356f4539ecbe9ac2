/*
 * Proxies a BACnet IP connection, carrying subnet mask, IP address, network node, the field-event
 * flag, port and foreign-device registration settings. copyFrom reads them from a source node,
 * toXmlElement and fromXmlElement round-trip them through child elements of the same base element,
 * and applyValues writes them onto the pasted target after the base class has built it. Optional
 * data is tolerated: an absent alternate-device node is only traced, an invalid network node value
 * is dropped, and the foreign-device choice is checked against its definition's choices. The
 * registration devices are pasted only when the applied choice is "force".
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionBACnetIP extends ProxyConnection
{
    /**
     * Used only for info messages about optional values that are absent or dropped, each guarded
     * by traceLog.on.
     */
    private static final CJTrace traceLog = new CJTrace(ProxyConnectionBACnetIP.class);
    private String subnetMask;
    private String ipAddress;
    private String networkNode;
    private boolean disableFieldEvents;
    private int port;
    private String foreignDeviceChoice;
    private String registerWithDevice;
    private String alternateDevice;

    protected void copyFrom(CopyContextImpl contextImpl, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(contextImpl, targetNode);

        try
        {
            // Any missing required child ends the copy with a CopyException, and so does a boolean
            // or integer value that cannot be read.
            subnetMask = targetNode.getChild("subnetmask").getValueString();
            ipAddress = targetNode.getChild("ip_address").getValueString();
            networkNode = targetNode.getChild("network_node").getValueString();
            disableFieldEvents = targetNode.getChild("disable_field_events").asBoolean().getValue();
            port = targetNode.getChild("port").asInteger().getValue();

            // FDR parameters
            foreignDeviceChoice = targetNode.getChild("foreign_device").getValueString();
            registerWithDevice = targetNode.getChild("register_with_device").getValueString();
            // Read in its own method so that an absent alternate-device node leaves
            // alternateDevice null instead of failing the whole copy.
            readAlternateDevice(targetNode);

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

    private void readAlternateDevice(CoreNode targetNode)
    {
        try
        {
            alternateDevice = targetNode.getChild("register_with_alt_device").getValueString();
        } catch (CoreNotFoundException noFdrAlternate)
        {
            if (traceLog.on)
                traceLog.info("No core node defined \"register_with_alt_device\" check db version ");
        }
    }

    protected void applyValues(PasteContextImpl contextImpl, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(contextImpl, targetNode);

        try
        {
            targetNode.getChild("subnetmask").setValueString(subnetMask);
            targetNode.getChild("ip_address").setValueString(ipAddress);
            // A null network node, for example from XML without NETWORK-NODE, leaves the target's
            // value as it was.
            if (networkNode != null)
                applyNetworkNode(targetNode);
            targetNode.getChild("disable_field_events").asBoolean().setValue(disableFieldEvents);
            targetNode.getChild("port").asInteger().setValue(port);
            // The returned choice is the stored one only if it was valid; an invalid choice comes
            // back as "invalid_choice", which never equals "force", so the registration devices
            // are skipped.
            final String appliedFdrChoice = applyForeignDeviceChoice(targetNode);

            // FDR parameters
            if ("force".equals(appliedFdrChoice))
                applyForeignDevices(targetNode);

        }
        catch (CoreNotFoundException e)
        {    // we created it; if it isn't there, something is wrong with our data structure
            throw new PasteException("Incorrect data structure built during create.  Error: " + e.getMessage());
        }
    }

    private void applyNetworkNode(CoreNode targetNode) throws CoreNotFoundException
    {
        try
        {
            // Set through the VALUE attribute, which can reject the text with
            // CJDataValueException; that case is caught and the value is dropped.
            targetNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
        } catch (CJDataValueException e)
        {
            // drop the invalid value
            if (traceLog.on)
                traceLog.info("dropping invalid network_node value: " + networkNode);
        }
    }

    private String applyForeignDeviceChoice(CoreNode targetNode)
    {
        try
        {
            CoreNode fdNode = targetNode.getChild("foreign_device");
            CoreNode fdChoices = fdNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            // The lookup result is unused and serves only as a check: if no choice in the
            // definition has this KEY, CoreNotFoundException skips setValueString and the target
            // keeps its default.
            fdChoices.getChildByAttribute(CoreNode.KEY, foreignDeviceChoice);
            fdNode.setValueString(foreignDeviceChoice);

            return foreignDeviceChoice;
        } catch (CoreNotFoundException ufe)
        {
            // unknown choice: keep the target's default registration
            if (traceLog.on)
                traceLog.info("fallback to default device registration due to invalid choice: " + foreignDeviceChoice);

            return "invalid_choice";
        }
    }

    private void applyForeignDevices(CoreNode targetNode) throws CoreNotFoundException
    {
        // A missing register_with_device node propagates and becomes a PasteException in
        // applyValues, unlike the alternate device below.
        targetNode.getChild("register_with_device").setValueString(registerWithDevice);
        try
        {
            targetNode.getChild("register_with_alt_device").setValueString(alternateDevice);
        }
        catch (CoreNotFoundException priorDbVersion)
        {
            // older databases lack this node; the value is dropped
            if (traceLog.on)
                traceLog.info("register_with_alt_device is not present in core definition, structure value is dropped");
        }
    }

    protected String getCloneSource()
    {
        return ConnectionType.BACNET_IP.getCloneSource();
    }

    final static String[] xmlElementNames = new String[]{"CONNECTION-BACNET-IP",};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // baseElem is passed for both arguments, so the base class writes its data into the same
        // element as these fields.
        super.toXmlElement(baseElem, baseElem);

        if (subnetMask != null)
            JDomHelper.addChildWithText(baseElem, "SUBNET-MASK", subnetMask);
        if (ipAddress != null)
            JDomHelper.addChildWithText(baseElem, "IP-ADDRESS", ipAddress);
        if (networkNode != null)
            JDomHelper.addChildWithText(baseElem, "NETWORK-NODE", networkNode);
        JDomHelper.addChildWithText(baseElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(baseElem, "PORT", String.valueOf(port));

        // Written even when null, unlike the guarded fields around it.
        JDomHelper.addChildWithText(baseElem, "FOREIGN-DEVICE-REGISTRATION", foreignDeviceChoice);
        if (registerWithDevice != null)
            JDomHelper.addChildWithText(baseElem, "REGISTRATION-DEVICE", registerWithDevice);

        if (alternateDevice != null)
            JDomHelper.addChildWithText(baseElem, "REGISTRATION-ALTERNATE", alternateDevice);
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
            throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);

        subnetMask = baseElem.getChildTextTrim("SUBNET-MASK");
        ipAddress = baseElem.getChildTextTrim("IP-ADDRESS");
        networkNode = baseElem.getChildTextTrim("NETWORK-NODE");
        // Boolean.valueOf gives false for a missing element or any text other than "true" in any
        // case, while Integer.valueOf throws NumberFormatException for a missing or non-numeric
        // PORT.
        disableFieldEvents = Boolean.valueOf(baseElem.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        port = Integer.valueOf(baseElem.getChildTextTrim("PORT"));

        foreignDeviceChoice = baseElem.getChildTextTrim("FOREIGN-DEVICE-REGISTRATION");
        registerWithDevice = baseElem.getChildTextTrim("REGISTRATION-DEVICE");

        alternateDevice = baseElem.getChildTextTrim("REGISTRATION-ALTERNATE");

        // Clears every child once all fields are read, including those the base class consumed.
        baseElem.removeContent();
    }
}
