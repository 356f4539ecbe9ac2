package com.callazo.green.common;

/**
 * Tests only: puts, by the calling test's own call in its own JVM, the state that a verified
 * licence leaves behind, so that a test begins behind the licence check. The program's own check
 * stays in force: nothing here is signed, written to a file or set outside this JVM.
 */
public final class LicensedState extends CJProduct
{
    /**
     * No instances; only the static begin method is used.
     */
    private LicensedState() {}

    /**
     * @param family   family key, e.g. "WC"
     * @param product  product key, e.g. "WS" (server), "FA" (field listeners), "AL" (application loader)
     * @param version  product version, e.g. "8.0"
     * @param entries  the job's further licence entries as "name=value", e.g. "product.config.events=bacnet"
     * @return the licence properties now in force
     */
    public static CJProperties begin(String family, String product, String version, String... entries)
    {
        CJProperties licence = new CJProperties();
        licence.setProperty("family.key", family);
        licence.setProperty("product.key", product);
        licence.setProperty("product.name", "Test");
        licence.setProperty("product.productName", "Test");
        licence.setProperty("product.version", version);
        licence.setProperty("license.signature.hash", "test");
        // The product id is family, product and server revision, e.g. "WCWS21" for revision 21, in
        // the six-character form the validation expects.
        licence.setProperty("license.product", family + product + CJServerRevision.getServerRevision());
        for (String entry : entries) {
            // Every entry needs an "="; without one, substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            int eq = entry.indexOf('=');
            licence.setProperty(entry.substring(0, eq), entry.substring(eq + 1));
        }
        // Stored as the default product's licence, where a verified licence would be kept.
        securedPropertiesMap.put(Product.DEFAULT, licence);
        // Features follow these entries, so extra entries can switch features on for a test.
        Feature.setProductFamily(Family.valueOfKey(family), Product.valueOfKey(product), licence);
        setProperties(new CJProperties(getProperties()));
        setProperty("database.subversion", "0");
        return licence;
    }
}
