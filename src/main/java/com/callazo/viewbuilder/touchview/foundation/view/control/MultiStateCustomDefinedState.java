/*
 * Represents one user-defined state of a multi-state control: a numeric value paired with a
 * language value key whose text is shown as the state's display. getDisplay resolves that key
 * through the view adapter, and fetchResourceCopier lets the owning control's copier paste the
 * referenced language value.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.math.BigDecimal;

public class MultiStateCustomDefinedState implements LanguageValueUser {

    /**
     * Starts at DEFAULT_VALUE, which is zero.
     */
    private BigDecimal value = DEFAULT_VALUE;

    @JsonUnwrapped(prefix="lvk.")
    protected LanguageValueKey languageValueKey;

    public static final BigDecimal DEFAULT_VALUE = new BigDecimal(0);
    public static final String DEFAULT_DISPLAY = "?";

	/**
	 * BigDecimal is immutable, so the copy can share the value object. The key is rebuilt from its
	 * key string, so the copy owns a separate key object. The source must have a non-null language
	 * value key.
	 */
	public MultiStateCustomDefinedState copy(){
        MultiStateCustomDefinedState copy = new MultiStateCustomDefinedState();
        copy.value = value;
        copy.languageValueKey = new LanguageValueKey(languageValueKey.getKey());
        return copy;
    }

    public BigDecimal getValue() {
        return this.value;
    }

    public void setValue(BigDecimal value){
        this.value = value;
    }

    public String getDisplay(TouchViewAdapter view){
        return view.retrieveLanguageValue(this.getLanguageValueKey()).getValue();
    }
    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey = languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value) { return true; }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return new LanguageValueUserCopier(this);
    }
}
