/*
 * Tracks configuration text identifiers for ICE and option definitions, each of which holds at
 * most one configuration text. An unused lookup returns every constant minus the one the
 * definition holds. A text check accepts exact constant names. whichIsLatest picks the identifier
 * declared last, so the declaration order of the constants is the version order.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum ConfigurationTextIdentifier {

	/**
	 * Adding constants below this one makes them count as later in whichIsLatest.
	 */
	base("base");

	private String displayName;

	ConfigurationTextIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<ConfigurationTextIdentifier> getAll() {
		// This list cannot be resized, so it is copied before any removal.
		return Arrays.asList(ConfigurationTextIdentifier.values());
	}

	public static List<ConfigurationTextIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<ConfigurationTextIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		ConfigurationTextDef configurationTextDef = iceDef.getConfigurationTextDef();
		// A definition without configuration text leaves every identifier unused; with base set
		// the result is empty.
		if (configurationTextDef != null) {
			unusedIdentifiers.remove(configurationTextDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<ConfigurationTextIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<ConfigurationTextIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		ConfigurationTextDef configurationTextDef = optionDef.getConfigurationTextDef();
		// Same rule for options: a null text keeps all constants, otherwise its identifier is
		// struck out once.
		if (configurationTextDef != null) {
			unusedIdentifiers.remove(configurationTextDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<ConfigurationTextIdentifier> identifiers = getAll();
		for (ConfigurationTextIdentifier identifier:identifiers) {
			// Matches the constant name returned by toString, exactly and case-sensitively, not
			// the display name.
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	public static ConfigurationTextIdentifier whichIsLatest(Collection<ConfigurationTextIdentifier> identifiers) {
		ConfigurationTextIdentifier latest = null;
		for (ConfigurationTextIdentifier current:identifiers) {
			// Keeps the highest ordinal seen, so an empty collection returns null and the first
			// element seeds the comparison.
			if (latest == null || current.ordinal() > latest.ordinal()) {
				latest = current;
			}
		}
		return latest;
	}

	public String getDisplayName() {
		return displayName;
	}

}
