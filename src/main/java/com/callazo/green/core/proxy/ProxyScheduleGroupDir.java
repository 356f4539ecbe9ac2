/*
 * Mirrors a schedule group folder as a detachable proxy. copy records the folder's reference name,
 * its display names and a proxy for each child node that the copy context lets through. paste
 * rebuilds that tree under a schedule group base. The XML methods write and read the same three
 * parts, so a proxy read from XML pastes the same way as one built by copy. Children are pasted
 * only after their folder has been found or created, because each child proxy receives that folder
 * as its parent.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleGroupDir extends ProxyObject
{
    private String referenceName;
    protected DisplayNames dispNames;
    /**
     * Child proxies in the order copy or the XML read added them; paste replays them in this
     * order.
     */
    protected List children = new ArrayList(0);

    public int getTreeType()
    {
        return 8;
    }
    
    protected void copy(CopyContextImpl context, CoreNode groupDir) throws CopyException
    {
        referenceName = groupDir.getReferenceName();
        dispNames = DisplayNames.copy(context, groupDir);

        List filteredList= context.filterCoreNodes(groupDir);

        for (Iterator iter = filteredList.iterator(); iter.hasNext();)
        {
            CoreNode childNode = (CoreNode) iter.next();
            // Each surviving child gets a proxy of its own kind from ProxyFactory and copies
            // itself recursively, so nested folders and schedules become a proxy tree.
            ProxyObject child = ProxyFactory.createProxy(childNode);
            child.copy(context, childNode);
            children.add(child);
        }
    }

    protected void paste(PasteContextImpl contextImpl, CoreNode parentNode) throws PasteException
    {
        try
        {
            ScheduleGroupBase groupBase = new ScheduleGroupBase(parentNode.getSession());
            // A target outside the schedule group base is replaced by the base itself, so group
            // folders always land under the base.
            if (!groupBase.getBase().isAncestorOf(parentNode))
            {
                parentNode = groupBase.getBase();
            }
            CoreNode folder = null;
            if (parentNode.hasChild(referenceName))
            {
                CoreNode child = parentNode.getExpectedChild(referenceName);
                // an existing child that is not a group schedule folder blocks the paste
                if (child.getNodeType() != 75) return;
                folder = child;
            }
            // Display names are applied only to a newly created folder. When an existing folder of
            // the same name is reused, its names are kept, but the children are still pasted into
            // it.
            if (folder == null)
            {
                folder = groupBase.addGroupFolder(parentNode, referenceName);
                dispNames.paste(contextImpl, folder);
            }

            Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                ProxyObject childProxy = (ProxyObject) iter.next();
                childProxy.paste(contextImpl, folder);
            }
        }
        catch(CJException e)
        {
            throw new PasteException("Failed to paste Schedule Group Folder " + referenceName
                    + " to " + parentNode.getReferenceName(), e);
        }
    }

    static final String[] xmlElementNames = {"SCHEDULE-GROUP-DIR"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    protected void toXmlElement(Element baseElem)
    {
        super.toXmlElement(baseElem);
        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);
        Iterator it = children.iterator();
        while(it.hasNext())
        {
            ProxyObject proxy = (ProxyObject)it.next();
            Element elemChild = createToXmlElement(proxy);
            baseElem.addContent(elemChild);
        }
    }
    
    protected void fromXmlElement(Element baseElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem);
        referenceName = baseElem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(baseElem);
        Iterator it = baseElem.getChildren().iterator();
        while (it.hasNext())
        {
            Element elemChild = (Element) it.next();
            // DISPLAY-NAME children are handled through DisplayNames.fromXmlElement above; every
            // other child element becomes a child proxy.
            if (!elemChild.getName().equals("DISPLAY-NAME"))
            {
                ProxyObject proxy = createFromXmlElement(elemChild);
                children.add(proxy);
            }
        }
    }
}
