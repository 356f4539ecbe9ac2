/*
 * Checks that licences and signed property files are refused without a shipped certificate, and
 * how features follow plain licence properties. An unsigned licence written to a temporary
 * directory makes CJProduct.init fail with a fixed message, and leaves no licence loaded and no
 * developer mode. Loading signed properties fails with a separate message for each case: no
 * certificate, a certificate that cannot verify, and a missing signature. Feature flags, limits
 * and OS support are then set from an unsigned CJProperties.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence check stays in force: no certificate ships here, so no signed layer can load.
 */
class CJProductLicenceTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // Cleared after each test so later code does not read a licence from the temporary
        // directory.
        CJProduct.setDirForTestLicense(null);
    }

    /**
     * Writes the file as ISO-8859-1, the encoding used for all property text in these tests.
     */
    private void write(String name, String content) throws IOException {
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void unsignedLicenceIsRefused() throws Exception {
        write("family.properties", "family.key=WC\nproduct.name=Test\n");
        write("core-product.properties", "product.key=WS\n");
        // The licence names a product and a developer owner and has a hash entry, but it carries
        // no signature.
        write("license.properties", "license.product=WCWS21\nlicense.owner.type=developer\nlicense.signature.hash=00\n");
        CJProduct.setDirForTestLicense(dir.toFile());

        // init refuses the licence with a fixed message. Afterwards no licence is loaded and
        // developer mode is off, although the file names a developer owner.
        IOException e = assertThrows(IOException.class, () -> CJProduct.init("core", true));
        assertEquals("License file does not exist or is corrupt.", e.getMessage());
        assertFalse(CJProduct.isLicenseLoaded());
        assertFalse(CJProduct.isDeveloper());
        // Checking the file against the key license.signature also fails.
        assertFalse(CJProduct.verifySecuredPropertiesFile(dir.resolve("license.properties").toFile(), "license.signature"));
    }

    @Test
    void signedPropertiesNeedTheShippedCertificate() {
        String signed = "license.product=WCWS21\nlicense.signature=c2lnbmF0dXJl\n";
        CJProperties properties = new CJProperties();

        // With a null certificate, loading fails and the message mentions the missing certificate.
        IOException noCertificate = assertThrows(IOException.class, () -> properties.load(
                new ByteArrayInputStream(signed.getBytes(StandardCharsets.ISO_8859_1)), "license.signature", null));
        assertTrue(noCertificate.getMessage().contains("no certificate"));

        // A certificate argument that cannot verify the signature gives a message naming the
        // signature key.
        IOException badCertificate = assertThrows(IOException.class, () -> properties.load(
                new ByteArrayInputStream(signed.getBytes(StandardCharsets.ISO_8859_1)), "license.signature", "bm90IGEgY2VydGlmaWNhdGU="));
        assertTrue(badCertificate.getMessage().startsWith("Signature \"license.signature\" cannot be verified"));

        // Text without the signature key is refused as not signed. The later isEmpty check shows
        // that none of the refused loads left properties behind.
        IOException unsigned = assertThrows(IOException.class, () -> properties.load(
                new ByteArrayInputStream("license.product=WCWS21\n".getBytes(StandardCharsets.ISO_8859_1)), "license.signature", "x"));
        assertTrue(unsigned.getMessage().startsWith("Not signed"));
        assertTrue(properties.isEmpty());
    }

    @Test
    void featuresFollowThePlainLicenceProperties() {
        CJProperties licence = new CJProperties();
        licence.setProperty("product.config.protocols", "bacnet,ccn");
        licence.setProperty("product.config.features", "f1,multi_ccn");
        licence.setProperty("product.config.limit", "unlimited");
        licence.setProperty("product.config.maxdevices", "40");
        licence.setProperty("product.config.platforms", "linux,windows");

        // Sets the family, the product and the licence properties together. The Feature checks
        // that follow all read from this call.
        Feature.setProductFamily(CJProduct.Family.TREND_CONVERSION_UTIL, CJProduct.Product.WEBSERVER, licence);

        assertTrue(Feature.BACnetProtocol.isSupported());
        assertTrue(Feature.CcnProtocol.isSupported());
        assertFalse(Feature.CMnetProtocol.isSupported());
        assertTrue(Feature.CcnMultipleGateways.isSupported());
        assertTrue(Feature.OpenDiscovery.isSupported());   // CCN together with BACnet
        assertTrue(Feature.AdvReporting.isSupported());
        // The limit unlimited becomes -1, and maxdevices gives 40.
        assertEquals(-1, Feature.PointLimit.intValue());
        assertEquals(40, Feature.MaxHWDevice.intValue());
        // The listed platform linux matches Linux regardless of case, and Solaris is not in the
        // list.
        assertTrue(CJProduct.supportsOS("Linux"));
        assertFalse(CJProduct.supportsOS("Solaris"));
        // valueOfKey maps the short keys back to their enum constants.
        assertEquals(CJProduct.Family.TREND_CONVERSION_UTIL, CJProduct.Family.valueOfKey("TC"));
        assertEquals(CJProduct.Product.WEBSERVER, CJProduct.Product.valueOfKey("WS"));
    }
}
