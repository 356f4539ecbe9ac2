package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum LogicIdentifier {

	base("base");

	private String displayName;

	LogicIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<LogicIdentifier> getAll() {
		return Arrays.asList(LogicIdentifier.values());
	}

	/**
	 * One entry per logic definition on the equipment, duplicates kept.
	 */
	public static List<LogicIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<LogicIdentifier> logicIdentifiers = new ArrayList<>();
		List<LogicDef> logicDefs = equipmentDef.getLogics();
		for (LogicDef logicDef:logicDefs) {
			logicIdentifiers.add(logicDef.getIdentifier());
		}
		return logicIdentifiers;
	}

	public static List<LogicIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<LogicIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<LogicDef> logicDefs = equipmentDef.getLogics();
		for (LogicDef logicDef:logicDefs) {
			unusedIdentifiers.remove(logicDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	/**
	 * An ICE carries a single logic definition rather than a list, so at most one identifier is
	 * removed.
	 */
	public static List<LogicIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<LogicIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		LogicDef logicDef = iceDef.getLogic();
		// A missing logic leaves all identifiers unused.
		if (logicDef != null) {
			unusedIdentifiers.remove(logicDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static List<LogicIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<LogicIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		// Options use getLogicDef while ICE uses getLogic; both yield a single, possibly null,
		// definition.
		LogicDef logicDef = optionDef.getLogicDef();
		if (logicDef != null) {
			unusedIdentifiers.remove(logicDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	/**
	 * Matches constant names, not display names; null returns false.
	 */
	public static boolean isIdentifierSupported(String identifierAsString) {
		List<LogicIdentifier> identifiers = getAll();
		for (LogicIdentifier identifier:identifiers) {
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the constant with the highest ordinal, so new constants must be appended in order; an
	 * empty collection gives null.
	 */
	public static LogicIdentifier whichIsLatest(Collection<LogicIdentifier> identifiers) {
		LogicIdentifier latest = null;
		for (LogicIdentifier current:identifiers) {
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
