package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Exports and imports the checkout (commissioning sign-off) of points: every checkout group under
 * the chosen nodes, a node with the children "done", "date", "time" and "operator", is written as
 * an item with its path and those values; an import writes the values back to the same paths.
 */
public class CheckoutHelper
{
    /**
     * A node is a checkout group only if it has all four of these children. Export and import use
     * the same list.
     */
    private static final String[] FIELDS = {"done", "date", "time", "operator"};

    private CheckoutHelper()
    {
    }

    /**
     * Writes the checkout groups at or under the nodes to the file.
     */
    public static void doExport(List<CoreNode> nodes, File file) throws IOException, CJException
    {
        Element root = new Element("checkout-info");
        for (CoreNode node : nodes)
            exportNode(node, root);
        // The whole tree is built before the file is opened, so a failure while walking the nodes
        // leaves an existing file untouched.
        try (OutputStream out = new FileOutputStream(file))
        {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        }
    }

    private static void exportNode(CoreNode node, Element root) throws CJException
    {
        // The children of a group are not searched, so a group inside a group is not exported.
        if (isCheckoutGroup(node))
        {
            Element item = new Element("item");
            item.setAttribute("path", node.getFullPath());
            for (String field : FIELDS)
            {
                String value = node.getChild(field).getValueString();
                // A null value leaves the attribute out, and an import of that item then clears
                // the value.
                if (value != null)
                    item.setAttribute(field, value);
            }
            root.addContent(item);
            return;
        }
        for (CoreNode child : node.getChildren())
            exportNode(child, root);
    }

    private static boolean isCheckoutGroup(CoreNode node)
    {
        for (String field : FIELDS)
        {
            if (!node.hasChild(field))
                return false;
        }
        return true;
    }

    /**
     * Writes the checkout values of the file to the nodes of the session (not committed). Items
     * whose node is missing, or values that cannot be set, are reported in the error list.
     */
    public static void doImport(File file, List errors, CoreDataSession session) throws IOException, JDOMException, CJException
    {
        Document doc;
        try (InputStream in = new FileInputStream(file))
        {
            SAXBuilder builder = new SAXBuilder();
            // Every external entity or DTD resolves to empty text, so no other file or URL is read
            // while parsing.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            doc = builder.build(in);
        }
        if (!"checkout-info".equals(doc.getRootElement().getName()))
            throw new CJException(file.getName() + " is not a checkout export");

        for (Object o : doc.getRootElement().getChildren("item"))
        {
            Element item = (Element) o;
            String path = item.getAttributeValue("path");
            CoreNode group;
            try
            {
                // A path that fails to evaluate is reported and the item skipped; the remaining
                // items are still imported.
                group = session.getRoot().evalToNode(path);
            }
            catch (CJException | RuntimeException e)
            {
                errors.add("No node " + path + " for checkout information");
                continue;
            }
            for (String field : FIELDS)
            {
                String value = item.getAttributeValue(field);
                try
                {
                    CoreNode target = group.getChild(field);
                    // A field missing from the item clears the stored value rather than keeping
                    // the old one.
                    if (value == null)
                        target.clearAttribute(CoreNode.VALUE);
                    else
                        target.setValueString(value);
                }
                catch (CJException e)
                {
                    // Each field fails on its own; the other fields of the same item are still
                    // set.
                    errors.add("Cannot set " + field + " of " + path + ": " + e.getMessage());
                }
            }
        }
    }
}
