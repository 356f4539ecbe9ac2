/*
 * Registers the graphic control types with the generic serializer librarian by filling two lookup
 * tables that this class does not declare itself. One table takes a CJV element name to a control
 * class; the other takes a control class to the serializer instance that reads and writes it. The
 * constructor fills both tables, then enables extension-provided controls, and the serializeIn
 * override swaps the incoming element before passing it to the inherited logic. Several serializer
 * instances are each registered under more than one class, so one object handles every control of
 * those types.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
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
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.graphic.drawing.DrawingControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Adds no lookup logic of its own; apart from the serializeIn override, everything here populates
 * the inherited cjvNameMap and serializers tables.
 */
public class GraphicControlSerializerLibrarian extends ControlSerializerLibrarian {

    /**
     * The factory goes to the superclass first, because initializeSerializers hands the inherited
     * controlLibrarian to the table serializer, and the two built-in tables are fully filled
     * before extension support is enabled as the last step.
     */
    public GraphicControlSerializerLibrarian(ControlFactory controlLibrarian, ExtensionProvidedControlSerializer extensionProvidedControlSerializer) {
        super(controlLibrarian);
        initializeSerializers();
        initializeCJVNameMap();
        enableSupportForExtensionProvidedControls(extensionProvidedControlSerializer);
    }

    /**
     * Keys are the element names found in CJV markup, and values are the control classes built for
     * them; the map only goes from name to class, so a class reachable from two names cannot be
     * turned back into a single name from this table.
     */
    private void initializeCJVNameMap() {
        cjvNameMap.put("number"               , NumberControl.class);
        cjvNameMap.put("image"                , ImageControl.class);
        cjvNameMap.put("inline-text"          , InlineTextControl.class);
        cjvNameMap.put("character-string"     , SingleLineTextControl.class);
        cjvNameMap.put("text-area"            , MultiLineTextControl.class);
        cjvNameMap.put("date"                 , DateControl.class);
        cjvNameMap.put("droplist"             , DroplistControl.class);
        cjvNameMap.put("text-toggle"          , TextToggleControl.class);
        cjvNameMap.put("time"                 , TimeControl.class);
        // Matches the "flow-layout" element name that FlowControlSerializer.serializeOut writes,
        // so a flow written out by that serializer resolves back to FlowControl here.
        cjvNameMap.put("flow-layout"          , FlowControl.class);
        cjvNameMap.put("duration"             , DurationControl.class);
        cjvNameMap.put("bacnet-object-id"     , BacnetObjectIDControl.class);
        cjvNameMap.put("trend"                , TrendGraphControl.class);
        cjvNameMap.put("panel"                , PanelControl.class);
        cjvNameMap.put("interactive-thermostat" , InteractiveThermostatControl.class);
        cjvNameMap.put("checkbox-button"      , ToggleButtonControl.class);
        cjvNameMap.put("radio-button"         , RadioButtonControl.class);
        cjvNameMap.put("hand-off-auto"        , OnOffAutoControl.class);
        cjvNameMap.put("slider"               , SliderControl.class);
        cjvNameMap.put("image-list"           , ImageListControl.class);
        cjvNameMap.put("raw-markup"           , HTMLControl.class);
        cjvNameMap.put("addon-include"        , WebAppContentControl.class);
        cjvNameMap.put("table"                , TableControl.class);
        // Shares ImageControl with the "image" entry, so both element names produce the same
        // control class and, through the serializers table, the same ImageControlSerializer.
        cjvNameMap.put("color-map"            , ImageControl.class);
        cjvNameMap.put("setpoint"             , SetpointControl.class);
        cjvNameMap.put("line-drawing"         , LineDrawingControl.class);
        cjvNameMap.put("polygon-drawing"      , PolygonDrawingControl.class);
        cjvNameMap.put("ellipse-drawing"      , EllipseDrawingControl.class);
        cjvNameMap.put("rectangle-drawing"    , RectangleDrawingControl.class);
    }

    /**
     * One serializer object is created per group of types and stored under each class it serves;
     * the local variable is only reused to hold the latest instance, so no state carries from one
     * registration to the next.
     */
    private void initializeSerializers() {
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

        // The same thermostat serializer instance is stored under both the standard and the
        // carrier control class, and the carrier class has no CJV name entry in
        // initializeCJVNameMap.
        serializer = new InteractiveThermostatControlSerializer();
        serializers.put(InteractiveThermostatControl.class, serializer);
        serializers.put(InteractiveThermostatCarrierControl.class, serializer);


        serializer = new ToggleButtonControlSerializer();
        serializers.put(ToggleButtonControl.class, serializer);

        serializer = new RadioButtonControlSerializer();
        serializers.put(RadioButtonControl.class, serializer);

        serializer = new OnOffAutoControlSerializer();
        serializers.put(OnOffAutoControl.class, serializer);

        // Setpoint and its express variant share one serializer instance; like the carrier
        // thermostat, the express class appears only in this table and not in the name map.
        serializer = new SetpointControlSerializer();
        serializers.put(SetpointControl.class, serializer);
        serializers.put(SetpointExpressControl.class, serializer);

        serializer = new SliderControlSerializer();
        serializers.put(SliderControl.class, serializer);

        serializer = new ImageListControlSerializer();
        serializers.put(ImageListControl.class, serializer);

        serializer = new HTMLControlSerializer();
        serializers.put(HTMLControl.class, serializer);

        serializer = new WebAppContentControlSerializer();
        serializers.put(WebAppContentControl.class, serializer);

        // The only serializer here built with a constructor argument: it receives the control
        // factory that the constructor passed to the superclass.
        serializer = new TableControlSerializer(controlLibrarian);
        serializers.put(TableControl.class, serializer);

        // FlowControlSerializer declares no fields, so a single shared instance can read and write
        // every flow control without carrying data between calls.
        serializer = new FlowControlSerializer();
        serializers.put(FlowControl.class, serializer);

        // One drawing serializer instance covers all four drawing classes, and each of those
        // classes also has its own element name in the CJV name map.
        serializer = new DrawingControlSerializer();
        serializers.put(LineDrawingControl.class, serializer);
        serializers.put(PolygonDrawingControl.class, serializer);
        serializers.put(EllipseDrawingControl.class, serializer);
        serializers.put(RectangleDrawingControl.class, serializer);
    }

    /**
     * Replaces the incoming element with the one getExceptionElement returns before the inherited
     * read runs; the region, view, serializer and language lookup are passed through unchanged.
     */
    @Override
    public Control serializeIn(Element controlElement, Rectangle parentRegion,
                               View view, InSerializer inSerializer, LanguageInfo lookup) {
        Control control;
        Element exceptionElement = getExceptionElement(controlElement);
        // The returned control comes entirely from the superclass read of the substituted element,
        // so any lookup through the two tables filled above happens inside that call.
        control = super.serializeIn(exceptionElement, parentRegion, view, inSerializer, lookup);
        return control;
    }

}
