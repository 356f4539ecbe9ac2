/*
 * Text-list value bound to a GQL path that also carries an optional conditional key and a style
 * key. It extends the plain GQL value, and the setter keeps the conditional key null whenever
 * ConditionalLibrarian classes it as none; fetchUsingConditional reads that null check. Both keys
 * are flattened into the JSON with ck. and sk. prefixes. copy and fetchResourceCopier extend the
 * parent's behaviour to cover the two extra keys.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Arrays;
import java.util.List;

public class GQLConditionalTextListValue extends GQLTextListValue implements ConditionalTextListValue {
    /**
     * Fixed-size list that names only Color, given to SupportedLanguage as this type's own set of
     * style aspects.
     */
    private static final List<StyleAspect> overriddenSupportedStyleAspects = Arrays.asList(StyleAspect.Color);

    /**
     * Jackson writes the key's properties inline in the parent object under a ck. prefix rather
     * than as a nested object.
     */
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {

        // A key classed as none is stored as null, so fetchUsingConditional reports false for it.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }


    @Override
    public boolean fetchUsingConditional(){
        return (conditionalKey != null);
    }

    @Override
    public GQLConditionalTextListValue copy() {
        GQLConditionalTextListValue copy = new GQLConditionalTextListValue();
        copy.type = getType();

        // Path and language key are rebuilt as new objects; languageValueKey must be non-null
        // because its key is read directly.
        copy.path = new GQLPath(getPath());
        copy.languageValueKey = new LanguageValueKey(this.languageValueKey.getKey());

        // The direct assignment is then run through the setter, which turns a none key into null;
        // the copy refers to the same ConditionalKey and StyleKey objects as the source.
        copy.conditionalKey = this.conditionalKey;
        copy.setConditionalKey(this.conditionalKey);
        copy.setStyleKey(this.styleKey);

        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier(){
        // Combines the parent's copier with a StyleUserCopier and a ConditionalUserCopier built on
        // this value, so one copier spans all three.
        return new CompoundResourceCopier(super.fetchResourceCopier(),
                new StyleUserCopier(this), new ConditionalUserCopier(this));
    }

    @JsonUnwrapped(prefix = "sk.")
    private StyleKey styleKey;
    @Override
    public StyleKey getStyleKey() {
        return styleKey;
    }

    @Override
    public void setStyleKey(StyleKey styleKey) {
        this.styleKey = styleKey;
    }

    @Override
    public List<StyleAspect> fetchSupportedAspects(TouchView touchView) {
        // The list passed names only Color; the final list comes from SupportedLanguage for the
        // given view.
        return SupportedLanguage.getLanguageSupportedStyleAspects(overriddenSupportedStyleAspects, touchView);
    }
}
