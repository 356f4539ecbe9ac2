/*
 * Names graphic identifiers, each with a display label and a view-type flag, and finds which of
 * them an equipment, ICE or option definition leaves unused. The three public unused lookups all
 * pass their definition's graphic list to one private helper. whichIsLatest ranks the constants by
 * declaration order, and getGraphicTypeIdentifiers filters on the flag.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum GraphicIdentifier {

	/**
	 * Declaration order sets ordinals 0 to 4, which whichIsLatest treats as oldest to newest, so
	 * reordering these changes its answers.
	 */
	base("version 3", false),
	version4("Standard", false),
	advanced("Advanced", false),
	expressArea("i-Vu", true),
	graphic("WebCTRL", true);

	private String displayName;
	/**
	 * Returned by isGraphicType; it is true only for expressArea and graphic.
	 */
	private boolean isViewType;

	GraphicIdentifier(String displayName, boolean isViewType) {
		this.displayName = displayName;
		this.isViewType = isViewType;
	}

	public static List<GraphicIdentifier> getAll() {
		return Arrays.asList(GraphicIdentifier.values());
	}

	public static List<GraphicIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<GraphicIdentifier> graphicIdentifiers = new ArrayList<>();
		List<GraphicDef> graphicDefs = equipmentDef.getGraphics();
		for (GraphicDef graphicDef:graphicDefs) {
			graphicIdentifiers.add(graphicDef.getIdentifier());
		}
		return graphicIdentifiers;
	}

	public static List<GraphicIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		// Uses getGraphics here, while ICE and option definitions supply their list through
		// getGraphicDefs.
		return getUnusedIdentifiers(equipmentDef.getGraphics());
	}

	public static List<GraphicIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
		return getUnusedIdentifiers(iceDef.getGraphicDefs());
	}

	public static List<GraphicIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
		return getUnusedIdentifiers(optionDef.getGraphicDefs());
	}

	private static List<GraphicIdentifier> getUnusedIdentifiers(List<GraphicDef> graphicDefs) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<GraphicIdentifier> identifiers = new ArrayList<>(getAll());
		for (GraphicDef graphicDef:graphicDefs) {
			// Removing each used identifier once means a definition using base and advanced leaves
			// version4, expressArea and graphic.
			identifiers.remove(graphicDef.getIdentifier());
		}
		return identifiers;
	}

	public static List<GraphicIdentifier> getGraphicTypeIdentifiers() {
		List<GraphicIdentifier> identifiers = new ArrayList<>();
		for (GraphicIdentifier identifier:getAll()) {
			// Returns [expressArea, graphic] in declaration order.
			if (identifier.isGraphicType()) {
				identifiers.add(identifier);
			}
		}
		return identifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<GraphicIdentifier> identifiers = getAll();
		for (GraphicIdentifier identifier:identifiers) {
			// Matches the constant name, not the display label, so "version4" is supported but
			// "Standard" is not.
			if (identifier.toString().equals(identifierAsString)) {
				return true;
			}
		}
		return false;
	}

	public static GraphicIdentifier whichIsLatest(Collection<GraphicIdentifier> identifiers) {
		GraphicIdentifier latest = null;
		for (GraphicIdentifier current:identifiers) {
			// For {base, advanced}, base (ordinal 0) is replaced by advanced (ordinal 2), and an
			// empty collection returns null.
			if (latest == null || current.ordinal() > latest.ordinal()) {
				latest = current;
			}
		}
		return latest;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isGraphicType() {
		return isViewType;
	}

}
