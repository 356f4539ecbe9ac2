/*
 * Builds undo/redo tokens from before and after snapshots of a view, registers them with the
 * view's undo/redo director, and makes those snapshots through a SnapshotFactory built from the
 * librarian and serialization director given at construction. Callers take a snapshot, change the
 * view, take a second snapshot and pass both to an actuate overload. A registered token is
 * followed by a viewChange notification that names this actuator as the source. The typed overload
 * is gated on the view's undo/redo flag, while the boolean overload is gated on a non-null before
 * snapshot. Every takeSnapshot overload ends in the list form.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.undoredo.SnapshotFactory;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.undoredo.UndoRedoTokenBasic;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.Nullable;

public class TokenActuator extends ActuatorAbstract {

	private ModificationObservable modificationObservable;
    private SnapshotFactory snapshotFactory;
    private LanguageInfo languageInfo;
    public String getTitleResourceKey() {
		return null;
	}
	public ImageIcon getIcon() {
		return null;
	}


	/**
	 * Only the four-argument constructor sets up the observable, the language info and the
	 * snapshot factory, so this constructor refuses to build an instance at all.
	 */
	public TokenActuator() {
		throw new RuntimeException("Cannot instantiate default constructor for this class!");
	}

   public TokenActuator(ViewLibrarian viewLibrarian,
                        ModificationObservable modificationObservable,
                        SerializationDirector serializerDirector,
                        LanguageInfo languageInfo) {
        this.modificationObservable = modificationObservable;
        this.languageInfo = languageInfo;

        // The factory is the only snapshot source here; every takeSnapshot and getSnapshot call
        // delegates to it.
        this.snapshotFactory = new SnapshotFactory(viewLibrarian, serializerDirector);
    }


	/**
	 * Returns null and records nothing when the view has undo/redo disabled. Otherwise the token
	 * carries tokenType, and it is registered with the director before observers hear of the
	 * change.
	 */
	public UndoRedoToken actuate(Snapshot beforeState, Snapshot afterState, View view, EntityModificationHint hint, int tokenType, String descriptorKey){
        if (view.isUndoRedoEnabled()){
            UndoRedoToken token = new UndoRedoTokenBasic(beforeState, afterState, view, descriptorKey, tokenType);
            view.getUndoRedoDirector().addUndo(token, languageInfo);
            modificationObservable.viewChange(view, this);
            return token;
        }
        return null;
    }

   /**
    * Returns null whenever beforeState is null, whatever the flag says. With addToUndoRedoDirector
    * false, the token is still built and returned, but it is neither registered nor announced, so
    * the caller decides what happens to it.
    */
   public UndoRedoToken actuate(Snapshot beforeState, Snapshot afterState, View view, EntityModificationHint hint, boolean addToUndoRedoDirector, String descriptorKey){

        if (beforeState != null){
            UndoRedoToken token = new UndoRedoTokenBasic(beforeState, afterState, view, descriptorKey);
            if (addToUndoRedoDirector) {
                view.getUndoRedoDirector().addUndo(token, languageInfo);
                modificationObservable.viewChange(view, this);
            }
            return token;
        }
        return null;
    }

    /**
     * Always asks for registration, by forwarding with addToUndoRedoDirector set to true.
     */
    public UndoRedoToken actuate(Snapshot beforeState, Snapshot afterState, View view, EntityModificationHint hint, String descriptorKey){
        return actuate(beforeState, afterState, view, hint, true, descriptorKey);
    }

    public Snapshot takeSnapshot(View view, @Nullable List snapshotObjectsOfInterest){
        return snapshotFactory.takeSnapshot(view, snapshotObjectsOfInterest);
    }

    public Snapshot takeSnapshot(View view, Object snapshotObjectOfInterest) {
        // Wraps the single object in a one-element list, so it goes down the same factory path as
        // the list overload.
        ArrayList objectsToSnapshot = new ArrayList(1);
        objectsToSnapshot.add(snapshotObjectOfInterest);
        return takeSnapshot(view, objectsToSnapshot);
    }


    // Snapshots the objects the view reports as its snapshot objects
    public Snapshot takeSnapshot(View view){
        List entitiesToSnapShot = view.getSnapshotObjects();
        return takeSnapshot(view, entitiesToSnapShot);
    }

    /**
     * Reads a snapshot through the factory from the given zip file and prefaceName, rather than
     * capturing the live view.
     */
    public Snapshot getSnapshot(View view, ZipFile zipFile, String prefaceName){
        return snapshotFactory.getSnapshot(view, zipFile, prefaceName);
    }

}
