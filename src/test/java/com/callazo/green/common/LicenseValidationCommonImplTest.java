/*
 * Checks LicenseValidationCommonImpl.verifyLicense against product properties, which hold the
 * family and product keys, and licence properties. Each license.product entry is six characters:
 * family key, product key and a two-digit server revision. Several entries can be listed,
 * separated by commas. The integer argument is the running revision, and an optional date argument
 * is checked against license.expiration.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseValidationCommonImplTest {
    /**
     * Builds Properties from alternating name and value arguments, so it expects an even number of
     * arguments.
     */
    private static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    /**
     * Family WC and product WS, so only licence entries starting with "WCWS" can match this
     * product.
     */
    private final Properties product = props("family.key", "WC", "product.key", "WS");

    @Test
    void licenceForThisFamilyProductAndRevisionPassesUntilItExpires() throws Exception {
        LicenseValidationCommonImpl validation = new LicenseValidationCommonImpl();
        // Of the two entries, WCWS21 is the one that matches family WC, product WS and revision
        // 21.
        Properties licence = props("license.product", "WCWS21,WCCR21", "license.expiration", "06/30/2030");
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");

        // Checking on the expiration day itself passes, so the expiry check includes that day.
        validation.verifyLicense(product, licence, 21, f.parse("06/30/2030"));
        assertEquals(f.parse("06/30/2030"), validation.getExpirationDate());

        // One day past the expiration date fails, and the message gives the date back in the
        // licence's own MM/dd/yyyy form.
        Exception expired = assertThrows(Exception.class, () -> validation.verifyLicense(product, licence, 21, f.parse("07/01/2030")));
        assertEquals("License expired on 06/30/2030", expired.getMessage());
    }

    @Test
    void licenceOfAnotherFamilyOrRevisionIsRefused() {
        LicenseValidationCommonImpl validation = new LicenseValidationCommonImpl();
        Exception family = assertThrows(Exception.class,
                () -> validation.verifyLicense(product, props("license.product", "SSWS21"), 21));
        // SSWS21 has the right product and revision but the family SS, so the message names the
        // actual family WC.
        assertTrue(family.getMessage().contains("actual product has family \"WC\""));

        // An entry for revision 20 alone is refused while the running revision is 21.
        assertThrows(Exception.class, () -> validation.verifyLicense(product, props("license.product", "WCWS20"), 21));
        // a licence may name further revisions it supports
        assertDoesNotThrowChecked(() -> validation.verifyLicense(product,
                props("license.product", "WCWS20", "license.licenseSupportsServerRevisions", "20,21"), 21));
    }

    @Test
    void productIdsMustBeSixCharacters() {
        // WCWS2 has only five characters, so it cannot be split into family, product and revision,
        // and it is refused as invalid.
        Exception e = assertThrows(Exception.class,
                () -> new LicenseValidationCommonImpl().verifyLicense(product, props("license.product", "WCWS2"), 21));
        assertTrue(e.getMessage().startsWith("Invalid license \"WCWS2\""));
    }

    private interface Check { void run() throws Exception; }

    /**
     * Turns any exception from the check into an AssertionError that keeps the message and the
     * cause, so a failure shows why it happened.
     */
    private static void assertDoesNotThrowChecked(Check check) {
        try {
            check.run();
        } catch (Exception e) {
            throw new AssertionError("unexpected: " + e.getMessage(), e);
        }
    }
}
