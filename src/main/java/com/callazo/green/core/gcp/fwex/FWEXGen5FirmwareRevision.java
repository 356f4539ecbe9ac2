/*
 * Wraps a firmware revision string, extracts its major number and compares revisions with a
 * comparator built from the system locale.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;

import org.jetbrains.annotations.NotNull;

public class FWEXGen5FirmwareRevision {

    private String revisionString;
    private int majorRevision;
    private StringWithNumbersComparator stringWithNumbersComparator;

    public FWEXGen5FirmwareRevision(@NotNull String revision) {
        this.revisionString = revision;
        initialize();
    }

    private void initialize() {
        this.stringWithNumbersComparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());
        // The major revision is the text before the first '.', e.g. "5.2.1" gives 5; a string
        // without a '.' makes substring throw.
        majorRevision = Integer.parseInt(revisionString.substring(0, revisionString.indexOf('.')));
    }

    public String toString() {
        return revisionString;
    }

    public int getMajorRevision() {
        return majorRevision;
    }

    public int compareTo(String version) {
        // The argument is passed as the comparator's first operand, so the sign reflects the given
        // version relative to this revision.
        return stringWithNumbersComparator.compare(version, this.revisionString);
    }

    public int compareTo(FWEXGen5FirmwareRevision ffr) {
        return compareTo(ffr.revisionString);
    }
}
