package com.callazo.green.web.cjx.xml;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.coreaccess.nodefilters.MultipleNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeGeoNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeCategoryFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeTypeFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Represents a NODE element of the parsed XmlTemplate: its structure, its node filters built from nested
 * NODEFILTER elements, and its VALUE and XVALUE children.
 */
public class NodeTemplate implements Templatable
{
    private static final CJTrace trace = new CJTrace(NodeTemplate.class);

    /**
     * The value of the element's 'structure' attribute.
     */
    String structure;

    /**
     * The value templates built from the VALUE and XVALUE children.
     */
    List childValueGenerators = new ArrayList();

    /**
     * The filter built from the element's NODEFILTER children.
     */
    NodeFilter filter;

    /**
     * Never read or changed in this class.
     */
    boolean isExtended = true;


    /**
     * Constructor that produces a NODE instance, from the template file.
     * @param nodeElement The NODE element from the parsed Xml template file.
     */
    public NodeTemplate(Element nodeElement)
    {
        structure = nodeElement.attributeValue("structure");

        // Filters are built before the children are scanned; NODEFILTER elements are not VALUE or
        // XVALUE and are skipped by the loop below.
        filter = createNodeFilters(nodeElement);

        //pick up the VALUE and XVALUE children
        for (Iterator it = nodeElement.elements().iterator(); it.hasNext();)
        {
            Element element = (Element) it.next();
            String name = element.getName();
            // Other child element names are ignored.
            if (name.equals("VALUE"))
            {
                childValueGenerators.add(new ValueTemplate(element));
            }
            else if (name.equals("XVALUE"))
            {
                // An XVALUE child becomes a nested XmlTemplate, so templates can nest to any
                // depth.
                childValueGenerators.add(new XmlTemplate((element)));
            }
        }
    }

    /**
     * @return The value of the NODE element's 'structure' attribute.
     */
    public String getStructure()
    {
        return structure;
    }

    /**
     * Obtain the templates of the column values for nodes.
     * @return The list of value templates from the VALUE and XVALUE children.
     */
    public List getChildValues()
    {
        return childValueGenerators;
    }

    /**
     * Provide the filter that adheres to any nested NODEFILTER elements.
     * @return A (possibly multiple) node filter.
     */
    public NodeFilter getFilter()
    {
        return filter;
    }

    /**
     * Construct a NodeFilter suitable for template specifications, that may also have nested NODEFILTER elements.
     * The NODEFILTER children are or-ed together; a NODEFILTER with nested NODEFILTER elements is and-ed with them.
     * @param nodeElement The xml DATA or NODE element from the template file, that may or may not have nested
     *                    NODEFILTER elements under it in the template file.
     * @return The combination filter for this element.
     */
    public static NodeFilter createNodeFilters(Element nodeElement)
    {
        List nodeElementFilters = nodeElement.elements("NODEFILTER");
        // With no NODEFILTER children an empty MultipleNodeFilter is returned rather than null, so
        // callers never need a null check.
        if (nodeElementFilters.size() < 1)
            return new MultipleNodeFilter();

        MultipleNodeFilter multipleNodeFilter = new MultipleNodeFilter();
        for (Iterator iter = nodeElementFilters.iterator(); iter.hasNext();)
        {
            Element element = (Element) iter.next();
            NodeFilter nFilter = createFilter(element);
            // Malformed filters are dropped; if all are dropped the result is again an empty
            // MultipleNodeFilter.
            if (nFilter != null)
            {
                // A filter with NODEFILTER children must match both itself and at least one of its
                // children, e.g. a category filter containing two type filters means category AND
                // (typeA OR typeB).
                if (element.elements("NODEFILTER").size() > 0)
                {
                    MultipleNodeFilter nested = new MultipleNodeFilter();
                    nested.addAndFilter(nFilter);
                    // Recursion walks the nested NODEFILTER elements of this element, so nesting
                    // depth is unbounded.
                    nested.addAndFilter(createNodeFilters(element));
                    multipleNodeFilter.addOrFilter(nested);
                }
                else
                {
                    multipleNodeFilter.addOrFilter(nFilter);
                }
            }
        }

        return multipleNodeFilter;
    }

    /**
     * Construct a {@link NodeFilter} from the given NODEFILTER element, according to its 'type' attribute.
     * @param element The NODEFILTER xml element.
     * @return A NodeFilter corresponding to the semantics of the element, or <code>null</code> if the xml was
     * incorrectly provided in the template file.
     */
    private static NodeFilter createFilter(Element element)
    {
        final String filterType = element.attributeValue("type");
        // With no 'type' attribute the element text is read as a node type name.
        if (filterType == null)
        {
            int nodeType = 0;
            try
            {
                nodeType = NodeType.toNodeType(element.getTextTrim());
                return new NodeTypeFilter(nodeType);
            }
            catch (NodeType.NodeTypeException e)
            {
                // Failures are logged and fall through to the null return.
                trace.error("Unable to create NodeTypeFilter ", e);
            }
        }
        else if (filterType.equals("category"))
        {
            try
            {
                int category = NodeType.toCategory(element.getTextTrim());
                return new NodeCategoryFilter(category);
            }
            catch (NodeType.CategoryTypeException e)
            {
                trace.error("Unable to create NodeCategoryFilter ", e);
            }
        }
        else if (filterType.equals("geo"))
        {
            return new NavigationTreeGeoNodeFilter();
        }
        else if (filterType.equals("expression"))
        {
            // The expected value is the element text trimmed, so surrounding whitespace in the
            // template is ignored; a missing 'expression' attribute passes null.
            return new NodeExpressionFilter(element.attributeValue("expression"), element.getText().trim());
        }
        return null;
    }

    /**
     * A NODE template is never bound to a primitive.
     */
    public boolean isNodeBound()
    {
        return false;
    }

    /**
     * A NODE template is not bound to a primitive, so it has no primitive type.
     */
    public String getPrimType()
    {
        return null;
    }

    /**
     * A NODE template is not bound to a primitive, so it has no primitive id.
     */
    public String getPrimId()
    {
        return null;
    }
}
