/*
 * Keeps string variants in a list where index 0 is the current variant. setVariant drops any
 * variant with the same locale and inserts the new one at the front, so the most recently set
 * locale becomes the one that getValue() and setValue(String) act on. Lookups by locale scan the
 * list and fall back to the front variant, then to the subclass's getDefaultValue when the list is
 * empty.
 */
package com.callazo.green.builder.foundation.entities.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides a base class for all strings that use variants.
 */
public abstract class VariantStringControlAbstract extends ControlAbstract implements  VariantControl<String> {

    /**
     * Order is meaningful: the first element is the current variant, and setVariants installs
     * whatever order its argument has.
     */
    private ArrayList<Variant<String>> variants = new ArrayList<Variant<String>>();

    /**
     * {@inheritDoc}
     */
    public Variant<String> createVariant(Locale locale, String newValue) {
        return new Variant<String>(locale, newValue);
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        if (variants.size() > 0) {
            // The front variant is the current one, since setVariant always inserts at index 0.
            return variants.get(0).getValue();
        }
        return getDefaultValue();
    }

    /**
     * Retrieve the current value for the provided locale.
     *
     * @param locale the locale to retrieve the value for
     * @return the value being used.
     */
    public String getValue(Locale locale) {
        for (Variant<String> variant : variants) {
            if (variant.getLocale().equals(locale)) {
                return variant.getValue();
            }
        }
        // An unmatched locale falls back to the current value; for example, asking for French when
        // only English exists returns the English text.
        return getValue();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getValues() {
        ArrayList<String> values = new ArrayList<String>(variants.size());
        for (Variant<String> variant : variants) {
            values.add(variant.getValue());
        }
        return values;
    }


    /**
     * {@inheritDoc}
     */
    public List<Variant<String>> getVariants() {
        // Returns a new list, so reordering or adding to it does not change the control, though
        // the Variant objects themselves are shared.
        return new ArrayList<Variant<String>>(variants);
    }

    /**
     * {@inheritDoc}
     */
    public Variant<String> getVariant(Locale locale) {
        for (Variant<String> variant : variants) {
            if (variant.getLocale().equals(locale)) {
                return variant;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(Locale locale, String newValue) {
        setVariant(createVariant(locale, newValue));
    }

    /**
     * {@inheritDoc}
     */
    public void setVariant(Variant<String> variant) {
        // Removing first keeps one variant per locale; for example, [fr, en] followed by
        // setVariant(en') becomes [en', fr].
        removeVariant(variant.getLocale());
        variants.add(0, variant);
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(String newValue) {
        // With no variants, the first value is stored under the default locale, English unless a
        // subclass overrides it.
        if (variants.size() == 0) {
            setValue(getDefaultLocale(), newValue);
        } else {
            setValue(variants.get(0).getLocale(), newValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setVariants(List<Variant<String>> variants) {
        // The first element of the given list becomes the current variant.
        this.variants = new ArrayList<Variant<String>>(variants);
    }

    /**
     * Removes the variant for a specific locale.
     * @param locale the locale to remove.
     */
    protected void removeVariant(Locale locale) {
        int variantIndexToRemove = -1;
        // The loop stops at the first match, so only one variant is removed per call.
        for (int variantIndex = 0; variantIndex < variants.size() && variantIndexToRemove == -1; variantIndex++) {
            Variant variant = variants.get(variantIndex);
            if (variant.getLocale().equals(locale)) {
                variantIndexToRemove = variantIndex;
            }
        }

        if (variantIndexToRemove > -1) {
            variants.remove(variantIndexToRemove);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }


}
