/*
 * Callback that receives the view and the entity whenever a selection changes.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.view.View;

public interface SelectionObserver {
    void selectionChanged(View view, Entity entity);
}
