/*
 * Builds device markers from stored strings and summary markers in memory, then checks the
 * Manager's answers. An empty stored string gives a marker that permits download. A non-empty one
 * denies both download and upload, and reports conflicts. Keys built here do not open that marker.
 * A summary cannot be turned into a stored string, and a summary of two protected resources denies
 * download.
 */
package com.callazo.green.common.foundation.permissions;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stored (enciphered) markers cannot be read in this build, so content that carries one stays
 * refused, and nothing opens it.
 */
class ProtectedContentTest {

    @Test
    void deviceWithStoredMarkerRefusesDownloadAndUpload() {
        FromDeviceSummaryMarker stored = Manager.getFromDeviceSummaryMarkerFromEncryptedString("0a1b2c");
        assertFalse(Manager.isPermitted(PermissionsType.PermitDownload, stored, null));
        assertFalse(Manager.isPermitted(PermissionsType.PermitUpload, stored));
        assertTrue(stored.hasConflicts());
    }

    @Test
    void deviceWithoutMarkerPermitsDownload() {
        FromDeviceSummaryMarker empty = Manager.getFromDeviceSummaryMarkerFromEncryptedString("");
        assertTrue(Manager.isPermitted(PermissionsType.PermitDownload, empty, null));
    }

    @Test
    void keyWithoutAuthorDoesNotOpenUnreadableMarker() {
        Marker unreadable = Manager.getFromDeviceSummaryMarkerFromEncryptedString("0a1b2c").getMarkers()[0];
        // The first key has an empty author id. The second carries the third argument true and a
        // date at the epoch. The marker opens for neither of them, and isAllowedKey also rejects
        // the second on its own.
        Key noAuthor = new Key(new PermissionsId(""), null, false);
        Key expiredSuperKey = new Key(new PermissionsId("someone"), new Date(0), true);
        assertFalse(noAuthor.opens(unreadable));
        assertFalse(expiredSuperKey.opens(unreadable));
        assertFalse(Manager.isAllowedKey(expiredSuperKey));
    }

    @Test
    void summaryMarkerCannotBeStored() {
        // The summary is built with an empty marker array, so the exception has to come from the
        // request to store it.
        ForDownloadSummaryMarker summary = new ForDownloadSummaryMarker(new Marker[0], new SupportedVendors(), false);
        assertThrows(UnsupportedOperationException.class, () -> Manager.getForDownloadSummaryMarkerAsEncryptedString(summary));
    }

    @Test
    void twoProtectedSourcesAreStillRefusedTogether() throws Exception {
        // Two protected resources are combined into one summary, and the download check must still
        // fail for the combination.
        ForDownloadSummaryMarker summary = Manager.createForDownloadSummaryMarker(
                java.util.Arrays.asList(new ProtectedResource("a", "00ff", null), new ProtectedResource("b", "11ee", null)),
                new SupportedVendors());
        assertFalse(Manager.isPermitted(PermissionsType.PermitDownload, summary));
    }
}
