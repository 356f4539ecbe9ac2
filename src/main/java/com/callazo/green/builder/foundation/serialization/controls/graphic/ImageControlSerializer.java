/*
 * Reads and writes an image control as XML in one of two shapes. On load the element name picks
 * the shape, and on save the control's isColorMap flag picks it. A plain "image" element carries
 * size, lock, id, the image path, an optional preserved-image child, traits and an optional
 * over-image child. A "color-map" element is handed to DOMAssociationSerializer, which fills the
 * control's image map; traits and the over-image are then read the same way as for a plain image.
 * On save, both shapes add the mouseover image after everything else, choose the control version
 * by whether one was written, and report that version to the OutSerializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.node.ImageAssociationNodeFactoryFactory;
import com.callazo.green.builder.foundation.association.serialization.DOMAssociationSerializer;
import com.callazo.green.builder.foundation.association.serialization.GeneratedInfo;
import com.callazo.green.builder.foundation.association.serialization.PreSerializeStep;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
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
import java.io.File;
import java.util.Locale;

import org.jdom.Element;

public class ImageControlSerializer implements ControlSerializer
{
    /**
     * Dispatches on the element name. "image" goes to the plain loader, and any other name goes to
     * the color-map loader. The color-map loader leaves the control untouched unless the name is
     * exactly "color-map". The same control object is returned in every case, so the null that
     * serializeInAsColorMap can return is discarded here.
     */
    public Control serializeIn(Element controlElement, View incomingView,
                             InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo lookup)
    {
        GraphicView view = (GraphicView) incomingView;
        ImageControl imageControl = (ImageControl) control;

        String name = controlElement.getName();
        if ("image".equals(name))
        {
          serializeInAsImage(controlElement, view, imageControl );
        }
        else
        {
          // serializer.forSnapshot() becomes the ignoreResize flag handed to
          // postEditingInitialization. parentRegion is passed by reference and is shifted in place
          // by the color-map loader.
          serializeInAsColorMap(controlElement, (GraphicView) incomingView, imageControl, serializer.forSnapshot(), parentRegion, lookup);
        }
        // Rendering comes after either loader, so the preview reflects the image, bounds, traits
        // and mouseover image set during loading.
        imageControl.renderPreview(view);
        return imageControl;
    }

  private Control serializeInAsImage(Element controlElement, View view, ImageControl imageControl)
  {
      // The image path is read from attributes of the control element itself, not from a child
      // element.
      final String path = CJVSerializer.serializeInImagePath(controlElement).getPath(); 

      String originalImageName = CJVSerializer.getAttributeValue(controlElement, "original-image-name");
      imageControl.setImage(view, /*imageFile*/ path, originalImageName);


      imageControl.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

      // size
      String widthAsString = CJVSerializer.getAttributeValue(controlElement, "width");
      String heightAsString = CJVSerializer.getAttributeValue(controlElement, "height");

      // Size is applied only when both width and height are present and non-empty; otherwise the
      // control keeps its current bounds. A non-numeric value such as "12px" makes
      // Integer.parseInt throw NumberFormatException.
      if (widthAsString != null && !widthAsString.equals("") && heightAsString != null && !heightAsString.equals(""))
      {
          int width = Integer.parseInt(widthAsString);
          int height = Integer.parseInt(heightAsString);
          // Only the dimension is replaced; the current location is kept. For example, bounds at
          // (30,40) with width="120" and height="80" become (30,40,120,80).
          imageControl.setBounds(new Rectangle(imageControl.getBounds().getLocation(), new Dimension(width, height)));
      }

      // load preserved image info
      Element preservedImageInfoElement = controlElement.getChild("preserved-image", CJVSerializer.XMLNS);
      if (preservedImageInfoElement != null)
      {
          String preservedImagePath = CJVSerializer.serializeInImagePath(preservedImageInfoElement).getPath();
          // The preserved image path is kept through setPreviewText. On save it is written back
          // from getPreservedImageKey.
          imageControl.setPreviewText(preservedImagePath);
      }

      Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
      imageControl.setAssignedTraits(traits);

      // The mouseover image is read last, after traits, and only if an over-image child exists.
      readMouseoverImage(controlElement, view, imageControl);

    return imageControl;
  }

  /**
   * Read mouseover image, it can be null
   * @param controlElement
   * @param view
   * @param imageControl
   */
  private void readMouseoverImage( Element controlElement, View view, ImageControl imageControl)
  {
    // Returns without changing the control when there is no over-image child or its path resolves
    // to null. In that case any mouseover image already on the control stays as it was.
    Element overImage = controlElement.getChild("over-image", CJVSerializer.XMLNS);
    if( overImage == null) return;
    final String path = CJVSerializer.serializeInImagePath(overImage).getPath();
    if( path == null) return;
    File file = new File( path);
      imageControl.setMouseoverImage(file,view);
  }

  /**
   * Loads the <code>ColorMapControl</code> properties from
   * the cjv file in xml format.
   *
   * @param controlElement the parent <code>Element</code> containing this control.
   * @param view           the <code>View</code> object containing the control
   * @param imageControl   the image control being serialized in
   * @param ignoreResize   passed on to the post-editing initialization of the control
   * @return the <code>ImageControl</code> object created with the xml <code>Element</code>.
   */
    public Control serializeInAsColorMap(Element controlElement, GraphicView view, ImageControl imageControl, boolean ignoreResize, Rectangle parentRegion, LanguageInfo lookup)
    {
      // Any element not named "color-map" makes this method return null before the control is
      // modified.
      if (!controlElement.getName().equals("color-map"))
      {
        return null;
      }

      // The source image name comes from the association serializer's reader, because the
      // color-map layout differs from the plain image layout.
      String path = DOMAssociationSerializer.getSourceImageName(controlElement);
      String originalImageName = controlElement.getAttributeValue("original-image-name");
      imageControl.setImage(view, /*imageFile*/ path, originalImageName);



      // A fresh image map must exist before the association serializer runs, because serializeIn
      // fills the map returned by getImageMap(). It also replaces any map the control already had.
      imageControl.createNewImageMap(view);

        DOMAssociationSerializer serializer = new DOMAssociationSerializer();
        // Locale.ENGLISH is used here and on save, so the color-map text is read and written with
        // the same locale whatever the view's language.
        serializer.serializeIn(controlElement, view,  imageControl.getImageMap() , Locale.ENGLISH, new ImageAssociationNodeFactoryFactory().createFactory(view));

        // This must run after the map is loaded, because the offset it subtracts comes from the
        // loaded map.
        hackRealRegionPositionIn(imageControl.getImageMap(), parentRegion);

        // Post-editing initialization runs once the map and the adjusted region are in place.
        imageControl.postEditingInitialization(lookup, view, ignoreResize);

      Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
      imageControl.setAssignedTraits(traits);

      readMouseoverImage(controlElement, view, imageControl);

      return imageControl;
    }

    /**
     * Shifts the parent region by the source image offset of the image map.
     *
     * @param imageMap the image map of the <code>Control</code>
     * @param parentRegion the region to adjust
     */
    private void hackRealRegionPositionIn(ImageMap imageMap, Rectangle parentRegion)
    {
        // The region is mutated in place, so the caller sees the shift; its width and height are
        // untouched. For example, x=100, y=50 with a source offset of width 10 and height 5
        // becomes x=90, y=45.
        int xOffset = parentRegion.x - imageMap.getSourceImageOffset().width;
        int yOffset = parentRegion.y - imageMap.getSourceImageOffset().height;
        parentRegion.x = xOffset;
        parentRegion.y = yOffset;
    }

    /**
     * Stores <code>ImageControl</code> object to a XML format
     *
     * @param parent       the parent <code>Element</code>
     * @param control      <code>ImageControl</code> object
     * @param view the <code>View</code> being serialized to
     * @param serializer   the <code>OutSerializer</code> for the operation
     * <code>Element</code>
     * @return the XML representation of this control as an <code>Element</code>
     */
    public Element serializeOut(Element parent, Control control, View view,
                                OutSerializer serializer)
    {
      GraphicView graphicView = (GraphicView) view;
      ImageControl imageControl = (ImageControl) control;

      // The shape is chosen by isColorMap rather than by the element name the control was loaded
      // from.
      if (!imageControl.isColorMap())
        return serializeOutAsImage(parent, (ImageControl) control, graphicView, serializer);
      else
        return serializeOutAsColorMap(parent, (ImageControl) control, graphicView, serializer);

    }

  public Element serializeOutAsImage(Element parent, ImageControl imageControl, GraphicView graphicView, OutSerializer serializer)
  {

    // The element is named after the control's name, which serializeIn later compares against
    // "image".
    Element el = new Element(imageControl.getName(), CJVSerializer.XMLNS);

    int width = imageControl.getBounds().width;
    int height = imageControl.getBounds().height;
    CJVSerializer.setAttributeValue(el, "width", (width));
    CJVSerializer.setAttributeValue(el, "height", (height));
    CJVSerializer.setAttributeValue(el, "is-locked", imageControl.isLocked());
    CJVSerializer.setAttributeValue(el, "id", imageControl.getId());

    // Traits are written before the image path and children, while on load they are read after
    // them; both orders read the same element.
    TraitDirectorsDirector.serializeOutTraits(el, imageControl.getAssignedTraits());

    String imageFilePath = imageControl.getImageFilePath();
    // The path attributes go on the control element itself, which is where serializeInAsImage
    // reads them back.
    CJVSerializer.serializeOutImagePath(el, imageFilePath);
    CJVSerializer.setAttributeValue(el, "original-image-name", "");

    // save preserved image info
    if (imageControl.getPreservedImageKey() != null)
    {
      // The preserved-image child is written only when a key exists. The loader treats its absence
      // as "leave the preview text unchanged".
      Element preservedImageInfoElement = new Element("preserved-image", CJVSerializer.XMLNS);
      CJVSerializer.serializeOutImagePath(preservedImageInfoElement, imageControl.getPreservedImageKey());
      el.addContent(preservedImageInfoElement);
    }

    // The version depends on whether an over-image child was written. Both branches use the same
    // minimum required version.
    if( writeMouseoverImage(el, imageControl) )
      imageControl.setVersion( ImageControl.IMAGE_CONTROL_VERSION_WITH_MOUSEOVER, ImageControl.IMAGE_CONTROL_MINIMUM_VERSION_REQUIRED);
    else
      imageControl.setVersion( ImageControl.IMAGE_CONTROL_CURRENT_VERSION, ImageControl.IMAGE_CONTROL_MINIMUM_VERSION_REQUIRED);


    // The control's version is pushed to the OutSerializer after it has been set just above.
    serializer.setVersionSupportingAllFeatures( imageControl.getVersion().getVersion() );
    serializer.setMinimumRequiredVersion( imageControl.getVersion().getMinimumRequiredVersion() );

    return el;
  }

  /**
   * Write mouseover image. This is not a serialization of image map
   * @param controlElement
   * @param imageControl
   * @return True if there is mouse over image write out the content
   */
  private boolean writeMouseoverImage( Element controlElement, ImageControl imageControl)
{
  // Returns false and adds nothing when there is no mouseover image. Both save paths use the
  // returned flag to decide whether the mouseover version applies.
  if( imageControl.getMouseoverImage() == null) return false;

  Element previewElement = new Element("over-image", CJVSerializer.XMLNS);
  // The child is attached before its path is filled in. This works because the same element object
  // is then given the path attributes.
  controlElement.addContent(previewElement);
  final String path = CJVSerializer.convertFileToLinkedCJVPath(imageControl.getMouseoverImage());
  CJVSerializer.serializeOutImagePath(previewElement, path);
  return true;
}

  /**
   * If the <code>ImageControl</code> is ColorMap, serialize out as ColorMap
   * @param parent
   * @param imageControl
   * @param graphicView
   * @param serializer
   * @return the XML representation of this control as an <code>Element</code>
   */
    public Element serializeOutAsColorMap(Element parent, ImageControl imageControl, GraphicView graphicView, OutSerializer serializer)
    {
        ImageMap map = imageControl.getImageMap();
        // With no image map nothing is written, and null is returned to the caller.
        if (map == null)
        {
          return null;
        }

        PreSerializeStep preStep = new PreSerializeStep();
        DOMAssociationSerializer associationSerializer = new DOMAssociationSerializer();

        // The pre-serialize step builds the generated info that the association serializer needs.
        // forSnapshot() is passed to both steps so they agree on snapshot mode.
        GeneratedInfo generatedInfo = preStep.preSerializeOut(map, graphicView, graphicView.getResourceDirector(), serializer.forSnapshot());
        Element element = associationSerializer.serializeOut(parent, map, generatedInfo, graphicView, Locale.ENGLISH, serializer.forSnapshot());
        // Traits are appended to the element produced by the association serializer.
        TraitDirectorsDirector.serializeOutTraits(element, imageControl.getAssignedTraits());

      // The version starts as the map's own version and is raised only if a mouseover image needs
      // more.
      VersionHelper mapVersion = map.getImageMapVersion();

      if( writeMouseoverImage(element, imageControl)) {
       // a mouseover image needs at least the mouseover version
       VersionHelper newVersion = new VersionHelper( ImageControl.IMAGE_CONTROL_VERSION_WITH_MOUSEOVER, ImageControl.IMAGE_CONTROL_MINIMUM_VERSION_REQUIRED);
       // The mouseover version wins only when it is strictly greater. If the map is already newer,
       // the map's version and its minimum are kept. Otherwise the minimum also comes from the
       // mouseover helper.
       if( newVersion.getVersion().isGreaterThan(mapVersion.getVersion() )  )
         mapVersion  = newVersion;
      }
      // The control's version is updated to the version actually written, so later reads of
      // getVersion agree with the XML.
      imageControl.setVersion( mapVersion.getVersion().getCompleteVersion(), mapVersion.getMinimumRequiredVersion().getCompleteVersion() );

      serializer.setVersionSupportingAllFeatures(mapVersion.getVersion() );
      serializer.setMinimumRequiredVersion(mapVersion.getMinimumRequiredVersion() );
      return element;
    }

}
