package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Base of the objects that hold a copy of database nodes outside the database (clipboard,
 * libraries, exports). A proxy is filled from the tree by copy, written to and read from XML, and
 * put back into a tree by paste, merge or sync.
 * <p>
 * Each proxy class declares a static String[] field <code>xmlElementNames</code> that
 * ProxyFactory uses to map XML elements back to the class.
 * <p>
 * A proxy for an explicitly selected node may carry a proxy id (the key of its base path in the
 * copy context); a proxy brought in as a dependent of another one carries a ref id, generated
 * when it is first referenced, and is listed by the proxies that reference it.
 */
public abstract class ProxyObject
{
    private static final String ATTR_ID = "id";
    private static final String ATTR_REF_ID = "ref-id";
    private static final String ATTR_REFERENCES = "references";

    private String proxyId;
    private String refId;
    private List<String> referencedIds;

    public String getProxyId()
    {
        return proxyId;
    }

    public void setProxyId(String proxyId)
    {
        this.proxyId = proxyId;
    }

    /**
     * @return the id under which other proxies reference this one, or null for a proxy that was
     *         selected explicitly
     */
    public String getRefId()
    {
        return refId;
    }

    /**
     * Gives this proxy an id the first time another proxy depends on it, and returns it. The id
     * also becomes the proxy id when there is none, so the proxy can be found by it.
     */
    String generateId(CopyContextImpl context)
    {
        if (refId == null)
        {
            // The counter lives in the copy context, so ids are unique within one copy. The first
            // dependent gets "ref1", the next "ref2".
            refId = "ref" + (++context.lastIdNum);
            // An explicitly selected proxy keeps its own proxy id; only a proxy without one takes
            // the ref id.
            if (proxyId == null)
                proxyId = refId;
        }
        return refId;
    }

    /**
     * Records that this proxy depends on the proxy with the given id.
     */
    void addReferencedID(String id)
    {
        if (referencedIds == null)
            referencedIds = new ArrayList<String>(1);
        // Duplicates are ignored, so each id appears once, in the order it was first added.
        if (!referencedIds.contains(id))
            referencedIds.add(id);
    }

    public List<String> getReferencedIDs()
    {
        // Callers get a read-only view; the list can only change through addReferencedID.
        return referencedIds == null ? Collections.<String>emptyList() : Collections.unmodifiableList(referencedIds);
    }

    /**
     * The tree type the proxy belongs to; proxies are pasted in increasing tree type order.
     */
    public abstract int getTreeType();

    protected abstract String getXmlElementName();

    protected abstract void copy(CopyContextImpl context, CoreNode target) throws CopyException;

    protected abstract void paste(PasteContextImpl context, CoreNode parent) throws PasteException;

    /**
     * Pastes the trend data kept by this proxy once all nodes exist; nothing by default.
     */
    protected void pasteTrends(PasteContextImpl context, CoreNode parent) throws PasteException
    {
    }

    /**
     * Merges this proxy into an existing node; by default the proxy is pasted under it.
     */
    protected void merge(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        // By default the target node becomes the parent, so the proxy is pasted as a new or
        // updated child of it.
        paste(context, targetNode);
    }

    /**
     * Brings an existing node in line with this proxy; only proxies of synchronized data
     * (operators, groups, roles) support it.
     */
    protected void sync(SyncContextImpl context, CoreNode parent) throws PasteException
    {
        throw new PasteException(getClass().getSimpleName() + " cannot be synchronized");
    }

    /**
     * The node this proxy stands for in the given session, for proxies tied to a fixed place;
     * null for the others.
     */
    protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException
    {
        return null;
    }

    /**
     * The progress steps a paste of this proxy takes, not counting its children.
     */
    int getPasteSteps()
    {
        return 1;
    }

    /**
     * The child proxies; none by default.
     */
    public List<ProxyObject> getChildren()
    {
        return Collections.emptyList();
    }

    /**
     * Writes the ids of this proxy as attributes of its element; subclasses add their content.
     */
    protected void toXmlElement(Element elem)
    {
        if (proxyId != null)
            elem.setAttribute(ATTR_ID, proxyId);
        if (refId != null)
            elem.setAttribute(ATTR_REF_ID, refId);
        // The ids are written space-separated, for example "ref1 ref3". fromXmlElement splits them
        // on whitespace.
        if (referencedIds != null && !referencedIds.isEmpty())
        {
            StringBuilder buf = new StringBuilder();
            for (String id : referencedIds)
            {
                if (buf.length() > 0)
                    buf.append(' ');
                buf.append(id);
            }
            elem.setAttribute(ATTR_REFERENCES, buf.toString());
        }
    }

    protected void fromXmlElement(Element elem) throws XMLInputException
    {
        proxyId = elem.getAttributeValue(ATTR_ID);
        refId = elem.getAttributeValue(ATTR_REF_ID);
        String refs = elem.getAttributeValue(ATTR_REFERENCES);
        // This is reset first, so reading replaces any ids held before.
        referencedIds = null;
        if (refs != null)
        {
            // Trimming first keeps leading whitespace from producing an empty first token. The
            // length check drops the single empty token that an all-blank attribute gives.
            for (String id : refs.trim().split("\\s+"))
            {
                if (id.length() > 0)
                    addReferencedID(id);
            }
        }
    }

    /**
     * Makes the XML element for a proxy, named by its XML element name.
     */
    public static Element createToXmlElement(ProxyObject proxy)
    {
        // The element name comes from the subclass and must be one of its xmlElementNames, or
        // ProxyFactory cannot read it back.
        Element elem = new Element(proxy.getXmlElementName());
        proxy.toXmlElement(elem);
        return elem;
    }

    /**
     * Makes the proxy for an XML element (see ProxyFactory) and reads it.
     */
    public static ProxyObject createFromXmlElement(Element elem) throws XMLInputException
    {
        ProxyObject proxy = ProxyFactory.createProxy(elem);
        // The factory only picks the class by element name; the content is read afterwards.
        proxy.fromXmlElement(elem);
        return proxy;
    }
}
