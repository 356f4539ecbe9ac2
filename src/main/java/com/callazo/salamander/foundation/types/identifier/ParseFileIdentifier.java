/*
 * Works out which parse file identifiers an equipment definition already uses and which remain.
 * Both lookups read the definition's parse file list. The unused lookup copies every constant and
 * removes each one in use. Strings are checked against constant names exactly.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ParseFileIdentifier {

	/**
	 * As the single constant, base is either in the unused list or the list is empty.
	 */
	base("base");

	private String displayName;

	ParseFileIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<ParseFileIdentifier> getAll() {
		// The result wraps a fresh values() array and cannot change size, hence the copy in
		// getUnusedIdentifiers.
		return Arrays.asList(ParseFileIdentifier.values());
	}

	public static List<ParseFileIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<ParseFileIdentifier> parseFileIdentifiers = new ArrayList<>();
		List<ParseFileDef> parseFileDefs = equipmentDef.getParseFiles();
		// Gives one entry per parse file, in list order and with duplicates, and no parse files
		// give an empty list.
		for (ParseFileDef parseFileDef:parseFileDefs) {
			parseFileIdentifiers.add(parseFileDef.getIdentifier());
		}
		return parseFileIdentifiers;
	}

	public static List<ParseFileIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<ParseFileIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<ParseFileDef> parseFileDefs = equipmentDef.getParseFiles();
		for (ParseFileDef parseFileDef:parseFileDefs) {
			// Removes only the first occurrence, and an absent identifier makes this a no-op.
			unusedIdentifiers.remove(parseFileDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<ParseFileIdentifier> identifiers = getAll();
		for (ParseFileIdentifier identifier:identifiers) {
			// toString yields the constant name, so the check is exact and case-sensitive: "base"
			// passes and "BASE" fails.
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

}
