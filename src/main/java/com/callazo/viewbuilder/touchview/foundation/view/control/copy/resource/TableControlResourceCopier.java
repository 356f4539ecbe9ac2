/*
 * Handles a table control by walking the controls adapted on its table screen and running each
 * one's own copier, so nested controls bring their resources along with the table. Copy lets each
 * inner control add its images to the shared map. Paste rebinds each inner control's resources
 * into the target view and then renders that control's preview there. Controls are visited in the
 * order getAdaptedControls returns them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class TableControlResourceCopier implements ResourceCopier {
    private TableControl tableControl;

    public TableControlResourceCopier(TableControl viewPortControl) {
        tableControl = viewPortControl;
    }

    @Override
    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {
        // Every adapted control must be a TouchViewControlAdapter. Otherwise the cast throws
        // ClassCastException and the remaining controls are not visited.
        for (Control control : tableControl.getTableScreen().getAdaptedControls()) {
            ((TouchViewControlAdapter)control).fetchResourceCopier().copy(fromView, imagesToCopy);
        }
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // Each control's preview is rendered right after its own paste, so it is drawn with the
        // target view's keys rather than the source's.
        for (Control control : tableControl.getTableScreen().getAdaptedControls()) {
            ((TouchViewControlAdapter)control).fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
            control.renderPreview(intoView);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equal when the wrapped table controls are equal.
        if (that instanceof TableControlResourceCopier) {
            TableControlResourceCopier other = (TableControlResourceCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(tableControl, other.tableControl);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(tableControl);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
