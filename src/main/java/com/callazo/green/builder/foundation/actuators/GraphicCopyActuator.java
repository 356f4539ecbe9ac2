/*
 * Copies entities of a graphic view by serializing them with the SerializationDirector. copy and
 * copyEntities both fill a new EntityClipboard. copyEntities also builds a clipboard view from it
 * and returns that view's controls, so callers get new objects instead of the originals.
 * copyEntityBypassClipboard skips EntityClipboard. It serializes out to the file of a
 * CopySerializerInteraction, reads those bytes, writes them to the file of a
 * PasteSerializerInteraction, and serializes in from there.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.interaction.CopySerializerInteraction;
import com.callazo.green.builder.userinterface.graphical.interaction.PasteSerializerInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deals with creating clipboards for graphic views.
 * Also is used for moving entities between a graphic view and a TouchView clipboard.
 *
 */
public class GraphicCopyActuator extends ActuatorAbstract implements CopyActuator {
    private ModificationObservable modificationObservable;
    private SerializationDirector serializerDirector;
    private EntityModificationHint hint;
    private ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private ViewLibrarian viewLibrarian;


    private GraphicCopyActuator() {}

    public GraphicCopyActuator(ViewLibrarian viewLibrarian, ModificationObservable modificationObservable,
                               SerializationDirector serializerDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        this.viewLibrarian = viewLibrarian;
        this.modificationObservable = modificationObservable;
        this.serializerDirector = serializerDirector;
        this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;

        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    /**
     * Puts a list of Entities onto the clipboard.
     */
    public void copy(List entities, View view) {
        // A new clipboard is made for each call and is not kept in a field.
        EntityClipboard clipboard = new EntityClipboard();
        clipboard.copy(entities, view, serializerDirector);
    }

    /**
     * Make a deep copy of a List of Entities and their children
     * @param entities entities to copy (copyActuator)
     * @param view containing View
     * @return the copied controls
     */
    public List copyEntities(List entities, View view) {
        EntityClipboard clipboard = new EntityClipboard();
        clipboard.copy(entities, view, serializerDirector);
        // The returned list holds the controls of a view rebuilt from the serialized copy,
        // including the copied children.
        View copyView = clipboard.createClipboardView(viewDirector, serializerDirector, languageInfo);
        return copyView.getControls();
    }

    public List copyEntity(Entity entity, View view){
        // Wraps the single entity so it takes the same list path as copyEntities.
        List entityToCopyList = new ArrayList(1);
        entityToCopyList.add(entity);
        return copyEntities(entityToCopyList, view);
    }

    public List copyEntityBypassClipboard(Entity entity, View view) {
        // If either step throws IOException, the stack trace is printed and this list is returned,
        // holding the original entity rather than a copy.
        List entityList = Collections.singletonList(entity);
        try {
            byte[] copiedBytes = getCopiedBytes(entityList, view);
            return getCopiedEntities(copiedBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entityList;
    }

    private byte[] getCopiedBytes(List entityList, View view) throws IOException {
        CopySerializerInteraction csi = new CopySerializerInteraction(entityList, view);
        if(serializerDirector.serializeOut(csi)){
            // The array is sized from the serialized file's length cast to int, and one read call
            // fills it.
            byte copiedBytes[] = new byte[(int) csi.getCopySerializeFile().length()];
            try(FileInputStream fileInStream = new FileInputStream(csi.getCopySerializeFile())){
                fileInStream.read(copiedBytes);
            }
            return copiedBytes;
        } else {
            // Raised when serializeOut reports false, which sends copyEntityBypassClipboard to its
            // fallback.
            throw new IOException("Failed to serialize out during copy");
        }
    }

    private List getCopiedEntities(byte[] copiedBytes) throws IOException {
        PasteSerializerInteraction psi = new PasteSerializerInteraction();
        // With no paste file the bytes cannot be staged, so this also ends in an IOException.
        if(psi.getPasteSerializeFile() != null){
            try(FileOutputStream fos = new FileOutputStream(psi.getPasteSerializeFile())){
                fos.write(copiedBytes);
                // Runs after the bytes are written and while the stream is still open. serializeIn
                // gets a null second argument, and only the resulting view's controls are
                // returned.
                return serializerDirector.serializeIn(psi, null, viewDirector, languageInfo).getControls();
            }
        } else {
            throw new IOException("Failed to serialize out during copy");
        }
    }
}
