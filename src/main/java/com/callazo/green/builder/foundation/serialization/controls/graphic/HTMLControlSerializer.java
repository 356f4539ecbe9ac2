package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Serializes an <code>HTMLControl</code> object
 *
 *
 */
public class HTMLControlSerializer implements ControlSerializer
{
  /**
   * Loads the <code>HTMLControl</code> properties from the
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
    // The view is cast to GraphicView without a check, so this serializer must only be given
    // controls that live in a graphic view.
    GraphicView view = (GraphicView) incomingView;
    HTMLControl htmlControl = (HTMLControl) control;

    //tag
    Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
    htmlControl.setAssignedTraits(traits);
    htmlControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

    //lock
    control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

    //size
    int width = CJVSerializer.getAttributeValue(controlElement, "width", 200);
    int height = CJVSerializer.getAttributeValue(controlElement, "height", 200);
    // Only the size comes from the file; the location already set on the control is kept. Missing
    // width or height attributes default to 200 each, so a bare element gives a 200 by 200
    // control.
    htmlControl.setBounds(new Rectangle(htmlControl.getBounds().getLocation(), new Dimension(width, height)));

    //image to display
    Element imageElement = controlElement.getChild("preview-image", CJVSerializer.XMLNS);
    // The preview image is optional; when the element is absent the control keeps whatever preview
    // image it already had.
    if (imageElement != null)
    {
      String imageName = CJVSerializer.serializeInImagePath(imageElement).getPath();
      htmlControl.setPreviewImageName(imageName, view);
    }

    //html content
    Element markupContent = controlElement.getChild("content", CJVSerializer.XMLNS);
    // A missing content element is read as empty markup, so the control never keeps markup text
    // left over from before the read.
    if (markupContent != null)
    {
      String textContent = markupContent.getText();
      htmlControl.setMarkupText(textContent);
    }
    else
    {
      htmlControl.setMarkupText("");
    }

    //list of resources
    List<HTMLControl.Resource> listResources = new ArrayList<HTMLControl.Resource>();
    // Resources are read in document order, which is the same order serializeOut writes them in.
    List resources = controlElement.getChildren("resource", CJVSerializer.XMLNS);
    Iterator resourcesIterator = resources.iterator();
    while (resourcesIterator.hasNext())
    {
      Element resource = (Element) resourcesIterator.next();

      //resource image
      CJVSerializer.InImagePathInteraction inImagePathInteraction = CJVSerializer.serializeInImagePath(resource);

      //resource type
      String resourceType  = CJVSerializer.getAttributeValue(resource, "type");


      // The bundled flag comes from the image path element itself and is not written back by
      // serializeOut; it is derived there from the linked path.
      HTMLControl.Resource htmlResource = new HTMLControl.Resource(inImagePathInteraction.getPath(), inImagePathInteraction.isBundled(),
              resourceType, view);
      //add to resource list
      listResources.add(htmlResource);
    }
    // The resource list is only replaced when at least one resource was read, so a control with no
    // resource elements keeps its existing list.
    if (!listResources.isEmpty())
    {
      htmlControl.setListResources(listResources);
    }

    // Rendering comes last so the preview reflects the size, image, markup and resources set
    // above.
    htmlControl.renderPreview(view);
    return htmlControl;
  }

  /**
   * Stores <code>HTMLControl</code> object to a XML format
   *
   * @param parent       the parent <code>Element</code>
   * @param control      <code>HTMLControl</code> object
   * @param incomingView the <code>View</code> being serialized to
   * @param serializer   the <code>OutSerializer</code> for the operation
   *                     <code>Element</code>
   * @return the XML representation of this control as an <code>Element</code>
   */
  public Element serializeOut(Element parent, Control control, View incomingView,
                              OutSerializer serializer)
  {
    HTMLControl htmlControl = (HTMLControl) control;

    // The element name is the control's own name, so the reader side finds the element under that
    // name.
    Element controlElement = new Element(control.getName(), CJVSerializer.XMLNS);
    CJVSerializer.setAttributeValue(controlElement, "id", htmlControl.getId());

    //size
    int width = control.getBounds().width;
    int height = control.getBounds().height;
    CJVSerializer.setAttributeValue(controlElement, "width", width);
    CJVSerializer.setAttributeValue(controlElement, "height", height);

    //lock
    CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());


    //image to display
    if (htmlControl.getPreviewImage() != null)
    {
      Element previewImageElement = new Element("preview-image", CJVSerializer.XMLNS);
      // The preview file is stored as a linked path, in the same form serializeInImagePath reads
      // back.
      String previewImageFilePath = CJVSerializer.convertFileToLinkedCJVPath(htmlControl.getPreviewImage());
      CJVSerializer.serializeOutImagePath(previewImageElement, previewImageFilePath);
      controlElement.addContent(previewImageElement);
    }

    //html content
    Element markupElement = new Element("content", CJVSerializer.XMLNS);
    markupElement.setText(htmlControl.getMarkupText());
    controlElement.addContent(markupElement);

    //list of resources
    List<HTMLControl.Resource> resources = htmlControl.getListResources();
    // This fails with a NullPointerException if the control returns a null resource list; it must
    // be empty, not null.
    Iterator resourcesIterator = resources.iterator();
    while (resourcesIterator.hasNext())
    {
      HTMLControl.Resource resource = (HTMLControl.Resource) resourcesIterator.next();

      Element resourceElement = new Element("resource", CJVSerializer.XMLNS);

      //resource image
      CJVSerializer.serializeOutImagePath(resourceElement, CJVSerializer.convertFileToLinkedCJVPath(resource.getResourceFile()));
      //resource type
      CJVSerializer.setAttributeValue(resourceElement, "type", resource.getResourceType());

      controlElement.addContent(resourceElement);
    }

    TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
    // The control's own version pair is reported to the serializer, so the file records what
    // reading this control requires.
    serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
    serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

    return controlElement;
  }
}
