package com.callazo.green.core.tools;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Extracts data from the tree into an XML document, as a rules document says. The rules are
 * <pre>
 * &lt;extract&gt;
 *   &lt;node element="device" category="4096"&gt;            nodes under the start node that match
 *     &lt;value name="name" attribute="display-name"/&gt;   a node attribute (also "path", "display-path")
 *     &lt;value name="status" expression="driver/device/system_status"/&gt;   the value of a node found from it
 *     &lt;value name="sort" plugin="com.callazo.green.core.tools.ColorSortValuePlugin"/&gt;
 *     &lt;node element="point" type="401"/&gt;              rules for the nodes under each match
 *   &lt;/node&gt;
 * &lt;/extract&gt;
 * </pre>
 * A node rule matches nodes by any of "category" (a category mask), "type" (a node type) and
 * "reference-name"; a matched node gives an element named by "element" and its subtree is not
 * searched again by the same rule. Each value becomes an attribute of that element (a child
 * element when the value rule says text="true").
 */
public class XmlDataExtractor
{
    /** The rules cannot be applied (bad rule, plugin that cannot be made). */
    public static class XmlDataWalkerException extends CJException
    {
        public XmlDataWalkerException(String message)
        {
            super(message);
        }

        public XmlDataWalkerException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Set by each extractData call and read by the rule methods, so one instance cannot run two
     * extractions at the same time.
     */
    private boolean getFieldValues;
    private boolean useDisplayPaths;
    private boolean includeEmpty;

    /** Reads an XML document; external entities and DTDs are not read. */
    public static Document loadDocument(InputStream in) throws JDOMException, IOException
    {
        SAXBuilder builder = new SAXBuilder();
        // Returning an empty source rather than null keeps the parser from fetching the system id
        // of an entity or DTD.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.build(in);
    }

    /**
     * Applies the rules read from the stream at the node and writes the result to the writer.
     */
    public void extractData(CoreNode startNode, InputStream rules, Writer out)
            throws IOException, JDOMException, XmlDataWalkerException, TreeWalkerException
    {
        // Streamed output uses display paths, reads field values fresh, and drops empty values.
        Document result = extractData(startNode, loadDocument(rules), true, true, false);
        // When nothing matched, nothing is written, but the writer is still flushed.
        if (result != null)
            new XMLOutputter(Format.getPrettyFormat()).output(result, out);
        out.flush();
    }

    /**
     * Applies the rules at the node.
     *
     * @param getFieldValues  read values fresh from the field first
     * @param useDisplayPaths the location of the result is the display path (else the path)
     * @param includeEmpty    keep values that are null or empty
     * @return the extracted data, or null when nothing matched
     */
    public Document extractData(CoreNode startNode, Document rules, boolean getFieldValues, boolean useDisplayPaths,
                                boolean includeEmpty) throws XmlDataWalkerException, TreeWalkerException
    {
        this.getFieldValues = getFieldValues;
        this.useDisplayPaths = useDisplayPaths;
        this.includeEmpty = includeEmpty;

        Element resultRoot = new Element("data");
        // The location is set before the rules run, and the root is dropped anyway when nothing
        // matches.
        resultRoot.setAttribute("location", useDisplayPaths ? startNode.getDisplayPath() : startNode.getFullPath());
        applyNodeRules(rules.getRootElement(), startNode, resultRoot);
        // No child means no node rule matched anywhere; an empty document is never returned.
        if (resultRoot.getChildren().isEmpty())
            return null;
        return new Document(resultRoot);
    }

    private void applyNodeRules(Element ruleParent, CoreNode context, Element resultParent)
            throws XmlDataWalkerException, TreeWalkerException
    {
        for (Object o : ruleParent.getChildren("node"))
            applyNodeRule((Element) o, context, resultParent);
    }

    private void applyNodeRule(final Element rule, final CoreNode context, final Element resultParent)
            throws XmlDataWalkerException, TreeWalkerException
    {
        // The element is named "node" when the rule names none.
        final String elementName = rule.getAttributeValue("element", "node");
        // -1 means the criterion is absent, and an explicit "-1" is the same; a rule with none of
        // the three matches every node below the context.
        final int category = intAttribute(rule, "category");
        final int type = intAttribute(rule, "type");
        final String refName = rule.getAttributeValue("reference-name");
        // Holds a failure of the rules raised inside the walk, so it can be thrown again after
        // start() returns.
        final XmlDataWalkerException[] failure = new XmlDataWalkerException[1];

        new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                // The context node itself is skipped, so a nested rule does not match the node its
                // parent rule matched.
                if (node != context && matches(node))
                {
                    Element element = new Element(elementName);
                    try
                    {
                        addValues(rule, node, element);
                        applyNodeRules(rule, node, element);
                    }
                    catch (XmlDataWalkerException e)
                    {
                        failure[0] = e;
                        throw e;
                    }
                    // The element is added only after its values and nested rules succeeded, so a
                    // failure leaves no partial element.
                    resultParent.addContent(element);
                    return;
                }
                // Only nodes that did not match are searched further down.
                walkChildrenList(node.getChildren());
            }

            private boolean matches(CoreNode node)
            {
                if (category != -1 && !node.isInCategory(category))
                    return false;
                if (type != -1 && node.getNodeType() != type)
                    return false;
                // All criteria given must hold, e.g. category="4096" with type="401" needs both.
                return refName == null || refName.equals(node.getReferenceName());
            }
        }.start(context);

        if (failure[0] != null)
            throw failure[0];
    }

    private void addValues(Element rule, CoreNode node, Element element) throws XmlDataWalkerException
    {
        List values = rule.getChildren("value");
        for (Object o : values)
        {
            Element valueRule = (Element) o;
            String name = valueRule.getAttributeValue("name");
            // A value rule without a name stops the whole extraction.
            if (name == null)
                throw new XmlDataWalkerException("A value rule has no name");
            String value = getValue(valueRule, node);
            // Null and empty are treated alike; with includeEmpty both are written as empty text.
            if (value == null || value.length() == 0)
            {
                if (!includeEmpty)
                    continue;
                value = "";
            }
            // Only the exact text "true" makes a child element; otherwise an attribute is set, and
            // a repeated name replaces the earlier attribute.
            if ("true".equals(valueRule.getAttributeValue("text")))
                element.addContent(new Element(name).setText(value));
            else
                element.setAttribute(name, value);
        }
    }

    private String getValue(Element valueRule, CoreNode node) throws XmlDataWalkerException
    {
        // Precedence is plugin, then expression, then attribute; the first one given wins and the
        // others are ignored.
        String plugin = valueRule.getAttributeValue("plugin");
        // A new plugin instance is made for every value of every matched node.
        if (plugin != null)
            return createPlugin(plugin).getValue(node, valueRule, getFieldValues);

        String expression = valueRule.getAttributeValue("expression");
        if (expression != null)
        {
            try
            {
                // An expression that cannot be evaluated, or a field read that fails, gives no
                // value instead of failing the extraction.
                CoreNode target = node.evalToNode(expression);
                if (getFieldValues)
                    target.makeFresh(1);
                return target.getValueString();
            }
            catch (Exception e)
            {
                return null;
            }
        }

        // Without an attribute the node's own value is used.
        String attribute = valueRule.getAttributeValue("attribute", "value");
        if (attribute.equals("path"))
            return node.getFullPath();
        if (attribute.equals("display-path"))
            return node.getDisplayPath();
        if (attribute.equals("display-name"))
            return node.getDisplayName();
        if (attribute.equals("reference-name"))
            return node.getReferenceName();
        if (attribute.equals("value"))
        {
            if (getFieldValues)
            {
                try
                {
                    node.makeFresh(1);
                }
                catch (Exception e)
                {
                    // the stored value is used
                }
            }
            return node.getValueString();
        }
        // Any other name must be a known node attribute; an unknown name stops the extraction.
        NodeAttribute nodeAttribute = NodeAttribute.lookup(attribute);
        if (nodeAttribute == null)
            throw new XmlDataWalkerException("Unknown attribute \"" + attribute + "\" in a value rule");
        return node.getAttribute(nodeAttribute);
    }

    private static XmlDataExtractorValuePlugin createPlugin(String className) throws XmlDataWalkerException
    {
        try
        {
            Class<?> type = Class.forName(className);
            // The class needs a no-argument constructor it can call and must implement
            // XmlDataExtractorValuePlugin; otherwise XmlDataWalkerException is thrown.
            return (XmlDataExtractorValuePlugin) type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new XmlDataWalkerException("Cannot use value plugin " + className, e);
        }
    }

    private static int intAttribute(Element rule, String name) throws XmlDataWalkerException
    {
        String value = rule.getAttributeValue(name);
        if (value == null)
            return -1;
        try
        {
            // Integer.decode takes decimal, hex and octal: "4096", "0x1000" and "010000" give the
            // same mask.
            return Integer.decode(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new XmlDataWalkerException("Bad " + name + " \"" + value + "\" in a node rule");
        }
    }
}
