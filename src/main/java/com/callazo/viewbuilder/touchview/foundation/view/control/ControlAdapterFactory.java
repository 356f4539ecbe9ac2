/*
 * Lazily created Spring component that turns a touch view control into an adapter.
 * createControlAdapter first gives viewport and table controls the screen size change notifier. It
 * then picks a painter by testing the control's class against a fixed chain of types. Finally it
 * wraps control and painter in a plain or a sizable adapter, chosen by the control's sizable type.
 * Both adapter kinds, and the painters for image, image list, number and prime value controls,
 * receive the injected internationalization service.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.ScreenSizeChangeNotifier;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.viewbuilder.touchview.foundation.view.control.hotspot.HotSpotControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.ButtonControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.CheckBoxControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.DateControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.DurationControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.HotSpotControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.ImageListControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.ImageResourceUserPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.LabelControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.MultiStateControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.NumberControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.OnOffAutoControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.PrimeValueControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.RadioButtonControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.SetpointControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TableControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TextFieldControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TextListControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TextToggleControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TimeControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TimeLocalOverrideControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TouchViewControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.ViewPortControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextFieldControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ControlAdapterFactory {

    /**
     * Both dependencies are set once by the autowired constructor and shared by every adapter and
     * painter this factory creates.
     */
    private InternationalizationLord internationalizationLord;
    private ScreenSizeChangeNotifier screenSizeChangeNotifier;

    @Autowired
    public ControlAdapterFactory(InternationalizationLord internationalizationLord,
                                 ScreenSizeChangeNotifier screenSizeChangeNotifier) {
        this.internationalizationLord = internationalizationLord;
        this.screenSizeChangeNotifier = screenSizeChangeNotifier;
    }

    /**
     * Steps run in a fixed order: notifier injection, then painter choice, then wrapping. The
     * painter is null when no type in the chain matches, and the whole result is null when the
     * sizable type is not one that wrapWithControlAdapter recognises.
     */
    public TouchViewControlAdapter createControlAdapter(TouchViewControl touchViewControl) {

        // Only viewport and table controls receive the notifier. All other controls get no screen
        // size change notifier from this factory.
        if (touchViewControl instanceof ViewPortControl) {
            ((ViewPortControl) touchViewControl).placeScreenSizeChangeNotifier(screenSizeChangeNotifier);
        }
        else if (touchViewControl instanceof TableControl) {
            ((TableControl) touchViewControl).placeScreenSizeChangeNotifier(screenSizeChangeNotifier);
        }

        TouchViewControlPainter controlPainter = getControlPainter(touchViewControl);

        TouchViewControlAdapter controlAdapter = wrapWithControlAdapter(touchViewControl, controlPainter);

        return controlAdapter;
    }

    /**
     * Builds a fresh control through its no-argument constructor and then follows the instance
     * path above. An abstract class or an inaccessible constructor raises InstantiationException
     * or IllegalAccessException, which is rethrown unchecked.
     */
    public TouchViewControlAdapter createControlAdapter(
            Class<? extends TouchViewControl> touchViewControlClass) {
        try {
            return createControlAdapter(touchViewControlClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * None maps to the plain adapter. All, Horizontal and Vertical map to the sizable adapter. Any
     * other value, including null, returns null. For example, ControlBase's default of None gives
     * the plain adapter, while ButtonControlBase's Horizontal gives the sizable one.
     */
    private TouchViewControlAdapter wrapWithControlAdapter(TouchViewControl touchViewControl, TouchViewControlPainter controlPainter) {

        Sizable.Type type = touchViewControl.getSizableType();
        if (type == Sizable.Type.None) {
            return wrapWithStandardControlAdapter(touchViewControl, controlPainter);
        }
        else if ((type == Sizable.Type.All) || (type == Sizable.Type.Horizontal) || (type == Sizable.Type.Vertical)){
            return wrapWithSizableControlAdapter(touchViewControl, controlPainter);
        }
        return null;
    }

    private TouchViewControlAdapter wrapWithStandardControlAdapter(TouchViewControl touchViewControl, TouchViewControlPainter controlPainter) {
        return new TouchViewControlAdapter(touchViewControl, controlPainter, internationalizationLord);
    }

    /**
     * Declared to return the sizable adapter type, which is assignable to TouchViewControlAdapter
     * for the caller.
     */
    private TouchViewSizableControlAdapter wrapWithSizableControlAdapter(TouchViewControl touchViewControl, TouchViewControlPainter controlPainter) {
        return new TouchViewSizableControlAdapter(touchViewControl, controlPainter, internationalizationLord);
    }

    /**
     * Tests run top to bottom and the first match wins. A control that passes several instanceof
     * checks gets the earliest painter, so a more specific type must be tested before any
     * supertype. A control matching none of the types yields null.
     */
    private TouchViewControlPainter getControlPainter(TouchViewControl touchViewControl) {
        TouchViewControlPainter controlPainter = null;

        if (touchViewControl instanceof LabelControl) {
            controlPainter = new LabelControlPainter();
        }
        else if (touchViewControl instanceof HotSpotControlBase) {
            controlPainter = new HotSpotControlPainter();
        }
        else if (touchViewControl instanceof TextFieldControlBase) {
            controlPainter = new TextFieldControlPainter();
        }
        else if (touchViewControl instanceof ImageControlBase) {
            // Image, image list, number and prime value painters are built with the
            // internationalization service; the other painters take no arguments.
            controlPainter = new ImageResourceUserPainter(internationalizationLord);
        }
        else if (touchViewControl instanceof ImageListControlBase) {
            controlPainter = new ImageListControlPainter(internationalizationLord);
        }
        else if (touchViewControl instanceof TextListControlBase) {
            controlPainter = new TextListControlPainter();
        }
        else if (touchViewControl instanceof CheckBoxControlBase) {
            controlPainter = new CheckBoxControlPainter();
        }
        else if (touchViewControl instanceof TimeControlBase) {
            controlPainter = new TimeControlPainter();
        }
        else if (touchViewControl instanceof DurationControlBase) {
            controlPainter = new DurationControlPainter();
        }
        else if (touchViewControl instanceof RadioButtonControlBase) {
            controlPainter = new RadioButtonControlPainter();
        }
        else if (touchViewControl instanceof TextToggleControlBase) {
            controlPainter = new TextToggleControlPainter();
        }
        else if (touchViewControl instanceof DateControlBase) {
            controlPainter = new DateControlPainter();
        }
        else if (touchViewControl instanceof NumberControlBase) {
            controlPainter = new NumberControlPainter(internationalizationLord);
        }
        else if (touchViewControl instanceof MultiStateControlBase) {
            controlPainter = new MultiStateControlPainter();
        }
        else if (touchViewControl instanceof ButtonControlBase) {
            controlPainter = new ButtonControlPainter();
        }
        else if (touchViewControl instanceof ViewPortControl) {
            controlPainter = new ViewPortControlPainter();
        }
        else if (touchViewControl instanceof OnOffAutoControl) {
            controlPainter = new OnOffAutoControlPainter();
        }
        else if (touchViewControl instanceof SetpointControl) {
            controlPainter = new SetpointControlPainter();
        }
        else if (touchViewControl instanceof PrimeValueControlBase) {
            controlPainter = new PrimeValueControlPainter(internationalizationLord);
        }
        else if (touchViewControl instanceof TableControl) {
            controlPainter = new TableControlPainter();
        }
        else if (touchViewControl instanceof GQLTimeLocalOverrideControl) {
            controlPainter = new TimeLocalOverrideControlPainter();
        }

        return controlPainter;
    }

}
