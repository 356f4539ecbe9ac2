package com.callazo.green.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server revision of this build: the number that stamps databases, GCP files, libraries and
 * licence product ids, and the product versions that introduced known revisions.
 */
public class CJServerRevision {
    /**
     * Revision of this build. The code's own database fixups go up to revision 21
     * (core.data.fixup.MicroblockPgIds), so the build is at least that.
     */
    public static final int SERVER_REVISION = 21;

    /** Product version that introduced a revision, where known (revision 8 is 3.0, see UpgradeUtility). */
    private static final TreeMap<Integer, String> PRODUCT_VERSIONS = new TreeMap<Integer, String>();
    static {
        PRODUCT_VERSIONS.put(8, "3.0");
    }

    private CJServerRevision() {}

    public static int getServerRevision() { return SERVER_REVISION; }

    /**
     * The product version that introduced the given revision, or "revision N" when this build
     * does not know it.
     */
    public static String getProductVersion(int serverRevision) {
        // An unknown revision, for example 21, comes back as "revision 21".
        String version = PRODUCT_VERSIONS.get(serverRevision);
        return version != null ? version : "revision " + serverRevision;
    }

    /**
     * The lowest server revision known to run code that needs the given product (Logic Builder)
     * version: the newest known revision whose version is not above it, else 1 (every server runs
     * revision 1 content).
     */
    public static int getServerVersion(float productVersion) {
        int revision = 1;
        // The map iterates by ascending revision, so the last match is the newest revision whose
        // version is not above productVersion: 3.0 or higher gives 8, and 2.5 gives 1.
        for (Map.Entry<Integer, String> e : PRODUCT_VERSIONS.entrySet()) {
            // Each version text must parse as a float, and it is compared as one.
            if (Float.parseFloat(e.getValue()) <= productVersion)
                revision = e.getKey();
        }
        return revision;
    }
}
