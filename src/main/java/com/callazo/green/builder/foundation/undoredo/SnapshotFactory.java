/*
 * Chooses the Snapshot implementation for a view. takeSnapshot captures the view's current state,
 * and getSnapshot reads a stored snapshot back from a zip file. Both methods test the view's class
 * in a fixed order and throw a RuntimeException for any class they do not cover. Serializers come
 * from the SerializationDirector for each view, while the touch-view transformer is fetched lazily
 * and kept in a field.
 */
package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.undoredo.bacview.BacviewViewSnapshot;
import com.callazo.green.builder.foundation.undoredo.graphic.GraphicViewSnapshot;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.foundation.view.express.ExpressControllerView;
import com.callazo.viewbuilder.touchview.foundation.TouchViewSnapshot;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewUndoRedoTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.util.List;
import java.util.zip.ZipFile;

public class SnapshotFactory
{
	private SerializationDirector serializationDirector;
	private ViewLibrarian viewLibrarian;
	/**
	 * Stays null until the first touch-view snapshot is needed, so read it through
	 * touchViewUndoRedoTransformer() rather than directly.
	 */
	private TouchViewUndoRedoTransformer touchViewUndoRedoTransformer = null;

	public SnapshotFactory(ViewLibrarian viewLibrarian, SerializationDirector serializationDirector)
	{
		this.viewLibrarian = viewLibrarian;
		this.serializationDirector = serializationDirector;
	}

	/**
	 * Takes snapshots as apposed to getting them.
	 */
	public Snapshot takeSnapshot(View view, List objectsOfInterest)
	{
		// Views with undo/redo turned off get no snapshot at all, so callers must handle a null
		// result.
		if (view.isUndoRedoEnabled())	
		{
			// Uses exact class equality, so a subclass of GraphicView or ExpressAreaView does not
			// match here and falls through to the instanceof tests or to the exception.
			if (view.getClass() == GraphicView.class)
				return new GraphicViewSnapshot(view, objectsOfInterest, serializationDirector.getSerializer(view));
			if (view.getClass() == ExpressAreaView.class)
				return new GraphicViewSnapshot(view, objectsOfInterest, serializationDirector.getSerializer(view));
			if (view instanceof BacviewView)
				return new BacviewViewSnapshot(viewLibrarian, (BacviewView) view, objectsOfInterest, 
								serializationDirector.getSerializer(view));
			if (view instanceof TouchViewAdapter)
				return new TouchViewSnapshot(viewLibrarian, (TouchViewAdapter)view, objectsOfInterest, touchViewUndoRedoTransformer());
			throw new RuntimeException("'" + view.getClass().getName()
							+ "' view class needs a snapshot type entered in the SnapshotFactory. ");
		}
		else
			return null;
	}
		
	public Snapshot getSnapshot(View view, ZipFile zipFile, String entryNameStartsWith)
	{
		if (view.getClass() == GraphicView.class
			|| view.getClass() == ExpressAreaView.class
			|| view.getClass() == ExpressControllerView.class)
		{
			// The restored graphic snapshot is returned only when isValid reports true, and null
			// otherwise; the Bacview and touch-view branches below return their snapshot without
			// that check.
			GraphicViewSnapshot snapshot = new GraphicViewSnapshot(zipFile, entryNameStartsWith, serializationDirector.getSerializer(view));
			if (snapshot.isValid())
				return snapshot;
			else
				return null;
		}
		if (view instanceof BacviewView)
			return new BacviewViewSnapshot(viewLibrarian, (BacviewView) view, zipFile, entryNameStartsWith, serializationDirector.getSerializer(view));
		if(view instanceof TouchViewAdapter)
			return new TouchViewSnapshot(zipFile, entryNameStartsWith,touchViewUndoRedoTransformer());
        throw new RuntimeException("'" + view.getClass().getName()
						+ "' view class needs a snapshot type entered in the SnapshotFactory. ");
	}

	/**
	 * Looks the transformer up in the Spring context on first use and reuses it afterwards, so the
	 * context must be ready before the first touch-view snapshot is taken or read.
	 */
	private TouchViewUndoRedoTransformer touchViewUndoRedoTransformer(){
		if(touchViewUndoRedoTransformer == null)
			touchViewUndoRedoTransformer = Foundation.springContext.getBean(TouchViewUndoRedoTransformer.class);
		return touchViewUndoRedoTransformer;
	}
	
}
