/*
 * Gives the equipment touch identifiers an equipment definition already uses and those it could
 * still add. It walks the definition's touch list in both lookups. The unused list begins as a
 * copy of every constant, and each used identifier is taken away. Text checks match constant names
 * only.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum EquipmentTouchIdentifier {

	/**
	 * A single constant means the unused list holds base until some touch uses it.
	 */
	base("base");

	private String displayName;

	private EquipmentTouchIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<EquipmentTouchIdentifier> getAll() {
		// Arrays.asList returns a fixed-size view, so removal needs the ArrayList copy made in
		// getUnusedIdentifiers.
		return Arrays.asList(EquipmentTouchIdentifier.values());
	}

	public static List<EquipmentTouchIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<EquipmentTouchIdentifier> equipmentTouchIdentifiers = new ArrayList<>();
		List<EquipmentTouchDef> equipmentTouchDefs = equipmentDef.getEquipmentTouches();
		// Adds one identifier per touch definition in order, keeping duplicates, and an empty
		// touch list gives an empty result.
		for (EquipmentTouchDef equipmentTouchDef:equipmentTouchDefs) {
			equipmentTouchIdentifiers.add(equipmentTouchDef.getIdentifier());
		}
		return equipmentTouchIdentifiers;
	}

	public static List<EquipmentTouchIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<EquipmentTouchIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<EquipmentTouchDef> equipmentTouchDefs = equipmentDef.getEquipmentTouches();
		for (EquipmentTouchDef equipmentTouchDef:equipmentTouchDefs) {
			// Only the first match is removed, and an identifier already gone is ignored.
			unusedIdentifiers.remove(equipmentTouchDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<EquipmentTouchIdentifier> identifiers = getAll();
		for (EquipmentTouchIdentifier identifier:identifiers) {
			// Uses the enum name from toString, so only the exact text "base" returns true.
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
