package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum PointListIdentifier {

	base("base");

	private String displayName;

	PointListIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<PointListIdentifier> getAll() {
		return Arrays.asList(PointListIdentifier.values());
	}

	/**
	 * An ICE has at most one point list, so at most one identifier is removed.
	 */
	public static List<PointListIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<PointListIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		PointListDef pointListDef = iceDef.getPointList();
		// With no point list, every identifier is reported unused.
		if (pointListDef != null) {
			unusedIdentifiers.remove(pointListDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<PointListIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<PointListIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		PointListDef pointListDef = optionDef.getPointListDef();
		if (pointListDef != null) {
			unusedIdentifiers.remove(pointListDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	/**
	 * Matches constant names only; null gives false.
	 */
	public static boolean isIdentifierSupported(String identifierAsString) {
		List<PointListIdentifier> identifiers = getAll();
		for (PointListIdentifier identifier:identifiers) {
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Declaration order decides: the highest ordinal wins, so new constants go at the end. Returns
	 * null for an empty collection.
	 */
	public static PointListIdentifier whichIsLatest(Collection<PointListIdentifier> identifiers) {
		PointListIdentifier latest = null;
		for (PointListIdentifier current:identifiers) {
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
