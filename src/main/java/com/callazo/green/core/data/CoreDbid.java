package com.callazo.green.core.data;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;

import gnu.trove.TLongHashingStrategy;

public class CoreDbid
{
    public long base;
    public int increment;
    
    private static CoreDbid theCoreDbid=null;
    private static long nextDbid=0;
    private static long lastDbid=0;

    private static long transientDbid = 0;

    private static final long DBIDMASK_UNIQUEPART = 0x00000000ffffffffL;
    private static final long DELTA_BLOB_CHILD_BIT = 0x0000000080000000L;

    public static synchronized long getNewDbid()
    {
        // A new block is reserved only when the current block [nextDbid, lastDbid) is used up.
        if (nextDbid >= lastDbid)
        {
            if (theCoreDbid == null)
            {
                theCoreDbid = new CoreDbid();

                // get current dbid info from persistent store
                try {
                    CoreDatabaseServer.getCoreDB().selectCoreDbid(theCoreDbid);
                } catch (DatabaseException e) {
                    // if can't talk to our DB...  we have already missed the boat
                    // we have to assign dbids now
                    // we can't wait for the db to be fixed so it can by chance give us the same dbids again
                    String msg = "Error reading from DBID table.";
                    // Any database failure is fatal, because going on could hand out dbids already
                    // used before a restart.
                    CoreDataSession.getRootSession().close();
                    Core.fatalError(msg, e);
                    throw new CoreIntegrityException(msg, e);
                }
                // An increment of 0 means the table row does not exist yet, so it is created once
                // with base 1000.
                if (theCoreDbid.increment == 0)
                {
                    // dbid mechanism has never been initiated, init it only once ever!
                    theCoreDbid.base = 1000L; // shift user-visible dbids to arbitrary base points known to not interfere with native refnames

                    // advance the dbid allocation pointer by a small amount while we are waiting for the
                    // dbid table to become persistent
                    theCoreDbid.increment = 20;
                    try {
                        CoreDatabaseServer.getCoreDB().insertCoreDbid(theCoreDbid);
                    } catch (DatabaseException e) {
                        // if can't talk to our DB...  we have already missed the boat
                        // we have to assign dbids now
                        // we can't wait for the db to be fixed so it can by chance give us the same dbids again
                        String msg = "Error writing to DBID table.";
                        CoreDataSession.getRootSession().close();
                        Core.fatalError(msg, e);
                        throw new CoreIntegrityException(msg, e);
                    }
                    // now we have successfully initialized the table, set the per-session increment for normal operation
                    theCoreDbid.increment = 100;
                }
            }
            // we are sure that we have something in theCoreDbid here, either from db or hardcoded for the very first time
            nextDbid = theCoreDbid.base;
            theCoreDbid.base += theCoreDbid.increment;
            lastDbid=theCoreDbid.base;

            // A read-only database cannot persist the new base, so blocks taken here may be handed
            // out again after a restart.
            if (!CoreDatabaseServer.isReadOnly())
                try {
                    CoreDatabaseServer.getCoreDB().updateCoreDbid(theCoreDbid);
                } catch (DatabaseException e) {
                    // it is OK to drop dbids when talking to an RO db.
                    // if can't talk to our DB when writing, it is bad, the dbid table will not progress, start issuing duplicate dbids on server restarts...
                    // fatal error ensues, we can't wait for the db to be fixed
                    String msg = "Error updating DBID table.";
                    CoreDataSession.getRootSession().close();
                    Core.fatalError(msg, e);
                    throw new CoreIntegrityException(msg, e);
                }
        }

        return nextDbid++;
    }

    /**
     * Resets the cached dbid allocation state.
     */
    public synchronized static void resetDbid() {
        // Clearing these forces the next getNewDbid call to reread the table.
        lastDbid=0;
        nextDbid=0;
        theCoreDbid=null;
    }

    public static long getNewBlobDbid(CoreNode master) {
        int nextBlobDbid = master.getIntAttribute(CoreNode.NEXT_BLOB_DBID, 1);
        // The master's counter is advanced on every call, whichever branch is taken.
        master.setIntAttribute(CoreNode.NEXT_BLOB_DBID, nextBlobDbid+1);

        // The master dbid goes in the high 32 bits and the counter in the low part; e.g. master 5,
        // counter 3 gives 5<<32|3.
        if (master.getIsBlobMaster())
            return (master.getDbid() << 32) | nextBlobDbid;
        // For a non-master the counter is inverted in the low 32 bits and bit 31 is set, keeping
        // delta children distinct from the master's own blob counter.
        return (master.getDbid() << 32) | (DELTA_BLOB_CHILD_BIT | (nextBlobDbid ^ 0xFFFFFFFFL));
    }

    public static long getComputedDbidForNewMaster(CoreNode node, CoreNode master) {
        return getComputedDbidForNewMaster(node.getDbid(), master.getDbid());
    }

    public static long getComputedDbidForNewMaster(long dbid, long master) {
        return getComputedDbidFromParts(dbid, master);
    }

    public static long getComputedDbidFromParts(long unique, long master) {
        // Only the low 32 bits of unique survive; a master beyond 31 bits shifts bits out or gives
        // a negative result.
        return (master << 32) | (unique & DBIDMASK_UNIQUEPART);
    }

    public static long getUniquePartOfComputedDbid(long dbid) {
        return dbid & DBIDMASK_UNIQUEPART;
    }

    public static long getMasterPartOfComputedDbid(long dbid) {
        return dbid >> 32;
    }

    public static boolean isComputedDbid(long dbid) {
        // Negative values are transient dbids, and values with a zero high word are plain ones.
        return dbid >= 0 && dbid >> 32 != 0;
    }

    public static boolean isDeltaBlobDbid(long dbid) {
        return isComputedDbid(dbid) && (dbid & DELTA_BLOB_CHILD_BIT) != 0;
    }

    public static synchronized long getNewTransientDbid() {
        // Transient dbids count down from -1, so they never collide with persisted non-negative
        // ones.
        return --transientDbid;
    }

    public static String toString(long dbid) {
        if (isComputedDbid(dbid)) {
           // Written as "master:unique" with both halves as signed ints, e.g. 5:3; parseDbid reads
           // this form back.
           return Integer.toString((int)(dbid>>32)) + ":" + Integer.toString((int)dbid);
        } else {
           return Integer.toString((int)dbid);
        }
    }

    public static long parseDbid(String dbidStr) {
        int idx = dbidStr.indexOf(':');
        if (idx == -1) {
            return Integer.parseInt(dbidStr);
        } else {
            // A negative unique part sign-extends, but the 32-bit mask drops the extension.
            return getComputedDbidFromParts(Integer.parseInt(dbidStr.substring(idx + 1)),
                                            Integer.parseInt(dbidStr.substring(0, idx)));
        }
    }

    public static int hash(long dbid)
    {
        if (isComputedDbid(dbid))
            return (int) (dbid ^ (dbid >> 16) ^ (dbid >> 48));
        else
            return (int)dbid;
    }

    public static final TLongHashingStrategy hashStrategy = new TLongHashingStrategy()
    {
        public int computeHashCode(long l)
        {
            return CoreDbid.hash(l);
        }
    };
}
