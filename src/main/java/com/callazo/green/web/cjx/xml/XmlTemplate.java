package com.callazo.green.web.cjx.xml;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A {@link ValueTemplate} built from a DATA or XVALUE element, holding the templates of its NODE children,
 * its node filter, and optional indexed and sort columns.
 */
public class XmlTemplate extends ValueTemplate
{
    List nodeTemplates = new ArrayList();
    String pathToClones;
    NodeFilter filter;
    boolean doRecurse = false;
    boolean isRoot = false;

    /**
     * the id of the column to use as the key of a map for this dataview.
     */
    String indexedColumn;
    /**
     * the id of the column to use as the sort column
     */
    String sortColumn;


    /**
     * Constructs a template from the given element and its NODE children.
     * @param nodeElement The DATA or XVALUE xml element from the definition file.
     */
    public XmlTemplate(Element nodeElement)
    {
        super(nodeElement);
        init();
    }

    /**
     * Constructs a template from an Xml DataView definition string whose root element is DATA.
     * @param theDefiningXmlForThisClass The xml definition; an empty or <code>null</code> value means an empty DATA element.
     */
    public XmlTemplate(String theDefiningXmlForThisClass) throws XmlTemplateInvalidFormatException,XmlTemplateParseFailedException
    {
        // Parsing happens before the superclass reads attributes, so an invalid definition fails
        // construction with no partial template.
        super(XmlTemplateParser.parse(theDefiningXmlForThisClass));
        init();
    }

    private void init()
    {
        // Only a DATA element is a root; an XVALUE template is nested.
        isRoot = nodeElement.getName().equals("DATA");
        String recurseValue = nodeElement.attributeValue("recurse");
        if (recurseValue != null && "true".equals(recurseValue))
            doRecurse = true;

        filter = NodeTemplate.createNodeFilters(nodeElement);
        // Re-reads 'primtype' after ValueTemplate.init; the node-bound decision made there used the
        // attribute value, so it is made again from 'bindtype' when the default below applies.
        primType = nodeElement.attributeValue("primtype");

        List nodeChildren = nodeElement.elements("NODE");
        if (nodeChildren.size() > 0)
        {
            // A template with NODE children and no 'primtype' defaults to "PrimitiveXml".
            if (primType == null)
            {
                primType = "PrimitiveXml";
                delayed = bindType.equals(DELAYED_NODE_BOUND);
                nodeBound = delayed || bindType.equals(NODE_BOUND);
            }

            for (Iterator iter = nodeChildren.iterator(); iter.hasNext();)
            {
                nodeTemplates.add(new NodeTemplate((Element)iter.next()));
            }
        }
        
        
        pathToClones = nodeElement.attributeValue("clones");
        if (pathToClones == null)
            pathToClones = "~definition";

        indexedColumn = nodeElement.attributeValue("indexedcolumn");
        sortColumn = nodeElement.attributeValue("sortby");
    }

    /**
     * Collection of the value templates of all NODE children, one per primitive id.
     * @return the value templates with unique primitive ids.
     */
    public Collection getUniqueValues()
    {
        // Keyed by primitive id, so a later value with the same id replaces an earlier one and
        // order is not kept; values with a null id collapse into one entry.
        HashMap uniqueValues = new HashMap();

        for (Iterator iter = nodeTemplates.iterator(); iter.hasNext();)
        {
            NodeTemplate nodeTemplate = (NodeTemplate)iter.next();
            for (Iterator iterator = nodeTemplate.getChildValues().iterator(); iterator.hasNext();)
            {
                ValueTemplate valueTemplate = (ValueTemplate)iterator.next();
                uniqueValues.put(valueTemplate.getPrimId(), valueTemplate);
            }
        }

        return uniqueValues.values();
    }

    /**
     * @return a list of nodeTemplate
     */
    public List getNodeTemplates()
    {
        return nodeTemplates;
    }

    public NodeFilter getFilter()
    {
        return filter;
    }

    public void setFilter(NodeFilter myOwnFilter)
    {
        filter = myOwnFilter;
    }

    public boolean doRecurse()
    {
        return doRecurse;
    }

    public boolean isRoot()
    {
        return isRoot;
    }

    public String getPathToClones()
    {
        return pathToClones;
    }

    public String getIndexedColumn()
    {
        return indexedColumn;
    }

    public void setIndexedColumn(String indexedColumn)
    {
        this.indexedColumn = indexedColumn;
    }

    public boolean hasIndexedColumn()
    {
        return indexedColumn != null;
    }

    public String getSortColumn()
    {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn)
    {
        this.sortColumn = sortColumn;
    }

    /**
     * For this template, return the definition of the value that has the specified id.
     * @param id the primitive id of the column
     * @return The value template, or <code>null</code> if not found
     */
    public ValueTemplate getColumnById(String id)
    {
        for (Iterator iter = nodeTemplates.iterator(); iter.hasNext();)
        {
            NodeTemplate nodeTemplate = (NodeTemplate)iter.next();
            for (Iterator iterator = nodeTemplate.getChildValues().iterator(); iterator.hasNext();)
            {
                ValueTemplate valueTemplate = (ValueTemplate)iterator.next();
                // Throws NullPointerException if a value without a 'primid' is reached before a
                // match; the first match in template order wins.
                if (valueTemplate.getPrimId().equals(id))
                    return valueTemplate;
            }
        }

        return null; //not found.
    }
}
