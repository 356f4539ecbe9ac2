/*
 * Maps file-name extensions to a fixed set of file kinds, matching case-insensitively on the text
 * from the last dot onward. Lookups by File or by name both reduce to getExtension and then a
 * linear scan of values(). Names with no recognised extension yield null rather than an exception.
 */
package com.callazo.green.builderutils;

import java.io.File;

public enum FileType {
    EQUIPMENT(".equipment"),
    LOGICSYMBOL(".logicsymbol"),
    VIEW(".view"),
    VIEWSYMBOL(".viewsymbol"),
    BACVIEW(".bacview"),
    TOUCHVIEW(".touch"),
    SYSTEMTOUCHVIEW(".stv"),
    DRIVER(".driver"),
    DRIVERX(".driverx"),
    SAL(".sal"),
    KPD(".kpd"),
    S37(".s37"),
    INDEX(".index"),
    CP_INSTANCE(".instance");

    private String extension;

    FileType(String extension){
        this.extension = extension;
    }

    public static FileType getFileType(File file) {
        return getFileType(file.getName());
    }
    public static FileType getFileType(String fileName) {
        return getFileTypeWithExtension(getExtension(fileName));
    }
    private static FileType getFileTypeWithExtension(String extension) {
        if (extension != null) {
            for (FileType fileType : FileType.values()) {
                if (extension.equalsIgnoreCase(fileType.extension)) return fileType;
            }
        }
        return null;
    }

    public String extension() {
        return extension;
    }
    public String description(){
        // Drops the leading dot, so ".stv" becomes "stv"; toString returns the same text.
        return extension.substring(1);
    }
    public String toString(){
        return description();
    }
    public static boolean containsFileType(FileType[] fileTypes, FileType fileType){
        for (FileType myType : fileTypes){
            if (myType == fileType) return true;
        }
        return false;
    }
    public boolean isThisType(File file){
        return extension.equalsIgnoreCase(getExtension(file.getName()));
    }
    public static String getExtension(String fileName){
        // Uses the last dot, so "a.b.driverx" gives ".driverx". A name with no dot gives "", which
        // matches no constant because every extension starts with a dot, so getFileType returns
        // null.
        int index = fileName.lastIndexOf(".");
        if (index == -1) return "";
        return fileName.substring(index);
    }
}
