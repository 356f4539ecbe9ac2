/*
 * Keeps the registry of value sets for a program: one default set, created in the constructor from
 * a localized name, plus named sets added through createValueSet and found by name ignoring case.
 * The inner ValueSetIdentifierInstance holds the name, description, LanguageInfo and metric flag,
 * and resolves locales through the registry's LanguageLocaleCorrelator; its
 * DefaultValueSetIdentifier subclass ignores renames. generateTestSetupCode writes Java source
 * that first clears the registry and then recreates every set, so the default can be created again
 * without tripping the single-default check.
 */
package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ValueSetIdentifierLord implements TestSetupGenerator {
    
    /**
     * Resource key passed to the default language's getText to obtain the display name of the
     * default value set.
     */
    public final static String DEFAULT_VALUE_SET_RESOURCE_KEY = "default-value-set";
    
    /**
     * Every registered set in insertion order, the default included; lookups by name scan this
     * list linearly.
     */
    private List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>();
    /**
     * Same object as the default entry in the list; createValueSet refuses a second default while
     * this is non-null, and only removeAllValueSets clears it.
     */
    private DefaultValueSetIdentifier defaultValueSetIdentifier;
    
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    
    public ValueSetIdentifierLord( LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo defaultLanguageInfo ) {
        
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        
        // A null modifiable is passed below, so building the registry marks nothing as modified;
        // if getText yields a null or empty name, createValueSet returns null and no default is
        // created.
        String defaultName = defaultLanguageInfo.getText( DEFAULT_VALUE_SET_RESOURCE_KEY );
        // Create the default set using the locale of the default language.
        createValueSet( defaultName,  true, null, defaultLanguageInfo.getLocale(), false );
    }
    
    /**
     * Attempt to find the value set identifier instance by looking
     * up its name.
     * @return The valueSetIdentifierInstance or null if one with this matching
     * name is not found.
     */
    public ValueSetIdentifier getValueSetIdentifier( String valueSetName )
    {
        return ValueSetIdentifierLord.getValueSetIdentifier(valueSetName, valueSetIdentifiers);
    }
    
    /**
     * Attempt to find the value set identifier instance by looking
     * up its name.
     * @return The valueSetIdentifierInstance or null if one with this matching
     * name is not found.
     */
    public static ValueSetIdentifier getValueSetIdentifier( String valueSetName, List<ValueSetIdentifier> valueSetsToSearch )
    {
        // Null and empty names never match anything.
        if ( valueSetName == null || "".equals( valueSetName ) )
        {
            return null;
        }
        
        ValueSetIdentifier valueSetIdentifier = null;
        
	    Iterator<ValueSetIdentifier> iter = valueSetsToSearch.iterator();
	    // The loop ends at the first name that matches ignoring case, so with sets named "Metric"
	    // and "metric" a search for "METRIC" returns whichever was added first.
	    while ( iter.hasNext() && valueSetIdentifier == null )
	    {
	        valueSetIdentifier = iter.next();
	        if ( !valueSetIdentifier.getName().equalsIgnoreCase( valueSetName ) )
	        {
	            valueSetIdentifier = null;
	        }
	    }
	
	    return valueSetIdentifier;
    }
    
    /**
     * If a value set with this name already exists it is returned, otherwise
     * a new one is created.
     * @return a value set identifier instance if the name is not null and not
     * empty, otherwise return null.
     */
    public ValueSetIdentifier createValueSet( String valueSetName, boolean isDefault, Modifiable modifiable,
            Locale locale, boolean isMetric )
    {
        // Null or empty names create nothing and the caller gets null.
        if ( valueSetName == null || "".equals( valueSetName ) )
        {
            return null;
        }
        
        // Default sets skip the name lookup, and a second default is an internal error rather than
        // a reuse, so callers must clear the registry first, as the generated test code does.
        if ( isDefault )
        {
            if ( defaultValueSetIdentifier != null )
            {
               throw new RuntimeException( "Internal error: Attempting to add " +
                       "additional 'default' value set (" + valueSetName + ")" );
            }
            defaultValueSetIdentifier = new DefaultValueSetIdentifier( valueSetName,
            		languageLocaleCorrelator.getLanguageInfo( locale ), isMetric );
            valueSetIdentifiers.add( defaultValueSetIdentifier );
            // The constructor passes null here, which is why this branch tolerates a missing
            // Modifiable.
            if ( modifiable != null ) {
            	modifiable.setModified(true, Modifiable.PROPERTY_PAGE_CHANGE);
            }
            return defaultValueSetIdentifier;
        }
        
        // An existing set whose name matches ignoring case is returned untouched: the locale and
        // metric arguments are not applied to it and nothing is marked modified.
        ValueSetIdentifier valueSetIdentifier = getValueSetIdentifier( valueSetName, valueSetIdentifiers );
        if ( valueSetIdentifier != null )
        {
            return valueSetIdentifier;
        }
        
        // The name is not already in use.
        valueSetIdentifier = new ValueSetIdentifierInstance( valueSetName,
        			languageLocaleCorrelator.getLanguageInfo( locale ), isMetric );
        
        valueSetIdentifiers.add( valueSetIdentifier );
        modifiable.setModified(true, Modifiable.PROPERTY_PAGE_CHANGE);

        return valueSetIdentifier;
    }
    
    /**
     * Also clears the default reference, which allows a default set to be created again.
     */
    public void removeAllValueSets() {
        valueSetIdentifiers.clear();
        defaultValueSetIdentifier = null;
    }
    
    /**
     * @return a copy of the list of valueSetIdentifiers
     */
    public List<ValueSetIdentifier> getValueSetIdentifiers() {
        // Only the list is copied; the identifiers inside are the live objects.
        return new ArrayList<ValueSetIdentifier>( valueSetIdentifiers );
    }
    
    public void remove( ValueSetIdentifier valueSetIdentifier, Modifiable modifiable ) {
        // The default is refused silently; for other sets List.remove relies on the instance
        // equals, which compares name, locale, metric flag and default flag.
        if ( valueSetIdentifier.isDefault()) {
            return; // The default value set can't be removed.
        }
        valueSetIdentifiers.remove( valueSetIdentifier );
        modifiable.setModified(true, Modifiable.PROPERTY_PAGE_CHANGE);
    }
    
    public class ValueSetIdentifierInstance implements ValueSetIdentifier {
        
        private String name;
        private String description = "";
        private LanguageInfo languageInfo;
        private boolean isMetric = false;
        
        public ValueSetIdentifierInstance( String name, LanguageInfo languageInfo, boolean isMetric ) {
            this.languageInfo = languageInfo;
            this.name = name;
            this.isMetric = isMetric;
        }
        
        /**
         * Leaves languageInfo unset and isMetric false.
         */
        public ValueSetIdentifierInstance( String name, String description ) {
            this.name = name;
            this.description = description;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName( String name ) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription( String description ) { 
            // A null description is stored as the empty string, matching the field's initial
            // value.
            if ( description == null ) {
                description = "";
            }
            this.description = description;
        }

        @Override
        public boolean equals(Object obj)
		{
			if ((obj == null) || !(obj instanceof ValueSetIdentifier))
				return false;

			ValueSetIdentifier otherObject = (ValueSetIdentifier) obj;

			// Names are compared case-sensitively here, unlike the lookup in
			// getValueSetIdentifier; the isDefault comparison keeps a default set from equalling
			// an ordinary set with the same name, locale and metric flag.
			return (otherObject.getName().equals(name) &&
					otherObject.getLocale().equals( getLocale() ) &&
					otherObject.isMetric() == isMetric &&
					otherObject.isDefault() == isDefault() );
		}

        @Override
        public int hashCode() {
            // Hashes the name alone, which agrees with equals because equal objects share a name;
            // renaming an instance changes its hash.
            return name.hashCode();
        }
        
        public boolean isDefault() {
            return false;
        }
        
        @Override
        public String toString() {
            return name;
        }

        public void setLocale( Locale locale ) {
        	// The inner class uses the enclosing registry's correlator, so the stored LanguageInfo
        	// is whatever that correlator maps the locale to.
        	this.languageInfo = languageLocaleCorrelator.getLanguageInfo( locale );
        }

        public Locale getLocale() {
            return languageInfo.getLocale();
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

		public boolean isMetric() {
			return isMetric;
		}

		public void setMetric(boolean metric) {
			this.isMetric = metric;
		}

    }
    
    /**
     * Used only for the registry's single default set; because isDefault returns true, it never
     * equals an ordinary instance with the same fields.
     */
    private class DefaultValueSetIdentifier extends ValueSetIdentifierInstance {
        
        public DefaultValueSetIdentifier( String name, LanguageInfo languageInfo, boolean isMetric ) {
            super( name, languageInfo, isMetric );
        }
        
        public void setName( String name ) {
            // The default value set ignores requests to rename it.
        }
        
        public boolean isDefault() {
            return true;
        }
    }
    
    /**
     * Null after removeAllValueSets until a default is created again.
     */
    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return defaultValueSetIdentifier;
    }

    /**
     * Run through the list of value sets and generate the java code to run on the
     * controlsimulator to support each of the valuesets
     * @param testFoundationName
     * @param logicBlockName
     * @param interaction
     * @param parentLogicBlock
     */
    public void generateTestSetupCode( String testFoundationName, String logicBlockName,
            TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock )
    {
        // Emitted first so the createValueSet calls that follow, including the one with isDefault
        // true, run against an empty registry.
        final String REMOVE_ALL_VALUE_SETS = "{0}controlProgram.getValueSetLord().removeAllValueSets();\n";
        
        interaction.addString( MessageFormat.format( REMOVE_ALL_VALUE_SETS, interaction.getLineIndentionString() ) );
        
        // Placeholders are used out of order: {4}, {6} and {7} are language, country and variant,
        // and {5} is the metric flag. For example, a default set named Default with locale en_US
        // and no metric flag yields defaultValueSetIdentifier = ...createValueSet( "Default",
        // true, controlProgram, new Locale( "en", "US", "" ), false ).
        final String CREATE_VALUE_SET =
            "{0}ValueSetIdentifier {1} = controlProgram.getValueSetLord().createValueSet( " +
            "\"{2}\", {3}, controlProgram, new Locale( \"{4}\", \"{6}\", \"{7}\" ), {5} );\n";
        
        // Iterates a copy of the list, so sets are written in the order they were added, with the
        // default first when the constructor created it.
        Iterator<ValueSetIdentifier> iter = getValueSetIdentifiers().iterator();
        while ( iter.hasNext() ) 
        {
            ValueSetIdentifier valueSetIdentifier = iter.next();
            
            String[] arguments = new String[8];
            arguments[0] = interaction.getLineIndentionString();
            arguments[1] = getTestValueSetIdentifierVariableName( valueSetIdentifier, interaction );
            arguments[2] = valueSetIdentifier.getName();
            arguments[3] = Boolean.toString( valueSetIdentifier.isDefault() );
            arguments[4] = valueSetIdentifier.getLocale().getLanguage();
            arguments[5] = Boolean.toString( valueSetIdentifier.isMetric() );
            arguments[6] = valueSetIdentifier.getLocale().getCountry();
            arguments[7] = valueSetIdentifier.getLocale().getVariant();

            String message = MessageFormat.format( CREATE_VALUE_SET, (Object[]) arguments );
            
            interaction.addString( message );            
        }
        interaction.addString( "\n" );
    }
    
    
    private String getTestValueSetIdentifierVariableName( ValueSetIdentifier valueSetIdentifier,
            TestSetupGenerator.GeneratorInteraction interaction )
    {  
        String name;
        // The default always gets a fixed variable name; other sets use their name plus a suffix,
        // passed through RefName.createUserReferenceName.
        if ( valueSetIdentifier.isDefault() )
            name = "defaultValueSetIdentifier";
        else
        {
            name = valueSetIdentifier.getName() + "ValueSetIdentifier";
            name = RefName.createUserReferenceName( name, 0 );
        }
        
        // Records the name against this identifier in the interaction before returning it.
        interaction.setVariableName( valueSetIdentifier, name );
        return name;
    }

	public void updateFonts() {
		
		// Setting each locale to its current value rebuilds its LanguageInfo through the
		// correlator; the default is also in the list, so the loop refreshes it a second time.
		defaultValueSetIdentifier.setLocale(defaultValueSetIdentifier.getLocale());
		for ( ValueSetIdentifier pid : valueSetIdentifiers ) {
			pid.setLocale(pid.getLocale());
		}
	}
}
