package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeTypeSort;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Base class for proxies that form a tree. A node copies itself before its children and pastes
 * itself before its children, so each child has a parent core node to be created under.
 */
public abstract class ProxyBaseNode extends ProxyObject
{
    protected ProxyBaseNode parent;
    protected List<ProxyObject> children = new ArrayList<ProxyObject>(0);
    protected String refName;
    private DisplayNames dispNames;
    private String notations;
    protected CoreNode proxyCoreNode;

    void addChild(ProxyObject child)
    {
        children.add(child);
        // Only base-node children get a back link. Other ProxyObject children have no parent, so
        // they play no part in getBaseNodePath.
        if (child instanceof ProxyBaseNode)
            ((ProxyBaseNode)child).parent = this;
    }

    public List<ProxyObject> getChildren()
    {
        return children;
    }

    public String getBaseNodePath()
    {
        // The path is built recursively from the root's refName. For example, root "site" with
        // child "a1" gives "site/a1".
        return parent == null ? refName : parent.getBaseNodePath() + "/" + refName;
    }

    public String getRefName()
    {
        return refName;
    }

    public void setRefName(String refname)
    {
        refName = refname;
    }

    public String getDisplayName(String locale)
    {
        return dispNames == null ? null : dispNames.findValue(locale);
    }

    public void setDisplayName(String locale, String dispName)
    {
        if (dispNames == null)
            dispNames = new DisplayNames();
        dispNames.addValue(locale, dispName);
    }

    @Override
    final protected void copy(CopyContextImpl context, CoreNode target) throws CopyException
    {
        context.checkCancelled();

        copyFrom(context, target);
        for (CoreNode childNode : context.filterCoreNodes(target))
        {
            ProxyObject child = ProxyFactory.createProxy(childNode);
            child.copy(context, childNode);
            addChild(child);
        }
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        refName = targetNode.getReferenceName();
        notations = targetNode.getAttribute(CoreNode.NOTATIONS);
        dispNames = DisplayNames.copy(context, targetNode);
    }

    @Override
    final protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException
    {
        context.checkCancelled();

        // this object is probably one of:
        //      a top-level node in the clipboard (which we don't even get to here), so parent is the site
        //      something we're putting into a tree on the proxy, so parent is a core-tree node (not on proxy!)
        //      a child of any type that gets enclosed fully in the proxy, so parent is also in the proxy

        String oldRef = getRefName();
        // A null result from the context means the reference name is kept.
        String useRef = context.getNewRefName(this, oldRef);
        if (useRef == null)
            useRef = oldRef;    // no change to the ref-name

        // create the tree node as a child of the paste target
        
        proxyCoreNode = create(context, parent, useRef);
        // A null return from create means this node was not created. Its children and
        // createComplete are skipped too.
        if (proxyCoreNode == null)
            return;

        // A renamed node is reported as a REFERENCE_NAME conflict, which counts as
        // import-critical. oldRef must not be null here, or this line throws.
        if (!oldRef.equals(useRef))
            context.conflictFound(ProxyConflictConstant.REFERENCE_NAME, proxyCoreNode, oldRef, useRef);

        // do the children after this top object, so our pathname has been established
        for (ProxyObject childProxy : children)
            childProxy.paste(context, proxyCoreNode);

        // Sorting waits until all children exist, so that the sort sees the full child set.
        createComplete(context, proxyCoreNode);     // gives us a chance to do something additional after children are complete
    }

    @Override
    protected void pasteTrends(PasteContextImpl contextImpl, CoreNode parent) throws PasteException
    {
        // This uses the core node saved by paste, not the parent argument, so it only makes sense
        // after paste has run on this node.
        for (ProxyObject childProxy : children)
            childProxy.pasteTrends(contextImpl, proxyCoreNode);
    }

    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef) throws PasteException
    {
        CoreNode master = parentNode.getSession().getExpectedNode(getCloneSource());
        CoreNode newNode = master.clone(parentNode, newRef);
        applyValues(context, newNode);
        return newNode;
    }

    public CoreNode createAsChildOf(CoreNode parent) throws PasteException
    {
        // Creates a single node with default rules and no conflict handler. Children are not
        // pasted and createComplete is not run.
        PasteContextImpl pc = new PasteContextImpl(new PasteRules(), null, null, null);
        return create(pc, parent, getRefName());
    }



    // return the path of the node cloned for new instances; override required for all node types
    protected abstract String getCloneSource();

    @Override
    protected void merge(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
    {
        // traverse the children of this object
        //  for any child that we can't find a merge target for, just do a normal paste
        //  otherwise, recurse the merge operation into the childNode

        for (ProxyObject proxyObject : getChildren())
        {
            // A child that is not a ProxyBaseNode has no merge target, so it gets a normal paste.
            if (!(proxyObject instanceof ProxyBaseNode))
            {
                proxyObject.paste(contextImpl, targetNode);
                continue;
            }
            ProxyBaseNode child = (ProxyBaseNode) proxyObject;
            CoreNode nextTarget = child.findMergeTarget(contextImpl, targetNode);
            if (nextTarget == null)
                child.paste(contextImpl, targetNode);
            else
                child.merge(contextImpl, nextTarget);
        }
    }

    /**
     * By default no merge target is found, so merge falls back to a plain paste of each child.
     */
    protected CoreNode findMergeTarget(PasteContextImpl contextImpl, CoreNode parent)
    {
        return null;
    }

    protected void applyValues(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
    {
        if (dispNames != null)
            dispNames.paste(contextImpl, targetNode);
        try
        {
            if (notations != null)
                targetNode.setAttribute(CoreNode.NOTATIONS, notations);
        }
        catch(CJDataValueException e)
        {
            // Only the message is carried over into the PasteException. The original exception is
            // not chained.
            throw new PasteException(e.getMessage());
        }
    }

    protected void createComplete(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        if (NodeTypeSort.parentHasSorting(targetNode))
            NodeTypeSort.sortMyChildren(targetNode);
    }

/*
=========================================================================================
    XML import and export
=========================================================================================
*/

    // subclasses add their own parameters by overriding toXmlElement(Element, Element)
@Override
    final protected void toXmlElement(Element objElem)
    {
        super.toXmlElement(objElem);
        // The parameters element is named after the object element, for example "AREA-PARAMETERS".
        // It is removed again if the subclasses add nothing to it.
        Element paramElem = JDomHelper.addChild(objElem, objElem.getName()+"-PARAMETERS");
        toXmlElement(objElem, paramElem);
        if (paramElem.getContent().isEmpty())
            paramElem.detach();
        for (ProxyObject proxyChild : children)
        {
            Element elemChild = createToXmlElement(proxyChild);
            objElem.addContent(elemChild);
        }
    }

    // subclasses read their own parameters by overriding fromXmlElement(Element, Element)
    final protected void fromXmlElement(Element objElem) throws XMLInputException
    {
        super.fromXmlElement(objElem);
        // The parameters element may be missing, so paramElem can be null. Subclasses must handle
        // a null paramElem.
        Element paramElem = objElem.getChild(objElem.getName() + "-PARAMETERS");
        fromXmlElement(objElem, paramElem);
        for (Object o : objElem.getChildren())
        {
            Element elemChild = (Element) o;
            // Every child element except the parameters element is treated as a child proxy.
            if (elemChild != paramElem)
            {
                ProxyObject proxy = createFromXmlElement(elemChild);
                addChild(proxy);
            }
        }
    }

    protected void toXmlElement(Element baseElem, Element paramElem)
    {
        // The reference name is written as an attribute, not inside the parameters, so it survives
        // when the parameters element is removed.
        baseElem.setAttribute("reference-name", refName);
        if (notations != null)
            JDomHelper.addChildWithText(paramElem, "NOTATIONS", notations);
        if (dispNames != null)
            dispNames.toXmlElement(paramElem);
    }

    protected void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        refName = baseElem.getAttributeValue("reference-name");
        if (paramElem != null)
        {
            notations = paramElem.getChildTextTrim("NOTATIONS");
            dispNames = DisplayNames.fromXmlElement(paramElem);
        }
    }

}
