package com.callazo.green.addonsupport.xdatabase;

/**
 * Moves the data of a database to a new version of its schema (see
 * {@link DatabaseSchema#runUpgrade}). The upgrade is committed when {@link #execute} returns normally.
 */
public interface UpgradeTask {
    /**
     * @param access access to the old and the new schema for the duration of the upgrade
     * @throws Exception any failure; nothing is committed and the caller gets an {@link UpgradeException}
     */
    void execute(DatabaseUpgradeAccess access) throws Exception;
}
