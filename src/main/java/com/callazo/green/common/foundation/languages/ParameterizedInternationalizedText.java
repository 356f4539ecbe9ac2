/*
 * Resolves a resource key to localized text, passing fixed parameters along at lookup time.
 */
package com.callazo.green.common.foundation.languages;

public class ParameterizedInternationalizedText implements InternationalizedText {
    private ResourceKey resourceKey;
    private String[] parameters;

    public ParameterizedInternationalizedText(String resourceKeyValue, String... parameters) {
        resourceKey = new ResourceKey(resourceKeyValue);
        this.parameters = parameters;
    }

    public ParameterizedInternationalizedText(ResourceKey resourceKey, String... parameters) {
        this.resourceKey = resourceKey;
        this.parameters = parameters;
    }

    /**
     * The parameters array goes to languageInfo.getText as given; a constructor called with no
     * parameters yields an empty array.
     */
    public String getText(LanguageInfo languageInfo) {
        return languageInfo.getText(resourceKey.getKey(), parameters);
    }
}
