/*
 * Describes a named value set that extends ValueSet with a description, a default flag, a locale
 * with its LanguageInfo and a metric flag; implementations must supply their own hashCode.
 */
package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.api.logic.ValueSet;

import java.util.Locale;

public interface ValueSetIdentifier extends ValueSet {
    public String getName();
    public void setName( String newName );
    public String getDescription();
    public void setDescription( String newDescription );
    public boolean isDefault();
    public int hashCode();
    public LanguageInfo getLanguageInfo();
    public void setLocale( Locale locale );
    public Locale getLocale();
    public boolean isMetric();
}
