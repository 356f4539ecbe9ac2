package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Copy/paste proxy for CCN IP connections: IP address, port, gateway address and element.
 */
public class ProxyConnectionCcnIP extends ProxyConnection {
    private String ipAddress;
    private int port;
    private String gatewayAddress; // Gateway_address is defined as String in CCN IP Connection Core. so from here it is set/apply as String
    private int element;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode connectionNode) throws CopyException {
        super.copyFrom(context, connectionNode);
        try
        {
            ipAddress = connectionNode.getChild("ip_address").getValueString();
            // The casts assume port and element are integer nodes. Any other node type throws
            // ClassCastException, which is not mapped to CopyException.
            port = ((CoreIntegerNode) connectionNode.getChild("port")).getValue();
            gatewayAddress = connectionNode.getChild("gateway_address").getValueString(); // Gateway_address is defined as String in CCN IP Connection Core. so from here it is set/apply as String
            element = ((CoreIntegerNode) connectionNode.getChild("element")).getValue();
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

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode connectionNode) throws PasteException {
        super.applyValues(context, connectionNode);
        try
        {
            // During an AOPEN system import, the copied IP address is replaced before it is
            // written. On an AOpen product it becomes the configured server address, unless the
            // settings have fallen back to proxy, in which case the copied value is kept. On any
            // other product it is cleared to null.
            if (context.getRules().hasRule(PasteRules.AOPEN_SYSTEM_IMPORT))
            {
                if (CJProduct.isAOpen())
                {
                    CvuSettings cVuStartupProps = new CvuSettings();
                    if (!cVuStartupProps.isFallenBackToProxy())
                    {
                        ipAddress = cVuStartupProps.getServerIpAddress();
                    }
                }
                else
                {
                    ipAddress = null;
                }
            }
            // This runs after the import rule, so the node receives the adjusted address.
            connectionNode.getChild("ip_address").setValueString(ipAddress);
            ((CoreIntegerNode) connectionNode.getChild("port")).setValue(port);
            connectionNode.getChild("gateway_address").setValueString(gatewayAddress); // Gateway_address is defined as String in CCN IP Connection Core. so from here it is set/apply as String
            ((CoreIntegerNode) connectionNode.getChild("element")).setValue(element);
        }
        catch (CoreNotFoundException e) {
            // throw here as this indicates a major issue...not an import issue, which occurs during apply
            throw new PasteException("Incorrect data structure built during create.  Error: " + e.getMessage());
        }
    }

    @Override
    protected String getCloneSource()
    {
        return ConnectionType.CCN_IP.getCloneSource();
    }

    //
    // XML serializing or de-serializing methods
    //

    static final String[] xmlElementNames = { "CONNECTION-CCN-IP" };

    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element proxyCoreElem, Element sourceCoreElem) {
        super.toXmlElement(proxyCoreElem, proxyCoreElem);

        // A null IP address, for example one cleared by an import, is left out. It reads back as
        // null through getChildTextTrim.
        if(ipAddress !=null)
            JDomHelper.addChildWithText(proxyCoreElem,"IP-ADDRESS",ipAddress);
        // PORT and ELEMENT are always written because fromXmlElement parses both with
        // Integer.valueOf and would throw if either were absent.
        JDomHelper.addChildWithText(proxyCoreElem, "PORT", String.valueOf(port));
        JDomHelper.addChildWithText(proxyCoreElem, "GATEWAY-ADDRESS", gatewayAddress);  // Gateway_address is defined as String in CCN IP Connection Core. so from here it is set/apply as String
        JDomHelper.addChildWithText(proxyCoreElem, "ELEMENT", String.valueOf(element));
    }

    @Override
    public void fromXmlElement(Element proxyCoreElem, Element sourceCoreElem) throws XMLInputException
    {
        super.fromXmlElement(proxyCoreElem, proxyCoreElem);

        ipAddress = proxyCoreElem.getChildTextTrim("IP-ADDRESS");
        port = Integer.valueOf(proxyCoreElem.getChildTextTrim("PORT"));
        gatewayAddress = proxyCoreElem.getChildTextTrim("GATEWAY-ADDRESS"); // Gateway_address is defined as String in CCN IP Connection Core. so from here it is set/apply as String
        element = Integer.valueOf(proxyCoreElem.getChildTextTrim("ELEMENT"));


        // All children are removed once their values are held in the fields.
        proxyCoreElem.removeContent();
    }
}
