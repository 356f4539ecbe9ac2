/*
 * Holds one staged file record, parsed from either a comma-separated manifest line or a
 * pipe-separated status line; the status checks pass the raw status text to StagedEntryStatus.
 */
package com.callazo.green.core.gcp.fwex;

@SuppressWarnings("WeakerAccess")
public class Entry {
    private String name;
    private String version;
    private int fileNumber;
    private String actions;
    private String status;

    public Entry(String name, String version, int fileNumber, String actions) {
        this(name, version, fileNumber, actions, null);
    }

    public Entry(String name, String version, int fileNumber, String actions, String status) {
        this.name = name;
        this.version = version;
        this.fileNumber = fileNumber;
        this.actions = actions;
        this.status = status;
    }

    /**
     * Expects exactly four comma fields, each trimmed: name, version, file number and actions;
     * e.g. "a.bin, 1.2, 5, go" gives file number 5. String.split drops trailing empty fields, so
     * "a,b,5," has three fields and is rejected, and a non-numeric third field throws
     * NumberFormatException, which is itself an IllegalArgumentException.
     */
    public static Entry parseManifestEntry(String next) throws IllegalArgumentException {
        String[] values = next.split(",");
        if(values.length != 4) {
            throw new IllegalArgumentException("Invalid driver manifest entry '" + next + "'");
        }
        return new Entry(values[0].trim(), values[1].trim(), Integer.valueOf(values[2].trim()), values[3].trim(), null);
    }

    /*
     * The input will be in one of two forms:
     *  1.  "<filename>|<status>"
     *  2.  "<filename>|<status>|<validation_status>"
     */
    public static Entry parseStatusEntry(String next) throws IllegalArgumentException {
        // The pipe is escaped because split takes a regex. Status entries get an empty version,
        // file number -1 and null actions, and the three-field form joins status and validation
        // status back into one "status|validation" string.
        String[] values = next.split("\\|");
        if(values.length == 2) {
            return new Entry(values[0].trim(), "", -1, null, values[1].trim());
        } else if (values.length == 3) {
            return new Entry(values[0].trim(), "", -1, null, values[1].trim() + "|" + values[2].trim());
        }
        throw new IllegalArgumentException("Invalid file status entry '" + next + "'");
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public String getActions() {
        return actions;
    }

    public String getStatusStr() {
        return status;
    }
    public void setStatusStr(String status) { this.status = status; }

    /**
     * An entry with no status string is never verified.
     */
    public boolean isStatusVerified(){
        if(isStatus())
            return getStatus().isValidFile();
        return false;
    }

    public StagedEntryStatus getStatus() { return StagedEntryStatus.getStatus(this.status); }

    public StagedEntryErrorType getStatusError() { return StagedEntryStatus.getErrorType(this.status); }

    public boolean isStatus() { return this.status != null; }


    @Override
    public String toString() {
        return name + ", " + version + ", " + fileNumber + ", " + actions + (status == null ? "" : ", " + status);
    }

}
