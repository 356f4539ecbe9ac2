package com.callazo.green.builder.foundation.serialization.controls;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.graphic.ExtensionProvidedControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.graphic.drawing.DrawingControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Provides serialization of controls (widgets) between the designer's in-memory Controls and the
 * persistent XML representation.
 */
public class ControlSerializerLibrarian {

  /**
   * HashMap of ControlSerializer's
   */
  protected HashMap serializers = new HashMap();

  /**
   * Instance of ControlFactory. Serializers ask this factory for control instances from which to
   * initialize their deserialized controls.
   */
  protected ControlFactory controlLibrarian = null;

  /**
   * HashMap of control class name mappings to their CJV element name.  Helps map the control and
   * the control serializer from the name of the CJV element.
   */
  protected HashMap cjvNameMap = new HashMap();

  /**
   * Creates a new instance of ControlSerializerLibrarian
   *
   * @param controlLibrarian ControlFactory for the view in which this style of control is used.
   */
  protected ControlSerializerLibrarian(ControlFactory controlLibrarian) {
    // The factory is kept for creating control instances; the serializers and name maps are filled
    // by subclasses after this constructor returns.
    this.controlLibrarian = controlLibrarian;
  }

  private ExtensionProvidedControlSerializer extensionProvidedControlSerializer;

  /**
   * Extensions require different serialization from the rest of the CJV namespaces. To
   * support this required an extensions-specific control serializer.
   * @param extensionProvidedControlSerializer the extension-provided control serializer
   */
  protected void enableSupportForExtensionProvidedControls(ExtensionProvidedControlSerializer extensionProvidedControlSerializer) {
    this.extensionProvidedControlSerializer = extensionProvidedControlSerializer;
  }

  /**
   * Returns the ControlSerializer instance that handles serialization for a particular class of controls.
   *
   * @param controlClass The class of the Controls that will be serialized.
   * @return a ControlSerializer instance or null if no handler found to serialize or deserialize controls of this class.
   */
  public ControlSerializer getControlSerializer(Class controlClass) {

    // The extension check comes before the map lookup so every ExtensionProvidedControlAdapter
    // subclass shares one serializer without being registered in the serializers map. Without a
    // serializer set, such classes fall through to the exact-class lookup.
    if (extensionProvidedControlSerializer != null
        && ExtensionProvidedControlAdapter.class.isAssignableFrom(controlClass)){
      return extensionProvidedControlSerializer;
    }

    // The lookup is by exact class, so a subclass of a registered control class gets null here and
    // the callers throw.
    return (ControlSerializer) serializers.get(controlClass);
  }



  /**
   * Selects the appropriate control serializer to serialize in the graphics element.
   * A new control is created via a call to createControlInstance and then serialized in.
   *
   * @param controlElement a single graphics entity to translate
   * @param region         bounding box of the control, or null for children of drawings
   * @param view           the view being deserialized, providing context to the control being serialized
   * @param serializer         the serializer object for communicating with the parent serialization process.
   * @param lookup         language information for the serialization
   * @return a new Control object, the appropriate of the descendants of the Control class.
   */
  public Control serializeIn(Element controlElement, Rectangle region, View view, InSerializer serializer, LanguageInfo lookup) {

    // The element name is the key into cjvNameMap, so it must match a name the subclass
    // registered, or "extension".
    String cjvName = controlElement.getName();

    // Get the specific control class that is mapped to this CJV element
    Class controlClass = (Class) cjvNameMap.get(cjvName);

    // Create a control instance, either from the extension serializer or the factory.
    Control newControl = createControlInstance( controlElement, view );

    // For an unmapped name createControlInstance has already thrown, so this only catches a
    // factory that returned null. An "extension" element has no entry in cjvNameMap, so
    // controlClass may be null here and building the message would fail.
    if (newControl == null) {
      // requested a serializer for a class that is not yet supported
      throw new RuntimeException("Serializer not found for control '" + controlClass.getName() + "'.");
    }

    // serialize the input element into the newly created control and return the deserialized control.
    return serializeControlIn(newControl, controlElement, region, view, serializer, lookup);
  }

  /**
   * Requests a control instance for the given CJV element.  Extension elements are created by the
   * extension-provided control serializer; all others are looked up by their CJV element name and
   * created by the ControlFactory of this librarian.
   * 
   * @param controlElement a single graphics entity to translate
   * @param view           the view being deserialized, providing context to the control being serialized
   */
  private Control createControlInstance(Element controlElement, View view) {

    String cjvName = controlElement.getName();

    // Extension elements all share the name "extension" and carry their real type inside the
    // element, so they cannot go through cjvNameMap. This branch is taken only after
    // enableSupportForExtensionProvidedControls was called with a serializer.
    if ((extensionProvidedControlSerializer != null) && (cjvName.equals("extension"))){
      return extensionProvidedControlSerializer.createControl(controlElement, view);
    }

    // Look up the class of control that this CJV element represents.
    Class controlClass = (Class) cjvNameMap.get(cjvName);

    // An element name that no subclass registered stops the whole deserialization with an
    // exception rather than being skipped.
    if (controlClass == null) {
      throw new RuntimeException("Mapped control class not found for cjv name '" + cjvName + "'.");
    }

    // Create an instance of the control class determined based on the CJV element name
    return controlLibrarian.getControlInstance( controlClass );
  }

  /**
   * Selects the appropriate control serializer to serialize in the graphics element.
   *
   * @param newControl  a derivative of the control class that is serializing itself based on the CJV controlElement
   * @param controlElement a single graphics entity to translate
   * @param region       bounding box of the control, or null for children of drawings
   * @param view           the view being deserialized, providing context to the control being serialized
   * @param serializer         the serializer object for communicating with the parent serialization process.
   * @param lookup         language information for the serialization
   * @return a new Control object, the appropriate of the decendents of the Control class.
   */
   public Control serializeControlIn(Control newControl, Element controlElement, Rectangle region, View view, InSerializer serializer, LanguageInfo lookup) {
    // get the correct serializer for the type of control we are serializing

    ControlSerializer controlSerializer = getControlSerializer(newControl.getClass());

    // The serializer is chosen by the runtime class of the control, not by the element name. So
    // the factory must return an instance whose exact class has a registered serializer.
    if (controlSerializer != null) {
      // serialize the control and return the object
      return controlSerializer.serializeIn(controlElement, view, serializer, newControl, region, lookup);
    } else {
      // requested a serializer for a class that is not yet supported
      throw new RuntimeException("Serializer not found for control '" + newControl.getClass().getName() + "'.");
    }
  }

  /**
   * Serializes a single control and records its position within the view as the "index" attribute.
   *
   * @param parentElement the parent element
   * @param control   the Control to be serialized
   * @param view      the view to be serialized, providing context to the control being serialized
   * @param outSerializer the serializer to return data to the serialization client.
   * @return a JDOM Element object for the CJV representation
   */
  public Element serializeOut(Element parentElement, Control control, View view, OutSerializer outSerializer) {

    ControlSerializer controlSerializer = getControlSerializer(control.getClass());

    if (controlSerializer != null) {

      Element controlElement = controlSerializer.serializeOut(parentElement,  control, view, outSerializer);

      // A serializer may return null to write nothing, in which case no index is recorded.
      if (controlElement != null) {

        // The index attribute records the control's position in the view so ordering can be
        // restored on load. It is set after the specific serializer has built the element, so it
        // overwrites any index that serializer wrote.
        int lastKnownIndexPosition = view.getEntityPosition(control);
        controlElement.setAttribute( "index", String.valueOf( lastKnownIndexPosition ));
      }

      return controlElement;

    } else {
      // requested a serializer for a class that is not yet supported
      throw new RuntimeException("Serializer not found for control '" + control.getName() + "'.");
    }
  }

  /**
   * Determine if the supplied element is one of the drawing-based controls.  If it is
   * then return that element, since the geometry elements are relocated to an internal element.  If
   * not a compound control or not a drawing-based control then return the supplied element.
   *
   * @param controlElement an element that made some form of an exception to the distrubuted serializer.
   * @return a one of the Drawing Compound Controls, which can have exceptions related to geometry since they reference
   * it outside their own element. 
   */
  protected Element getExceptionElement(Element controlElement) {

    Element returnElement = null;

    // A drawing-based compound control keeps its geometry in an inner element. When the drawing
    // serializer finds one, that inner element is returned instead of the supplied one.
    returnElement = DrawingControlSerializer.getDrawingControlElement(controlElement);

    if ( returnElement != null )  return returnElement;

    return controlElement;
  }

  /**
   * Tests if a given Control name is known by this serializer.
   * @param cjvControlName the name of the control of interest.
   * @return  true if the controller of the interest is known by this serializer, else false
   */
  public boolean isNamedControlSupported( String cjvControlName )   {
    // Only names registered in cjvNameMap count. "extension" is never in that map, so this returns
    // false for it even when extension support is enabled.
    return cjvNameMap.keySet().contains( cjvControlName );
  }
}
