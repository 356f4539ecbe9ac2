package com.callazo.green.common.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A settings file in the Windows INI layout: "[section]" lines followed by "key=value" lines.
 * Lines starting with ';' or '#' are comments. The file is read when the object is built and
 * written back by save(); the order of sections and keys is kept.
 */
public class INIFile
{
    private final File file;
    /**
     * Section name maps to its keys. When a key appears twice in the file, the last value wins and
     * keeps the first one's position.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
    private boolean modified = false;

    /**
     * A missing or unreadable file starts empty.
     */
    public INIFile(File file)
    {
        this.file = file;
        load();
    }

    public INIFile(String fileName)
    {
        this(new File(fileName));
    }

    public File getFile()
    {
        return file;
    }

    private synchronized void load()
    {
        // The map is cleared first, so nothing stays from an earlier state.
        sections.clear();
        if (!file.isFile())
            return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            Map<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines are trimmed, so indented comments and section headers are recognised.
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
                    continue;
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    // A repeated section header adds to the existing section instead of replacing
                    // it.
                    section = getSection(line.substring(1, line.length() - 1).trim(), true);
                    continue;
                }
                int equals = line.indexOf('=');
                // Lines before the first section and lines without '=' are skipped. Since they are
                // never stored, save() does not write them back.
                if (section == null || equals < 0)
                    continue;
                // The split is at the first '=', so a value may contain '='. For example, "a =
                // b=c" gives key "a" and value "b=c".
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Even after a read error the settings count as unchanged.
        modified = false;
    }

    /**
     * Writes the settings if any changed since they were read or last saved.
     *
     * @return false if the file could not be written
     */
    public synchronized boolean save()
    {
        // Nothing changed, so the file is left untouched and reported as written.
        if (!modified)
            return true;
        // The path is made absolute first, since a bare file name has no parent.
        File parent = file.getAbsoluteFile().getParentFile();
        // If this fails, opening the file below fails and save returns false.
        if (parent != null && !parent.isDirectory())
            parent.mkdirs();
        // Only opening the file can throw here. PrintWriter does not throw on later write errors.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
        {
            // The whole file is rewritten from the map, so comments in the original file are not
            // kept.
            for (Map.Entry<String, Map<String, String>> section : sections.entrySet())
            {
                writer.println("[" + section.getKey() + "]");
                for (Map.Entry<String, String> entry : section.getValue().entrySet())
                    writer.println(entry.getKey() + "=" + entry.getValue());
                // This blank line separates sections, and load skips it.
                writer.println();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        modified = false;
        return true;
    }

    private Map<String, String> getSection(String section, boolean create)
    {
        Map<String, String> values = sections.get(section);
        if (values == null && create)
        {
            values = new LinkedHashMap<String, String>();
            sections.put(section, values);
        }
        return values;
    }

    public synchronized String getString(String section, String key, String defaultValue)
    {
        Map<String, String> values = getSection(section, false);
        if (values == null)
            return defaultValue;
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(String section, String key, String value)
    {
        // The section is created even for a removal, so it appears empty at the next save that
        // writes the file.
        Map<String, String> values = getSection(section, true);
        if (value == null)
        {
            if (values.remove(key) != null)
                modified = true;
            return;
        }
        // put returns the old value, so only a different value marks the settings as modified.
        if (!value.equals(values.put(key, value)))
            modified = true;
    }

    /**
     * A value that is not a number gives the default.
     */
    public int getInt(String section, String key, int defaultValue)
    {
        String value = getString(section, key, null);
        if (value == null)
            return defaultValue;
        try
        {
            // The value was trimmed on load. A value such as "x" or "1.5" gives the default.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setInt(String section, String key, int value)
    {
        setString(section, key, Integer.toString(value));
    }

    /**
     * "true", "yes", "on" and "1" read as true, "false", "no", "off" and "0" as false, anything
     * else gives the default.
     */
    public boolean getBoolean(String section, String key, boolean defaultValue)
    {
        String value = getString(section, key, null);
        if (value == null)
            return defaultValue;
        // Case is ignored, so "Yes" and "ON" both read as true.
        value = value.toLowerCase();
        if (value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1"))
            return true;
        if (value.equals("false") || value.equals("no") || value.equals("off") || value.equals("0"))
            return false;
        return defaultValue;
    }

    public void setBoolean(String section, String key, boolean value)
    {
        setString(section, key, Boolean.toString(value));
    }
}
