/*
 * Reports which bacview file identifiers an equipment definition already uses and which of the
 * constants remain. Both lookups read the definition's bacview file list. The unused result is a
 * copy of all constants with each used identifier removed. Text input is accepted only when it
 * spells a constant name exactly.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BacviewFileIdentifier {

	/**
	 * With one constant, an equipment that has any bacview file using base leaves nothing unused.
	 */
	base("base");

	private String displayName;

	BacviewFileIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<BacviewFileIdentifier> getAll() {
		// The fixed-size list from Arrays.asList rejects removal, which is why
		// getUnusedIdentifiers copies it into an ArrayList.
		return Arrays.asList(BacviewFileIdentifier.values());
	}

	public static List<BacviewFileIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<BacviewFileIdentifier> bacviewIdentifiers = new ArrayList<>();
		List<BacviewFileDef> bacviewFileDefs = equipmentDef.getBacviewFiles();
		// Returns one entry per file in list order, so duplicates stay and an empty file list
		// gives an empty result.
		for (BacviewFileDef bacviewFileDef:bacviewFileDefs) {
			bacviewIdentifiers.add(bacviewFileDef.getIdentifier());
		}
		return bacviewIdentifiers;
	}

	public static List<BacviewFileIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<BacviewFileIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<BacviewFileDef> bacviewFileDefs = equipmentDef.getBacviewFiles();
		for (BacviewFileDef bacviewFileDef:bacviewFileDefs) {
			// Each pass removes at most one entry, so two files sharing base still empty the list
			// only once.
			unusedIdentifiers.remove(bacviewFileDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<BacviewFileIdentifier> identifiers = getAll();
		for (BacviewFileIdentifier identifier:identifiers) {
			// toString here is the enum name, so "base" is supported while any other spelling or
			// case returns false.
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
