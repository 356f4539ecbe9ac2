/*
 * Lists the time units offered as scaling factors, each with a short abbreviation used to look it
 * up and a resource key for its display name. initLanguage must run before display, because
 * toString returns the translated name it fills in and returns null until then.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Keeps track of the different scaling factors for the VB editor
 */
public enum ScalingFactor{
    HOURS("h", "scaling-factor.hours"),
    MINUTES("m", "scaling-factor.minutes"),
    SECONDS("s", "scaling-factor.seconds"),
    CENTISECONDS("cs", "scaling-factor.centiseconds"),
    MILLISECONDS("ms", "scaling-factor.milliseconds");

    private String abbreviation = "";
    private String resourceKey = "";
    private String internationalizedDisplayName;
    private static LanguageInfo languageInfo = null;


    private ScalingFactor(String abbrev, String resourceKey) {
        abbreviation = abbrev;
        this.resourceKey = resourceKey;
    }

    public String toString() {
        return internationalizedDisplayName;
    }
    public String getAbbreviation(){
        return abbreviation;
    }

    public static void setLanguageInfo(LanguageInfo languageInfo){
        ScalingFactor.languageInfo = languageInfo;
    }
    /**
     * @return Returns a scaling factor based on the abbreviation
     */
    public static ScalingFactor scalingFactorFactory(String abbrev){
        ScalingFactor[] scalingFactors = values();
        for (ScalingFactor scalingFactor : scalingFactors) {
            if (scalingFactor.abbreviation.equals(abbrev)) {
                return scalingFactor;
            }
        }
        return SECONDS;
    }

    /**
     * Stores a translation on every constant; the constants are shared, so a later call with
     * another language replaces all of them.
     */
    public static void initLanguage(LanguageInfo languageInfo){
          ScalingFactor[] scalingFactors = ScalingFactor.values();
        for (ScalingFactor scalingFactor :scalingFactors){
               scalingFactor.internationalizedDisplayName = languageInfo.getText(scalingFactor.resourceKey);
        }
          
    }
}
