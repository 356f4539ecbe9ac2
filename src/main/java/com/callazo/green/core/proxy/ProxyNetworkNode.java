/*
 * Holds the settings of a BACnet, CMnet or CCN network node so they can be copied from the data
 * tree, written to and read from XML, and pasted back onto a cloned target node. copyFrom fills
 * the fields from an existing CoreNetwork, toXmlElement and fromXmlElement carry them through XML,
 * and applyValues writes them onto the target. During that write, a network number that fails
 * validation below the top level is replaced, and the change is reported to the paste context. The
 * short type field is fixed at construction and selects the clone source, the XML element name and
 * the node type code used for database lookups and sibling searches.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import org.jdom.Element;

public class ProxyNetworkNode extends ProxyBaseNode
{
    /**
     * Used only to guard error logging when the router capability check in applyValues fails.
     */
    private static final CJTrace trace = new CJTrace(ProxyNetworkNode.class);

    /**
     * Internal kind codes; their values 0, 1 and 2 are also the indexes into xmlElementNames,
     * which the String constructor and getXmlElementName rely on.
     */
    private static final short TYPE_BACNET_NETWORK = 0;
    private static final short TYPE_CMNET_NETWORK = 1;
    private static final short TYPE_CCN_NETWORK = 2;

    /**
     * The factories fix only the kind; every other field keeps its declared default until it is
     * set, copied or read from XML.
     */
    public static ProxyNetworkNode newBacnetNetwork()
    {
        return new ProxyNetworkNode(TYPE_BACNET_NETWORK);
    }

    public static ProxyNetworkNode newCmnetNetwork()
    {
        return new ProxyNetworkNode(TYPE_CMNET_NETWORK);
    }

    public static ProxyNetworkNode newCcnNetwork()
    {
        return new ProxyNetworkNode(TYPE_CCN_NETWORK);
    }

    private ProxyNetworkNode(short type)
    {
        this.type = type;
    }

    /**
     * Derives the kind from the node's type code, so any node type other than the three mapped
     * codes throws CJRuntimeException.
     */
    public ProxyNetworkNode(CoreNetwork node)
    {
        this(getTypeFromNodeType(node.getNodeType()));
    }

    /**
     * Matches case-insensitively, so "bacnet-network" gives the BACnet kind; any other name
     * throws, so an instance is never created with an unchosen kind.
     */
    public ProxyNetworkNode(String xmlElementName)
    {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_BACNET_NETWORK;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_CMNET_NETWORK;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2]))
            type = TYPE_CCN_NETWORK;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    /**
     * Inverse of getNodeTypeFromType; the two switches must stay in step, or a copied node would
     * be pasted, validated or numbered as a different node type.
     */
    private static short getTypeFromNodeType(short nodeType)
    {
        switch (nodeType)
        {
            case 202:
                return TYPE_BACNET_NETWORK;
            case 300:
                return TYPE_CMNET_NETWORK;
            case 600:
                return TYPE_CCN_NETWORK;
            default:
                throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(nodeType) + ")");
        }
    }

    /**
     * Supplies the node type code for next-number lookups, validation and the sibling filter in
     * applyValues.
     */
    private short getNodeTypeFromType(short type)
    {
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return 202;
            case TYPE_CMNET_NETWORK:
                return 300;
            case TYPE_CCN_NETWORK:
                return 600;
            default:
                throw new CJRuntimeException("Unexpected type (" + type + ")");
        }
    }

    @Override
    public int getTreeType()
    {
        return 2;
    }

    private short type;
    /**
     * New nodes start with port 1, but copyFrom sets -1 when the source lacks the attribute; -1
     * means unset, so applyValues and toXmlElement skip it.
     */
    private int portIdentifier = 1;
    private MediaType mediaType;
    /**
     * Reference name of the top-level network's connection node; applyValues resolves it again
     * under /trees/config/connections/.
     */
    private String connection;
    /**
     * -1 means no number; applyValues writes media type, port, number, MAC and flags only when
     * this is 0 or more, and toXmlElement omits it.
     */
    private int networkNumber = -1;
    private String macAddress;
    private boolean autoGen = false;
    /**
     * Written to XML only when true, and left false by fromXmlElement when the tag is absent.
     */
    private boolean allowProxyIp = false;

    public int getPortIdentifier()
    {
        return portIdentifier;
    }

    public void setPortIdentifier(int val)
    {
        portIdentifier = val;
    }


    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String val)
    { macAddress = val;}

    public boolean getAutoGen()
    {
        return autoGen;
    }

    public void setAutoGen(boolean val)
    {
        autoGen = val;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(MediaType type)
    {
        mediaType = type;
    }

    public int getNetworkNumber()
    {
        return networkNumber;
    }

    public void setNetworkNumber(int i)
    {
        networkNumber = i;
    }

    /**
     * Opens its own session rather than using a paste session, and the finally block closes it on
     * every path; a database failure is logged and rethrown unchecked, leaving networkNumber
     * unchanged.
     */
    public void setNetworkNumberToNextAvailable()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            networkNumber = CoreNetwork.getNextNetworkNumber(session, getNodeTypeFromType(type));
        } catch (CoreDatabaseException e)
        {
            CJProduct.logFault("Unexpected Exception: ", e);
            throw new CJRuntimeException(e.getMessage(), e);
        } finally
        {
            if (session != null)
                session.close();
        }
    }

    public boolean isCMnet()
    {
        return type == TYPE_CMNET_NETWORK;
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        CoreNetwork netNode = (CoreNetwork) targetNode;
        // CMnet networks keep their current number instead of taking the source node's number.
        if (type != TYPE_CMNET_NETWORK)
            networkNumber = netNode.getNetworkNumber();
        mediaType = MediaType.fromString(netNode.getAttribute(CoreNodeConstants.MEDIA_TYPE));

        // Only top-level networks carry a connection child; a missing child or target throws
        // CoreNotFoundException, which is swallowed so the copy continues without a connection.
        if (netNode.isTopLevelNetwork())
        {
            try
            {
                CoreNode connNode = targetNode.getChild(RefName.CONNECTION).getCoreNodeAttribute(CoreNode.TARGET);
                // The name is recorded even for the no-connection target, so applyValues can
                // reattach the same connection by name.
                connection = connNode.getReferenceName();

                // only add the reference if the connection isn't no-connection
                if (!connNode.getAttribute(CoreNode.DEFINITION).equals("/trees/config/connections/noconnect"))
                    context.ensure(this, connNode, "connection", connection);
            } catch (CoreNotFoundException e)
            { }
        }

        // Missing attributes fall back to -1 and false, which toXmlElement then treats as an
        // absent port and false flags.
        portIdentifier = netNode.getIntAttribute(CoreNodeConstants.PORT_IDENTIFIER, -1);
        macAddress = netNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        autoGen = netNode.getBooleanAttribute(CoreNodeConstants.AUTO_GEN, false);
        allowProxyIp = netNode.getBooleanAttribute(CoreNodeConstants.ALLOW_PROXY_IP, false);
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        CoreNetwork netNode = (CoreNetwork) targetNode;

        // With no known number, only the connection restore below runs, and the clone keeps its
        // own media type, port, MAC and flags.
        if (networkNumber >= 0)
        {

            // Top-level networks skip uniqueness validation, as does a paste whose rules include
            // IGNORE_NETWORK_UNIQUENESS.
            boolean ignoreCheck = netNode.isTopLevelNetwork();
            boolean conflictFound = false;
            try
            {
                netNode.setAttribute(CoreNodeConstants.MEDIA_TYPE, mediaType.toString());
            } catch (CJDataValueException ex)
            {
                throw new PasteException("Invalid MEDIA_TYPE \"" + mediaType + "\": " + ex);
            }

            //
            // Set port identifier value before setting network number attribute
            if (portIdentifier != -1)
            {
                netNode.setIntAttribute(CoreNodeConstants.PORT_IDENTIFIER, portIdentifier);
            }
         
            
            //
            // For networks below the top level, a network number that fails validation is replaced,
            // either by the number of a sibling network on the same media and port, or by the next
            // available number.
            //
            
            if (!ignoreCheck && !context.getRules().hasRule(PasteRules.IGNORE_NETWORK_UNIQUENESS))
            {

                // Any non-zero code counts as a failure; the particular code is not examined, and
                // the number checked is the one taken from the source.
                int errorCode = CoreNetworkUtility.validateNetworkNumber(
                        netNode.getSession(),
                        getNodeTypeFromType(type),
                        networkNumber,
                        targetNode,
                        portIdentifier,
                        true
                );


                if (errorCode != 0)
                {
                    int oldNetworkNumber = networkNumber;

                    boolean hasDupicateNetwork = false;
                    // Scans the parent's children of the same node type, excluding this node, for
                    // one with the same media type and port; if several match, the last one's
                    // number wins. Example: pasted number 5 fails, and a sibling on the same media
                    // and port uses 12, so 12 is adopted and 5→12 is reported.
                    for (CoreNode node : netNode.getParent().getChildrenByType(getNodeTypeFromType(type)))
                        if (netNode != node &&
                            ((CoreBACnetNetwork)node).getMediaType() == mediaType &&
                            ((CoreBACnetNetwork)node).getPortIdentifier() == portIdentifier )
                        {
                            hasDupicateNetwork = true;
                            networkNumber = ((CoreBACnetNetwork)node).getNetworkNumber();
                        }

                    // With no matching sibling, the next free number comes from the target's own
                    // session, unlike setNetworkNumberToNextAvailable, which opens a new session.
                    if (!hasDupicateNetwork)
                    {
                        networkNumber = CoreNetworkUtility.getNextNetworkNumber(
                                netNode.getSession(),
                                getNodeTypeFromType(type)
                        );
                    }

                    // The flag also triggers the router instance override further down; the
                    // context receives the old and new numbers as strings.
                    conflictFound = true;
                    context.conflictFound(
                            ProxyConflictConstant.NETWORK_NUMBER,
                            targetNode,
                            Integer.toString(oldNetworkNumber),
                            Integer.toString(networkNumber)

                    );
                }
            }
            // Written whether or not the number was replaced, after the port so the node already
            // carries its port when the number is set.
            netNode.setNetworkNumber(networkNumber);


            
            try
            {
            	// A null MAC leaves the clone's existing value in place.
            	if (macAddress != null)
            		netNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, macAddress);
            } catch (CJDataValueException ex)
            {
                throw new PasteException("Invalid MAC_ADDRESS \"" + macAddress + "\": " + ex);
            }
            
            netNode.setAutoGen(autoGen);
            netNode.setAllowScWithIpProxy(allowProxyIp);


            // After a conflict, set the router's instance override for this network
            // when the router supports auto-generated network numbers and the network is auto-generated
            if (conflictFound)
            {
                // The parent is treated as the router, and only BACnet hardware devices are
                // considered. A CJException from the capability check is logged when tracing is on
                // and otherwise ignored, so the paste still succeeds.
                CoreNode router = netNode.getParent();
                if (router instanceof CoreBACnetHWDevice bacnetRouter)
                {
                    try
                    {
                        if (bacnetRouter.supportsAutoGeneratedNetworkNumber() &&
                                netNode.isAutoGen())
                        {
                            InstanceOverrideParameter ipo = InstanceOverrideParameter.getParameter(netNode);
                            InstanceOverride.setValue(router, ipo, true);
                        }
                    } catch (CJException e)
                    {
                        if (trace.general)
                            trace.error("Exception when determining if device " +
                                    bacnetRouter.getReferenceName() +
                                    " supports auto generated network number", e);
                    }
                }
            }
        }

        // restore the connection of a top-level network
        if (connection != null && netNode.isTopLevelNetwork())
        {
            try
            {
                String connPath = "/trees/config/connections/" + connection;
                CoreNode conn = targetNode.evalToNode(connPath);
                targetNode.getChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, conn);
            }
            catch (CoreExpressionException jdbe) {}
            catch (CoreNotFoundException e) {}
        }
    }

    @Override
    protected String getCloneSource()
    {
        // New nodes are cloned from the definition for their kind before applyValues writes the
        // copied settings onto them.
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return "/defs/master/bacnet/new_network";
            case TYPE_CMNET_NETWORK:
                return "/defs/master/cmnet/new_network";
            case TYPE_CCN_NETWORK:
                return "/defs/master/carrier/new_network";
        }
        throw new IllegalStateException("Network type " + type + " not handled");
    }

    /**
     * The order must match the kind constants, because both name lookups index this array by kind.
     */
    final static String[] xmlElementNames = new String[]{"BACNET-NETWORK", "CMNET-NETWORK", "CCN-NETWORK"};

    @Override
    public String getXmlElementName()
    {
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return xmlElementNames[0];
            case TYPE_CMNET_NETWORK:
                return xmlElementNames[1];
            case TYPE_CCN_NETWORK:
                return xmlElementNames[2];
        }
        throw new IllegalStateException("Type " + type + " is unexpected for a ProxyNetworkNode");
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // Optional values are written only when set, and the MAC only when the media type is also
        // known; AUTO-GEN is always written, so readers see an explicit false.
        super.toXmlElement(baseElem, paramElem);
        if (mediaType != null)
            JDomHelper.addChildWithText(paramElem, "MEDIA-TYPE", mediaType.toString());
        if (connection != null)
            JDomHelper.addChildWithText(paramElem, "CONNECTION", connection);
        if (networkNumber != -1)
            JDomHelper.addChildWithText(paramElem, "NETWORK-NUMBER", String.valueOf(networkNumber));
        if (portIdentifier != -1)
            JDomHelper.addChildWithText(paramElem, "PORT-IDENTIFIER", String.valueOf(portIdentifier));
        if (macAddress != null && mediaType != null)
            JDomHelper.addChildWithText(paramElem, "MAC-ADDRESS", macAddress );
        JDomHelper.addChildWithText(paramElem, "AUTO-GEN", String.valueOf(autoGen) );
        if (allowProxyIp)
            JDomHelper.addChildWithText(paramElem, "ALLOW-PROXY-IP", String.valueOf(allowProxyIp) );
    }

    @Override
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);

        // Without a parameter element, every field keeps its default or its copied value.
        if (paramElem != null)
        {
            String mediaTypeStr = paramElem.getChildTextTrim("MEDIA-TYPE");
            // Media type and connection are overwritten even when their tags are absent, since
            // getChildTextTrim returns null for a missing child.
            mediaType = MediaType.fromString(mediaTypeStr);
            connection = paramElem.getChildTextTrim("CONNECTION");
            String netNumberText = paramElem.getChildTextTrim("NETWORK-NUMBER");

            // Missing number or port tags keep the current values (by default -1 and 1); text that
            // is not an integer fails the whole read with XMLInputException.
            if (netNumberText != null)
            {
                try
                {
                    networkNumber = Integer.parseInt(netNumberText);
                } catch (NumberFormatException e)
                {
                    throw new XMLInputException("body of NETWORK-NUMBER tag must be an integer, was: " + netNumberText);
                }
            }

            String portIdentifierText = paramElem.getChildTextTrim("PORT-IDENTIFIER");
            if (portIdentifierText != null)
            {
                try
                {
                    portIdentifier = Integer.parseInt(portIdentifierText);
                } catch (NumberFormatException e)
                {
                    throw new XMLInputException("body of PORT-IDENTIFIER tag must be an integer, was: " + portIdentifierText);
                }

            }

            String macAddressText = paramElem.getChildTextTrim("MAC-ADDRESS");
            if (macAddressText != null)
                macAddress = macAddressText;

            String autoGenText = paramElem.getChildTextTrim("AUTO-GEN");
            // Any text other than "true", in any letter case, yields false.
            if (autoGenText != null)
                autoGen = autoGenText.equalsIgnoreCase("TRUE");

            String allowProxyIpText = paramElem.getChildTextTrim("ALLOW-PROXY-IP");
            if (allowProxyIpText != null)
                allowProxyIp = allowProxyIpText.equalsIgnoreCase("TRUE");
        }
    }
}
