package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.xpath.XPath;

/**
 * Public utility class for processing Location paths
 */
public class LocationPathHelper {

    private static final CJTrace trace = new CJTrace(LocationPathHelper.class);

    /**
     * Builds "/a/b/c" from the display names of the location and its ancestors, root first. The
     * location id comes from the item's "parent" attribute, else "loc-ref"; if both are missing a
     * CJException is thrown. Trees are searched in the given order and the first one with any
     * match wins. In the deleted tree the "dpath" attribute is read instead of "dn". If no tree
     * matches, the result is "".
     */
    static String getFullLocationPath( Element[] locTreeContexts, Element listItemNode, Element deletedTreeNode) throws CJException
    {
        StringBuffer charPath = new StringBuffer("");
        List dnList = null;
        try {
            //get the location reference id from properties block
            String locRef = (listItemNode.getAttributeValue("parent") != null)? listItemNode.getAttributeValue("parent") : listItemNode.getAttributeValue("loc-ref");
            // Neither "parent" nor "loc-ref" is present.
            if(locRef == null)
            {
                if(trace.general)
                    trace.error("Unexpected NULL location reference");
                throw new CJException("Unexpected NULL location reference");
            }

            //build the matching Xpath, fetching dn nodes
            XPath dnListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@dn]");

            //build the matching Xpath, fetching  dpath vals
            XPath dpathListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@dpath]");

            //get the model that contains this location ref
            for(int i=0; i<locTreeContexts.length; i++){

                // Set fresh on each pass, because the deleted tree is matched by reference
                // identity and reads "dpath" rather than "dn".
                String dpathAttr;
                XPath locDnListXpath;
                //get the sub-tree elements that contain the relevant location ref:
                if (locTreeContexts[i] == deletedTreeNode) {
                    // should get dpath
                    dpathAttr = "dpath";
                    locDnListXpath = dpathListXpath;
                }
                else {
                    dpathAttr = "dn";
                    locDnListXpath = dnListXpath;
                }

                // ancestor-or-self returns nodes in document order, root to leaf depth, the order
                // the path is built in.
                dnList = locDnListXpath.selectNodes(locTreeContexts[i]);

                for(int j=0; j<dnList.size(); j++)
                {
                    //join all of our  dn values together with path characters
                    charPath.append("/");
                    charPath.append(((Element)dnList.get(j)).getAttributeValue(dpathAttr));
                }

                // Stop at the first tree that produced a path. Trees with no match add nothing to
                // charPath, so they do not need clearing.
                if(dnList.size()>0) break;

            }//end for0

        }catch(JDOMException e)
        {
            if(trace.general)
                trace.error("Unexpected JDOMException", e);
           throw new CJException("Unexpected exception parsing report meta-info", e);
        }

        return charPath.toString();
    }

    /**
     * Joins the elements into "/x/y", taking "dn" when it exists and otherwise "dpath". An element
     * with neither attribute makes getValue fail on null. An empty list returns "".
     */
    public static String getFullPath(List dnList)
    {
        StringBuffer charPath = new StringBuffer("");
        for(int j=0; j<dnList.size(); j++)
        {
            //join all of our  dn values together with path characters
            charPath.append("/");
            //this element carries either a dn or a dpath attribute
            Element pathComponentElement = (Element)dnList.get(j);
            Attribute dispAttr = pathComponentElement.getAttribute("dn")!=null ?
                    pathComponentElement.getAttribute("dn") :
                    pathComponentElement.getAttribute("dpath");
            charPath.append(dispAttr.getValue());
        }
        return charPath.toString();
    }

    /**
     * Same as getFullLocationPath, except that "equ" elements (matched without regard to case) are
     * left out. The result is the area path only.
     */
    public static String getFullAreaPath( Element[] locTreeContexts, Element listItemNode, Element deletedTreeNode) throws CJException
    {
        StringBuffer charPath = new StringBuffer("");
        List dnList = null;
        try {
            //get the location reference id from properties block
            String locRef = (listItemNode.getAttributeValue("parent") != null)? listItemNode.getAttributeValue("parent") : listItemNode.getAttributeValue("loc-ref");
            if(locRef == null)
            {
                if(trace.general)
                    trace.error("Unexpected NULL location reference");
                throw new CJException("Unexpected NULL location reference");
            }

            //build the matching Xpath, fetching dn nodes
            XPath dnListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@dn]");

            //build the matching Xpath, fetching  dpath vals
            XPath dpathListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@dpath]");

            //get the model that contains this location ref
            for(int i=0; i<locTreeContexts.length; i++){

                String dpathAttr;
                XPath locDnListXpath;
                //get the sub-tree elements that contain the relevant location ref:
                if (locTreeContexts[i] == deletedTreeNode) {
                    // should get dpath
                    dpathAttr = "dpath";
                    locDnListXpath = dpathListXpath;
                }
                else {
                    dpathAttr = "dn";
                    locDnListXpath = dnListXpath;
                }

                // in document order: root to leaf depth
                dnList = locDnListXpath.selectNodes(locTreeContexts[i]);

                for(int j=0; j<dnList.size(); j++)
                {
                    //join all of our  dn values together with path characters, skipping equipment
                    Element pathElement = (Element)dnList.get(j);
                    // Equipment nodes are skipped. For example, site/bldg/equ gives "/site/bldg".
                    if (!pathElement.getName().equalsIgnoreCase("equ")) {
                        charPath.append("/");
                        charPath.append(pathElement.getAttributeValue(dpathAttr));
                    }
                }

                if(dnList.size()>0) break;

            }//end for0

        }catch(JDOMException e)
        {
            if(trace.general)
                trace.error("Unexpected JDOMException", e);
           throw new CJException("Unexpected exception parsing report meta-info", e);
        }

        return charPath.toString();
    }


    /**
     * Builds a reference-name path from "rn" attributes and then appends "/" plus the item's
     * "rel-path". A "tree" element adds a "/trees" segment. A name starting with '#' is added
     * without a leading "/". If no tree matches, the result is just "/" + rel-path.
     */
    static String getReferenceNamePath( Element[] locTreeContexts, Element listItemNode) throws CJException
    {
        StringBuffer charPath = new StringBuffer("");
        List dnList = null;
        try {
            //get the location reference id from properties block
            String locRef = (listItemNode.getAttributeValue("parent") != null)? listItemNode.getAttributeValue("parent") : listItemNode.getAttributeValue("loc-ref");
            if(locRef == null)
            {
                throw new CJException("Can't resolve location reference for item: " + listItemNode.toString());
            }

            //build the matching Xpath, fetching reference-name nodes
            XPath dnListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@rn]");

            //get the model that contains this location ref
            for(int i=0; i<locTreeContexts.length; i++){

                String dpathAttr;
                XPath locDnListXpath;

                dpathAttr = "rn";
                locDnListXpath = dnListXpath;

                //get the sub-tree elements that contain the relevant location ref
                dnList = locDnListXpath.selectNodes(locTreeContexts[i]);
                // document order is root first; reversed, the walk below starts at the leaf
                Collections.reverse(dnList);
                //truncate the list after the first node whose reference name starts with '#'
                for(int j=0; j<dnList.size(); j++){
                    Element nextNode = (Element)dnList.get(j);
                    String nodeName = nextNode.getAttributeValue(dpathAttr);
                    if(nodeName.startsWith("#"))
                    {
                        int index = dnList.indexOf(nextNode);
                        // subList is a view of the list, and the loop condition reads the new,
                        // shorter size.
                        dnList = dnList.subList(0, index+1);
                    }
                }

                //reverse the order of the list elements to conform to our path
                //orientation
                //(root to leaf depth)
                Collections.reverse(dnList);


                for(int j=0; j<dnList.size(); j++)
                {
                    //join all of our  dn values together with path characters
                    Element element = (Element)dnList.get(j);
                    //a 'tree' element adds a '/trees' path segment
                    if(element.getName().equals("tree"))
                        charPath.append("/trees");
                    String name = element.getAttributeValue(dpathAttr);
                    if(name!=null && !name.startsWith("#"))
                        charPath.append("/");
                    charPath.append(name);
                }

                if(dnList.size()>0) break;

            }//end for0
            //append the item's relative path
            charPath.append("/");
            charPath.append(listItemNode.getAttributeValue("rel-path"));

        }catch(JDOMException e)
        {
            if(trace.general)
                trace.error("Unexpected JDOMException", e);
           throw new CJException("Unexpected exception parsing report meta-info", e);
        }

        return charPath.toString();
    }

    /**
     * Returns the "dn" (or "dpath" in the deleted tree) of the first "equ" element whose loc
     * matches. If nothing matches, it returns "".
     */
    static String getEquipmentName( Element[] locTreeContexts, Element listItemNode, Element deletedTreeNode) throws CJException
    {
        StringBuffer equName = new StringBuffer("");

        try {
            //get the location reference id from properties block
            String locRef = (listItemNode.getAttributeValue("parent") != null)? listItemNode.getAttributeValue("parent") : listItemNode.getAttributeValue("loc-ref");
            if(locRef == null)
            {
                if(trace.general)
                    trace.error("Unexpected NULL location reference");
                throw new CJException("Unexpected NULL location reference");
            }

            //build the matching Xpath, fetching dn nodes
           XPath dnListXpath = XPath.newInstance("descendant-or-self::equ[@loc='" + locRef + "']");

            //build the matching Xpath, fetching  dpath vals
            XPath dpathListXpath = XPath.newInstance("descendant-or-self::equ[@loc='" + locRef + "']");

            //get the model that contains this location ref
            for(int i=0; i<locTreeContexts.length; i++){

                String dpathAttr;
                XPath locDnListXpath;
                //get the sub-tree elements that contain the relevant location ref:
                if (locTreeContexts[i] == deletedTreeNode) {
                    // should get dpath
                    dpathAttr = "dpath";
                    locDnListXpath = dpathListXpath;
                }
                else {
                    dpathAttr = "dn";
                    locDnListXpath = dnListXpath;
                }

                Element equElement = (Element) locDnListXpath.selectSingleNode(locTreeContexts[i]);

                if (equElement != null) {
                    equName.append(equElement.getAttributeValue(dpathAttr));
                    break;
                }
            }//end for0
        }catch(JDOMException e)
        {
            if(trace.general)
                trace.error("Unexpected JDOMException", e);
           throw new CJException("Unexpected exception parsing report meta-info", e);
        }
        return equName.toString();
    }

    /**
     * Returns the ancestors carrying "dn" for the location, ordered root first. It searches one
     * tree only and never returns null.
     */
    public static List getDnList(Element geoTreeNode, String locRef) throws CJException
    {
        try {

            //build the matching Xpath, fetching dn nodes
            XPath dnListXpath = XPath.newInstance("descendant-or-self::*[@loc='"+locRef+"']/ancestor-or-self::*[@dn]");

            // the XPath library returns the ancestors in document order: root to leaf depth
            List dnList = dnListXpath.selectNodes(geoTreeNode);

            return dnList;

        } catch(JDOMException e) {
            throw new CJException(e.getMessage());
        }
    }

    /**
     * Returns the group's "dn" prefixed with each ancestor's "dn", joined by " / ". The walk stops
     * at the root element. If the group is not found, or the XPath fails, it returns null.
     */
    public static String findGroupName(Element groupTreeNode, String groupId)
    {

        XPath groupNameXp = null;
        Element groupNameElement = null;

        try {
            Element rootElement = groupTreeNode;
            // A single top-level "folder" is treated as the root, so its name is left out of the
            // path.
            if (groupTreeNode.getChildren("folder").size() == 1)
                rootElement = (Element)groupTreeNode.getChildren("folder").get(0);

            groupNameXp = XPath.newInstance(".//group[@loc='"+groupId+"']");
            groupNameElement = (Element)groupNameXp.selectSingleNode(groupTreeNode);

            if (groupNameElement == null)
                return null;

            String displayPath = groupNameElement.getAttributeValue("dn");

            Parent parent = groupNameElement.getParent();
            // The loop also ends when it reaches the document, if rootElement is not an ancestor.
            while (parent instanceof Element && !parent.equals(rootElement)) {
                displayPath = ((Element)parent).getAttributeValue("dn") + " / " + displayPath;
                parent = parent.getParent();
            }

            return displayPath;

        } catch (JDOMException e) {
            return null;
        }

    }
}
