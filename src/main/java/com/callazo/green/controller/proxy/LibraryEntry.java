/*
 * Describes one named entry in a library file: the file, the entry name, a description, and a node
 * type kept as both a number and text. Setting either form updates the other through NodeType, and
 * text that NodeType rejects resets the type to 0. Serialization writes only the name,
 * description, absolute file path and the type's text. Reading rebuilds the number from that text.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeType;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * This class represents an entry that could be retrieved from the library.
 */
public class LibraryEntry implements Serializable {
    private File libraryFile;
    private String entryName;
    private String description;
    private int nodeType;
    private String nodeTypeText;
    static final long serialVersionUID = -118457651895077979L;

    private static final CJTrace trace = new CJTrace(LibraryEntry.class);

    public LibraryEntry() {
    }

    public LibraryEntry(File libraryFile, String entryName, String description, int nodeType) {
        setLibraryFile(libraryFile);
        setEntryName(entryName);
        setDescription(description);
        setNodeType(nodeType);
    }

    public LibraryEntry(File libraryFile, String entryName, String description, String nodeTypeText) {
        setLibraryFile(libraryFile);
        setEntryName(entryName);
        setDescription(description);
        setNodeTypeText(nodeTypeText);
    }

    public File getLibraryFile() {
        return libraryFile;
    }

    public void setLibraryFile(File libraryFile) {
        this.libraryFile = libraryFile;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
        // Keeps the text in step with the number, so getNodeTypeText reflects the latest
        // setNodeType.
        setNodeTypeText(nodeType);
    }

    public void setNodeTypeText(String nodeTypeAsString) {
        try{
            this.nodeType = NodeType.toNodeType(nodeTypeAsString);
            // The text is stored only after conversion succeeds, so it keeps the caller's spelling
            // instead of NodeType's own form.
            this.nodeTypeText = nodeTypeAsString; //we keep the original formatting of the nodetype
        }catch(Exception e){
            if (trace.general)
                trace.error(e.toString());
            // On failure the type becomes 0, and its text becomes NodeType's text for 0.
            setNodeType(0);
        }
    }

    public String getNodeTypeText() {
        return nodeTypeText;
    }

    private void setNodeTypeText(int nodeType) {
        // NodeType.toString takes a short, so the int is narrowed first.
        this.nodeTypeText = NodeType.toString((short) nodeType);
    }

    public String toString() {
        return entryName;
    }

    public String getMenuName(){
        // The library name is the file name without its last extension: file "pumps.lib" with
        // entry "Boiler" gives "pumps: Boiler" through the "{0}: {1}" pattern.
        String libraryName = LibraryUtility.removeFileNameExtension(getLibraryFile().getName());
        return MessageFormat.format(LibraryResource.LIBRARY_ENTRY_MENU_ITEM_TEXT,libraryName,getEntryName());
    }

    public boolean equals(LibraryEntry libraryEntry){
        // Entries match when their files are equal and their names are equal ignoring case.
        return this.libraryFile.equals(libraryEntry.libraryFile) && this.entryName.equalsIgnoreCase(libraryEntry.entryName);
    }

    /**
     * Custom serialization of this class.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(getEntryName());
        out.writeObject(getDescription());
        out.writeObject(libraryFile.getAbsolutePath());
        out.writeObject(NodeType.toString((short) getNodeType()));
    }

    /**
     * Custom deserialization of this class.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setEntryName((String) in.readObject());
        setDescription((String) in.readObject());
        String filePath = (String) in.readObject();
        setLibraryFile(new File(filePath));
        // Reads follow the same order as the writes in writeObject; the type text is turned back
        // into the number here.
        setNodeTypeText((String) in.readObject());
    }

}
