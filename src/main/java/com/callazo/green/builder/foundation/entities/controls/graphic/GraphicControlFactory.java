/*
 * Supplies graphic-view controls. A fixed list of active control classes is handed, with
 * ViewType.graphic, to an assistant that also knows extension controls and answers the class-list
 * queries. A second list keeps older control classes instantiable and supported. Requests for a
 * class in either list go to the inherited getSupportedControlInstance, and any other class goes
 * to the assistant. The constructor also runs resource setup for two controls that need language
 * text.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactoryAbstract;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.EllipseDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlFactoryAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlFactoryAssistantFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Arrays;
import java.util.List;

public class GraphicControlFactory extends ControlFactoryAbstract {

    private ControlFactoryAssistant controlFactoryAssistant;

    /**
     * This order is the order given to the assistant, and only this list reaches it.
     */
    private static final List<Class> activeControls = Arrays.asList(
            InlineTextControl.class,
            SingleLineTextControl.class,
            MultiLineTextControl.class,
            TextToggleControl.class,
            DroplistControl.class,
            ToggleButtonControl.class,
            NumberControl.class,
            ImageListControl.class,
            SliderControl.class,
            DateControl.class,
            TimeControl.class,
            DurationControl.class,
            TrendGraphControl.class,
            PanelControl.class,
            TableControl.class,
            FlowControl.class,
            OnOffAutoControl.class,
            RadioButtonControl.class,
            SetpointControl.class,
            InteractiveThermostatControl.class,
            BacnetObjectIDControl.class,
            HTMLControl.class,
            WebAppContentControl.class);

    /**
     * Not passed to the assistant, yet still routed to getSupportedControlInstance and counted by
     * isControlSupported.
     */
    private static final List<Class> deprecatedControls = Arrays.asList(
            ImageControl.class,
            LineDrawingControl.class,
            PolygonDrawingControl.class,
            RectangleDrawingControl.class,
            EllipseDrawingControl.class);

    /**
     * Static resource setup on two control classes, run on each factory construction with the
     * caller's LanguageInfo.
     */
    private void resourceInit(LanguageInfo languageInfo) {
        WebAppContentControl.initResources(languageInfo);
        InteractiveThermostatControl.initResources(languageInfo);
    }

    public GraphicControlFactory(LanguageInfo languageInfo, ControlFactoryAssistantFactory controlFactoryAssistantFactory) {
        // The assistant is built before resources are initialized; a null
        // controlFactoryAssistantFactory throws NullPointerException here.
        controlFactoryAssistant = controlFactoryAssistantFactory.create(activeControls, ViewType.graphic);
        resourceInit(languageInfo);
    }

    @Override
    public Control getControlInstance(Class controlClass) {
        // Example: DurationControl.class is in activeControls, so it skips the extension branch; a
        // class in neither list is left entirely to the assistant.
        if (!activeControls.contains(controlClass) && !deprecatedControls.contains(controlClass)) {
            return controlFactoryAssistant.getExtensionControlInstance(controlClass);
        }
        return getSupportedControlInstance(controlClass);
    }

    @Override
    public List<Class> getControlClasses() {
        // Both class-list queries come from the assistant, so they reflect what it holds rather
        // than the two lists here.
        return controlFactoryAssistant.getAllUnorderedControlClasses();
    }

    @Override
    public List<Class> getOrderedControlClasses() {
        return controlFactoryAssistant.getOrderedControlClasses();
    }

    @Override
    public boolean isControlSupported(Class controlClass) {
        // Passes both lists to the inherited check, so deprecated classes count as supported too.
        return super.isControlSupported(controlClass, new List[]{activeControls, deprecatedControls});
    }
}
