package com.callazo.thirdparty.foundation;

import java.io.File;

/**
 * A discovered-objects editor together with the file it was read from or last saved to, and the directory the
 * control programs generated from it go to. The file name (without extension) is the
 * document's name; a document that was never saved has none.
 */
public class EditorDocument<E extends DiscoveredObjectsEditor> {
    private E editor;
    private File file;
    private File generatedDirectory;

    public EditorDocument(E editor) {
        this.editor = editor;
    }

    public E getEditor() {
        return editor;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return the file name without its extension, or null when there is no file yet
     */
    public String getFileName() {
        if (file == null)
            return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, and a dot at position 0 is not treated as an extension:
        // "plant.xml" gives "plant", "a.b.c" gives "a.b" and ".project" stays ".project".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public File getGeneratedDirectory() {
        return generatedDirectory;
    }

    public void setGeneratedDirectory(File generatedDirectory) {
        this.generatedDirectory = generatedDirectory;
    }
}
