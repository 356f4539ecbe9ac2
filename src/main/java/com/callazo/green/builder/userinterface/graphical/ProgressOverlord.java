package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ProgressUpdate;

import java.util.List;
import java.util.Vector;

/** Tracks the progress updates created for a master ProgressUpdate. */
public class ProgressOverlord {
	/**
	 * One entry per live update from addProgress until removeProgress is called for it.
	 */
	private List progression = new Vector();
	private ProgressUpdate masterUpdate = null;

	/**
	 * Must be called before addProgress, or the new updates are created with a null master.
	 */
	public void initialize( ProgressUpdate masterUpdate ) {
		this.masterUpdate = masterUpdate;
	}

	/** Construct a progress update associated with this overlord.  */
	public LengthyOperationProgressUpdate addProgress() {
		LengthyOperationProgressUpdateEx instance = new LengthyOperationProgressUpdateEx( this, masterUpdate );
		progression.add( instance );
		return instance;
	}

	/** Remove a progress update associated with this overlord.  */
	void removeProgress( LengthyOperationProgressUpdateEx progress ) {
		// Removing an update that is not listed does nothing.
		progression.remove( progress );
	}
	
	/** If false, then all progress updates associated with this overlord have finished.  */
	public boolean hasMoreProgress() {
		// False also before any addProgress call, not only after all updates finish.
		return !progression.isEmpty();
	}
}
