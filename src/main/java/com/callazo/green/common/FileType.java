/*
 * Maps a fixed set of file kinds to their extensions, each stored with its leading period, and
 * finds a kind for a File by comparing extensions without regard to case.
 */
package com.callazo.green.common;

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
    INDEX(".index");

    private String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public static FileType getFileType(File file) {
        return getFileType(FileNameUtils.getExtension(file));
    }

    private static FileType getFileType(String extension) {
        if (extension != null)
            for (FileType fileType : FileType.values())
                if (extension.equalsIgnoreCase(fileType.extension))
                    return fileType;

        // Reached when the extension is null or matches no constant, so callers must handle a null
        // result.
        return null;
    }

    public String extension() {
        return extension;
    }

    public String description() {
        // Drops the leading period, e.g. ".viewsymbol" gives "viewsymbol".
        return extension.substring(1);
    }

    public String toString() {
        return description();
    }

    /**
     * Compares by identity, so a null fileType matches only a null element, and a null array
     * throws NullPointerException.
     */
    public static boolean containsFileType(FileType[] fileTypes, FileType fileType) {
        for (FileType myType : fileTypes)
            if (myType == fileType)
                return true;

        return false;
    }

    public boolean isThisType(File file) {
        return extension.equalsIgnoreCase(FileNameUtils.getExtension(file));
    }
}
