/*
 * Copies a server-list entry's display names and address from a node, writes them to and reads
 * them from an HS-ENTRY XML element, and pastes them back. Pasting adds the entry under the
 * configured server list only when HSUtil reports the feature enabled and no existing entry has
 * the same address.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.Iterator;

import org.jdom.Element;

public class ProxyHSEntry extends ProxyObject {

    private DisplayNames dispNames;
   private String ipAddress;

    @Override
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        dispNames = DisplayNames.copy(context, target);
        try {
            // Every copied entry must have an "address" child; without one the copy fails with a
            // CopyException.
            ipAddress = target.getChild("address").getValueString();
        } catch (CoreNotFoundException e) {
            throw new CopyException("Error finding IP Address for " + target + " reason: " + e.getMessage(), e);
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
           // If HS not enabled just don't paste anything
        if(!HSUtil.isEnabled(parent.getSession()))
            return;

        // The passed parent is replaced, so the entry always lands under /trees/config/serverlist
        // whatever the paste target was.
        parent = parent.getSession().getExpectedNode("/trees/config/serverlist");

        // iterate through the current child HS-entries looking for a match (on the address)
        Iterator it = parent.getChildren().iterator();
        while (it.hasNext()) {
            CoreNode entry = (CoreNode)it.next();

            try {
                String addr = entry.getChild("address").getValueString();
                // Entries with a null address are skipped and never count as a match.
                if(addr == null)
                    continue;

                // Addresses are matched as exact strings. If ipAddress is null, no entry matches
                // and a new one is added.
                if(addr.equals(ipAddress))
                    return;     // already in list
            } catch (CoreNotFoundException e) {
                // An entry with no address child is logged and the scan goes on.
                CJProduct.logFault("Error finding expected child of HSENTRY: ", e);
            }
        }

        // add the entry to the list
        try {
            // The child is created before its fields are set, so if the address child is missing
            // it already exists when the PasteException is thrown.
            CoreNode newEntry = parent.createNewChild();

            dispNames.paste(context, newEntry);
            newEntry.getChild("address").setValueString(ipAddress);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Error creating new HS Entry: " + e.getMessage(), e);
        }


    }

    @Override
    public int getTreeType() {
        return 8;
    }

    /**
     * ProxyFactory reads this field by reflection to register the class under "HS-ENTRY".
     */
    static final String[] xmlElementNames = new String[]{
            "HS-ENTRY",
    };

    @Override
    protected String getXmlElementName(){
        return xmlElementNames[0];
    }

    @Override
    protected void toXmlElement(Element elem){
        super.toXmlElement(elem);
        dispNames.toXmlElement(elem);
        // The address is written as an IP-ADDRESS child after the base and display-name content,
        // and fromXmlElement reads it back with the surrounding whitespace trimmed.
        JDomHelper.addChildWithText(elem, "IP-ADDRESS", ipAddress);
    }

    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException{
        super.fromXmlElement(elem);
        dispNames = DisplayNames.fromXmlElement(elem);
        ipAddress = elem.getChildTextTrim("IP-ADDRESS");
    }

}
