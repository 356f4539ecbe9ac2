package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;

import java.util.List;
import java.util.Locale;

/**
 * Controls that have variant text should implement this interface.
 *
 * @param <V> the variant control type generic
 */
public interface VariantControl<V> {

    /**
     * Retrieve the current value that is being used.
     *
     * @return the value being used.
     */
    V getValue();

    /**
     * Retrieve the current value for the provided locale.
     *
     * @param locale the locale to retrieve the value for
     * @return the value being used.
     */
    V getValue(Locale locale);

    /**
     * Sets the value of the current variant, or of the default locale when there are no variants.
     *
     * @param newValue the new value from the user entry
     */
    void setValue(String newValue);

    /**
     * Set the variant for a given locale.
     * @param locale the Locale the variable is designed for.
     * @param newValue the new value to set
     */
    void setValue(Locale locale, V newValue);

    /**
     * Returns a list of values available by the control
     *
     * @return a list of values
     */
    List<V> getValues();

    /**
     * Replace the variants of this control.
     *
     * @param variants the list of variants
     */
    void setVariants(List<Variant<V>> variants);

    /**
     * Retrieve a list of variants.
     *
     * @return the list of variants
     */
    List<Variant<V>> getVariants();

    /**
     * Retrieve the variant with the provided locale.
     *
     * @param locale the locale to retrieve
     * @return the variant that matches the locale.
     */
    Variant<V> getVariant(Locale locale);

    /**
     * Create Variant objects for this control.
     *
     * @param locale the locale of the language.
     * @param newValue the new value to set
     * @return the fresh variant object
     */
    Variant<V> createVariant(Locale locale, V newValue);

    /**
     * Set a variant for this control.
     * @param variant the variant to set
     */
    void setVariant(Variant<V> variant);

    /**
     * Get the default value.
     * @return the default value.
     */
    V getDefaultValue();

    /**
     * Get the locale that this control defaults to.
     * @return the default locale.
     */
    Locale getDefaultLocale();

    /**
     * Pairs one value with the locale it is used for. Both fields are fixed at construction and
     * have no setters, so a control's value for a locale changes only by putting a new Variant in
     * place of the old one.
     */
    class Variant<V> {
        public Variant(Locale locale, V value) {
            this.locale = locale;
            this.value = value;
        }

        private V value = null;

        /**
         * Retrieves the value of the variant.
         * @return the value of the variant.
         */
        public V getValue() {
            return value;
        }
        private Locale locale = null;

        /**
         * Retrieve the locale in which this variant must be used.
         * @return the variant locale
         */
        public Locale getLocale() {
            return locale;
        }

        /**
         * Populates the controls of the view with a variant for the new language.  When no variant exists for the new
         * language, one is built from the value for the old locale, or the current value if there is none.
         *
         * @param newLanguage the new language to add if no matching variant is found.
         * @param oldLanguage the language to take the value from.
         * @param view the view to retrieve the controls from.
         */
        public static void populateLanguageVariants(LanguageFontRelation newLanguage, LanguageFontRelation oldLanguage, View view) {
            // No pass through required.
            if (oldLanguage == null || newLanguage.equals(oldLanguage) || newLanguage.getLocale().equals(oldLanguage.getLocale())) {
                // Nothing is copied when there is no old language or when both relations name the
                // same locale, because the controls already hold the right value.
                return;
            }

            // Controls that do not carry variant text are left alone.
            for (Control control : view.getControls()) {
                if (control instanceof VariantControl) {
                    VariantControl variantControl = (VariantControl) control;
                    // A variant already present for the new locale is kept as it is, so earlier
                    // translations are not overwritten.
                    Variant variant = variantControl.getVariant(newLanguage.getLocale());
                    if (variant == null) {
                        // getValue(locale) falls back to the control's current value when the old
                        // locale has no variant, so the new variant is never built from a missing
                        // entry.
                        variant = variantControl.createVariant(newLanguage.getLocale(), variantControl.getValue(oldLanguage.getLocale()));
                    }
                    // Setting the variant also moves it to the front of the list, which makes the
                    // new locale the control's current value.
                    variantControl.setVariant(variant);
                }
            }
        }

        /**
         * Validates a provided locale.  If the locale is different then ensure that the variants are updated.
         * @param view the view to validate.
         * @param fallBackLanguage the new language.
         */
        public static void validateLanguage(View view, LanguageFontRelation fallBackLanguage) {
            // No pass through required.

            if (fallBackLanguage.equals(view.getLanguageFontRelation())) {
                // An equal relation needs no change, not even to the view's stored language.
                return;
            }
            // A relation that differs only in font keeps the same locale, so the variants already
            // match and only the view's relation is replaced below.
            if (!fallBackLanguage.getLocale().equals(view.getLanguageFontRelation().getLocale())) {
                for (Control control : view.getControls()) {
                    if (control instanceof VariantControl) {
                        VariantControl variantControl = (VariantControl) control;
                        // Unlike populateLanguageVariants, this always builds a new variant,
                        // replacing any that already exists for the fallback locale with the value
                        // from the view's current locale.
                        Variant variant = variantControl.createVariant(fallBackLanguage.getLocale(), variantControl.getValue(view.getLanguageFontRelation().getLocale()));
                        variantControl.setVariant(variant);
                    }
                }
            }

            // This runs only after the variants are built, because they read their value from the
            // view's old locale.
            view.setLanguageFontRelation(fallBackLanguage);
        }
    }

}
