/*
 * Parses manifest text (a version line, then entry lines) or device status text (every line an
 * entry) into an ordered list of Entry objects. It finds entries by name and compares itself with
 * a status manifest. getOptimized drops entries the status reports as successful. getDeletes
 * lists, as "DELETE|name" lines, entries that are absent from a given manifest or not verified.
 * getEntries hands out the live list, so callers that change it change this manifest.
 */
package com.callazo.green.core.gcp.fwex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Manifest
{
    private String version;
    private int index = 0;
    private List<Entry> entries = new ArrayList<>();

    public Manifest(byte[] bytes)
    {
        parse(bytes);
    }

    public Manifest(File file) throws IOException
    {
        parse(Files.readAllBytes(file.toPath()));
    }

    /**
     * The given entries are copied into this manifest's own list, and version stays null.
     */
    public Manifest(List<Entry> manifestEntries)
    {
        entries.addAll(manifestEntries);
    }

    public static Manifest createManifest(byte[] bytes)
    {
        return new Manifest(bytes);
    }

    public static Manifest createStatusManifest(byte[] bytes)
    {
        // The version is never set here, so toString prints "null" as its first line.
        Manifest manifest = new Manifest(List.of());
        manifest.parseStatus(bytes);
        return manifest;
    }

    private void parse(byte[] bytes)
    {
        final String data = new String(bytes);
        // Splitting on "\n" drops trailing empty lines but keeps any "\r"; empty input gives one
        // empty line, so the version becomes "" and there are no entries.
        String lines[] = data.split("\n");
        version = lines[0];
        for (int i = 1; i < lines.length; i++)
        {
            String next = lines[i];
            // Only lines containing ',' are manifest entries
            if (next.contains(","))
                entries.add(Entry.parseManifestEntry(next));
        }
    }

    private void parseStatus(byte[] bytes)
    {
        final String data = new String(bytes);
        String lines[] = data.split("\n");
        // Unlike parse, the first line is not treated as a version, and lines are not filtered on
        // ','.
        for (int i = 0; i < lines.length; i++)
        {
            String next = lines[i];
            entries.add(Entry.parseStatusEntry(next));
        }
    }

    public String getVersion()
    {
        return version;
    }

    public List<Entry> getEntries()
    {
        return entries;
    }

    /**
     * The first entry with this exact name wins if names repeat; null means no match.
     */
    public Entry getEntry(final String entryName)
    {
        for (Entry entry : entries)
        {
            if (entry.getName().equals(entryName))
                return entry;
        }
        return null;
    }

    public boolean contains(final String entry)
    {
        for (Entry next : getEntries())
        {
            if (next.getName().equals(entry))
                return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(version).append("\n");
        for (Entry entry : entries)
        {
            sb.append(entry.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Entries are removed from a copy because removing from the list being iterated would throw
     * ConcurrentModificationException. Entries that have no status match always stay in the
     * result.
     */
    public Manifest getOptimized(final Manifest status)
    {
        List<Entry> opt = new ArrayList<>(entries);
        for (Entry manifestEntry : entries)
        {
            Entry statusEntry = status.getEntry(manifestEntry.getName());
            if (statusEntry != null)
            {
                // This sets the status on this manifest's own Entry object, which the returned
                // manifest shares, so later isStatusVerified calls in getDeletes see it.
                manifestEntry.setStatusStr(statusEntry.getStatusStr());
                if (isSuccessfulEntryInManifest(manifestEntry, statusEntry))
                    opt.remove(manifestEntry);
            }
        }
        return new Manifest(opt);
    }

    public String getDeletes(final Manifest optimizedManifest)
    {
        StringBuilder del = new StringBuilder();
        for (Entry entry : entries)
        {
            // An entry gets a delete line if no entry in the given manifest matches it, or if its
            // own status is not verified; for example, an unmatched entry "a" adds "DELETE|a\n".
            if (!isEntryInManifest(entry, optimizedManifest) || !entry.isStatusVerified())
            {
                del.append("DELETE|");
                del.append(entry.getName());
                del.append("\n");
            }
        }
        return del.toString();
    }

    private boolean isEntryInManifest(final Entry entryToFind, final Manifest mf)
    {
        for (Entry entry : mf.getEntries())
        {
            if (entryToFind.getName().equals(entry.getName()))
            {
                // If either of these is a status object, use the status object to determine if the entry is in the manifest.
                if (entryToFind.isStatus() || entry.isStatus())
                    return true;
                // This means version is in both entries, possibly comparable
                if (entryToFind.getVersion().equals(entry.getVersion()))
                    return true;
            }
        }
        return false;
    }

    private boolean isSuccessfulEntryInManifest(final Entry entryToFind, final Entry entry)
    {
        // This entry's status is checked first; when it has one, that alone decides and the other
        // entry's status is ignored.
        if (entryToFind.isStatus()) {
            return entryToFind.isStatusVerified();
        }
        if (entry.isStatus()) {
            return entry.isStatusVerified();
        }
        // When neither entry is a status entry, only equal version strings count as success.
        if (entryToFind.getVersion().equals(entry.getVersion()))
            return true;

        return false;
    }

    public int size()
    {
        return entries.size();
    }
}
