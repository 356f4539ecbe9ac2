/*
 * Looks up localized text from Java resource bundles. Each locale's bundle is loaded on first use
 * through the injected ResourceBundleFactory and cached in a locale-keyed map. The map passed to
 * the constructor is itself the cache, so any entries a caller put there are used without loading.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaBundleResource implements ResourcePack {
    private String resourceClassPath;
    private HashMap<Locale,ResourceBundleAbstraction> resourceBundleHashMap = new HashMap<Locale, ResourceBundleAbstraction>();
    private ResourceBundleFactory resourceBundleFactory;

    public JavaBundleResource(String resourceClassPath, HashMap<Locale,ResourceBundleAbstraction> resourceBundleHashMap, ResourceBundleFactory resourceBundleFactory) {
        this.resourceClassPath = resourceClassPath;
        this.resourceBundleHashMap = resourceBundleHashMap;
        this.resourceBundleFactory = resourceBundleFactory;
    }

    @Override
    @Nullable
    public String lookupText(@NotNull String key, @NotNull Locale locale) {
        //Each locale's bundle is loaded once and cached.
        ensureResourceBundleExists(locale);
        // The preceding call leaves an entry for this locale, either one found already or one just
        // put.
        return resourceBundleHashMap.get(locale).getString(key);
    }

    private void ensureResourceBundleExists(@NotNull Locale locale){
        if(resourceBundleHashMap.containsKey(locale)){
            return;
        }
        // If loading throws, nothing is cached, so the next lookup for that locale tries again.
        ResourceBundleAbstraction resourceBundle = resourceBundleFactory.create(resourceClassPath, locale);
        resourceBundleHashMap.put(locale, resourceBundle);
    }
    @Override
    public boolean equals(Object that){
        // Reflection compares every field, including the cache map, so equality and the hash code
        // can change as lookups add locales.
        return EqualsBuilder.reflectionEquals(this,that);
    }

    @Override
    public int hashCode(){
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
