/*
 * Fills two inherited lookups when constructed: one from control element names to control classes,
 * and one from control classes to the serializer instances that read and write them. The
 * constructor fills the serializer lookup first, then the name lookup, then turns on support for
 * extension-provided controls with the serializer the caller passed in. Every lookup is therefore
 * in place before the first read or write. Several classes share one serializer instance, so that
 * serializer must handle each of those types. Reading a control swaps the incoming element for the
 * one getExceptionElement returns, then defers to the inherited serializeIn.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.PanelControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.EllipseDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.bacview.Bacview2ScreenLinkControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewAdvancedMultiStateControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewDateControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewMultiStateControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewNumberControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewScreenLinkControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewTimeControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.graphic.drawing.DrawingControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Declares no fields of its own. It works on the serializers and cjvNameMap collections and the
 * controlLibrarian field, all inherited from ControlSerializerLibrarian.
 */
public class ExpressControlSerializerLibrarian extends ControlSerializerLibrarian
{
    /**
     * The caller supplies the extension serializer already wired;
     * ExtensionProvidedControlSerializerFactory.create builds one with its reader, writer and
     * upgrader in place.
     */
    public ExpressControlSerializerLibrarian(ControlFactory controlLibrarian, ExtensionProvidedControlSerializer extensionProvidedControlSerializer)
    {
        super(controlLibrarian);
        // Serializers are registered before names. Every class that initializeCJVNameMap names
        // already has a serializer here by the time the names are added.
        initializeSerializers();
        initializeCJVNameMap();
        // Runs last, after both built-in lookups are complete, and hands over the extension
        // serializer given to the constructor.
        enableSupportForExtensionProvidedControls(extensionProvidedControlSerializer);
    }

    /**
     * Each key is an element name met when reading, and its value is the control class to build
     * for it. Two names may share a class. Both "image" and "color-map" map to ImageControl, so a
     * color-map element is built as an ImageControl and read by ImageControlSerializer.
     */
    private void initializeCJVNameMap()
    {
        cjvNameMap.put("number", NumberControl.class);
        cjvNameMap.put("image", ImageControl.class);
        cjvNameMap.put("inline-text", InlineTextControl.class);
        cjvNameMap.put("character-string", SingleLineTextControl.class);
        cjvNameMap.put("text-area", MultiLineTextControl.class);
        cjvNameMap.put("date", DateControl.class);
        cjvNameMap.put("droplist", DroplistControl.class);
        cjvNameMap.put("text-toggle", TextToggleControl.class);
        cjvNameMap.put("time", TimeControl.class);
        cjvNameMap.put("flow-layout", FlowControl.class);
        cjvNameMap.put("duration", DurationControl.class);
        cjvNameMap.put("bacnet-object-id", BacnetObjectIDControl.class);
        cjvNameMap.put("trend", TrendGraphControl.class);
        cjvNameMap.put("panel", PanelControl.class);
        // This name builds the Carrier variant, not InteractiveThermostatControl. Both classes are
        // registered with the same serializer instance below.
        cjvNameMap.put("interactive-thermostat", InteractiveThermostatCarrierControl.class);
        cjvNameMap.put("checkbox-button", ToggleButtonControl.class);
        cjvNameMap.put("radio-button", RadioButtonControl.class);
        cjvNameMap.put("hand-off-auto", OnOffAutoControl.class);
        cjvNameMap.put("slider", SliderControl.class);
        cjvNameMap.put("image-list", ImageListControl.class);
        cjvNameMap.put("raw-markup", HTMLControl.class);
        cjvNameMap.put("addon-include", WebAppContentControl.class);
        cjvNameMap.put("table", TableControl.class);
        cjvNameMap.put("zone", ZoneControl.class);
        cjvNameMap.put("equipment-color", EquipmentColorControl.class);
        // This name builds SetpointExpressControl. SetpointControl shares its serializer but has
        // no element name in this method.
        cjvNameMap.put("setpoint", SetpointExpressControl.class);
        // Each of the four drawing names builds its own class. All four classes resolve to the
        // single DrawingControlSerializer instance registered at the end of initializeSerializers.
        cjvNameMap.put("line-drawing", LineDrawingControl.class);
        cjvNameMap.put("polygon-drawing", PolygonDrawingControl.class);
        cjvNameMap.put("ellipse-drawing", EllipseDrawingControl.class);
        cjvNameMap.put("rectangle-drawing", RectangleDrawingControl.class);

        // ImageControl already has ImageControlSerializer registered, so this name needs no
        // serializer entry of its own.
        cjvNameMap.put("color-map", ImageControl.class); // TODO - Replace this with a real class
    }

    /**
     * Every class that initializeCJVNameMap names has an entry here, 30 classes in all. Some
     * classes have a serializer here but no element name in this class: the Bacview types,
     * InteractiveThermostatControl and SetpointControl.
     */
    private void initializeSerializers()
    {
        // One local variable is reused for each registration. The collection keeps the instance
        // itself, so assigning a new serializer to the local leaves earlier entries unchanged.
        ControlSerializer serializer;

        serializer = new NumberControlSerializer();
        serializers.put(NumberControl.class, serializer);

        serializer = new ImageControlSerializer();
        serializers.put(ImageControl.class, serializer);

        serializer = new InlineTextControlSerializer();
        serializers.put(InlineTextControl.class, serializer);

        serializer = new SingleLineTextControlSerializer();
        serializers.put(SingleLineTextControl.class, serializer);

        serializer = new MultiLineTextControlSerializer();
        serializers.put(MultiLineTextControl.class, serializer);

        serializer = new DateControlSerializer();
        serializers.put(DateControl.class, serializer);

        serializer = new DroplistControlSerializer();
        serializers.put(DroplistControl.class, serializer);

        serializer = new TextToggleControlSerializer();
        serializers.put(TextToggleControl.class, serializer);

        serializer = new TimeControlSerializer();
        serializers.put(TimeControl.class, serializer);

        serializer = new DurationControlSerializer();
        serializers.put(DurationControl.class, serializer);

        serializer = new BacnetObjectIDControlSerializer();
        serializers.put(BacnetObjectIDControl.class, serializer);

        serializer = new TrendGraphControlSerializer();
        serializers.put(TrendGraphControl.class, serializer);

        serializer = new PanelControlSerializer();
        serializers.put(PanelControl.class, serializer);

        // The same instance is stored under both thermostat classes, so it serves the Carrier
        // variant and the plain control alike. Any state it keeps is shared between them.
        serializer = new InteractiveThermostatControlSerializer();
        serializers.put(InteractiveThermostatCarrierControl.class, serializer);
        serializers.put(InteractiveThermostatControl.class, serializer);

        serializer = new ToggleButtonControlSerializer();
        serializers.put(ToggleButtonControl.class, serializer);

        serializer = new RadioButtonControlSerializer();
        serializers.put(RadioButtonControl.class, serializer);

        serializer = new OnOffAutoControlSerializer();
        serializers.put(OnOffAutoControl.class, serializer);

        // As with the thermostat, one SetpointControlSerializer is stored for both setpoint
        // classes.
        serializer = new SetpointControlSerializer();
        serializers.put(SetpointExpressControl.class, serializer);
        serializers.put(SetpointControl.class, serializer);

        serializer = new SliderControlSerializer();
        serializers.put(SliderControl.class, serializer);

        serializer = new ImageListControlSerializer();
        serializers.put(ImageListControl.class, serializer);

        serializer = new HTMLControlSerializer();
        serializers.put(HTMLControl.class, serializer);

        serializer = new WebAppContentControlSerializer();
        serializers.put(WebAppContentControl.class, serializer);

        //Bacview controls
        serializer = new BacviewTimeControlSerializer();
        // The seven Bacview serializers come from the bacview package and have no matching names
        // in initializeCJVNameMap.
        serializers.put(BacviewTimeControl.class, serializer);

        serializer = new BacviewDateControlSerializer();
        serializers.put(BacviewDateControl.class, serializer);

        serializer = new BacviewNumberControlSerializer();
        serializers.put(BacviewNumberControl.class, serializer);

        serializer = new BacviewScreenLinkControlSerializer();
        serializers.put(BacviewScreenLinkControl.class, serializer);

        serializer = new Bacview2ScreenLinkControlSerializer();
        serializers.put(Bacview2ScreenLinkControl.class, serializer);

        serializer = new BacviewMultiStateControlSerializer();
        serializers.put(BacviewMultiStateControl.class, serializer);

        serializer = new BacviewAdvancedMultiStateControlSerializer();
        serializers.put(BacviewAdvancedMultiStateControl.class, serializer);

        // This is the only serializer built with an argument: the inherited controlLibrarian
        // field.
        serializer = new TableControlSerializer(controlLibrarian);
        serializers.put(TableControl.class, serializer);

        serializer = new ZoneControlSerializer();
        serializers.put(ZoneControl.class, serializer);

        serializer = new EquipmentColorControlSerializer();
        serializers.put(EquipmentColorControl.class, serializer);

        // FlowControl is registered late but still has its element name, "flow-layout", in the
        // name lookup.
        serializer = new FlowControlSerializer();
        serializers.put(FlowControl.class,serializer);

        // One DrawingControlSerializer instance is stored under the line, polygon, ellipse and
        // rectangle classes. It must therefore tell the four shapes apart itself.
        serializer = new DrawingControlSerializer();
        serializers.put(LineDrawingControl.class,serializer);
        serializers.put(PolygonDrawingControl.class, serializer);
        serializers.put(EllipseDrawingControl.class, serializer);
        serializers.put(RectangleDrawingControl.class, serializer);
    }

    @Override
    public Control serializeIn(Element controlElement, java.awt.Rectangle parentRegion, View view, InSerializer serializer, LanguageInfo lookup)
    {
        // deserialize from the exception element resolved for this control element
        Element element = getExceptionElement(controlElement);


        // Only the element is swapped. parentRegion, view, serializer and lookup reach the
        // inherited method unchanged.
        return super.serializeIn(element,parentRegion,view,serializer,lookup);
    }
}
