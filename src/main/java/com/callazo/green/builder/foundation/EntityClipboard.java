/*
 * Moves entities between views through the system clipboard, using a temporary file as the bridge
 * to the serialization layer. Copying asks a SerializationDirector to write the entities to the
 * file named by a CopySerializerInteraction. It then puts that file's bytes on the clipboard under
 * one shared data flavor and deletes the file. Pasting reverses this: clipboard bytes are written
 * to the paste interaction's file and read back as a View. That View is converted to the target's
 * graphic view type when needed, then merged into the target view.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.GraphicViewsTypeTransformer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.interaction.CopySerializerInteraction;
import com.callazo.green.builder.userinterface.graphical.interaction.PasteSerializerInteraction;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to handle copying entities to the clipboard and pasting them back into the VB.
 */
public class EntityClipboard {

    /**
     * Copy writes under this flavor and paste reads under it. When getByteArrayFromClipboard
     * returns null for it, createClipboardView and paste both return null.
     */
    static public ClipboardAssistant.ByteArrayDataFlavor dataFlavor = new ClipboardAssistant.ByteArrayDataFlavor("view-builder-source-cjv");
    /**
     * Copies a single entity of the view to the clipboard.
     * @param entity           Entity
     * @param graphicView      View
     * @param serializerDirector SerializationDirector
     */
    public void copy(Entity entity, View graphicView, SerializationDirector serializerDirector) {
        // Wraps the single entity in a one-element list so both overloads share the list-based
        // serialization path.
        List<Entity> entityToCopyList = new ArrayList<>(1);
        entityToCopyList.add(entity);
        copy(entityToCopyList, graphicView, serializerDirector);
    }

    /**
     * The clipboard is only touched when serializeOut reports success. Any exception while reading
     * the file or setting the clipboard is printed and swallowed, so the caller gets no signal
     * that the copy failed.
     */
    public void copy(List entities, View graphicView, SerializationDirector serializerDirector) {
        CopySerializerInteraction csi = new CopySerializerInteraction(entities, graphicView);
        if(serializerDirector.serializeOut(csi)) {
            try {
                File copySerializeFile = csi.getCopySerializeFile();
                // The buffer is sized from the file length cast to int, and the whole serialized
                // file is read into this one array.
                byte[] buffer = new byte[(int) copySerializeFile.length()];
                try(FileInputStream fileInStream = new FileInputStream(copySerializeFile)) {
                    fileInStream.read(buffer);
                    ClipboardAssistant.setClipboard(buffer, dataFlavor);
                }
                copySerializeFile.delete();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Passes a null entity list, and the cast selects the List overload, since a bare null would
     * match both copy overloads. The copy interaction receives that null unchanged.
     */
    public void copy(View graphicView, SerializationDirector serializerDirector) {
        copy((List)null, graphicView, serializerDirector);
    }

    /**
     * Returns null when the clipboard holds no data of this flavor, when deserialization yields no
     * view, or when the clipboard view refuses pasting into pasteToView. Otherwise it returns
     * whatever merge gives back, with mergeLayers passed straight through.
     */
    public List paste(View pasteToView, ViewDirector viewDirector, SerializationDirector serializerDirector, LanguageInfo lookup, boolean mergeLayers) {
        View clipboardView = createClipboardView(viewDirector, serializerDirector, lookup);
        if(clipboardView != null && clipboardView.canPaste(pasteToView)) {
            // convert to the view type we are pasting to
            View transformedView = transformViewType(pasteToView, clipboardView, viewDirector, serializerDirector, lookup);
            return pasteToView.merge(transformedView, mergeLayers);
        }
        return null;
    }

    /**
     * Only graphic clipboard views are transformed, and any other view type is returned as read.
     * The cast of pasteToView to GraphicView assumes a graphic clipboard view is pasted into a
     * graphic view.
     */
    private View transformViewType(View pasteToView, View clipboardView, ViewDirector viewDirector, SerializationDirector serializerDirector, LanguageInfo lookup) {
        View transformedView = clipboardView;
        if(GraphicView.class.isAssignableFrom(clipboardView.getClass())) {
            GraphicViewsTypeTransformer graphicViewsTypeTransformer = new GraphicViewsTypeTransformer();
            transformedView = graphicViewsTypeTransformer.transform((GraphicView)pasteToView, (GraphicView)clipboardView, this, viewDirector, serializerDirector, lookup);
        }
        return transformedView;
    }

    /**
     * Clipboard bytes are written to the paste interaction's file and read back by serializeIn.
     * The finally block deletes that file after either a return or an IOException. An IOException
     * is printed and yields null, and so does a null paste file.
     */
    public View createClipboardView(ViewDirector viewDirector, SerializationDirector serializerDirector, LanguageInfo lookup){
        byte[] result = ClipboardAssistant.getByteArrayFromClipboard(dataFlavor);
        if(result == null) {
            return null;
        }
        PasteSerializerInteraction psi = new PasteSerializerInteraction();
        File pasteSerializeFile = psi.getPasteSerializeFile();
        if(pasteSerializeFile != null){
            try(FileOutputStream fos = new FileOutputStream(pasteSerializeFile)) {
                fos.write(result);
                fos.close();
                return serializerDirector.serializeIn(psi, null, viewDirector, lookup);
            }catch (IOException e) {
                e.printStackTrace();
            }finally{
                pasteSerializeFile.delete();
            }
        }
        return null;
    }
}
