/*
 * Loads and saves an image-list control: an optional default image plus an ordered list of images,
 * each of which may carry an expression. Loading reads traits, id and lock, then the optional
 * default-image child. Each list-image child then becomes an ImageListImage, and the control's
 * list is replaced only if at least one was read. Saving writes id, size and lock, then the
 * default image and one list-image child per entry that has an image file, then traits and the
 * version. The preview is rendered only at the end of loading, once all images are set.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Serializes an <code>ImageListControl</code> object
 *
 */
public class ImageListControlSerializer implements ControlSerializer
{
  /**
   * Loads the <code>ImageListControl</code> properties from the
   * cjv file in xml format
   * 
   * @param controlElement the parent <code>Element</code> containing this control.
   * @param incomingView   the <code>View</code> object containing the control
   * @param serializer     the <code>InSerializer</code> of the operation.
   * @param control        the control being serialized in.
   * @param parentRegion
   * @param lookup         
   * @return the <code>Control</code> object created with the xml <code>Element</code>.
   */
  public Control serializeIn(Element controlElement, View incomingView, 
                             InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo lookup)
  {
  	// The view must be a GraphicView and the control an ImageListControl; anything else fails with
  	// ClassCastException.
  	GraphicView view = (GraphicView) incomingView;
  	ImageListControl imageListControl = (ImageListControl) control;
  	
  	//tag
  	Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
  	// Traits are assigned before the images, and the preview is rendered only after everything is
  	// loaded.
  	imageListControl.setAssignedTraits(traits);
	imageListControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

	//lock
	control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

    //default image
    Element imageElement = controlElement.getChild("default-image", CJVSerializer.XMLNS);
    if (imageElement != null)
    {
      CJVSerializer.InImagePathInteraction inImageInteraction = CJVSerializer.serializeInImagePath(imageElement);

      // The default image is set only when a default-image child is present; otherwise the control
      // keeps its current default.
      imageListControl.setDefaultImageName(inImageInteraction.getPath(), view, false);
    }  
    
    //list of image resources
    List<ImageListControl.ImageListImage> listImages = new ArrayList<ImageListControl.ImageListImage>();
    // List images are read in document order, and that order is kept in the resulting list.
    List images = controlElement.getChildren("list-image", CJVSerializer.XMLNS);
    Iterator imagesIterator = images.iterator(); 
    while (imagesIterator.hasNext())
    {
	   Element listImage = (Element) imagesIterator.next();
	 
	   // list-image
	   CJVSerializer.InImagePathInteraction inImageInteraction = CJVSerializer.serializeInImagePath(listImage);
	
	   //expression
	   String expression = "";
	   Element expressionElement = listImage.getChild("expression", CJVSerializer.XMLNS);
       // A missing expression child leaves the expression as an empty string. On save, an empty
       // expression is not written, so it comes back here as "".
       if ((expressionElement != null))
       {
         expression = CJVSerializer.getAttributeValue(expressionElement, "value");;
       }	   
               
       // The bundled flag and the path both come from the same image-path reading of the
       // list-image element.
       ImageListControl.ImageListImage imageListImage = new ImageListControl.ImageListImage(inImageInteraction.getPath(), expression, inImageInteraction.isBundled(), view);

       //add to image list
	   listImages.add(imageListImage);
    }    
    // With no list-image children, the control's existing list is left as is rather than cleared.
    if (!listImages.isEmpty())
    	imageListControl.setListImages(listImages);    
    
    // Rendering happens once here, after the traits, default image and list are all set.
    imageListControl.renderPreview(view);
    return imageListControl;
  }

  /**
   * Stores <code>ImageListControl</code> object to a XML format
   * 
   * @param parent       the parent <code>Element</code>     
   * @param control      </code>ImageListControl</code> object      
   * @param incomingView the <code>View</code> being serialized to
   * @param serializer   the <code>OutSerializer</code> for the operation
   *                     <code>Element</code>
   * @return the XML representation of this control as an <code>Element</code>
   */
  public Element serializeOut(Element parent, Control control, View incomingView, 
                              OutSerializer serializer)
  {
	ImageListControl imageListControl = (ImageListControl) control;
	
    // The element is named after the control's name and uses the same namespace the loader
    // queries.
    Element controlElement = new Element(control.getName(), CJVSerializer.XMLNS);
    CJVSerializer.setAttributeValue(controlElement, "id", imageListControl.getId());
    
    //size
    int width = control.getBounds().width;
    int height = control.getBounds().height;
    // Width and height are taken from the current bounds.
    CJVSerializer.setAttributeValue(controlElement, "width", (width)); 
    CJVSerializer.setAttributeValue(controlElement, "height", (height));
    
    //lock
    CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
    

    //default image to display 
    if (imageListControl.getDefaultImage() != null)
    {
      // The default-image child is written only when a default image exists, matching the null
      // check on load.
      Element defaultImageElement = new Element("default-image", CJVSerializer.XMLNS);
      String defaultImageFilePath = CJVSerializer.convertFileToLinkedCJVPath(imageListControl.getDefaultImage());
      CJVSerializer.serializeOutImagePath(defaultImageElement, defaultImageFilePath);
      controlElement.addContent(defaultImageElement);
    }

    //list of image resources 
    List<ImageListControl.ImageListImage> listImages = imageListControl.getListImages();
    Iterator listImagesIterator = listImages.iterator();
    while (listImagesIterator.hasNext())
    {
    	// Each entry becomes its own list-image element, in list order, so the loader rebuilds the
    	// same order.
    	ImageListControl.ImageListImage imageListImage = (ImageListControl.ImageListImage) listImagesIterator.next();

        // The element is created for every entry but attached only when the entry has an image
        // file.
        Element imageListImageElement = new Element("list-image", CJVSerializer.XMLNS);
        
        // list-image
    	if( imageListImage.getImageFile() != null )
    	{
            String defaultImageFilePath = CJVSerializer.convertFileToLinkedCJVPath(imageListImage.getImageFile());
            CJVSerializer.serializeOutImagePath(imageListImageElement, defaultImageFilePath);
                    
            //expression
            String expression = imageListImage.getExpression();
            // The expression child is written only for a non-empty expression. For example, ""
            // writes nothing, while "x>1" writes an expression child with value "x>1".
            if (expression.length() > 0)
            {
                Element expressionElement = new Element("expression", CJVSerializer.XMLNS);
                CJVSerializer.setAttributeValue(expressionElement, "value", expression);
                imageListImageElement.addContent(expressionElement);   
            }   	 
                   
            //add to parent
            controlElement.addContent(imageListImageElement);  
    	}
    }
      
    // Traits are written after the image children.
    TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
    // The control's own version is reported to the OutSerializer unchanged.
    serializer.setVersionSupportingAllFeatures( control.getVersion().getVersion() );
    serializer.setMinimumRequiredVersion( control.getVersion().getMinimumRequiredVersion() );
    return controlElement;
  }
}
