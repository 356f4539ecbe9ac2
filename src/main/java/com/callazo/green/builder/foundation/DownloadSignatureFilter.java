package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.serialization.CJVSerializerNamespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 *  Filter files for signature creation and exclude from includes in the download signature any attribute or element 
 *  that may be changed without impacting the view users experience.
 */

public class DownloadSignatureFilter
{
    private static Namespace XMLNS = CJVSerializerNamespace.getXMLNS();

    /**
     * An element is dropped from the signature entirely only when an applicable filter has no
     * attribute names, as with revision-history; a filter that lists attributes keeps the element
     * and trims it in includeAttributes instead.
     */
    public static boolean includeElement(Element element)
    {
        ElementFilter elementFilter = getElementFilter(element);
        return elementFilter == null || !elementFilter.getAttributesFilter().isEmpty();
    }

    /**
     * Given an element determine if each attribute in the element should be included in the signature
     * according to the attributesFilter.
     *
     * @param element to determine if associated attributes should be filtered.
     * @return a list of attributes which should be included in the signature.
     */
    public static List<Attribute> includeAttributes(Element element)
    {
        // Removal happens on this copy while the loop walks a second copy, so the list being
        // iterated is never modified.
        ArrayList<Attribute> includedAttributes = new ArrayList<>(element.getAttributes());
        List<Attribute> loopThroughAttributes = new ArrayList<>(element.getAttributes());
        ElementFilter elementFilter = getElementFilter(element);
        if (elementFilter != null && !elementFilter.getAttributesFilter().isEmpty())
        {
            AttributesFilter attributesFilter = elementFilter.getAttributesFilter();
            for (Attribute attribute : loopThroughAttributes)
            {
                // Matching is by the attribute's local name only, so an attribute of that name in
                // any namespace is removed.
                if (attributesFilter.contains(attribute.getName())) { includedAttributes.remove(attribute); }
            }
        }
        return includedAttributes;
    }

    /**
     * Returns the first filter, in elementFilters order, whose node name matches and whose
     * isApplicable accepts the element, or null if there is none. Two filters share the name
     * "region", so regionFilter is tried before styledControlFilter.
     */
    private static ElementFilter getElementFilter(Element element)
    {
        ElementFilter elementFilter = null;
        // The loop keeps going after a name match whose isApplicable rejects the element, so a
        // later filter with the same name still gets a chance.
        for (int filterIndex = 0; filterIndex < elementFilters.size() && (elementFilter == null || !elementFilter.isApplicable(element)); filterIndex++)
        {
            if  (elementFilters.get(filterIndex).equals(element)) { elementFilter = elementFilters.get(filterIndex); }
        }
        // elementFilter may hold the last name match even when it was rejected, so applicability
        // is checked again here.
        return elementFilter != null && elementFilter.isApplicable(element) ? elementFilter : null;
    }

    /**
     * An ordered list: the position of each filter decides which one wins when several share a
     * node name.
     */
    private static class ElementFilters extends ArrayList<ElementFilter>
    {
        private ElementFilters(ElementFilter... filters) { this.addAll(Arrays.asList(filters)); }
    }

    private static class AttributesFilter extends ArrayList<String>
    {
        private AttributesFilter(String... attributeNames) { this.addAll(Arrays.asList(attributeNames)); }
    }

    /**
     * Matches an element by name through equals. An empty attribute list means the whole element
     * is excluded from the signature.
     */
    private static class ElementFilter
    {
        private String nodeName;
        private AttributesFilter attributesFilter = new AttributesFilter();

        private AttributesFilter getAttributesFilter() { return attributesFilter; }
        private ElementFilter(String nodeName) { this.nodeName = nodeName; }
        private ElementFilter(String nodeName, AttributesFilter attributesFilter)
        {
            this.nodeName = nodeName;
            this.attributesFilter = attributesFilter;
        }

        /**
         * Follow up layer of filter to provide additional ways for determining if this filter is applicable
         *
         * @return
         * true - default for base class
         */
        protected boolean isApplicable(Element element) { return true; }

        /**
         * Node to be filtered packaged in this ElementFilter.
         *
         * @param object Element
         * @return
         * true if object is an Element and the node name is equal to the item nodeName
         * false otherwise.
         */
        @Override
        public boolean equals(Object object)
        {
            // Compares against the element's local name, so the namespace is not part of the
            // match.
            if (object instanceof Element) {return ((Element)object).getName().equals(nodeName); }
            return false;
        }
    }

    private static final ElementFilter revisionHistoryFilter = new ElementFilter("revision-history");

    private static final ElementFilter styleFilter = new ElementFilter("style",
        new AttributesFilter("physical-font-size", "font-family")
    );

    private static final ElementFilter flowLayoutFilter = new ElementFilter("flow-layout",
        new AttributesFilter("width", "height")
    );

    private static final ElementFilter textAreaFilter = new ElementFilter("text-area",
        new AttributesFilter("width", "height")
    );

    private static class RegionElementFilter extends ElementFilter
    {
        private RegionElementFilter(String nodeName) { super(nodeName); }
        private RegionElementFilter(String nodeName, AttributesFilter attributesFilter)
        {
            super(nodeName, attributesFilter);
        }

        /**
         * If an element has a child node that is a table or flow layout element the filter applies, so the
         * filtered size and position attributes of the element are left out of the signature.
         *
         * @param elementToFilter element to check for table or flow layout children.
         * @return true or false based on if the element has a table or a flow layout child.
         */
        @Override
        protected boolean isApplicable(Element elementToFilter)
        {
            Element tableChildNode = elementToFilter.getChild("table", XMLNS);
            Element flowLayoutChildNode = elementToFilter.getChild("flow-layout", XMLNS);
            // A region holding a table or flow-layout loses its size and position attributes from
            // the signature.
            return tableChildNode != null || flowLayoutChildNode != null;
        }
    }

    private static final ElementFilter regionFilter = new RegionElementFilter("region",
        new AttributesFilter("width" , "height", "x-position", "y-position")
    );

    private static class RegionStyledControlFilter extends ElementFilter
    {
        private RegionStyledControlFilter(String nodeName) { super(nodeName); }
        private RegionStyledControlFilter(String nodeName, AttributesFilter attributesFilter)
        {
            super(nodeName, attributesFilter);
        }

        /*
         * List of all styled controls in one place.
         */
        public static ArrayList<String> styledControls = new ArrayList<>(
            Arrays.asList(
                "inline-text",
                "character-string",
                "text-area",
                "text-toggle",
                "number",
                "droplist",
                "date",
                "time",
                "duration",
                "bacnet-object-id"
            )
        );

        /**
         * If an element has a child node that is a styled control the filter applies, so the filtered
         * width and height of the element are left out of the signature.
         *
         * @param elementToFilter element to check for styled control children
         * @return true or false based on if the elementToFilter has any styled control children.
         */
        @Override
        protected boolean isApplicable(Element elementToFilter)
        {
            Element styledControlElement = null;
            // Stops at the first styled control child found in the XMLNS namespace; the order of
            // the list does not affect the result.
            for (int controlIndex = 0; controlIndex < styledControls.size() && styledControlElement == null; controlIndex++)
            {
                styledControlElement = elementToFilter.getChild(styledControls.get(controlIndex), XMLNS);
            }
            return styledControlElement != null;
        }
    }

    private static final ElementFilter styledControlFilter = new RegionStyledControlFilter("region",
        new AttributesFilter("width", "height")
    );

    /**
     * Order matters: for a "region" with both a table or flow-layout child and a styled control
     * child, regionFilter wins and all four of its attributes are removed.
     */
    private static final ElementFilters elementFilters = new ElementFilters(
        revisionHistoryFilter, styleFilter, regionFilter, flowLayoutFilter, styledControlFilter, textAreaFilter
    );
}
