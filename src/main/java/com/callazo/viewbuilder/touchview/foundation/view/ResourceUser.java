/*
 * Marks a type that can hand out a ResourceCopier when asked.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;

public interface ResourceUser {

    ResourceCopier fetchResourceCopier();
}
