/*
 * Fans each copy and paste call out to a set of ResourceCopier instances, so one copier can stand
 * for several resources held by the same control. The constructor fills the set once, and both
 * phases iterate it. The iteration order is the HashSet's, not the order in which the copiers were
 * passed in.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class CompoundResourceCopier implements ResourceCopier {
    /**
     * Copiers that are equal under their own equals are stored once, so a duplicate runs only once
     * per phase.
     */
    private Set<ResourceCopier> copiers = new HashSet<ResourceCopier>();

    /**
     * With no arguments the set stays empty, and both phases then do nothing.
     */
    public CompoundResourceCopier(ResourceCopier... copiers) {
        for (ResourceCopier copier : copiers) {
            this.copiers.add(copier);
        }

    }

    public void copy(TouchViewAdapter fromView, Map<ImageResourceKey, ImageResource> imagesToCopy) {
        for (ResourceCopier copier : copiers) {
            copier.copy(fromView, imagesToCopy);
        }
    }

    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        for (ResourceCopier copier : copiers) {
            copier.paste(fromTouchView, intoView, clipboard);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Two compounds are equal when their sets hold equal copiers, whatever the order in which
        // the copiers were added.
        if (that instanceof CompoundResourceCopier) {
            CompoundResourceCopier other = (CompoundResourceCopier) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(copiers, other.copiers);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same set that equals compares, so equal compounds hash alike.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(copiers);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
