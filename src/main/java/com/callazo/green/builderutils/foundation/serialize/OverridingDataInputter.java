/*
 * Layers staged changes over a wrapped DataInputter without touching it. Replacement or added
 * bytes live in overriddenEntries, with their protection flag in overriddenEncryption, and removed
 * names live in removedEntries. Every read checks removal first, then overrides, and only then
 * falls back to the wrapped inputter. A name is never in both removedEntries and
 * overriddenEntries, since each change method clears the other.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Stages changes over another DataInputter: entries can be replaced, added or removed here while the
 * underlying archive is left as it is. Reads see the changes; DataIOUtility.writeOut writes the
 * result to a new archive.
 */
public class OverridingDataInputter implements DataInputter
{
    private final DataInputter dataInputter;
    private final Map<String, byte[]> overriddenEntries = new LinkedHashMap<String, byte[]>();
    private final Map<String, Boolean> overriddenEncryption = new LinkedHashMap<String, Boolean>();
    private final Set<String> removedEntries = new HashSet<String>();

    public OverridingDataInputter(DataInputter dataInputter)
    {
        this.dataInputter = dataInputter;
    }

    /**
     * Replaces or adds the entry; it keeps the protection of the entry it replaces.
     */
    public void overrideEntry(String entryName, byte[] bytes)
    {
        // For a name that is neither overridden nor removed, the flag comes from the wrapped
        // inputter; a removed name gets false.
        overrideEntry(entryName, bytes, isEncrypted(entryName));
    }

    public void overrideEntry(String entryName, byte[] bytes, boolean encrypted)
    {
        // Overriding undoes an earlier removeEntry of the same name.
        removedEntries.remove(entryName);
        overriddenEntries.put(entryName, bytes);
        overriddenEncryption.put(entryName, encrypted);
    }

    /**
     * Reads the entry's stream in full (and closes it); a failing read is thrown as UncheckedIOException.
     */
    public void overrideEntry(String entryName, EntryInputStreamInfo entryInputStreamInfo, boolean encrypted)
    {
        try
        {
            overrideEntry(entryName, IOUtils.toByteArray(entryInputStreamInfo.inputStream), encrypted);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        finally
        {
            // The stream is closed whether or not the read succeeds.
            IOUtils.closeQuietly(entryInputStreamInfo.inputStream);
        }
    }

    public void removeEntry(String entryName)
    {
        overriddenEntries.remove(entryName);
        overriddenEncryption.remove(entryName);
        // Removing also discards any staged bytes, so a name that was only ever added disappears
        // entirely.
        removedEntries.add(entryName);
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        if (removedEntries.contains(entryName))
        {
            return null;
        }
        byte[] bytes = overriddenEntries.get(entryName);
        if (bytes != null)
        {
            return new EntryInputStreamInfo(new ByteArrayInputStream(bytes), bytes.length);
        }
        return dataInputter.getInputStream(entryName);
    }

    @Override
    public List<String> getEntryNames()
    {
        List<String> names = new ArrayList<String>();
        // Unchanged wrapped names keep the wrapped order. Overridden names, including replaced
        // wrapped ones, follow at the end in the order first overridden, since a LinkedHashMap
        // keeps insertion order when a key is put again.
        for (String name : dataInputter.getEntryNames())
        {
            if (!removedEntries.contains(name) && !overriddenEntries.containsKey(name))
            {
                names.add(name);
            }
        }
        names.addAll(overriddenEntries.keySet());
        return names;
    }

    @Override
    public boolean isValid()
    {
        return dataInputter.isValid();
    }

    @Override
    public boolean isEncrypted(String entryName)
    {
        Boolean encrypted = overriddenEncryption.get(entryName);
        if (encrypted != null)
        {
            return encrypted;
        }
        // A removed name counts as unprotected even if the wrapped inputter protects it.
        return !removedEntries.contains(entryName) && dataInputter.isEncrypted(entryName);
    }

    @Override
    public boolean hasEncryptedEntries()
    {
        // Walks the merged names, so a protected wrapped entry that was removed or overridden as
        // plain no longer counts.
        for (String name : getEntryNames())
        {
            if (isEncrypted(name))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close()
    {
        // Only the wrapped inputter is closed; staged entries stay in memory.
        dataInputter.close();
    }
}
