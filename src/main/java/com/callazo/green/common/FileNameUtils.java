package com.callazo.green.common;

import java.io.File;
import java.util.Locale;

/**
 * File name helpers. Extensions are returned with their leading period (".xml"), and an empty
 * string when the name has none; only the last period of the last path element counts.
 */
public class FileNameUtils
{
    private FileNameUtils()
    {
    }

    private static int lastSeparator(String path)
    {
        // Both separators count on every platform; -1 when there is none.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /** Index of the extension's period in the name, or -1. */
    private static int extensionIndex(String name)
    {
        int dot = name.lastIndexOf('.');
        // A period before the last separator is no extension: "dir.v1/file" has none. ".profile"
        // has the extension ".profile", and the name without it is "".
        return dot > lastSeparator(name) ? dot : -1;
    }

    /** The extension of the file's name with its period (".view"), or "". */
    public static String getExtension(File file)
    {
        return getFileNameExtension(file.getName());
    }

    /** The extension of the name with its period (".view"), or "". */
    public static String getFileNameExtension(String fileName)
    {
        int dot = extensionIndex(fileName);
        // Only the last extension: "a.tar.gz" gives ".gz".
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /** The file's name (no path) without its extension. */
    public static String removeExtension(File file)
    {
        return removeExtension(file.getName());
    }

    /** The name without its last extension; a path before it is kept. */
    public static String removeExtension(String name)
    {
        int dot = extensionIndex(name);
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The file name (with any path) without its last extension. */
    public static String getFileNameMinusExtension(String fileName)
    {
        return removeExtension(fileName);
    }

    /** The last element of the path. */
    public static String getFileNameMinusPath(String fileName)
    {
        // A name without separator comes back whole, since -1 + 1 is 0.
        return fileName.substring(lastSeparator(fileName) + 1);
    }

    /** The path before the last element, without the separator; "" for a bare name. */
    public static String getPathNameMinusFile(String fullPath)
    {
        int sep = lastSeparator(fullPath);
        // "a/b.xml" gives "a", and "/x" gives "".
        return sep < 0 ? "" : fullPath.substring(0, sep);
    }

    /**
     * The file named with the required extension (given with or without its period): a name
     * whose extension differs only in case gets the required case, any other name gets the
     * extension appended. With <code>forceToLowerCase</code> the whole name is made lower case.
     * Nothing on disk changes.
     */
    public static File ensureFileHasCorrectExtensionAndCase(File file, String requiredExtension, boolean forceToLowerCase)
    {
        // "xml" and ".xml" both become ".xml".
        String ext = requiredExtension.startsWith(".") ? requiredExtension : "." + requiredExtension;
        String name = file.getName();
        String current = getFileNameExtension(name);
        // "Plan.XML" becomes "Plan.xml", "plan.txt" becomes "plan.txt.xml", and "plan" becomes
        // "plan.xml".
        if (current.equalsIgnoreCase(ext))
            name = removeExtension(name) + ext;
        else
            name = name + ext;
        if (forceToLowerCase)
            name = name.toLowerCase(Locale.ENGLISH);
        File parent = file.getParentFile();
        // The parent directory is kept as it is; only the name is changed or lower-cased.
        return parent == null ? new File(name) : new File(parent, name);
    }
}
