/*
 * Defines the shared base for connection proxies, which carry a connection's settings between a
 * live node tree, an XML element and a pasted copy. The static factory picks the concrete subclass
 * from a node's lowercased definition, and registration hands each subclass to ProxyFactory.
 * Tuning parameters travel in a list: copyFrom fills it from the source node's tuningparams
 * children, toXmlElement writes it out and fromXmlElement reads it back, and applyValues writes it
 * onto the pasted target. On paste, create places the connection under the fixed connections node,
 * keeping or replacing any existing one with the same reference name.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class ProxyConnection extends ProxyBaseNode
{

    /**
     * Create an instance of a proper subclass of ProxyConnection for the specified connection element.
     * @param node the connection element for example, a copy of one in the trees
     *
     * @return a new instance of ProxyConnection of the same type as the input element.
     */
    public static ProxyConnection createConnection(CoreNode node)
    {
        // The definition is lowercased before exact equals checks against each clone source, so a
        // clone source containing uppercase letters could never match.
        String def = node.getAttribute(CoreNode.DEFINITION).toLowerCase();

        if (def.equals(ConnectionType.BACNET_IP.getCloneSource()))
            return new ProxyConnectionBACnetIP();

        if (def.equals(ConnectionType.BACNET_IP_SERVICE_PORT.getCloneSource()))
            return new ProxyConnectionBACnetIPServicePort();

        if (def.equals(ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionBACnetExtDialOut();

        if (def.equals(ConnectionType.CMNET_IP.getCloneSource()))
            return new ProxyConnectionCMnetIP();

        if (def.equals(ConnectionType.CMNET_SERIAL.getCloneSource()))
            return new ProxyConnectionCMnetSerial();

        if (def.equals(ConnectionType.CMNET_INTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionCMnetIntDialOut();

        if (def.equals(ConnectionType.CMNET_INTERNAL_DIALIN.getCloneSource()))
            return new ProxyConnectionCMnetIntDialIn();

        if (def.equals(ConnectionType.BACNET_RNET.getCloneSource()))
            return new ProxyConnectionBACnetRnet();

        if (def.equals(ConnectionType.BACNET_SERIAL.getCloneSource()))
            return new ProxyConnectionBACnetSerial();

        if (def.equals(ConnectionType.BACNET_INTERNAL_DIALIN.getCloneSource()))
            return new ProxyConnectionBACnetIntDialIn();

        if (def.equals(ConnectionType.BACNET_INTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionBACnetIntDialOut();

        if (def.equals(ConnectionType.CCN_IP.getCloneSource()))
            return new ProxyConnectionCcnIP();

        if (def.equals(ConnectionType.BACNET_SC.getCloneSource()))
            return new ProxyConnectionBACnetSC();

        if (def.equals(ConnectionType.BACNET_IPV6.getCloneSource()))
            return new ProxyConnectionBACnetIPv6();

        // An unmatched definition raises a runtime exception; the method never returns null.
        throw new CJRuntimeException("Connection has unknown definition: \"" + def + "\"");
    }

    /**
     * Registers all of the known classes in this package with the proxy factory so that they may be instantiated automatically.
     */
    public static void registerSubclasses()
    {
        // Registers the same fourteen concrete classes that the factory above can build.
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIP.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIPServicePort.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetExtDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIP.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetSerial.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIntDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIntDialIn.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetRnet.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetSerial.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIntDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIntDialIn.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCcnIP.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetSC.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIPv6.class);
    }

    /**
     * All connection proxies report this fixed tree type unless a subclass overrides it.
     */
    public int getTreeType()
    {
        return 8;
    }

    protected CoreNode create(PasteContextImpl mapper, CoreNode parentNode, String newRef)
            throws PasteException
    {
        // The caller's parent is discarded, so a pasted connection always lands under the
        // connections node wherever it was dropped.
        parentNode = parentNode.getSession().getExpectedNode("/trees/config/connections");

        // When a connection with this reference name already exists, the add-if-new rule keeps it
        // and returns null without creating anything.
        if (parentNode.hasChild(newRef))
        {
            //  With the add-if-new rule an existing connection is kept; otherwise it is replaced.
            if (mapper.getRules().hasRule(PasteRules.CONNECTION_ADDIFNEW))
                return null;

            try
            {
                // Without the add-if-new rule, the old connection is deleted first so the base
                // create can reuse its reference name.
                parentNode.getExpectedChild(newRef).delete();
            }
            catch (CoreDatabaseException e)
            {
                // Only the database exception's message is carried into the PasteException.
                throw new PasteException("Exception clearing old connection: " + e.getMessage());
            }
        }
        return super.create(mapper, parentNode, newRef);
    }

    /**
     * Holds one tuning parameter as its reference name and its value in string form.
     */
    private static class TuningPars
    {
        String refName;
        String strValue;

        public TuningPars(String refName, String strValue)
        {
            this.refName = refName;
            this.strValue = strValue;
        }
    }

    /**
     * Starts as an immutable empty list, so applyValues does nothing until copyFrom or
     * fromXmlElement replaces it with a fresh ArrayList; adding to the initial list would throw.
     */
    private List<TuningPars> parameters = Collections.emptyList();

    protected void applyValues(PasteContextImpl mapper, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(mapper, targetNode);
        targetNode.setCoreNodeAttribute(CoreNode.KEY, targetNode);

        if (!parameters.isEmpty())
        {
            try
            {
                // A missing tuningparams node aborts the paste through the outer catch, while a
                // single missing parameter is skipped and the rest are still applied.
                final CoreNode tuning = targetNode.getChild("tuningparams");

                for (TuningPars par : parameters)
                {
                    try
                    {
                        tuning.getChild(par.refName).setValueString(par.strValue);
                    }
                    catch (CoreNotFoundException ignored)
                    {
                        // parameter not present in the target; skip it
                    }
                }
            }
            catch (CoreNotFoundException e)
            {    // we created it; if it isn't there, something is wrong with our data structure
                throw new PasteException("Incorrect data structure built during create.  Error: " + e.getMessage());
            }
        }
    }

    protected void copyFrom(CopyContextImpl contextImpl, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(contextImpl, targetNode);

        try
        {
            // Parameters are kept in sorted child order, and that order carries through to the
            // XML; with no tuningparams node the list stays as it was.
            List children = targetNode.getChild("tuningparams").getSortedChildren();
            parameters = new ArrayList<TuningPars>(children.size());
            Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                CoreNode child = (CoreNode) iter.next();
                String name = child.getReferenceName();
                String value = child.getValueString();
                parameters.add(new TuningPars(name, value));
            }
        }
        catch (CoreNotFoundException ignore)
        {
            //  do nothing - no parameters to save as proxy
        }
    }

    protected void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);

        Iterator iter = parameters.iterator();
        while (iter.hasNext())
        {
            TuningPars pars = (TuningPars) iter.next();
            // Each parameter becomes its own element, for example name "n" and value "5" give a
            // TUNING-PARAMETERS child with text 5 and attribute name="n".
            Element elem = JDomHelper.addChildWithText(baseElem, "TUNING-PARAMETERS", pars.strValue);
            elem.setAttribute("name", pars.refName);
        }
    }

    protected void fromXmlElement(Element baseElem, Element paramElem)
            throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);

        // The list is replaced only when at least one TUNING-PARAMETERS element exists; otherwise
        // the earlier list stays.
        List children = baseElem.getChildren("TUNING-PARAMETERS");
        if (!children.isEmpty())
        {
            parameters = new ArrayList<TuningPars>(children.size());
            for (Object o : children)
            {
                Element child = (Element) o;
                String value = child.getText();
                String name = child.getAttribute("name").getValue();
                parameters.add(new TuningPars(name, value));
            }
            // The consumed parameter elements are removed from baseElem after reading.
            baseElem.removeChildren("TUNING-PARAMETERS");
        }
    }
}
