/*
 * Handles a view port control by running the copier of every control adapted on its view port
 * screen, so controls placed inside the view port bring their resources along. Copy gathers their
 * images into the shared map. Paste rebinds each inner control into the target view and then
 * renders its preview. Controls are visited in the order getAdaptedControls returns them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ViewPortControlCopier implements ResourceCopier {
    private ViewPortControl viewPortControl;

    public ViewPortControlCopier(ViewPortControl control) {
        viewPortControl = control;
    }

    @Override
    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {
        // Each entry is cast to TouchViewControlAdapter to reach its copier. An entry of another
        // type throws ClassCastException and stops the loop.
        for (Control control : viewPortControl.getViewPortScreen().getAdaptedControls()) {
            ((TouchViewControlAdapter)control).fetchResourceCopier().copy(fromView, imagesToCopy);
        }
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        for (Control control : viewPortControl.getViewPortScreen().getAdaptedControls()) {
            ((TouchViewControlAdapter)control).fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
            // Rendering comes after that control's paste, so the preview uses the resources just
            // registered in the target view. Only paste renders; copy does not.
            control.renderPreview(intoView);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equal when the wrapped view port controls are equal, and hashCode uses the same field.
        if (that instanceof ViewPortControlCopier) {
            ViewPortControlCopier other = (ViewPortControlCopier)that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(viewPortControl, other.viewPortControl);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(viewPortControl);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
