package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class EquipmentImportHelper
{

    /**
     * Import equipment overrides
     * @param doc    Parsed input file
     * @param eqNode Node to operate on
     * @throws CJException On an expression/structure error
     */
    public static void processDocument(Document doc, CoreNode eqNode) throws CJException
    {
        // Every write below goes through this separate session, and only reaches storage through
        // the commit at the end. Any exception skips the commit, so a bad entry anywhere discards
        // all earlier writes from the same file.
        CoreDataSession workSession= null;
        try
        {
            workSession=CoreDataSession.open(eqNode.getSession().getUserSession(), 1);
            workSession.useFieldDataSession();

            // The caller's node belongs to its own session; it is swapped for the same node in the
            // work session so that writes land in the session that gets committed.
            eqNode=workSession.getCorrespondingCoreNode(eqNode);

            Element rootTag= doc.getRootElement();

            String rootTagName= rootTag.getName();
            if(!rootTagName.equals("EQUIPMENT-OVERRIDES") && !rootTagName.equals("DRIVER-OVERRIDES"))
                unexpectedDataException("Invalid input file root tag", "EQUIPMENT-OVERRIDES or DRIVER-OVERRIDES", rootTagName);

            // A missing REF tag makes findChildByTag throw, and that is swallowed here. A mismatch
            // is recorded inside the try and reported after it, so it is not swallowed.
            String[] refMismatch= null;
            try
            {
                Element refElem= findChildByTag(rootTag, "REF");
                String testRef= refElem.getTextTrim();

                CoreNode useRefNode=eqNode;
                // For nodes in this category the reference name to compare against is taken from
                // the parent node.
                if( useRefNode.isInCategory(1048576) )
                    useRefNode=useRefNode.getParent();

                String expectedRef= useRefNode.getReferenceName();

                if( !expectedRef.equalsIgnoreCase(testRef))
                    refMismatch= new String[] { expectedRef, testRef };
            }
            catch (CJException e)
            {    // Ref tag is optional
            }
            if( refMismatch != null )
                unexpectedDataException("Input does not match equipment instance name", refMismatch[0], refMismatch[1]);

            // Unlike REF, DEFINITION is required: a missing tag throws out of processDocument.
            Element defElem= findChildByTag(rootTag, "DEFINITION");
            String testDef= defElem.getTextTrim();

            String eqDef= eqNode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
            if( !eqDef.equalsIgnoreCase(testDef) )
                unexpectedDataException("Input does not match equipment type", eqDef, testDef);

            if( rootTagName.equals("EQUIPMENT-OVERRIDES"))
            {
                List mblocks = findChildrenByTag(rootTag, "MB_VALUES");
                for( int i= 0; i < mblocks.size(); i++ )
                    processMbBlock((Element) mblocks.get(i), eqNode);
            }
            else if(rootTagName.equals("DRIVER-OVERRIDES"))
            {
                // Top-level VALUES come first, then those nested one level down in each
                // VALUE_GROUP, in document order.
                List values = findChildrenByTag(rootTag, "VALUES");
                List valueGroups = findChildrenByTag(rootTag, "VALUE_GROUP");
                for( Object valueGroup : valueGroups )
                {
                    Element eGroup = (Element)valueGroup;
                    values.addAll(findChildrenByTag(eGroup, "VALUES"));
                }
                for( Object value : values )
                {
                    Element eValue = (Element)value;
                    processValue(eValue, eqNode);
                }

            }
           workSession.commit();
        }
        finally
        {
            if(workSession!= null)
                workSession.close();
        }
    }

    /**
     * Walks every descendant element depth-first. Each element is applied before its own children.
     * Elements without an expr or eqpath attribute are skipped, so plain container tags cost
     * nothing.
     */
    private static void processValue(Element value, CoreNode eqNode) throws CJException {
        List values = value.getChildren();
        for (Object value1 : values)
        {
            Element entry = (Element)value1;
            processMbValue(entry, eqNode);
            processValue(entry, eqNode);
        }
    }

    /**
     * Process an MB_VALUES tag
     * @param item        TAG element
     * @param eqNode Node to operate on
     * @throws CJException On runtime errors (expression/structure errors)
     */
    private static void processMbBlock(Element item, CoreNode eqNode) throws CJException
    {
        Element refElem= findChildByTag(item, "REF");
        Element typeElem= findChildByTag(item, "TYPE");

        // REF names a child of the equipment node; TYPE must equal the last path segment of that
        // block's definition.
        CoreNode mbNode=eqNode.getChild(refElem.getTextTrim());

        String mbType= findMyMbType(mbNode);
        String testMbType= typeElem.getTextTrim();
        if( !mbType.equals(testMbType) )
            unexpectedDataException("MB type mismatch", mbType, testMbType );

        List values= findChildrenByTag(item, "VALUE");
        for(int i=0;i<values.size();++i)
            processMbValue((Element) values.get(i), mbNode);
    }

    /**
     * Process a VALUE tag
     * @param item TAG element
     * @param mbNode Node to operate on
     * @throws CJException On runtime errors (expression/structure errors)
     */
    private static void processMbValue(Element item, CoreNode mbNode) throws CJException
    {
        
        String value= item.getTextTrim();
        // expr takes precedence over eqpath when both are present.
        Attribute exprAttr= item.getAttribute("expr");
        if( exprAttr == null )
            exprAttr= item.getAttribute("eqpath");
        if( exprAttr == null )
            return;
        String expression = exprAttr.getValue();
        
        CoreNode.ExpInfo expInfo= mbNode.evalToExpInfo(expression);
        // An expression that names only a node writes to its VALUE attribute.
        if( expInfo.attribute == null )
            expInfo.attribute = CoreNode.VALUE;
        try
        {
            // Validation runs before the set, so a rejected value leaves the attribute unchanged.
            // The error then gets the expression and text appended before it is rethrown.
            expInfo.node.validate(expInfo.attribute, value);
            expInfo.node.setAttribute(expInfo.attribute, value);
        }
        catch(CJException ex)
        {
            ex.addInfo("Expression \""+expression+"\" to value \""+value+"\"");
            throw ex;
        }
    }

    /**
     * Find my MB type
     * @param mbNode My node
     * @return My MB type string
     * @throws CoreNotFoundException On lookup error
     */
    private static String findMyMbType(CoreNode mbNode) throws CoreNotFoundException
    {
        CoreNode block = mbNode.findMyGcp().getChild("blocks").getChild(mbNode.getReferenceName());
        String def= block.getAttribute(CoreNode.DEFINITION);
        // With no '/' in the definition, lastIndexOf gives -1 and the whole string is returned.
        // For example, "a/b/c" yields "c".
        return def.substring(def.lastIndexOf('/') + 1);
    }

    /**
     * Find child by tag name
     * @param parent Parent XML
     * @param tag Tag to find
     * @return The first matching child
     * @throws CJException If tag not found
     */
    private static Element findChildByTag(Element parent, String tag) throws CJException
    {
        // Matching is by exact, case-sensitive name, and only direct children are searched.
        List list= parent.getChildren();
        for( int i= 0; i < list.size(); i++ )
        {
            Element element= (Element) list.get(i);
            String tagName= element.getName();
            if(tag.equals(tagName))
                return element;
        }

        throw new CJException("Child with tag=\"" + tag + "\" not found for parent=" + parent);
    }

    /**
     * Find the children with tag names
     * @param parent Parent XML
     * @param tag Tag to find
     * @return List of all matching children
     */
    private static List findChildrenByTag( Element parent, String tag )
    {
        List list= parent.getChildren();
        List rval= new ArrayList(list.size());
        for( int i= 0; i < list.size(); i++ )
        {
            Element element= (Element) list.get(i);
            String tagName= element.getName();
            if( tag.equals(tagName) )
                rval.add(element);
        }
        return rval;
    }

    /**
     * Throw an exception on an incomprehensible document
     * @param msg Human readable description of the mismatch
     * @param expected TEXT that was expected
     * @param found TEXT that was found
     * @throws CJException If called to throw
     */
    private static void unexpectedDataException(String msg, String expected, String found) throws CJException
    {
        throw new CJException(msg+", expected \""+expected+"\", found \""+found+"\"");
    }

}
