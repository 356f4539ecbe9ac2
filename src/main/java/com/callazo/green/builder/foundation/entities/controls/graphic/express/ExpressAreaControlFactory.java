/*
 * Supplies controls for the express-area view from two fixed lists, one of active control classes
 * and one of deprecated ones. Only the active list, with the express-area view type, is handed to
 * an assistant that also serves extension controls. Construction first initialises language
 * resources for two control types, then creates the assistant. A class in either list is built
 * through the superclass, and any other class is delegated to the assistant. Palette listings come
 * from the assistant alone, while support checks consult both lists.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.express;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactoryAbstract;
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
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlFactoryAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlFactoryAssistantFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Arrays;
import java.util.List;

public class ExpressAreaControlFactory
  extends ControlFactoryAbstract
{
    /**
     * Set once in the constructor; every listing and every extension-control lookup goes through
     * it.
     */
    private ControlFactoryAssistant controlFactoryAssistant;
    /**
     * Fixed-size list from Arrays.asList. Membership is tested with contains, which for Class
     * objects amounts to comparing identity. This list, in this order, is what the assistant
     * receives.
     */
    private static final List<Class> activeControls =
            Arrays.asList(InlineTextControl.class,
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
                    SetpointExpressControl.class,
                    InteractiveThermostatCarrierControl.class,
                    BacnetObjectIDControl.class,
                    HTMLControl.class,
                    WebAppContentControl.class,
                    EquipmentColorControl.class);

    /**
     * Deprecated classes are still instantiated and reported as supported by this factory, but
     * they are not handed to the assistant, so its listings do not come from them.
     */
    private static final List<Class> deprecatedControls =
            Arrays.asList(ImageControl.class,
                    ZoneControl.class,
                    LineDrawingControl.class,
                    PolygonDrawingControl.class,
                    RectangleDrawingControl.class,
                    EllipseDrawingControl.class);

    /**
     * Only these two control types receive the language information; this runs once, from the
     * constructor, before the assistant is created.
     */
    private void resourceInit(LanguageInfo languageInfo) {
        WebAppContentControl.initResources(languageInfo);
        InteractiveThermostatControl.initResources(languageInfo);
    }

    public ExpressAreaControlFactory(LanguageInfo languageInfo,
                                     ControlFactoryAssistantFactory controlFactoryAssistantFactory) {
        resourceInit(languageInfo);
        controlFactoryAssistant = controlFactoryAssistantFactory.create(activeControls, ViewType.expressArea);
    }

    @Override
    public Control getControlInstance(Class controlClass) {
        // A class in either list goes to the superclass factory method. Anything else, including a
        // class in neither list, is left to the assistant's extension lookup, and whatever that
        // returns is passed back unchanged.
        if (activeControls.contains(controlClass) || deprecatedControls.contains(controlClass)) {
            return getSupportedControlInstance(controlClass);
        } else {
            return controlFactoryAssistant.getExtensionControlInstance(controlClass);
        }
    }

    @Override
    public List getControlClasses() {
        // Unordered and ordered listings both come from the assistant, which was built from the
        // active list only.
        return controlFactoryAssistant.getAllUnorderedControlClasses();
    }

    @Override
    public List getOrderedControlClasses() {
        return controlFactoryAssistant.getOrderedControlClasses();
    }

    @Override
    public boolean isControlSupported(Class controlClass) {
        // Both lists are passed, so a deprecated class is reported as supported just as an active
        // one is. The assistant's extension controls take no part in this check.
        return super.isControlSupported(controlClass, new List[]{activeControls, deprecatedControls});
    }

}
