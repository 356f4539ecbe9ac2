/*
 * Proxies a BACnet IP service-port connection, carrying subnet mask, IP address, network node, the
 * field-event flag, port and a monitored flag. copyFrom reads them from a source node,
 * toXmlElement and fromXmlElement round-trip them through child elements of the same base element,
 * and applyValues writes them onto the pasted target. It handles the same fields as the plain
 * BACnet IP proxy without foreign-device registration, and it casts the typed children directly.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionBACnetIPServicePort extends ProxyConnection
{
	private String subnetMask;
	private String ipAddress;
	private String networkNode;
	private boolean disableFieldEvents;
	private int port;
	private boolean monitored;
		
	protected void copyFrom(CopyContextImpl contextImpl, CoreNode targetNode)
	throws CopyException
	{
		super.copyFrom(contextImpl, targetNode);
		
		try 
		{
			// A missing child or an unreadable value ends the copy with a CopyException; a child
			// of another node type would fail the cast instead.
			subnetMask	= targetNode.getChild("subnetmask").getValueString();
			ipAddress	= targetNode.getChild("ip_address").getValueString();
			networkNode	= targetNode.getChild("network_node").getValueString();
			disableFieldEvents = ((CoreBooleanNode) targetNode.getChild("disable_field_events")).getValue();
			port 		= ((CoreIntegerNode) targetNode.getChild("port")).getValue();
			monitored	= ((CoreBooleanNode)targetNode.getChild("monitored")).getValue();
		}
		catch (CJDataValueException e)
		{
			throw new CopyException("Encountered corrupt data during copy.  Error: "+e.getMessage());
		}
		catch (CoreNotFoundException e) {
			throw new CopyException("Connection missing data.  Error: "+e.getMessage());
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
			// A null network node leaves the target's value untouched.
			if( networkNode != null )
				 {
				 	try{
				 	    // A value rejected through the VALUE attribute is dropped without any
				 	    // trace message.
				 	    targetNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
				 	} catch(CJDataValueException e) {
				 		//silently drop the invalid value.
				 	}
				 }
			((CoreIntegerNode) targetNode.getChild("port")).setValue(port);
			((CoreBooleanNode) targetNode.getChild("disable_field_events")).setValue(disableFieldEvents);
			((CoreBooleanNode)targetNode.getChild("monitored")).setValue(monitored);
		}
		catch (CoreNotFoundException e) {	// we created it; if it isn't there, something is wrong with our data structure
			throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
		}
	}
	
	protected String getCloneSource() {
		return ConnectionType.BACNET_IP_SERVICE_PORT.getCloneSource();
	}
	
	final static String[] xmlElementNames = new String[] {
		"CONNECTION-BACNET-IP-SERVICE-PORT",
	};

	public String getXmlElementName()
	{
		return xmlElementNames[0];
	}
	
	public void toXmlElement(Element baseElem, Element paramElem) {
		// baseElem is passed for both arguments, so the base class writes into the same element as
		// these fields.
		super.toXmlElement(baseElem, baseElem);

		if( subnetMask != null)
			JDomHelper.addChildWithText(baseElem, "SUBNET-MASK", subnetMask);
		if( ipAddress != null )
			JDomHelper.addChildWithText(baseElem, "IP-ADDRESS", ipAddress);
		if( networkNode != null )
			JDomHelper.addChildWithText(baseElem, "NETWORK-NODE", networkNode);
		
		JDomHelper.addChildWithText(baseElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
		JDomHelper.addChildWithText(baseElem, "PORT", String.valueOf(port));
		JDomHelper.addChildWithText(baseElem, "MONITORED", String.valueOf(monitored));
	}

	public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
		super.fromXmlElement(baseElem, baseElem);
		
		subnetMask	 = baseElem.getChildTextTrim("SUBNET-MASK");
		ipAddress 	 = baseElem.getChildTextTrim("IP-ADDRESS");
		networkNode  = baseElem.getChildTextTrim("NETWORK-NODE");
		// Boolean.valueOf yields false for a missing element, while a missing or non-numeric PORT
		// makes Integer.valueOf throw NumberFormatException.
		disableFieldEvents	= Boolean.valueOf(baseElem.getChildTextTrim("DISABLE-FIELD-EVENTS"));
		port  		 = Integer.valueOf(baseElem.getChildTextTrim("PORT"));
		monitored	= Boolean.valueOf(baseElem.getChildTextTrim("MONITORED"));
		
		// Clears every child once all fields are read.
		baseElem.removeContent();
	}
}
