/*
 * Carries a flag choosing microblock limits plus a custom max and min for a numeric display
 * control, named useMb, custMax and custMin when Jackson writes JSON. Each field has two setters,
 * so either property name sets the same value when reading. Equality, hashing and text form come
 * from reflection over the three fields.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object that represents the microblock limits for min and max values of a numeric display control(s)
 */
public class NumberControlLimits {
    private Boolean useMicroblockLimits;
    private Float customMax;
    private Float customMin;

    public NumberControlLimits() {
        // Defaults to microblock limits, with both custom values at 0.
        this(true, 0F, 0F);
    }

    public NumberControlLimits(NumberControlLimits limits) {
        // Boolean and Float are immutable, so sharing the references still gives an independent
        // copy.
        this.useMicroblockLimits = limits.useMicroblockLimits;
        this.customMax = limits.customMax;
        this.customMin = limits.customMin;
    }

    /**
     * Note the order: max comes before min.
     */
    public NumberControlLimits(Boolean useMicroblockLimits, float customMax, float customMin) {
        this.useMicroblockLimits = useMicroblockLimits;
        this.customMax = customMax;
        this.customMin = customMin;
    }

    @JsonProperty("useMb")
    public Boolean getUseMicroblockLimits() {
        return useMicroblockLimits;
    }

    public void setUseMicroblockLimits(Boolean useMicroblockLimits) {
        this.useMicroblockLimits = useMicroblockLimits;
    }

    /**
     * Writes the same field as setUseMicroblockLimits.
     */
    public void setUseMinMaxValuesFromMicroblock(Boolean useMinMaxValuesFromMicroblock) {
        this.useMicroblockLimits = useMinMaxValuesFromMicroblock;
    }

    /**
     * Jackson leaves custMax out when its value counts as default under NON_DEFAULT.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("custMax")
    public Float getCustomMax() {
        return customMax;
    }

    public void setCustomMax(Float customMax) {
        this.customMax = customMax;
    }

    /**
     * Alias of setCustomMax, setting the same field.
     */
    public void setCustomMaxLimit(Float customMaxLimit) {
        this.customMax = customMaxLimit;
    }

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("custMin")
    public Float getCustomMin() {
        return customMin;
    }

    public void setCustomMin(Float customMin) {
        this.customMin = customMin;
    }

    public void setCustomMinLimit(Float customMinLimit) {
        this.customMin = customMinLimit;
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
