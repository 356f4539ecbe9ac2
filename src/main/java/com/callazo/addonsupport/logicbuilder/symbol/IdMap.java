package com.callazo.addonsupport.logicbuilder.symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * Maps the ids of the microblocks in an inserted symbol to the ids they were given in the control
 * program they were inserted into.
 */
public interface IdMap
{
    /**
     * @param previousId the id of a microblock in the symbol
     * @return the id of the microblock it became in the control program, or null when the id was
     *         not part of the insertion
     */
    @Nullable
    Long getNewId(long previousId);

    /**
     * @return every pair of previous and new id
     */
    @NotNull
    Set<Id> getAllIds();

    /**
     * One previous id and the new id it maps to.
     */
    public static final class Id
    {
        private final long previousId;
        private final long newId;

        public Id(long previousId, long newId)
        {
            this.previousId = previousId;
            this.newId = newId;
        }

        public long getPreviousId()
        {
            return previousId;
        }

        public long getNewId()
        {
            return newId;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Id && ((Id) o).previousId == previousId && ((Id) o).newId == newId;
        }

        @Override
        public int hashCode()
        {
            // Mixes both ids, so swapped pairs hash differently: 1->2 gives 1*31+2=33, while 2->1
            // gives 2*31+1=63.
            return Long.hashCode(previousId) * 31 + Long.hashCode(newId);
        }

        @Override
        public String toString()
        {
            return previousId + "->" + newId;
        }
    }
}
