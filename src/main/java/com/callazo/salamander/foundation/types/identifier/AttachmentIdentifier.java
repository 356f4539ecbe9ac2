/*
 * Lists the single attachment identifier and works out which identifiers one equipment
 * definition's attachments take and which are still free. Both lookups walk the definition's
 * attachment list. The unused lookup starts from every constant and strikes out each one that is
 * taken. String checks match the constant name.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AttachmentIdentifier {

	/**
	 * This is the only constant, so getUnusedIdentifiers returns either [base] or an empty list.
	 */
	base("base");

	private String displayName;

	private AttachmentIdentifier(String displayName) {
		this.displayName = displayName;
	}

	public static List<AttachmentIdentifier> getAll() {
		// Arrays.asList gives a fixed-size list over a new values() array, so a caller that
		// removes from it must copy it first, as getUnusedIdentifiers does.
		return Arrays.asList(AttachmentIdentifier.values());
	}

	public static List<AttachmentIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
		List<AttachmentIdentifier> attachmentIdentifiers = new ArrayList<>();
		List<AttachmentDef> attachmentDefs = equipmentDef.getAttachments();
		// Keeps the attachment order and any repeats, and an equipment with no attachments yields
		// an empty list.
		for (AttachmentDef attachmentDef:attachmentDefs) {
			attachmentIdentifiers.add(attachmentDef.getIdentifier());
		}
		return attachmentIdentifiers;
	}

	public static List<AttachmentIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
		/*
			This will get all possible identifiers for this type, and remove the used ones
			to get the list of unused identifiers.
		*/
		List<AttachmentIdentifier> unusedIdentifiers = new ArrayList<>(getAll());
		List<AttachmentDef> equipmentAttachments = equipmentDef.getAttachments();
		for (AttachmentDef attachmentDef:equipmentAttachments) {
			// List.remove drops only the first match, and an identifier that is not in the list
			// leaves it unchanged.
			unusedIdentifiers.remove(attachmentDef.getIdentifier());
		}
		return unusedIdentifiers;
	}

	public static boolean isIdentifierSupported(String identifierAsString) {
		List<AttachmentIdentifier> identifiers = getAll();
		for (AttachmentIdentifier identifier:identifiers) {
			// Compares with the constant name from toString, not the display name, and the match
			// is case-sensitive, so "base" matches and "Base" does not.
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
