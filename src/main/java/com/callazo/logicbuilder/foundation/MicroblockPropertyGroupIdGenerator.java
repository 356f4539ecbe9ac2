package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

/**
 * This class creates predictable PGIDs.
 * It generates increasing integers.
 */
public final class MicroblockPropertyGroupIdGenerator
{
    /**
     * Next id to hand out. It is always at least 1 until it overflows and becomes negative.
     */
    private int nextId;

    /**
     * Determines its starting integer PGID based on what the supplied {@link ControlProgram} has PGIDs. The largest PGID found
     * is used to increment in order to avoid duplicates.
     * @param controlProgram to find largest PGID
     * @param microblocksInControlProgram to find largest PGID
     */
    public MicroblockPropertyGroupIdGenerator(ControlProgram controlProgram, List<Microblock> microblocksInControlProgram)
    {
        // Starts above the larger of the program's recorded highest id and any id already used by
        // its microblocks. An empty microblock list contributes 0.
        this(Math.max(controlProgram.getHighestPgid(), microblocksInControlProgram.stream().mapToInt(Microblock::getPropertyGroupId).max().orElse(0)));
    }

    /**
     * Use the supplied starting point as the largest used PGID. It is recommended to search and find the largest
     * before starting this way
     * @param largestUsedId that is likely in use elsewhere.  Starting integer boundary which should not be used.
     */
    public MicroblockPropertyGroupIdGenerator(int largestUsedId)
    {
        // Zero or negative inputs start at 1, so 0 is never issued. For example, 7 starts at 8.
        this.nextId = largestUsedId <= 0 ? 1 : largestUsedId + 1;
    }

    /**
     *
     * @throws IllegalStateException when the PGID blocks have wrapped which is very unlikely
     * @return the next PGID
     */
    public int getAndIncrementNextId()
    {
        // After Integer.MAX_VALUE is returned, the post-increment wraps to a negative value, and
        // every later call throws.
        if (nextId < 0)
            throw new IllegalStateException("PGID has wrapped: " + nextId);

        return nextId++;
    }

    /**
     * The largest created group id.  If none have been created, 0 (null value) is returned
     * @return largest PGID created by this generator
     */
    public int getLastIndex()
    {
        // Before any id is issued this is the starting boundary, for example 7 when constructed
        // with 7, and not necessarily an id that was created.
        return Math.max(0, nextId - 1);
    }
}
