/*
 * Swing file chooser filter that accepts directories and files whose extension matches one of a
 * fixed list, ignoring case.
 */
package com.callazo.green.common.trace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter accepting folders and the files with one of the given extensions (in any
 * case); its description lists the extensions.
 */
public class ExampleFileFilter extends FileFilter
{
    private final List<String> extensions = new ArrayList<String>();
    private final String description;

    public ExampleFileFilter(String extension, String description)
    {
        this(new String[] {extension}, description);
    }

    public ExampleFileFilter(String[] extensions, String description)
    {
        // Extensions are stored lowercased with the root locale, so accept can compare them to a
        // lowercased suffix whatever the platform locale.
        for (String extension : extensions)
            this.extensions.add(extension.toLowerCase(Locale.ROOT));
        this.description = description;
    }

    public boolean accept(File file)
    {
        if (file == null)
            return false;
        if (file.isDirectory())
            return true;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names with no dot or only a leading one: ".txt" is refused, while
        // "a.TXT" matches "txt".
        return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public String getDescription()
    {
        StringBuilder builder = new StringBuilder(description == null ? "" : description).append(" (");
        // With txt and log and description "Logs" this gives "Logs (*.txt, *.log)"; a null
        // description gives " (*.txt, *.log)".
        for (int i = 0; i < extensions.size(); i++)
            builder.append(i == 0 ? "*." : ", *.").append(extensions.get(i));
        return builder.append(')').toString();
    }
}
