package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A captured state of a view that can be written to and read back from a zip file and used to
 * rebuild a view for undo or redo.
 */
public interface Snapshot
{
	/**
	 * Once frozen, a snapshot is treated as final; isSnapshotFrozen reports this state.
	 */
	public void freezeSnapshot();
	public boolean isSnapshotFrozen();

	/**
	 * Attribute, entry and extension names shared by implementations when writing snapshot
	 * content.
	 */
	static final String VALUE = "value";
	static final String SNAPSHOT_XML = "snapshot.xml";
	static final String IMAGE_EXTENSION = ".png";

	/**
	 * Serializes the instance data and content for a view.
	 *
	 * @param osZip out-stream to write the snapshot into.
	 * @param optionalName name the snapshot entries are stored under.
	 */
	public void toDisk(ZipOutputStream osZip, String optionalName);

    /**
     * De-serializes the instance data and content for a view.
     *
     * @param zipFile the zip file containing data of the view.
     * @param optionalName name the snapshot entries are stored under.
     */
	public void fromDisk(ZipFile zipFile, String optionalName, Serializer tokenActuator);


	/**
	 * Builds new object from the supplied view with a snapshot being
	 * reverted to.
	 * @param view the view we want a reverted view out of.
	 * @return new view.
	 */
	public View buildSnapshotView(ViewLibrarian librarian, View view);


}
