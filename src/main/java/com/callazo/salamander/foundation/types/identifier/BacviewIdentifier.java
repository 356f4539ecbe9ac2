package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BacviewIdentifier {

	base("base");

	private String displayName;

	BacviewIdentifier(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Fixed-size list over values(); the unused-identifier methods wrap it in an ArrayList so
	 * remove works.
	 */
	public static List<BacviewIdentifier> getAll() {
		return Arrays.asList(BacviewIdentifier.values());
	}

	/**
	 * One entry per BACview text definition, duplicates kept, order follows the equipment's list.
	 */
	public static List<BacviewIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<>();
		List<BacviewTextDef> bacviewTextDefs = equipmentDef.getBacviews();
		for (BacviewTextDef bacviewTextDef:bacviewTextDefs) {
			bacviewIdentifiers.add(bacviewTextDef.getIdentifier());
		}
		return bacviewIdentifiers;
	}

	/**
	 * Overloads for equipment, ICE and option differ only in where the BACview text list comes
	 * from.
	 */
	public static List<BacviewIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<BacviewIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<BacviewTextDef> bacviewTextDefs = equipmentDef.getBacviews();
		for (BacviewTextDef bacviewTextDef:bacviewTextDefs) {
			// Each constant occurs once in the copy, so repeated identifiers in the definitions
			// are removed once and then ignored.
			unusedIdentifiers.remove(bacviewTextDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<BacviewIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<BacviewIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		// Unlike the configuration text and logic lookups, this side holds a list, so no null
		// check is made on a single def.
		List<BacviewTextDef> bacviewTextDefs = iceDef.getBacviews();
		for (BacviewTextDef bacviewTextDef:bacviewTextDefs) {
			unusedIdentifiers.remove(bacviewTextDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<BacviewIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<BacviewIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<BacviewTextDef> bacviewTextDefs = optionDef.getBacviews();
		for (BacviewTextDef bacviewTextDef:bacviewTextDefs) {
			unusedIdentifiers.remove(bacviewTextDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	/**
	 * Checks the constant name, not the display name; a null argument returns false.
	 */
	public static boolean isIdentifierSupported(String identifierAsString) {
		List<BacviewIdentifier> identifiers = getAll();
		for (BacviewIdentifier identifier:identifiers) {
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
