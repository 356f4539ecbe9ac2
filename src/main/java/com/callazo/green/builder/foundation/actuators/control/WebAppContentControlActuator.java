/*
 * Edits a web-app content control's content name, content path, location and parameters as
 * undoable steps. Each setter compares the new value with the current one and returns when they
 * match. Otherwise it snapshots the control, applies the change, snapshots it again, records the
 * pair through the undo/redo token actuator with the inherited hint and descriptor key, and
 * notifies the modification observable. Only the content-name setter re-renders the control's
 * preview.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.view.View;

public class WebAppContentControlActuator extends GraphicControlActuator
{
    public WebAppContentControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setWebAppContentName(String name, WebAppContentControl control, Object modifiedBy, View view)
    {
        // The current name is the receiver of equals, so a null argument counts as a change rather
        // than throwing here.
        if (!control.getWebAppContentName().equals(name))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setWebAppContentName(name);
            // Rendering happens before the after snapshot, so that snapshot is taken of the
            // re-rendered control.
            control.renderPreview(view);

            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setContentPath(String path, WebAppContentControl control, Object modifiedBy, View view)
    {
        if (!control.getContentPath().equals(path))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setContentPath(path);

            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setWebAppLocation(WebAppContentControl.WebAppLocation webAppLocation, String alternateLocation, WebAppContentControl control, Object modifiedBy, View view)
    {
        // Either difference starts the step. For example, if the location stays Alternate but the
        // alternate text goes from "a" to "b", the step still runs.
        if (control.getWebAppLocation() != webAppLocation || !control.getAlternateLocation().equals(alternateLocation))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setWebAppLocation(webAppLocation);
            // The alternate text is written only when the new location is Alternate. For any other
            // location with only a text difference, the step is still recorded, but the stored
            // text stays as it was.
            if (webAppLocation == WebAppContentControl.WebAppLocation.Alternate)
            {
                String currentLocation = control.getAlternateLocation();
                if (!currentLocation.equals(alternateLocation))
                    control.setAlternateLocation(alternateLocation);
            }

            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setParameters(WebAppContentControl.Parameters parameters, WebAppContentControl control, Object modifiedBy, View view)
    {
        // Parameters are compared with the control's own isEqual method, not with equals.
        if (!control.getParameters().isEqual(parameters))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setParameters(parameters);

            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
