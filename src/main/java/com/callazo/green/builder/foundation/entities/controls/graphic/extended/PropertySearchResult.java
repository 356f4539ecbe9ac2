/*
 * Wraps one property match found on an extension-provided control as a search result, so search
 * code can list, display and replace it. The control is the only item getControls returns.
 * displayValue builds its label from the control title plus the match's description and value.
 * replace hands the text change to the match and then refreshes the control. All three fields are
 * set once in the constructor and are final.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyMatch;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class PropertySearchResult implements SearchResult {
    @NotNull
    private final PropertyMatch match;
    @NotNull
    private final ExtensionProvidedControlAdapter control;
    @NotNull
    private final ResourceLookupAdapterFactory resourceLookupAdapterFactory;


    public PropertySearchResult(@NotNull ExtensionProvidedControlAdapter control, @NotNull PropertyMatch match, @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory) {
        this.control = control;
        this.match = match;
        this.resourceLookupAdapterFactory = resourceLookupAdapterFactory;
    }


    @Override
    @NotNull
    public List getControls() {
        // Returns a one-element immutable list holding just the control this match belongs to, so
        // callers cannot add to it.
        return Collections.singletonList(control);
    }


    @Override
    public String displayValue(LanguageInfo languageInfo) {
        // A fresh lookup adapter is built on each call for this control and the requested
        // language, so the description is resolved in that language.
        ResourceLookupAdapter resourceLookupAdapter = resourceLookupAdapterFactory.create(control, languageInfo);

        // For example, a title "Chart", description "Color" and value "red" give "Chart (Color) =
        // red".
        return control.getTitle(languageInfo) + " (" + match.getDescription(resourceLookupAdapter) + ") = " + match.getValue();
    }


    @Override
    public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
        // When the match reports no change, the control is left untouched and false is returned;
        // the view argument is not used here.
        if (!match.replace(replaceWhat, replaceWith, caseSensitive))
            return false;

        // Size and preview are refreshed only after a successful replacement, so the new value
        // shows up on the control.
        control.updateSizeAndPreview();

        return true;
    }


    @Override
    public boolean equals(Object that) {
        // Equality and hashing compare fields by reflection, so two results are equal only when
        // control, match and factory are all equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }


    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
