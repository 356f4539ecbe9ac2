package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the receptacle of a multiblock IO point.
 */
public class MultiblockIOPointReceptacle extends ReceptacleInstance {
	/**
	 * Null until setMultiblockReceptacle is called; the constructor leaves it unset, so callers of
	 * the getter must allow for null.
	 */
	private MultiblockReceptacle multiblockReceptacle;


	/**
	 * Constructs this MultiblockIOPointReceptacle object.
	 * @param microblock - the microblock that contains this object.
	 * @param definition - the definition of this object.
	 */
	public MultiblockIOPointReceptacle( MultiblockIOPoint microblock, MultiblockIOPointReceptacleDefinition definition ) {
		super(microblock, definition);
	}

	/**
	 * Gets the multiblock receptacle of this.
	 * @return - the multiblock receptacle of this.
	 */
	public MultiblockReceptacle getMultiblockReceptacle() {
		return multiblockReceptacle;
	}
	
	/**
	 * Sets the multiblock receptacle of this.
	 * @param multiblockReceptacle - the multiblock receptacle of this.
	 */
	void setMultiblockReceptacle(MultiblockReceptacle multiblockReceptacle) {
		this.multiblockReceptacle = multiblockReceptacle;
	}

	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		// Collects every override value set just to read the first one, so this walks all
		// overrides on each call to toString.
		ValueSetLocaleInfo valueSetLocaleInfoForDebugPurposes = getValueSetLocaleInfo();
		Path displayNamePath = getMicroblock().getWellKnownPropertyXPath( WellKnownPropertyConstants.DISPLAY_NAME );
		// Uses the first value set met among the overrides; if the microblock has no overrides,
		// no display name is read and it stays null.
		String displayName = valueSetLocaleInfoForDebugPurposes.getValueSetIdentifiers().hasNext()
				? getMicroblock().getPropertyValue( displayNamePath, valueSetLocaleInfoForDebugPurposes.getCurrentValueSetIdentifier() )
				: null;
		
		
		buffer.append( "Multiblock IO Point Receptacle. Microblock: '" + displayName + "'. " +  getIndex() + ", " + definition.getType().toString() + ", " + (definition.isInput() ? "input" : "output" ) );
		buffer.append( " , " + definition.getName() );
		Point location = getLocation();
		buffer.append( " \nAbsolute Location: (" + location.x + ", " + location.y + ")" );
		buffer.append( " \nOffset: (" + getOffset().x + ", " + getOffset().y + ")" );
		
		return buffer.toString();
	}
	
	
	/**
	 * A class that contains the current value set identifier and locale for a multiblock IO point.<br>
	 * It also contains the value set identifiers and locales for all overrides for that IO point.
	 */
	public class ValueSetLocaleInfo {
		/**
		 * Index 0 is treated as the current locale; the list holds no duplicates and keeps the
		 * order in which the overrides were visited.
		 */
		List<Locale> locales;
		/**
		 * Index 0 is treated as the current value set identifier; the list holds no duplicates and
		 * keeps visit order.
		 */
		List<ValueSetIdentifier> valueSetIdentifiers;
		
		
		
		/**
		 * Constructs this ValueSetLocaleInfo object.
		 * @param locales - the locales of the overrides.
		 * @param valueSetIdentifiers - the value set identifiers of the overrides.
		 */
		public ValueSetLocaleInfo( List<Locale> locales, List<ValueSetIdentifier> valueSetIdentifiers ) {
			this.locales = locales;
			this.valueSetIdentifiers = valueSetIdentifiers;
		}

		/**
		 * Gets the current locale for this.
		 * @return - the current locale for this.
		 */
		public Locale getCurrentLocale() {
			// Throws IndexOutOfBoundsException when no override was visited, because the list is
			// then empty.
			return locales.get( 0 );
		}
		
		/**
		 * Gets the current value set identifier for this.
		 * @return - the current value set identifier for this.
		 */
		public ValueSetIdentifier getCurrentValueSetIdentifier() {
			// Throws IndexOutOfBoundsException when no override was visited, because the list is
			// then empty.
			return valueSetIdentifiers.get( 0 );
		}
		
		/**
		 * Gets an iterator over the locales for the overrides. <b>Do not modify the list over which this iterator iterates!</b>
		 * @return - an iterator over the locales for the overrides. <b>Do not modify the list over which this iterator iterates!</b>
		 */
		public Iterator<Locale> getLocales() {
			// The iterator reads the list this object holds, so changing the list through
			// iterator.remove changes this object.
			return locales.iterator();
		}
		
		/**
		 * Gets an iterator over the value set identifiers for the overrides. <b>Do not modify the list over which this iterator iterates!</b>
		 * @return - an iterator over the value set identifiers for the overrides. <b>Do not modify the list over which this iterator iterates!</b>
		 */
		public Iterator<ValueSetIdentifier> getValueSetIdentifiers() {
			return valueSetIdentifiers.iterator();
		}
	}
	
	
	/**
	 * Gets the value set locale information for this.
	 * @return - the value set locale information for this.
	 */
	public ValueSetLocaleInfo getValueSetLocaleInfo() {
		// These lists are final so the anonymous visitor can add to them.
		final List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>();
		final List<Locale> locales = new ArrayList<Locale>();
		
		getMicroblock().visitOverrides(
				new Microblock.OverrideVisitor() {
					@Override
					public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value) {
						// One value set can own many overridden properties, so the visitor sees it
						// once per property; the contains check keeps each one only once.
						if( !valueSetIdentifiers.contains( valueSetIdentifier ) ) {
							valueSetIdentifiers.add( valueSetIdentifier );
						}
						// Different value sets can share a locale, so locales are deduplicated on
						// their own. Order follows first sight. For example, overrides in sets
						// A(en), A(en), B(en), C(fr) give identifiers [A, B, C] and locales [en,
						// fr].
						if( !locales.contains( valueSetIdentifier.getLanguageInfo().getLocale() ) ) {
							locales.add( valueSetIdentifier.getLanguageInfo().getLocale() );
						}
					}
				}
		);
		
		return new ValueSetLocaleInfo( locales, valueSetIdentifiers );
	}
}
