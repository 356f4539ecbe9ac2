package com.callazo.green.addonsupport.xdatabase;

/**
 * Changes a database within one transaction (see {@link DatabaseConnection#runUpdate}). The
 * changes are committed when {@link #execute} returns normally.
 */
public interface UpdateTask {
    /**
     * @param access write access to the database for the duration of the task
     * @throws DatabaseException if a statement fails; nothing is committed
     */
    void execute(DatabaseWriteAccess access) throws DatabaseException;
}
