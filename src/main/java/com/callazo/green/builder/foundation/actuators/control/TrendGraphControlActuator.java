/*
 * Records changes to a trend graph control's title font size and trend font size as undoable
 * steps. Each int setter does nothing when the new size equals the control's current one.
 * Otherwise it snapshots the control, applies the size, snapshots it again, and hands both
 * snapshots to the undo/redo token actuator with the inherited hint and descriptor key. It then
 * notifies the modification observable. The String overloads turn text into a size, fall back to a
 * fixed default for null or empty text, and then delegate to the matching int setter.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.view.View;

public class TrendGraphControlActuator extends GraphicControlActuator
{
    public TrendGraphControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setTitleFontSize(int titleFontSize, TrendGraphControl control, Object modifiedBy, View view)
    {
        // Skipping an unchanged size keeps repeated sets from adding empty undo entries or firing
        // change notifications.
        if (titleFontSize != control.getTitleFontSize())
        {
            // The before snapshot must be taken ahead of the setter so that undo can restore the
            // old size. The after snapshot follows the setter so that redo can reapply the new
            // one.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setTitleFontSize(titleFontSize);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view,hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setTitleFontSize(String titleFontSize, TrendGraphControl control, Object modifiedBy, View view)
    {
        int fontSize;
        // Null and "" both give the default 14, and "18" gives 18. Non-numeric text such as "abc"
        // makes Integer.parseInt throw NumberFormatException before the control is touched.
        if ((titleFontSize != null) && (titleFontSize.length() > 0))
        {
            fontSize = Integer.parseInt(titleFontSize);
        } else
        {
            fontSize = 14;
        }
        setTitleFontSize(fontSize,control,modifiedBy,view);
    }

    public void setTrendFontSize(int trendFontSize, TrendGraphControl control, Object modifiedBy, View view)
    {
        if (trendFontSize != control.getTrendFontSize())
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setTrendFontSize(trendFontSize);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view,hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setTrendFontSize(String trendFontSize, TrendGraphControl control, Object modifiedBy, View view)
    {
        int fontSize;
        // Same rule as the title size, but the default is 10. For example, null gives 10 and "12"
        // gives 12.
        if ((trendFontSize != null) && (trendFontSize.length() > 0))
        {
            fontSize = Integer.parseInt(trendFontSize);
        } else
        {
            fontSize = 10;
        }
        setTrendFontSize(fontSize,control,modifiedBy,view);
    }

}
