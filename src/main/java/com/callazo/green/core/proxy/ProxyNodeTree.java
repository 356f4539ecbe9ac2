package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Element;

/**
 * Base of proxies that keep a node and its whole subtree as they are: for each node its type,
 * reference name and stored attributes. At paste the subtree is made again under the target
 * parent; a node that already exists there (same reference name) is updated in place, so links
 * to it stay valid. Proxies of configuration objects that have a fixed place in the database
 * (event templates and categories, modems, source trees) return to the parent they were copied
 * from.
 * <p>
 * XML: one NODE element per node (attributes "type" and "reference-name"), holding ATTR elements
 * (attribute "name", the value as text) and the NODE elements of its children.
 */
public abstract class ProxyNodeTree extends ProxyObject
{
    /**
     * The picture of one node.
     */
    static final class NodeImage
    {
        short type;
        String refName;
        /**
         * A LinkedHashMap keeps the attributes in the order they were read, so the XML output
         * repeats that order.
         */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final List<NodeImage> children = new ArrayList<NodeImage>();

        /**
         * Equality covers the whole subtree, child order included. Images built by image() use
         * sorted children, so two images of equal trees compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof NodeImage))
                return false;
            NodeImage other = (NodeImage) o;
            return type == other.type && Objects.equals(refName, other.refName)
                    && attributes.equals(other.attributes) && children.equals(other.children);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(type, refName, attributes, children);
        }
    }

    protected NodeImage root;
    /** Path of the parent the node was copied from. */
    protected String parentPath;
    /** Tree type of the node copied. */
    protected int copiedTreeType;

    /**
     * @return true when the node goes back under the parent it was copied from, whatever parent
     *         the paste gives
     */
    protected boolean isFixedLocation()
    {
        return false;
    }

    public String getRefName()
    {
        return root == null ? null : root.refName;
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException
    {
        context.checkCancelled();
        CoreNode parent = target.getParent();
        // For a node without a parent, parentPath stays null. A fixed-location proxy then pastes
        // under the parent it is given.
        parentPath = (parent == null) ? null : parent.getPath();
        copiedTreeType = target.getTreeType();
        root = image(target);
    }

    static NodeImage image(CoreNode node)
    {
        NodeImage image = new NodeImage();
        image.type = node.getNodeType();
        image.refName = node.getReferenceName();
        for (NodeAttribute attr : node.getAttributes())
        {
            if (!isCopied(attr))
                continue;
            String value = node.getAttribute(attr);
            // Null values are left out, so a paste never clears such an attribute on an existing
            // node.
            if (value != null)
                image.attributes.put(attr.toString(), value);
        }
        for (CoreNode child : node.getSortedChildren())
            image.children.add(image(child));
        return image;
    }

    /**
     * Identity and bookkeeping attributes (dbids, node type, reference name, flags, attributes
     * only kept in the database or in memory) are not copied.
     */
    private static boolean isCopied(NodeAttribute attr)
    {
        // Only stored attributes that are not database-only or flags, and not identity attributes,
        // travel with the copy. The target keeps its own dbids and type.
        return attr.isStored() && !attr.isDb() && !attr.isFlag()
                && attr != CoreNode.DBID && attr != CoreNode.PARENT_DBID
                && attr != CoreNode.NODE_TYPE && attr != CoreNode.REFERENCE_NAME;
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException
    {
        context.checkCancelled();
        CoreNode target = parent;
        // The fixed parent is looked up from the session root of the given parent, so the given
        // parent only selects the session.
        if (isFixedLocation() && parentPath != null)
        {
            try
            {
                target = parent.getSession().getRoot().evalToNode(parentPath);
            }
            catch (CJException e)
            {
                throw new PasteException("Cannot find " + parentPath + " to paste " + getRefName() + " into", e);
            }
        }
        // Only the root can be renamed by the context; null means it keeps its copied name.
        // Children always keep their copied names.
        String refName = context.getNewRefName(this, root.refName);
        if (refName == null)
            refName = root.refName;
        apply(context, root, target, refName);
    }

    /**
     * Makes or updates the node of an image under a parent.
     */
    private CoreNode apply(PasteContextImpl context, NodeImage image, CoreNode parent, String refName) throws PasteException
    {
        CoreNode node;
        try
        {
            // An existing child is reused without checking its type against image.type. Its
            // attributes not in the image, and its children not in the image, stay as they are.
            node = parent.hasChild(refName) ? parent.getChild(refName) : parent.createChild(image.type, refName);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Cannot paste " + refName + " under " + parent.getFullPath(), e);
        }
        for (Map.Entry<String, String> entry : image.attributes.entrySet())
        {
            NodeAttribute attr = NodeAttribute.lookup(entry.getKey());
            // Attribute names that NodeAttribute does not know, for example from XML, are skipped
            // without error.
            if (attr == null)
                continue;
            try
            {
                node.setAttribute(attr, entry.getValue());
            }
            catch (CJDataValueException e)
            {
                // One rejected value aborts the paste at that node. Nodes and attributes already
                // set in this call are not undone here.
                throw new PasteException("Value \"" + entry.getValue() + "\" of " + attr + " not accepted for "
                                         + node.getFullPath() + ": " + e.getMessage(), e);
            }
        }
        for (NodeImage child : image.children)
            apply(context, child, node, child.refName);
        return node;
    }

    /**
     * Compares with the node of the same reference name under the place this proxy pastes to.
     *
     * @return 1 when there is no such node, 2 when it is the same, 3 when it differs
     */
    public int compareToExisting(CoreNode dbRoot)
    {
        try
        {
            // Any failure to find the parent counts as "no such node" (1).
            CoreNode parent = (parentPath == null) ? dbRoot : dbRoot.evalToNode(parentPath);
            if (!parent.hasChild(root.refName))
                return 1;
            // The whole image is compared, subtree included. One extra child or differing
            // attribute gives 3.
            return image(parent.getChild(root.refName)).equals(root) ? 2 : 3;
        }
        catch (CJException e)
        {
            return 1;
        }
    }

    @Override
    protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException
    {
        try
        {
            return session.getRoot().evalToNode(parentPath + "/" + root.refName);
        }
        catch (CJException e)
        {
            throw new CoreNotFoundException(parentPath + "/" + root.refName, e);
        }
    }

    @Override
    protected void toXmlElement(Element elem)
    {
        super.toXmlElement(elem);
        if (parentPath != null)
            elem.setAttribute("parent-path", parentPath);
        // The tree type is always written. A missing attribute reads back as 0.
        elem.setAttribute("tree-type", Integer.toString(copiedTreeType));
        if (root != null)
            elem.addContent(toXml(root));
    }

    private static Element toXml(NodeImage image)
    {
        Element elem = new Element("NODE");
        elem.setAttribute("type", NodeType.toString(image.type));
        elem.setAttribute("reference-name", image.refName);
        for (Map.Entry<String, String> entry : image.attributes.entrySet())
        {
            Element attr = new Element("ATTR");
            attr.setAttribute("name", entry.getKey());
            attr.setText(entry.getValue());
            elem.addContent(attr);
        }
        for (NodeImage child : image.children)
            elem.addContent(toXml(child));
        return elem;
    }

    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException
    {
        super.fromXmlElement(elem);
        parentPath = elem.getAttributeValue("parent-path");
        try
        {
            copiedTreeType = Integer.parseInt(elem.getAttributeValue("tree-type", "0"));
        }
        catch (NumberFormatException e)
        {
            throw new XMLInputException("tree-type must be an integer, was: " + elem.getAttributeValue("tree-type"));
        }
        Element node = elem.getChild("NODE");
        // A proxy without a NODE has nothing to paste, so the read fails.
        if (node == null)
            throw new XMLInputException(elem.getName() + " element has no NODE");
        root = fromXml(node);
        // The content is dropped once read, so a subclass must take its own children from elem
        // before calling this.
        elem.removeContent();
    }

    private static NodeImage fromXml(Element elem) throws XMLInputException
    {
        NodeImage image = new NodeImage();
        try
        {
            image.type = NodeType.toNodeType(elem.getAttributeValue("type"));
        }
        catch (NodeType.NodeTypeException e)
        {
            throw new XMLInputException("Unknown node type \"" + elem.getAttributeValue("type") + '"');
        }
        image.refName = elem.getAttributeValue("reference-name");
        if (image.refName == null)
            throw new XMLInputException("NODE element without a reference-name");
        // Child elements other than ATTR and NODE are ignored.
        for (Object o : elem.getChildren())
        {
            Element child = (Element) o;
            if (child.getName().equals("ATTR"))
                image.attributes.put(child.getAttributeValue("name"), child.getText());
            else if (child.getName().equals("NODE"))
                image.children.add(fromXml(child));
        }
        return image;
    }
}
