package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.information.UpdateInfoFile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The applied updates, in the order they were recorded.
 */
public class UpdateInfoCollection implements Iterable<UpdateInfo>
{
    private final List<UpdateInfo> updates = new ArrayList<UpdateInfo>();

    public void add(@NotNull UpdateInfo updateInfo)
    {
        updates.add(updateInfo);
    }

    public boolean isEmpty()
    {
        return updates.isEmpty();
    }

    public int size()
    {
        return updates.size();
    }

    @Override
    public Iterator<UpdateInfo> iterator()
    {
        // Callers get a read-only view, so records can be added only through add; remove on this
        // iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(updates).iterator();
    }

    /**
     * @return a new list of the records of the given type, in recorded order
     */
    @NotNull
    public List<UpdateInfo> getUpdateInfoOfType(@NotNull UpdateType type)
    {
        List<UpdateInfo> result = new ArrayList<UpdateInfo>();
        for (UpdateInfo info : updates)
        {
            // Identity comparison is exact here because update types are enum constants.
            if (info.getType() == type)
                result.add(info);
        }
        return result;
    }

    /**
     * @return a new list of the records of the given type, oldest applied first. Records whose
     * applied date cannot be read sort first; ties keep recorded order.
     */
    @NotNull
    public List<UpdateInfo> getSortedUpdateInfoOfType(@NotNull UpdateType type)
    {
        List<UpdateInfo> result = getUpdateInfoOfType(type);
        // Collections.sort is stable, so records with equal applied dates keep their recorded
        // order. Unreadable dates become the epoch and so sort first.
        Collections.sort(result, (a, b) -> appliedDate(a).compareTo(appliedDate(b)));
        return result;
    }

    private static Date appliedDate(UpdateInfo info)
    {
        try
        {
            return UpdateInfoFile.parseAppliedDate(info.getDateApplied());
        }
        catch (ParseException e)
        {
            // The epoch stands in for a missing or unparseable date, so the comparator never
            // throws.
            return new Date(0);
        }
    }

    /**
     * Whether an update with this type, file name and created date has been recorded.
     */
    public boolean contains(@NotNull UpdateType type, @NotNull String fileName, @NotNull String createdDate)
    {
        for (UpdateInfo info : updates)
        {
            // The first match ends the search. An empty collection gives false.
            if (info.describes(type, fileName, createdDate))
                return true;
        }
        return false;
    }
}
