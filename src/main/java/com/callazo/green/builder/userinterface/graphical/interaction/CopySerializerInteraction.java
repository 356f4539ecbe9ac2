/*
 * Directs a view save into a temporary file so that a selection of entities can be copied through
 * that file. When the constructor gets a list, only those entities and their highest-level groups
 * are written; with a null list every entity and group is written. Each prompt that would normally
 * ask the user is answered by a fixed value. The three overwrite and read-only notices throw a
 * RuntimeException carrying the file path instead of showing a dialog.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.permissions.Marker;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CopySerializerInteraction implements SerializationDirector.SerializeOutInteraction {
	private File file;
	private View view;
	private List entities;
	private List groups;

	public File getCopySerializeFile() {
		return file;
	}

	public CopySerializerInteraction(List entities, View view) {
		try {
			// Creates a uniquely named copy*.view file that is removed when the JVM exits; if
			// creation fails the file stays null, and promptForFile then returns null.
			file = File.createTempFile("copy", ".view");
			file.deleteOnExit();
		} catch (IOException e) {
			file = null;
		}

		this.view = view;
		this.entities = entities;
		if (entities != null) {
			// Computed once here. serializeOut(Group) tests membership in this list, while
			// serializeOut(Entity) tests the original selection.
			groups = GroupFacilitator.getHighestLevelEntities(this.entities);
		}

	}

	public View getView() {
		return view;
	}

	public File promptForFile() {
		return file;
	}

	public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file) {
		throw new RuntimeException("Save error on clipboard operation: " + file.getAbsolutePath());
	}

	public void informUserViewIsLockedCannotOverwrite(File file) {
		throw new RuntimeException("Save error on clipboard operation: " + file.getAbsolutePath());
	}

	public void warnUserFileIsReadOnly(File file) {
		throw new RuntimeException("Read Only File for clipboard operation: " + file.getAbsolutePath());
	}

	public boolean shouldModifyFileFormatVersion() {
		return false;
	}

	public boolean nameViewFile() {
		return false;
	}

	public boolean generatePreview() {
		return false;
	}

	public boolean shouldOverwrite(File fileToOverwrite) {
		return true;
	}

	public void notifySaveFailed(File file) {
		System.out.println("copy's save view failed ");
		// Deletes the same temporary file that promptForFile hands out, removing any partial
		// output of the failed copy.
		promptForFile().delete();
	}

	public boolean cleanupUnusedResources() {
		return false;
	}

	public boolean isInternalSerializeOut() {
		return true;
	}

	public boolean shouldCleanupUnusedTraits() {
		return true;
	}

	public boolean shouldWriteLayers() {
		return false;
	}

	public boolean serializeOut(Entity entity) {
		if (entities != null) {
			return entities.contains(entity);
		} else {
			return true;
		}
	}

	public boolean serializeOut(Group group) {
		if (entities != null) {
			return groups.contains(group);
		} else {
			return true;
		}

	}

	public boolean isSaveAs() {
		return false;
	}

	public String getLastEditedByFlag() {
		return "End User";
	}

	public boolean allowOverwriteOfLockedFile() {
		return true;
	}

	public boolean isGeneratedByEquipmentBuilder() {
		return false;
	}

	public void showErrors(ErrorsHolder errorsHolder) {

	}

	public boolean shouldTakeFileOwnership(Marker currentMarker) {
		return false;
	}
}
