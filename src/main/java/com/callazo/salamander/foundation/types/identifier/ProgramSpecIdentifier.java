package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum ProgramSpecIdentifier {

	base("base");

	private String displayName;

	ProgramSpecIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<ProgramSpecIdentifier> getAll() {
		return Arrays.asList(ProgramSpecIdentifier.values());
	}

	/**
	 * An ICE holds at most one program spec, so at most one identifier is removed.
	 */
	public static List<ProgramSpecIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<ProgramSpecIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		ProgramSpecDef programSpecDef = iceDef.getProgramSpecDef();
		// A missing program spec leaves all identifiers unused.
		if (programSpecDef != null) {
			unusedIdentifiers.remove(programSpecDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<ProgramSpecIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<ProgramSpecIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		ProgramSpecDef programSpecDef = optionDef.getProgramSpecDef();
		if (programSpecDef != null) {
			unusedIdentifiers.remove(programSpecDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	/**
	 * Compares constant names, not display names; null returns false.
	 */
	public static boolean isIdentifierSupported(String identifierAsString) {
		List<ProgramSpecIdentifier> identifiers = getAll();
		for (ProgramSpecIdentifier identifier:identifiers) {
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The highest ordinal counts as latest, so new constants must be appended in order; an empty
	 * collection returns null.
	 */
	public static ProgramSpecIdentifier whichIsLatest(Collection<ProgramSpecIdentifier> identifiers) {
		ProgramSpecIdentifier latest = null;
		for (ProgramSpecIdentifier current:identifiers) {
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
