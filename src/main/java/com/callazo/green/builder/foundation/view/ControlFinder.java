/*
 * Finds which control should get an editor at a point in a graphic view. Controls are scanned from
 * last to first, skipping hidden controls and those in a hidden layer. The first one that accepts
 * the point through shouldShowEditor, and for which the provider has an editor on its
 * highest-level container or on the control itself, is returned; otherwise the result is null.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.EntityEditorAware;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.awt.Point;
import java.util.List;

public class ControlFinder {
    
    public Control getVisibleEditableControl(GraphicView view, Point location, EntityEditorAware provider) {
        
        List<Control> controls = view.getControls();      
        for (int i = controls.size() - 1; i >= 0; i-=1) {
            Control topMostControl = controls.get(i);

            if (isVisible(view, topMostControl)) {
                if ( topMostControl.shouldShowEditor( location )) {
                    Control topMostEditableControl = getEditableControlOrContainer(provider, topMostControl);
                    if ( null != topMostEditableControl ) {
                        return topMostEditableControl;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * A control in no layer is visible unless it is hidden itself.
     */
    private boolean isVisible(GraphicView view, Control control) {
        if (control.isHidden()) {
            return false;
        }
        Layer layer = view.findLayerContaining(control);
        
        if (layer == null) {
            return true;
        }
        else {
            return !layer.isHidden();
        }
    }
    
    /**
     * The outermost container is preferred when the provider can edit it, then the control itself;
     * null lets the caller keep scanning lower controls.
     */
    private Control getEditableControlOrContainer(EntityEditorAware provider, Control topMostControl) {
        ControlContainer controlContainer = ContainerFacility.getHighestLevelContainer(topMostControl);
        if ( null != controlContainer ) {
            boolean hasEditorForContainer = provider.hasEditor( controlContainer );
            if ( hasEditorForContainer ) {
                return controlContainer;
            }
        }
        
        boolean hasEditorForControl = provider.hasEditor( topMostControl );
        if ( hasEditorForControl ) {
            return topMostControl;
        }
        
        return null;
    }
    
}
