/*
 * Takes part in neither phase, and any two instances compare equal.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

public final class DoNothingResourceCopier extends BaseResourceCopier {

    @Override
    public boolean equals(Object that) {
        return that instanceof DoNothingResourceCopier;
    }
}
