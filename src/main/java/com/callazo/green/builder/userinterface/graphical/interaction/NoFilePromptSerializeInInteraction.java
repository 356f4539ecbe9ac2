package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.io.File;
import java.io.Serializable;

/**
 * Most implementers of the SerializeInInteraction prompt the user to pick
 * which file they want to open.  This class gives you a really
 * easy way to read in a file without having to display a full-blown file chooser dialog.
 */
public class NoFilePromptSerializeInInteraction implements SerializationDirector.SerializeInInteraction, Serializable, Cloneable {
	/**
	 * The file is fixed at construction; promptForFile returns it, even when null, without showing
	 * any chooser.
	 */
	private File selectedFile;

	public NoFilePromptSerializeInInteraction(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	/**
	 * Locked, mismatch and invalid-view notices are dropped silently, so a failed open gives the
	 * user no message.
	 */
	public void informUserOfLockedView(String message) {

	}


	public boolean nameViewFile() {
		return true;
	}

	public void entityAdded(Entity entity) {
	}

	public boolean readAttachmentInfo() {
		return true;
	}

	public void informUserOfVersionMismatch(int versionMismatchType) {
	}

	public boolean allowMultipleCopiesOfViews() {
		return false;
	}

	public boolean isForInternalUse() {
		return false;
	}


	public File promptForFile() {
		return selectedFile;
	}

	public void informUserOfInvalidView(String message) {
	}

	public boolean respectPermissionsOnFileOpen() {
		return true;
	}
}
