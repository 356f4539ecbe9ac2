/*
 * Builds an <equipment> dom4j element from one piece of equipment and turns it into XHTML with one
 * of two stylesheets. The element carries index, reference name, type, display name and quantity
 * attributes, a <pointlist> child filled by PointListWriter, and a copy of the sequence of
 * operation, to which a predefined item's user sequence is appended. The chosen stylesheet, taken
 * from the service's stylesheet directory, then produces the returned element. A main method runs
 * a standalone transform of a local XML file.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.project.xml.writer.PointListWriter;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * Equipment XHTML Generator. 
 *
 */
public class EquipmentWriter implements PDDConstants
{
    /**
     * Convenience form that writes 1 into the index attribute.
     */
    public Element write(EquipmentBase equipmentInstance, boolean forSpec) throws Exception 
    {
      return write(equipmentInstance, 1, forSpec);
    }
    
    public Element write(EquipmentBase equipmentInstance, int index, boolean forSpec) throws Exception 
    {
      // forSpec true selects equipment_spec.xsl; false selects sequence_points.xsl.
      String styleSheet;
      if (forSpec) {
        styleSheet = "equipment_spec.xsl";
      } else {
        styleSheet = "sequence_points.xsl";
      }	
        
       Element equipmentElement = Dom4JUtility.createDocument("equipment");
    
       equipmentElement.addAttribute("index", Integer.toString(index));
       equipmentElement.addAttribute("reference_name", equipmentInstance.getReferenceName());
       equipmentElement.addAttribute("type", equipmentInstance.getType());
       equipmentElement.addAttribute("name", equipmentInstance.getDisplayName());
	   // Quantity is stored as its decimal string, so a quantity of 12 becomes qty="12".
	   String quantityAsString = Integer.toString(equipmentInstance.getQuantity());
       equipmentElement.addAttribute("qty", quantityAsString);
        
	   // Build the pointlist within a <pointlist> tag
       PointList pointListInstance =  equipmentInstance.getPoints();
       Element pointListElement = equipmentElement.addElement("pointlist");
       PointListWriter writer = new PointListWriter(pointListElement, pointListInstance);
       writer.execute();
        
       // Get the sequence of operation
       SequenceOfOperation sequenceInstance = equipmentInstance.getSequenceOfOperation();
       // A copy is added so the equipment model's own sequence element stays where it is; dom4j
       // will not add an element that already has a parent.
       Element sequenceElement = sequenceInstance.getSequence().createCopy();
       equipmentElement.add(sequenceElement);

	   // if predefined, add the user sequence to the sequence element
	   if (equipmentInstance.isPredefined() && equipmentInstance.hasUserSequenceOfOperation())
	   {
	     // A <div> holding a <br> separates the standard sequence from the user's text inside the
	     // same element.
	     Element seperator = sequenceElement.addElement("div");
	     seperator.addElement("br");
         SequenceOfOperation userSequenceInstance = equipmentInstance.getUserSequenceOfOperation();
	     Element userSequenceElement = userSequenceInstance.getSequence().createCopy();
		 // strip the nested root element so we don't end up with two root elements
		 Element userDiv = Dom4JUtility.getFirstChild(userSequenceElement);
		 // detach removes the element from its copied parent first, because dom4j refuses to add a
		 // node that still has one.
		 sequenceElement.add(userDiv.detach());
	   }		
        
       // transform using the selected stylesheet
       String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + styleSheet;
       Element xhtml = BasicTransformer.transform(equipmentElement, styleSheetPath);
        
       return xhtml;
    }
    
    // test main
    public static void main(String[] args)
    {
        // Reads test.xml, serialises its root element to bytes and transforms that stream with
        // equipment.xsl into equipment.xml; any exception is only printed.
        try
        {
            FileInputStream fileInputStream = new FileInputStream("c:\\ctrlspecbuilderdb\\java\\test.xml ");
            XMLDocument xmlDoc = new XMLDocument();
            Document equipmentDoc = xmlDoc.loadDocument(fileInputStream);
          
            // dump equipment propert elements into input string
            ByteArrayInputStream inputStream = new ByteArrayInputStream(equipmentDoc.getRootElement().asXML().getBytes());
            FileOutputStream outputStream = new FileOutputStream("C:\\CtrlSpecBuilderDB\\java\\equipment.xml");
            
            BasicTransformer.transform(inputStream, outputStream, "C:\\CtrlSpecBuilderDB\\java\\webroot\\resource\\xslt\\equipment.xsl");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
