package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A tree (root directory) within the Craft project.
 * <p/>
 * TODO: There are many rules governing conflict resolution that are independent
 * of where a particular node may be in the heirarchy.  We need to collect these
 * up and group them in some way so that the necessary rules are defined no matter
 * where the node may be in the heirarchy.  I'm not sure for example whether this
 * class needs to do anything to maintain a sort list for historical reasons or not.
 * There is a lot of context involved with this depending on the project and what is
 * being copied and pasted.
 *
 */
@SuppressWarnings({"unchecked"})
public class ProxyTree extends ProxyObject {
    // Internal type codes; getTreeType maps geographic to 1 and network to 2, and
    // getXmlElementName maps them to xmlElementNames[0] and [1].
    private static final short TYPE_GEO_TREE = 0;
    private static final short TYPE_NET_TREE = 2;

    private short type;
    private boolean isHeirarchicalServer;
    private String hsAddress;
    protected DisplayNames dispNames;
    private String notations;
    private List viewFiles, defaultViews;

    protected List<ProxyObject> children = new ArrayList<ProxyObject>(0);

    public ProxyTree(CoreNode node){
        if (!TreeType.isTreeRoot(node)){
            throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(node.getNodeType()) +
                                         ") for tree: " + node.getFullPath());
        }

        // Only tree types 1 and 2 are accepted; the hierarchical-server flag is set only for a
        // type-1 root whose node type is 66.
        switch (node.getTreeType()){
            case 1:
                type = TYPE_GEO_TREE;
                isHeirarchicalServer = node.getNodeType() == 66;
                break;
            case 2:
                type = TYPE_NET_TREE;
                break;
            default:
                throw new CJRuntimeException("Unexpected tree type (" +
                                             TreeType.getDisplayNameForDebugPurposesOnly(node.getTreeType()) +
                                             ") for tree: " + node.getFullPath());
        }
    }

    @Override
	public int getTreeType() {
        return type == TYPE_GEO_TREE ? 1 : 2;
	}

    @Override
	public List<ProxyObject> getChildren() {
		return children;
	}

    // Element name matching ignores case, so "geographic" and "GEOGRAPHIC" both give a geographic
    // tree; any other name throws.
    public ProxyTree(String xmlElementName) {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_GEO_TREE;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_NET_TREE;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    /**
     * Copies the various tree properties and sub-objects.
     *
     * @param context context for copying data from the repository
     * @param target  element to copy from
     */
    @Override
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        // The hierarchical-server entry is registered with the context and its address is kept,
        // because paste looks the entry up again by address in the target session.
        if (isHeirarchicalServer){
            try {
                CoreNode hsentry = target.getCoreNodeAttribute(CoreNode.HSVALUE);
                context.ensure(this, hsentry, "hsentry", hsentry.getReferenceName());
                hsAddress = hsentry.getChild("address").getValueString();
            } catch (CoreNotFoundException e) {
                throw new CopyException("Error finding heirarchical server configuration info for " +
                                        target + ".  Reason: " + e.getMessage());
            }
        }

        notations = target.getAttribute(CoreNode.NOTATIONS);
        dispNames = DisplayNames.copy(context, target);
        viewFiles = ViewFile.copyList(context, this, target);
        defaultViews = DefaultViewStruct.copyList(context, this, target);

        // Children are copied depth-first in filter order, and paste replays them in that same
        // order.
        for (Object item : context.filterCoreNodes(target)) {
            CoreNode child = (CoreNode) item;
            ProxyObject childNode = ProxyFactory.createProxy(child);
            childNode.copy(context, child);
            children.add(childNode);
        }
    }

    /**
     * Pastes the tree properties and children into the matching tree root of the Craft project.
     */
    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        CoreNode tree;

        // The paste goes into the fixed "$geo" or "$net" node of the session; the passed parent
        // only supplies the session.
        switch(type){
            case TYPE_GEO_TREE:
                tree = parent.getSession().getExpectedNode("$geo");
                break;
            case TYPE_NET_TREE:
                tree = parent.getSession().getExpectedNode("$net");
                break;
            default:
                throw new IllegalStateException("Type " + type + " is unexpected for a ProxyTree");
        }

        // Handles the case where the tree's existing type is not a heirarchical server, but the input is.
        if (isHeirarchicalServer){
            // The geographic tree's node type is switched to 66 first, so a target that is not yet
            // a hierarchical server becomes one before its HSVALUE is set.
            HSUtil.setGeoTreeNodeType(parent.getSession(), (short) 66);

            // look through heirarchical server list (in config) to find node whose address matches ours
            CoreNode entries = parent.getSession().getExpectedNode("/trees/config/serverlist");
            CoreNode matchedEntry = null;

            // The first entry whose address equals hsAddress wins; an entry with no address child
            // is logged and skipped, not fatal. A null hsAddress never matches, so the paste then
            // fails.
            for(Object item : entries.getChildren()){
                CoreNode entry = (CoreNode) item;
                try {
                    String addr = entry.getChild("address").getValueString();
                    if (addr != null && addr.equals(hsAddress)){
                        matchedEntry = entry;
                        break;
                    }
                } catch (CoreNotFoundException e) {
                    CJProduct.logFault("Error finding expected child of HSENTRY: ", e);
                }
            }

            if (matchedEntry != null)
                tree.setCoreNodeAttribute(CoreNode.HSVALUE, matchedEntry);
            else
                throw new PasteException("Cannot locate heirarchical server entry for address " + hsAddress);
        }

        // Null notations leave the target's existing notations untouched rather than clearing
        // them.
        try {
            if (notations != null){
                tree.setAttribute(CoreNode.NOTATIONS, notations);
            }
        } catch (CJDataValueException e) {
            throw new PasteException(e.getMessage());
        }

        if (dispNames != null)
            dispNames.paste(context, tree);

        // Views are pasted before the children.
        ViewFile.pasteList(context, tree, viewFiles);
        DefaultViewStruct.pasteList(context, tree, defaultViews);

        for(ProxyObject childProxy : children){
            childProxy.paste(context, tree);
        }
    }

    final static String[] xmlElementNames = {"GEOGRAPHIC", "NETWORK"};

	@Override
	public String getXmlElementName(){
        switch(type){
            case TYPE_GEO_TREE:
                return xmlElementNames[0];
            case TYPE_NET_TREE:
                return xmlElementNames[1];
            default:
                throw new IllegalStateException("Type " + type + " is unexpected for a ProxyTree");
        }
	}

    @Override
	public void toXmlElement(Element baseElem) {
		super.toXmlElement(baseElem);
		// The parameters element is named after the base element, e.g. "GEOGRAPHIC-PARAMETERS";
		// fromXmlElement looks it up by the same rule.
		Element paramElem = JDomHelper.addChild(baseElem, baseElem.getName() + "-PARAMETERS");

		if (notations != null)
			JDomHelper.addChildWithText(paramElem, "NOTATIONS", notations);

		if (dispNames != null)
			dispNames.toXmlElement(paramElem);

		// The presence of the empty IS-HEIRARCHICAL-SERVER element is the flag itself;
		// fromXmlElement tests only for its presence.
		if (isHeirarchicalServer){
			JDomHelper.addChild(paramElem, "IS-HEIRARCHICAL-SERVER");
			JDomHelper.addChildWithText(paramElem, "SERVER-ADDRESS", hsAddress);
		}

		// Add view and default view data
		ViewFile.toXmlElement(paramElem, viewFiles);
		DefaultViewStruct.toXmlElement(paramElem, defaultViews);

		// Now that we're done with it, if it's empty toss it
		if (paramElem.getContent().isEmpty())
			paramElem.detach();

		// Now add any children
		for (ProxyObject child : children){
			Element elemChild = ProxyObject.createToXmlElement(child);
			baseElem.addContent(elemChild);
		}
	}

    @Override
	public void fromXmlElement(Element baseElem) throws XMLInputException {
		super.fromXmlElement(baseElem);

		// Without a parameters element, all tree properties stay unset and only the children are
		// read.
		Element paramElem = baseElem.getChild(baseElem.getName() + "-PARAMETERS");
		if (paramElem != null){
			notations = paramElem.getChildTextTrim("NOTATIONS");

			dispNames = DisplayNames.fromXmlElement(paramElem);

			// Grab views
			viewFiles = ViewFile.fromXmlElement(paramElem);
			defaultViews = DefaultViewStruct.fromXmlElement(paramElem);

			isHeirarchicalServer = paramElem.getChild("IS-HEIRARCHICAL-SERVER") != null;

			if (isHeirarchicalServer)
				hsAddress = paramElem.getChildTextTrim("SERVER-ADDRESS");
		}

		for (Object anElemChildren : baseElem.getChildren()) {
			Element elemChild = (Element) anElemChildren;

			// The parameters element is skipped here; every other child element is turned into a
			// child proxy.
			if (elemChild == paramElem)
				continue;

			ProxyObject child = ProxyObject.createFromXmlElement(elemChild);
			children.add(child);
		}
	}
}
