/*
 * A Jackson mix-in that, once applied to Revision through setMixInAnnotation, binds the JSON
 * property "date" to its setDate(Calendar).
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;

public abstract class RevisionMixin {

    @JsonProperty("date")
    public abstract void setDate(Calendar date);
}
