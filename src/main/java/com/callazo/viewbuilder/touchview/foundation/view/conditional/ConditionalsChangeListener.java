/*
 * Callback that ConditionalLibrarian invokes after its conditional map changes.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

public interface ConditionalsChangeListener {
    void conditionalsChanged();
}
